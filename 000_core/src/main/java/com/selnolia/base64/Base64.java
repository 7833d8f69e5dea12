package com.selnolia.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base64 text of bytes and of serialized objects. Encoded text is broken into lines of 76
 * characters unless DONT_BREAK_LINES is given; decoding skips line breaks.
 */
public class Base64 {

  private static final Logger log = LogManager.getLogger(Base64.class);

  public static final int NO_OPTIONS = 0;
  public static final int DONT_BREAK_LINES = 8;

  public static String encodeBytes(byte[] source) {
    return encodeBytes(source, NO_OPTIONS);
  }

  public static String encodeBytes(byte[] source, int options) {
    if ((options & DONT_BREAK_LINES) != 0) {
      return java.util.Base64.getEncoder().encodeToString(source);
    }
    return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(source);
  }

  public static byte[] decode(String s) {
    return java.util.Base64.getMimeDecoder().decode(s);
  }

  /**
   * @return The Base64 text of the serialized object, or null if it cannot be serialized.
   */
  public static String encodeObject(Serializable object) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      out.close();
      return encodeBytes(bytes.toByteArray());
    } catch (IOException e) {
      log.error("Cannot encode " + object, e);
      return null;
    }
  }

  /**
   * @return The object serialized in the Base64 text, or null if it cannot be read.
   */
  public static Object decodeToObject(String encoded) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(encoded)));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      log.error("Cannot decode object", e);
      return null;
    }
  }
}
