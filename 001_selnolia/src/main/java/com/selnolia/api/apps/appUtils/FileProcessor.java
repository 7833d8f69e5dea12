package com.selnolia.api.apps.appUtils;

import com.selnolia.dcm.core.FileUploadCache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a comma-separated file line by line. The first line is a header: the file is valid when
 * it has one (starting with getHeaderStart(), when a subclass defines it). Each further line is
 * turned by processLine into an element, by default a Vector of its fields (trimmed; a field in
 * double quotes may hold commas, "" stands for a quote; a blank line gives no fields). Subclasses turn the fields into items.
 */
public class FileProcessor implements Enumeration {

  private static final Logger log = LogManager.getLogger(FileProcessor.class);

  private BufferedReader m_reader;
  private String m_nextLine;
  private boolean m_valid = false;
  private long m_lineNum = 0;
  private boolean m_trackEmptyFields = false;

  /**
   * Reads the file of that name.
   */
  public FileProcessor(String filename) throws FileNotFoundException {
    this(filename, false);
  }

  /**
   * @param browser true when the name is the id of a file uploaded from the browser
   *        (FileUploadCache), false for a file name
   */
  public FileProcessor(String filename, boolean browser) throws FileNotFoundException {
    InputStream in;
    if (browser) {
      in = FileUploadCache.getInputStream(filename);
      if (in == null) {
        throw new FileNotFoundException(filename);
      }
    } else {
      in = new FileInputStream(filename);
    }
    m_reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String header = readLine();
    String start = getHeaderStart();
    m_valid = header != null && (start == null || header.trim().startsWith(start));
    if (!m_valid) {
      log.warn("File " + filename + " has no valid header" + (start == null ? "" : " (" + start + ")"));
      closeReader();
    }
    m_nextLine = readLine();
  }

  /**
   * What the header line starts with; null accepts any header.
   */
  public String getHeaderStart() {
    return null;
  }

  /**
   * Whether the file had a valid header.
   */
  public boolean isValid() {
    return m_valid;
  }

  /**
   * Keep empty fields ("a,,b" gives three fields) instead of dropping them.
   */
  public void setTrackEmptyFields(boolean track) {
    m_trackEmptyFields = track;
  }

  /**
   * The number of lines read so far, the header included.
   */
  public long getCurrentLineNum() {
    return m_lineNum - (m_nextLine == null ? 0 : 1);
  }

  public boolean hasMoreElements() {
    return m_valid && m_nextLine != null;
  }

  public Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    String line = m_nextLine;
    m_nextLine = readLine();
    return processLine(line);
  }

  /**
   * The fields of the line as a Vector of Strings.
   */
  protected Object processLine(String line) {
    Vector fields = new Vector();
    if (line.trim().length() == 0) {
      return fields;
    }
    StringBuffer field = new StringBuffer();
    boolean quoted = false;
    boolean wasQuoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"') {
          if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
            field.append('"');
            i++;
          } else {
            quoted = false;
          }
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
        wasQuoted = true;
      } else if (c == ',') {
        addField(fields, field, wasQuoted);
        field.setLength(0);
        wasQuoted = false;
      } else {
        field.append(c);
      }
    }
    addField(fields, field, wasQuoted);
    return fields;
  }

  private void addField(Vector fields, StringBuffer field, boolean wasQuoted) {
    String value = wasQuoted ? field.toString() : field.toString().trim();
    if (value.length() > 0 || m_trackEmptyFields) {
      fields.addElement(value);
    }
  }

  private String readLine() {
    if (m_reader == null) {
      return null;
    }
    try {
      String line = m_reader.readLine();
      if (line == null) {
        m_reader.close();
        m_reader = null;
      } else {
        m_lineNum++;
      }
      return line;
    } catch (IOException e) {
      log.error("Cannot read the file", e);
      closeReader();
      throw new UncheckedIOException("Cannot read the file", e);
    }
  }

  private void closeReader() {
    if (m_reader == null) {
      return;
    }
    try {
      m_reader.close();
    } catch (IOException e) {
      log.warn("Cannot close the file", e);
    }
    m_reader = null;
  }
}
