package com.selnolia.reference.apps.mktMgr;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.test.WebHarness;

/**
 * An SMTP server on 127.0.0.1 (GreenMail) for the tests of jobs that send mail: the program's
 * preferences store is read through a store that includes it and names this server's port
 * (C3_Commerce_Manager.SMTP.SMTPPort) until stop().
 */
public class MailServer {

  private final GreenMail mail;
  private final String store = System.getProperty(ResourceLocator.STORE_PROPERTY);

  public MailServer() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    WebHarness.usePreferences("<C3_Commerce_Manager><SMTP><SMTPHost>127.0.0.1</SMTPHost><SMTPPort>" + port
        + "</SMTPPort></SMTP></C3_Commerce_Manager>");
  }

  public GreenMail mail() {
    return mail;
  }

  /** The received messages (headers and text) that hold the string. */
  public List<String> containing(String text) {
    List<String> found = new ArrayList<>();
    for (MimeMessage m : mail.getReceivedMessages()) {
      String whole = GreenMailUtil.getWholeMessage(m);
      if (whole.contains(text)) {
        found.add(whole);
      }
    }
    return found;
  }

  public void stop() {
    WebHarness.setPreferencesStore(store);
    mail.stop();
  }
}
