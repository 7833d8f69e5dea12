package com.selnolia.api.authentication;

/**
 * Interface for password styled authentication.
 * In password credentialing an validteService does ALL the
 * verification.
 */
public interface PasswordCredentialer extends Credentialer {

    /**
     * No checked exception is declared, so a failed login must surface through the returned
     * Credential or an unchecked exception.
     */
    public Credential authenticate(Object requestor, Credential authorizingCredential, Object sourceCredentialBearer, String loginName, String nameSpace, String password);

}
