package com.selnolia.api.i18nbase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escapes text for HTML pages and URLs.
 */
public class EncodeUtility {

  /**
   * @param keepNewLines When true, line breaks become &lt;br&gt;.
   */
  public static String encodeHTML(String text, boolean keepNewLines) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case '\n':
          sb.append(keepNewLines ? "<br>" : "\n");
          break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Encodes a URL parameter value in the program's encoding.
   */
  public static String encodeURL(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLEncoder.encode(text, SelnoliaI18N.getSelnoliaEncoding());
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
