/*
 * Unchecked authentication error. SPIIdentityMapper.getMappedObject wraps a checked
 * AuthenticationException in it, so that method needs no throws clause.
 */
package com.selnolia.api.authentication;

public class CredentialerException extends AuthenticationRuntimeException {

    public CredentialerException() {
            super();
        }

        public CredentialerException(Exception nested) {
            super(nested);
        }

        public CredentialerException(String msg, Exception nested) {
            super(msg, nested);
        }

        public CredentialerException(String msg) {
            super(msg);
        }

}
