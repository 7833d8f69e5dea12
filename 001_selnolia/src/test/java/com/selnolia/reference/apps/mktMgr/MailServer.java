package com.selnolia.reference.apps.mktMgr;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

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
    File prefs = File.createTempFile("mail-prefs", ".xml");
    prefs.deleteOnExit();
    Files.writeString(prefs.toPath(), "<Preferences includeFile=\"" + new File(store).getAbsolutePath() + "\"><C3_Commerce_Manager><SMTP>"
        + "<SMTPHost>127.0.0.1</SMTPHost><SMTPPort>" + port + "</SMTPPort></SMTP></C3_Commerce_Manager></Preferences>");
    System.setProperty(ResourceLocator.STORE_PROPERTY, prefs.getPath());
    Preferences.reloadPreferences();
    LegacyPreferences.resetPreferences();
  }

  public GreenMail mail() {
    return mail;
  }

  public void stop() {
    System.setProperty(ResourceLocator.STORE_PROPERTY, store);
    Preferences.reloadPreferences();
    LegacyPreferences.resetPreferences();
    mail.stop();
  }
}
