package com.selnolia.dcm.core;

import com.selnolia.api.exception.SelnoliaExceptionInterface;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * Servlet exception that can carry a chained exception.
 * @see com.selnolia.api.exception.SelnoliaExceptionInterface
 */

public class SelnoliaServletException extends ServletException implements
       SelnoliaExceptionInterface {
  
  /**
   * The cause is kept here rather than in Throwable's own cause. Null means no chain, and toString
   * and both printStackTrace overloads branch on it.
   */
  protected Exception m_chainedException =null;
  
  /**
   * <code>SelnoliaServletException</code> constructor with
   * no message.  The exception should both be logged and reported to the
   * user via a friendly message.  Use this constructor when you do not know
   * enough about the cause of the exception to provide a meaningful
   * exception message to the user.
   */
  public SelnoliaServletException() {
    super();
  }
  
  /**
   * <code>SelnoliaServletException</code> constructor with a
   * descriptive exception message.
   *
   * @param  message  A description of what caused the exception to be
   *                  thrown.
   */
  public SelnoliaServletException(String message) {
    super(message);
  }
   
  /**
   * Convenience constructor that takes a chained exception object as
   * its argument.
   *
   * @param  exception  The exception (or object that inherits from
   *                    Exception) that caused the Selnolia exception
   *                    to be thrown.
   */
  public SelnoliaServletException (Exception exception) {
    // Passing a null exception leaves the object exactly as the no-argument constructor would.
    this();
    setChainedException(exception);
  }
   
  /**
   * Convenience constructor that takes a descriptive message and a
   * chained exception object as its arguments.
   *
   * @param  message    A description of what caused the exception to
   *                    be thrown.
   * @param  exception  The exception (or object that inherits from
   *                    Exception) that caused the Selnolia exception
   *                    to be thrown.
   */
  public SelnoliaServletException (String message, Exception exception) {
    this(message);
    setChainedException(exception);
  }
  
  /**
   * Get a string representation of the exception.
   *
   * @return  A description of the exception.
   */
  public String toString() {
    if (m_chainedException == null) {
      return super.toString();
    }
    else {
      // The chained exception's text follows this exception's text on a new, indented line.
      StringBuffer buf = new StringBuffer(super.toString());
      buf.append("\n    ");
      buf.append(m_chainedException.toString());
      return buf.toString();
    }
  }
  
  /**
   * Print the stack trace for the chained exception and this exception.
   *
   * @param  stream  The stream to which the trace dump is to be sent.
   */
  public void printStackTrace(PrintStream stream) {
    if (m_chainedException == null) {
      super.printStackTrace(stream);
      stream.flush();
    }
    else {
      // The cause's trace is printed first, then a blank line, then this exception's trace. Both
      // branches flush the stream.
      m_chainedException.printStackTrace(stream);
      stream.println();
      super.printStackTrace(stream);
      stream.flush();
    }
  }
  
  /**
   * Print the stack trace for the chained exception and this exception.
   *
   * @param  writer  The writer to which the trace dump is to be sent.
   */
  public void printStackTrace(PrintWriter writer) {
    if (m_chainedException == null) {
      super.printStackTrace(writer);
      writer.flush();
    }
    else {
      // Same order as the PrintStream overload: the cause first, a blank line, then this trace,
      // then a flush.
      m_chainedException.printStackTrace(writer);
      writer.println();
      super.printStackTrace(writer);
      writer.flush();
    }
  }
  
  /**
   * Print the stack trace for the chained exception and this exception.  The
   * dump is sent to the system's standard error stream.
   */
  public void printStackTrace() {
    // Delegates to the PrintStream overload so the chained cause is printed on System.err too.
    printStackTrace(System.err);
  }
  
  /**
   * Get the message that should be displayed to the user.
   *
   * @return  A user friendly message describing what caused the
   *          exception to be thrown.
   */
  public String getUserMessage() {
    // The same fixed text is returned whatever the message or chained exception, so no detail
    // reaches the user through this method.
    return "System Error, please retry.";
  }
  
  /**
   * Get the exception that caused this exception to be thrown.
   *
   * @return  The chained exception; <i>null</i> if no exception chain.
   */
  public Exception getChainedException() {
    return m_chainedException;
  }
  
  /**
   * Set the exception that caused this exception to be thrown.
   *
   * @param  ex  The exception (or object that inherits from
   *             Exception) that caused the Selnolia exception
   *             to be thrown.
   */
  public void setChainedException(Exception ex) {
    // Replaces any earlier chained exception. Null removes the chain.
    m_chainedException = ex;
  }
}
