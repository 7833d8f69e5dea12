package com.selnolia.api.authentication;

/**
 * This interface defines the basic notification requirements of a liste for
 * authentication event.
 * <p>
 * Classes which implement this interface may register their need for notification
 * of authentication events.  However because these are high frequency and would
 * quickly overwhelm systems that attempted to notify passively it is up to the
 * implemented notification mechanism to determine the rate which events are delivered.
 * This interface, therefore, provides both a method for the caller to register for
 * notifications and to unregister.
 <p>
 */
public interface AuthenticationListener {
    /**
     * This is the main notification interface used by clients of this interface
     * to receive notifications about authentication events.
     * The implementation decides whether the caller wants a tiny float of events
     * or a larger sampling.  Implementation is left to the implementor to determine.
     * @param event the authentication event which occurred.
     */
    public void eventHandler(AuthenticationEvent event);

}
