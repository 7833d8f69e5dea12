package com.selnolia.reference.apps.commerce;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.email.EmailException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.MessageTypeDispatcher;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a mail whose body is a message type's page. Inside a web request the page (the JSP mapped
 * to the message type) is rendered with the given attributes set on the request; outside one (crons,
 * event handlers run from tools) the body is plain text naming the message type and listing the
 * attributes. Mails go through the SMTP host of the preference C3_Commerce_Manager.SMTP.SMTPHost.
 */
public class OutOfBandMailHelper {

  private static final Logger log = LogManager.getLogger(OutOfBandMailHelper.class);

  /** Preference naming the SMTP host. */
  public static final String SMTP_HOST_PREF = "C3_Commerce_Manager.SMTP.SMTPHost";
  /** Preference naming the default sender. */
  public static final String SENDER_PREF = "C3_Commerce_Manager.General.EmailSenderName";

  private OutOfBandMailHelper() {
  }

  /**
   * Renders the message type's page with the attributes and mails it.
   *
   * @param from sender; null for the default sender
   * @param to recipients, separated by commas
   * @param cc copy recipients; may be null
   * @param messageType the message type whose page forms the body
   * @param attributes request attributes the page reads
   * @throws CommerceException if there is no recipient or SMTP host, or sending fails
   */
  public static void sendMail(String from, String to, String cc, String subject, String messageType,
      HashMap attributes) throws CommerceException {
    sendMail(from, to, cc, null, subject, messageType, attributes);
  }

  /**
   * As above, with blind copy recipients (separated by commas; may be null).
   */
  public static void sendMail(String from, String to, String cc, String bcc, String subject, String messageType,
      HashMap attributes) throws CommerceException {
    if (to == null || to.trim().length() == 0) {
      throw new CommerceException("No recipient for the mail \"" + subject + "\"");
    }
    String host = LegacyPreferences.getString(SMTP_HOST_PREF, null);
    if (host == null || host.trim().length() == 0) {
      throw new CommerceException("No SMTP host (preference " + SMTP_HOST_PREF + ")");
    }
    if (from == null || from.trim().length() == 0) {
      from = LegacyPreferences.getString(SENDER_PREF, null);
    }
    String body = render(messageType, attributes);
    String mime = body.trim().startsWith("<") ? "text/html" : "text/plain";
    try {
      new SendSMTP(host).send(from, to, cc, bcc, subject, body, mime);
    } catch (EmailException e) {
      throw new CommerceException(e);
    }
  }

  /** The body: the rendered page inside a request, else a plain-text listing. */
  protected static String render(String messageType, Map attributes) {
    SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
    SelnoliaResponse response = SelnoliaResponse.getCurrentResponse();
    if (request != null && response != null && messageType != null) {
      Map saved = new HashMap();
      try {
        if (attributes != null) {
          for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String name = String.valueOf(e.getKey());
            saved.put(name, request.getAttribute(name));
            request.setAttribute(name, e.getValue());
          }
        }
        CapturingResponse capture = new CapturingResponse(response);
        new MessageTypeDispatcher(messageType).include(request, capture);
        String text = capture.getText();
        if (text.trim().length() > 0) {
          return text;
        }
      } catch (Exception e) {
        log.warn("Cannot render the page of " + messageType + " for a mail: " + e);
      } finally {
        for (Iterator it = saved.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          if (e.getValue() == null) {
            request.removeAttribute((String) e.getKey());
          } else {
            request.setAttribute((String) e.getKey(), e.getValue());
          }
        }
      }
    }
    return plainText(messageType, attributes);
  }

  /** The message type and one line per attribute, in name order. */
  protected static String plainText(String messageType, Map attributes) {
    StringBuffer sb = new StringBuffer();
    sb.append(messageType == null ? "" : messageType).append('\n');
    if (attributes != null) {
      Map sorted = new TreeMap();
      for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        sorted.put(String.valueOf(e.getKey()), e.getValue());
      }
      for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
      }
    }
    return sb.toString();
  }

  /** A response that keeps what the page writes. */
  static class CapturingResponse extends HttpServletResponseWrapper {

    private final StringWriter chars = new StringWriter();
    private final PrintWriter writer = new PrintWriter(chars);
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    CapturingResponse(HttpServletResponse response) {
      super(response);
    }

    @Override
    public PrintWriter getWriter() {
      return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
      return new ServletOutputStream() {
        @Override
        public void write(int b) {
          bytes.write(b);
        }
      };
    }

    @Override
    public void flushBuffer() {
      writer.flush();
    }

    @Override
    public void resetBuffer() {
      chars.getBuffer().setLength(0);
      bytes.reset();
    }

    String getText() throws UnsupportedEncodingException, IOException {
      writer.flush();
      return chars.toString() + bytes.toString("UTF-8");
    }
  }
}
