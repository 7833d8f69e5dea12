package com.selnolia.api.msgService;

import com.selnolia.api.xml.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Posts messages over HTTP to a message service (this web program's, or a partner's) and reads
 * the reply. With a log file name, every exchange is appended to that file.
 */
public class LocalPost {

  private static final Logger log = Logger.getLogger(LocalPost.class);

  /** Content type of the native XML messages. */
  public static final String XML_CONTENT_TYPE = "application/x-icc-xml";

  protected URL m_url;

  protected String m_logFilename = null;

  /** Connect and read timeout in milliseconds; 0 waits without limit. */
  protected int m_timeout = 0;

  public LocalPost(String urlString) throws IOException {
    m_url = new URL(urlString);
  }

  public LocalPost(String urlString, String logFilename) throws IOException {
    this(urlString);
    m_logFilename = logFilename;
  }

  public void setTimeout(int millis) {
    m_timeout = millis;
  }

  /**
   * Posts the bytes and returns the body of the reply (empty for none).
   *
   * @throws IOException when the service cannot be reached or answers with an error status
   */
  public byte[] postBytes(byte[] data, String contentType) throws IOException {
    HttpURLConnection con = (HttpURLConnection) m_url.openConnection();
    con.setRequestMethod("POST");
    con.setConnectTimeout(m_timeout);
    con.setReadTimeout(m_timeout);
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", contentType);
    con.setFixedLengthStreamingMode(data.length);
    OutputStream out = con.getOutputStream();
    try {
      out.write(data);
    } finally {
      out.close();
    }
    int status = con.getResponseCode();
    if (status < 200 || status >= 300) {
      con.disconnect();
      throw new IOException("POST " + m_url + " answered " + status + " " + con.getResponseMessage());
    }
    byte[] reply = readAll(con.getInputStream());
    if (log.isDebugEnabled()) {
      log.debug("POST " + m_url + " (" + contentType + ", " + data.length + " bytes): " + status + ", " + reply.length + " bytes");
    }
    logExchange(data, reply);
    return reply;
  }

  /**
   * Posts an XML message and returns the reply document.
   */
  public Document postString(String message) throws Exception {
    return parse(postBytes(message.getBytes("UTF-8"), XML_CONTENT_TYPE + "; charset=UTF-8"));
  }

  /**
   * Posts the content of a file and returns the reply document.
   */
  public Document post(String fileName, String contentType) throws Exception {
    InputStream in = new FileInputStream(com.selnolia.dcm.core.LegacyFileUtils.adjustFileName(fileName));
    byte[] data;
    try {
      data = readAll(in);
    } finally {
      in.close();
    }
    return parse(postBytes(data, contentType));
  }

  protected Document parse(byte[] reply) throws Exception {
    return new XMLParser().parse(new ByteArrayInputStream(reply));
  }

  protected static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) > 0) {
        buf.write(b, 0, n);
      }
    } finally {
      in.close();
    }
    return buf.toByteArray();
  }

  private void logExchange(byte[] request, byte[] reply) {
    if (m_logFilename == null) {
      return;
    }
    try {
      FileWriter w = new FileWriter(m_logFilename, true);
      try {
        w.write(new Date() + " POST " + m_url + "\n" + new String(request, "UTF-8") + "\n--- reply\n"
            + new String(reply, "UTF-8") + "\n");
      } finally {
        w.close();
      }
    } catch (IOException e) {
      log.warn("Cannot write post log " + m_logFilename + ": " + e);
    }
  }
}
