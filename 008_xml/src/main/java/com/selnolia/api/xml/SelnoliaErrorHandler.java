/*
 * Turns SAX parse problems into one-line messages that give the system id, line number and parser
 * message. Each message is logged at debug level and echoed to an optional PrintWriter. Warnings
 * are only reported. Errors and fatal errors are reported and then thrown as a SAXException
 * carrying the same text.
 */
package com.selnolia.api.xml;

import java.io.PrintWriter;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SelnoliaErrorHandler implements ErrorHandler {

  private static final Logger log = LogManager.getLogger(SelnoliaErrorHandler.class);
  /**
   * May be null; each report checks before printing.
   */
  private PrintWriter           out;

  public SelnoliaErrorHandler(PrintWriter out) {
    this.out = out;
  }

  private String getParseExceptionInfo(SAXParseException spe) {
    String systemId = spe.getSystemId();

    if (systemId == null) {
      systemId = "null";
    }

    MessageFormat msg = new MessageFormat("URI={0} Line={1} : {2}");

    Object[] args = { systemId, new Integer(spe.getLineNumber()),
                      spe.getMessage() };

    return msg.format(args);
  }

  public void warning(SAXParseException spe) throws SAXException {
    MessageFormat msg = new MessageFormat("Warning: {0}");

    Object[] args = { getParseExceptionInfo(spe) };

    String info = msg.format(args);

    if (log.isDebugEnabled()) {
      log.debug(info);
    }

    if (out != null) {
      out.println(info);
    }
  }

  public void error(SAXParseException spe) throws SAXException {
    MessageFormat msg = new MessageFormat("Error: {0}");

    Object[] args = { getParseExceptionInfo(spe) };

    String info = msg.format(args);

    if (log.isDebugEnabled()) {
      log.debug(info);
    }

    if (out != null) {
      out.println(info);
    }

    // Throwing here ends the parse on recoverable errors too, such as validity errors, instead of
    // letting the parser continue.
    throw new SAXException(info);
  }

  public void fatalError(SAXParseException spe) throws SAXException {
    MessageFormat msg = new MessageFormat("Fatal Error: {0}");

    Object[] args = { getParseExceptionInfo(spe) };

    String info = msg.format(args);

    if (log.isDebugEnabled()) {
      log.debug(info);
    }

    if (out != null) {
      out.println(info);
    }

    // A fatal error is reported in the same format as an error, differing only in its "Fatal
    // Error:" label.
    throw new SAXException(info);
  }
}
