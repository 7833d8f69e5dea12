package com.selnolia.api.authentication;

/**
 * Interface for namespace styled authentication.
 * In no password credentialing an validteService does ALL the
 * verification checks.
 */
public interface NoPasswordCredentialer extends Credentialer {
}
