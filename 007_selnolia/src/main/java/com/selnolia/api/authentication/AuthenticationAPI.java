package com.selnolia.api.authentication;

/**
 * This interface provides access to the bulk of the authentication logic.
 * It services requests from the various credentialers in the system.
 */
public interface AuthenticationAPI {

    /**
     * Return codes of getInitPolicyType(). SYSTEM_GENERATED means the system sets the first
     * password of a new user; USER_PROVIDED means the user supplies it. These ints share the
     * values 1 and 2 with AuthenticationConstants.POLICY_TYPE_INIT and POLICY_TYPE_CREATION, which
     * mean something else. Never compare a value from one family against a constant of the other,
     * because the match would look right while meaning nothing.
     */
    public static final int PP_INIT_TYPE_SYSTEM_GENERATED = 1;
    /**
     * AuthenticationConstants also holds the strings "SystemGenerated" and "UserSpecified" next to
     * the "InitMethod" parameter name. Their constant names follow these two ints, so if either
     * set changes, the other has to change with it. getInitPolicyType() declares
     * AuthenticationException for the case where no valid policy type can be given. The resource
     * keys CMGT_AUTHENTICATION_INVALID_INIT_POLICY and CMGT_AUTHENTICATION_MISSING_INIT_POLICY
     * name those two situations. A caller that gets back anything other than 1 or 2 should treat
     * it as unexpected rather than fall through to one of the modes.
     */
    public static final int PP_INIT_TYPE_USER_PROVIDED = 2;

    /**
     * This method returns an integer that indicates how the password is
     * initialized (i.e. how the password is set when a new user is created).
     * Valid returns are:
     * <br/>PP_INIT_TYPE_SYSTEM_GENERATED
     * <br/>PP_INIT_TYPE_USER_PROVIDED
     * @return
     */
    public int getInitPolicyType() throws AuthenticationException;

    /**
     * This method queries for a user given the login name and namespace.
     * @param nameSpace
     * @param loginName
     * @param doAccessCheck
     * @return a fully cononicalized user.
     * @throws AuthenticationException
     */
    public IAuthenticationUser getUser(String nameSpace, String loginName,
                                            boolean doAccessCheck) throws AuthenticationException;

    /**
     * This method returns a new user bean that can be used (and filled) to create
     * a new user.
     * Note: this
     * method should not be used for reading an existing user.
     * @param nameSpace
     * @param loginName
     * @return a fully cononicalized user.
     * @throws AuthenticationException
     */
    public IAuthenticationUser getNewUser(String nameSpace, String loginName) throws AuthenticationException;

    /**
     * This method is intended for use by a password credentialer.  It queries the 
     * user data source to determine if the supplied credentials are valid.
     * Note CMGT will determine the appropriate userdatasource to perform the queries.
     * @param requester the source request (used for debugging)
     * @param authorityCredential credential that has the authority to perform this operation
     * @param sourceBearer the target object that get's the session credential
     * @param nameSpace the credential's namespace
     * @param loginName the login name
     * @param password The password correesponding to the username
     * @return A valid credential if login succeeds.  If the user exists but
     * the login fails then message will indicate the failure.
     * @throws AuthenticationException OK means login worked but message indicates special condition (expired, NT?)
     * other returns testify as to error conditions.
     * @throws AuthenticationException Unknown User, Invalid Namespace, Invalid Password.
     */
    public Credential login(Object requester, Credential authorityCredential, Object sourceBearer,
                                    String nameSpace, String loginName,
                                    String password) throws AuthenticationException;


    /**
     * This method is intended for use by an anonymous credentialer.  It queries the 
     * user data source to determine if the supplied anonymous credentials are valid.
     * Note CMGT will determine the appropriate userdatasource to perform the queries.
     * @param requester the source request (used for debugging)
     * @param authorityCredential credential that has the authority to perform this operation
     * @param sourceBearer the target object that get's the session credential (e.g. HttpSession)
     * @param nameSpace the credentials namespace
     * @return A valid credential if login succeeds.  If the user exists but
     * the login fails then message will indicate the failure.
     * @throws AuthenticationException OK means login worked but message indicates special condition (expired, NT?)
     * other returns testify as to error conditions.
     * @throws AuthenticationException Unknown User, Invalid Namespace, Invalid Password.
     */
    public Credential loginAnonymously(Object requester, Credential authorityCredential, Object sourceBearer,
                                            String nameSpace) throws AuthenticationException;


    /**
     * This method is intendedd for use by the agentlogin class mechanism
     * (virtual agentlogin) to create a specified user when ever asked for.
     * @param requester the source request (used for debugging)
     * @param authorityCredential credential that has the authority to perform this operation
     * @param sourceBearer the target object that get's the session credential (e.g. HttpSession)
     * @param nameSpace the credentials namespace
     * @param loginName The login name for the desired user credential
     * @return A valid credential
     * @throws AuthenticationException OK means login worked but message indicates special condition (expired, NT?)
     */
    public Credential loginDefaultXMLUser(Object requester, Credential authorityCredential, Object sourceBearer,
                                               String nameSpace, String loginName) throws AuthenticationException;


    /**
     * This method is intended to simple pass the set of supplied credentials to 
     * an intermediate PasswordCredentialer.
     * @param requester the source request (used for debugging)
     * @param authorityCredential credential that has the authority to perform this operation
     * @param sourceCredentialer the calling credentialer
     * @param sourceBearer the target object that get's the session credential
     * @param nameSpace the credential's namespace
     * @param loginName the login name
     * @param password The password correesponding to the username
     * @return A valid credential if login succeeds.  If the user exists but
     * the login fails then message will indicate the failure.
     * @throws AuthenticationException OK means login worked but message indicates special condition (expired, NT?)
     * other returns testify as to error conditions.
     */
    public Credential login(Object requester, Credential authorityCredential, Credentialer sourceCredentialer,
                                     Object sourceBearer, String nameSpace, String loginName,
                                     String password) throws AuthenticationException;

    /**
     * This method returns the current list of secret questions defined so one
     * can render a drop down list based on it.
     * @return
     * @throws AuthenticationException
     */
    public AuthLookupResult[] getListofSecretQuestions() throws AuthenticationException;

    /**
     * This method generates a new password, updates the user account with a renewal status and sets the new password,
     * then sends it as an email outside.
     * @param namespace
     * @param userName
     * @param gentleSubmit This value is passed in to the Password Policy manager so if desired it can make life
     * easier on the user if they provide a valid answer.  This value is passed directly from the requestor so it
     * is best to validate it in some way before passing it in.
     * @return
     * @throws AuthenticationException
     */
    public PolicyCheckResult generateAndEmailPassword(String namespace,
                                                           String userName, String gentleSubmit) throws AuthenticationException;

    /**
     * This method sets the user's password.
     * @param namespace
     * @param userName
     * @param secretAnswer the answer to the user's secret question
     * @param newPassword
     * @return
     * @throws AuthenticationException
     */
    public PolicyCheckResult setPassword(String namespace, String userName,
                                              String secretAnswer, String newPassword) throws AuthenticationException;

    /**
     * This method retrieves a user's secret question.
     * @param nameSpace
     * @param userName
     * @return
     * @throws AuthenticationException
     */
    public AuthLookupResult getSecretQuestion(String nameSpace,
                                                   String userName) throws AuthenticationException;

    /**
     * This value is provided so when a password is created in such a way that
     * signifies it was created as an initializaiton password it can be distinguished.
     * @return
     */

    public String getNoLoginPassword();
}
