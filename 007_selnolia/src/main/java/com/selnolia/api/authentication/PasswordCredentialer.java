package com.selnolia.api.authentication;

/**
 * Interface for password styled authentication.
 * In password credentialing an validteService does ALL the
 * verification.
 */
public interface PasswordCredentialer extends Credentialer {

    /**
     * @property key of the login name (String) in the credential criteria
     */
    public static final String PROP_LOGIN_NAME = AuthenticationConstants.PROP_USERNAME;
    /**
     * @property key of the password or login token (String) in the credential criteria
     */
    public static final String PROP_LOGIN_TOKEN = AuthenticationConstants.PROP_PASSWORD;

    /**
     * No checked exception is declared, so a failed login must surface through the returned
     * Credential or an unchecked exception.
     */
    public Credential authenticate(Object requestor, Credential authorizingCredential, Object sourceCredentialBearer, String nameSpace, String loginName, String password);

}
