package com.selnolia.api.authentication;

/**
 * Interface for anonymous style authentication.
 * In anonymous credentialing an authentication namespace
 * contains a single "username" and "password" which everyone uses
 * (or doesn't have to worry about credentialing). The most common
 * example is when no authentication is going on but the system still
 * wants to create a common Session object.
 * Initialization also allows for the http Session to be propagated.
 */
public interface AnonymousCredentialer extends Credentialer {
}
