/*
 * Stand-in for crysec.KeyManagementException of an outside cryptography library that no package
 * registry serves.
 */
package crysec;

/**
 * Thrown when a key or certificate for a secure connection cannot be set up.
 */
public class KeyManagementException extends Exception {

  public KeyManagementException() {
    super();
  }

  public KeyManagementException(String message) {
    super(message);
  }
}
