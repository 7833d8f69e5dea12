package com.selnolia.api.authentication;

import java.util.Map;

/**
 * A base interface describing any external or internal authentication
 * scheme that can be used to generate credential(s).
 * Authentication against the api is authorized by a set of credentials.
 * The credentials determine the overall "authorized rights".
 */

public interface Credentialer {

    /**
     * This general form takes its inputs through the properties map; sub-interfaces add typed
     * overloads. No checked exception is declared, so failure must come back in the returned
     * Credential or as an unchecked exception.
     */
    public Credential authenticate(Object requestor, Credential authorizingCredential, Object sourceCredentialBearer, Map properties);

    /** 
     * Since agentlogin events are asynchronous by nature we  can not assume
     * that calls made to the interface will either generate credentials or
     * cause events to occur.
     * The decision to generate an event is left to the implementor noting that
     * force caching agents can be used to assure delivery of some events.
     */
    public void addListener(AuthenticationListener listener);

    /** 
     * Removes the specified credential event request.
     * @return true is event listener was removed.
     */
    public boolean removeListener(AuthenticationListener listener);


}
