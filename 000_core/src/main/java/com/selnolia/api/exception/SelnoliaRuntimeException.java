package com.selnolia.api.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base unchecked exception of the platform; it can carry a chained exception.
 * @see com.selnolia.api.exception.SelnoliaExceptionInterface
 */
public class SelnoliaRuntimeException extends RuntimeException implements SelnoliaExceptionInterface {

  /**
   * The cause is kept here rather than in Throwable's own cause; null means no chain.
   */
  protected Exception m_chainedException = null;

  public SelnoliaRuntimeException() {
    super();
  }

  /**
   * @param  message  A description of what caused the exception to be thrown.
   */
  public SelnoliaRuntimeException(String message) {
    super(message);
  }

  /**
   * @param  exception  The exception that caused this one to be thrown.
   */
  public SelnoliaRuntimeException(Exception exception) {
    this();
    setChainedException(exception);
  }

  /**
   * @param  message    A description of what caused the exception to be thrown.
   * @param  exception  The exception that caused this one to be thrown.
   */
  public SelnoliaRuntimeException(String message, Exception exception) {
    this(message);
    setChainedException(exception);
  }

  /**
   * The message; without one of its own, the message of the chained exception.
   */
  public String getMessage() {
    String message = super.getMessage();
    if (message == null && m_chainedException != null) {
      message = m_chainedException.getMessage();
    }
    return message;
  }

  /**
   * @return  A description of the exception, followed by its chained exception if any.
   */
  public String toString() {
    if (m_chainedException == null) {
      return super.toString();
    }
    return super.toString() + "; nested exception is: " + m_chainedException.toString();
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  /**
   * Prints the chained exception's stack trace first, then this one's.
   */
  public void printStackTrace(PrintStream ps) {
    synchronized (ps) {
      if (m_chainedException != null) {
        m_chainedException.printStackTrace(ps);
      }
      super.printStackTrace(ps);
    }
  }

  public void printStackTrace(PrintWriter pw) {
    synchronized (pw) {
      if (m_chainedException != null) {
        m_chainedException.printStackTrace(pw);
      }
      super.printStackTrace(pw);
    }
  }

  public String getUserMessage() {
    return "System Error, please retry.";
  }

  public Exception getChainedException() {
    return m_chainedException;
  }

  public void setChainedException(Exception exception) {
    m_chainedException = exception;
  }
}
