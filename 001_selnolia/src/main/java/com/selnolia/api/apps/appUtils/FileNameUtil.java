package com.selnolia.api.apps.appUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns names (of models, items, organizations) into names safe as one file or folder name and
 * back: letters, digits, '-', '_' and '.' stay, every other character becomes '%' and the two hex
 * digits of each of its UTF-8 bytes ("a/b c" gives "a%2Fb%20c").
 */
public class FileNameUtil {

  private static final String HEX = "0123456789ABCDEF";

  private FileNameUtil() {
  }

  public static String encodeFileName(String name) {
    if (name == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
        sb.append((char) b);
      } else {
        sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
      }
    }
    return sb.toString();
  }

  /**
   * Reverses encodeFileName; other characters (such as '/' between encoded names) stay.
   *
   * @throws NumberFormatException for a '%' not followed by two hex digits
   */
  public static String decodeFileName(String name) {
    if (name == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '%') {
        if (i + 3 > name.length()) {
          throw new NumberFormatException("Incomplete escape in " + name);
        }
        out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
