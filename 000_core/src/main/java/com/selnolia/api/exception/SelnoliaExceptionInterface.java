package com.selnolia.api.exception;

/**
 * Shape shared by the platform's exceptions: a chained cause and a message fit to show a user.
 */
public interface SelnoliaExceptionInterface {

  /**
   * @return A friendly message for the user.
   */
  public String getUserMessage();

  /**
   * @return The exception that caused this one, or null.
   */
  public Exception getChainedException();

  /**
   * @param exception The exception that caused this one.
   */
  public void setChainedException(Exception exception);
}
