package com.selnolia.reference.dcm.common;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log the message parameter from the request to the INFO log.
 *
 */
public class LogMessageController extends ForwardController {

//----------------------------------------------------------------------
// Class Variables
//
  private static Logger m_logger = LogManager.getLogger(
    LogMessageController.class);

  /**
   * Upper bound, in characters, on how much of the message parameter reaches the log. Longer text
   * is cut to this length, not rejected.
   */
  protected static final int MAX_MESSAGE_LENGTH = 120;

//----------------------------------------------------------------------
// Public Behavior
//

  /**
   * Logs the request's message parameter, cut to MAX_MESSAGE_LENGTH
   * characters, and then forwards.
   *
   * @throw ControllerException
   * @throw ICCException general exception
   */
  public void execute() throws ControllerException, ICCException, IOException {

    String message = request.getParameter( "message" );
    // A missing or empty parameter logs nothing, but the request is still forwarded below.
    if (message != null && !message.equals("")) {
      if (message.length() > MAX_MESSAGE_LENGTH) {
        // For example, a 300-character message keeps only characters 0 to 119.
        message = message.substring(0, MAX_MESSAGE_LENGTH);
      }
      // keep request text from forging extra log lines
      message = message.replace('\r', '_').replace('\n', '_');
      m_logger.info(message);
    }
    // Forwarding runs on every path, whether or not anything was logged.
    super.execute();
  }

}
