package com.selnolia.reference.apps.systemAdmin.common;

/**
 * Reads a delimited string token by token; unlike StringTokenizer, empty tokens count
 * ("a::b" gives "a", "", "b").
 */
public class ModifiedString {

  private final String m_text;
  private int m_position = 0;

  /**
   * @param text the string, may be null
   * @param delimiter the delimiter the caller reads by
   */
  public ModifiedString(String text, String delimiter) {
    m_text = text;
  }

  /**
   * The text up to the next delimiter; null when the string is used up.
   */
  public String getNextToken(String delimiter) {
    if (m_text == null || m_position > m_text.length()) {
      return null;
    }
    int end = m_text.indexOf(delimiter, m_position);
    if (end < 0) {
      end = m_text.length();
    }
    String token = m_text.substring(m_position, end);
    m_position = end + delimiter.length();
    return token;
  }
}
