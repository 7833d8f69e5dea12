package com.selnolia.apps.commerce;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.preferences.Preferences;

/**
 * The mail server of the COM/ORD tests: an SMTP listener on 127.0.0.1 (a free port) that keeps
 * each message it is given. While it runs, the program's preferences are its own
 * (Preferences.xml) with C3_Commerce_Manager.SMTP.SMTPPort set to that port.
 */
public class MailSink implements Runnable {

  private static final String STORE = "selnolia.preferences.store";

  private final ServerSocket server;
  private final String oldStore;
  public final List<String> messages = new ArrayList<>();

  public MailSink() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    oldStore = System.getProperty(STORE);
    File prefs = File.createTempFile("mailsink", ".xml");
    prefs.deleteOnExit();
    Files.write(prefs.toPath(), ("<Preferences includeFile=\"" + new File(oldStore).getAbsolutePath() + "\">"
        + "<C3_Commerce_Manager><SMTP><SMTPPort>" + server.getLocalPort() + "</SMTPPort></SMTP></C3_Commerce_Manager>"
        + "</Preferences>").getBytes("UTF-8"));
    System.setProperty(STORE, prefs.getPath());
    reload();
    Thread t = new Thread(this, "MailSink");
    t.setDaemon(true);
    t.start();
  }

  private static void reload() {
    Preferences.reloadPreferences();
    LegacyPreferences.resetPreferences();
  }

  /** The messages whose text holds the string. */
  public synchronized List<String> containing(String s) {
    List<String> found = new ArrayList<>();
    for (String m : messages) {
      if (m.contains(s)) {
        found.add(m);
      }
    }
    return found;
  }

  public void run() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("220 127.0.0.1\r\n");
        out.flush();
        StringBuilder data = null;
        for (String line; (line = in.readLine()) != null;) {
          if (data != null) {
            if (line.equals(".")) {
              synchronized (this) {
                messages.add(data.toString());
              }
              data = null;
              out.print("250 OK\r\n");
            } else {
              data.append(line).append('\n');
              continue;
            }
          } else if (line.toUpperCase().startsWith("DATA")) {
            data = new StringBuilder();
            out.print("354 go\r\n");
          } else if (line.toUpperCase().startsWith("QUIT")) {
            out.print("221 bye\r\n");
            out.flush();
            break;
          } else {
            out.print("250 OK\r\n");
          }
          out.flush();
        }
      } catch (Exception e) {
        // closed
      }
    }
  }

  /** Stops listening and gives the program its own preferences back. */
  public void stop() throws Exception {
    server.close();
    System.setProperty(STORE, oldStore);
    reload();
  }
}
