/*
 * Sends mail through the SMTP host given to the constructor. The shorter send overloads pass no cc
 * or bcc and the type text/plain, and each of them ends in the seven-argument send. That send
 * checks the host and the recipients, builds a new mail session for each call from the host and
 * the port preference, and fills a MIME message in UTF-8 for the JavaMail transport. Any
 * MessagingException comes back as an EmailException that names the recipients and the host.
 */
package com.selnolia.api.email;

import com.selnolia.api.preferences.LegacyPreferences;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends mails through an SMTP server (the host given, the port of the preference
 * C3_Commerce_Manager.SMTP.SMTPPort, default 25). Recipient lists are addresses separated by
 * commas.
 */
public class SendSMTP {

  private static final Logger log = LogManager.getLogger(SendSMTP.class);

  private final String m_host;

  public SendSMTP(String host) {
    m_host = host;
  }

  public void send(String from, String to, String subject, String text) throws EmailException {
    send(from, to, null, subject, text, "text/plain");
  }

  public void send(String from, String to, String cc, String subject, String text) throws EmailException {
    send(from, to, cc, subject, text, "text/plain");
  }

  /**
   * @param mimeType the type of the text, "text/plain" or "text/html"
   */
  public void send(String from, String to, String cc, String subject, String text, String mimeType)
      throws EmailException {
    send(from, to, cc, null, subject, text, mimeType);
  }

  /**
   * @param bcc blind copy recipients; may be null
   * @param mimeType the type of the text, "text/plain" or "text/html"
   */
  public void send(String from, String to, String cc, String bcc, String subject, String text, String mimeType)
      throws EmailException {
    if (m_host == null || m_host.trim().length() == 0) {
      throw new EmailException("No SMTP host");
    }
    // Only the TO list is required. A blank from, cc or bcc is left off the message.
    if (to == null || to.trim().length() == 0) {
      throw new EmailException("No recipient");
    }
    Properties props = new Properties();
    props.put("mail.smtp.host", m_host.trim());
    // The port preference is read on every send, so a changed value applies to the next mail. When
    // the preference is absent, port 25 is used.
    props.put("mail.smtp.port", LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPPort", "25"));
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(props));
      if (from != null && from.trim().length() > 0) {
        message.setFrom(new InternetAddress(from));
      }
      // InternetAddress.parse splits the comma-separated list, so "a@x, b@y" gives two recipients.
      // A malformed address throws AddressException, which is a MessagingException and is rethrown
      // below as an EmailException.
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      if (cc != null && cc.trim().length() > 0) {
        message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
      }
      if (bcc != null && bcc.trim().length() > 0) {
        message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
      }
      message.setSubject(subject, "UTF-8");
      message.setSentDate(new Date());
      // A null text sends an empty body, and a null type falls back to text/plain. The charset is
      // appended here, so mimeType must be the bare type: "text/html" becomes "text/html;
      // charset=UTF-8".
      message.setContent(text == null ? "" : text, (mimeType == null ? "text/plain" : mimeType) + "; charset=UTF-8");
      Transport.send(message);
      log.debug("Mail \"" + subject + "\" sent to " + to);
    } catch (MessagingException e) {
      throw new EmailException("Cannot send mail to " + to + " through " + m_host, e);
    }
  }
}
