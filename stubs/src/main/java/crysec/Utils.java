/*
 * Stand-in for crysec.Utils of an outside cryptography library that no package registry serves.
 * Only the hex conversions the callers use are here.
 */
package crysec;

/**
 * Hex conversions of byte arrays.
 */
public class Utils {

  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  private Utils() {
  }

  /**
   * @return Two hex digits per byte, lower case; "" for an empty array.
   */
  public static String toHexString(byte[] bytes) {
    StringBuffer buf = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      buf.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
      buf.append(HEX_DIGITS[bytes[i] & 0x0f]);
    }
    return buf.toString();
  }

  /**
   * @param hex Pairs of hex digits, either case.
   * @return The bytes they stand for.
   * @throws IllegalArgumentException if the length is odd or a character is no hex digit.
   */
  public static byte[] fromHexString(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Not a hex string: " + hex);
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }
}
