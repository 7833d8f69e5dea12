/*
 * Carries an order fulfilment error reply as an exception: the constructor turns the reply into
 * the message through describe and keeps the document for callers.
 */
package com.selnolia.appservices.appServiceUtils;

import com.selnolia.api.exception.ICCException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An error answer of the order fulfilment system: its Errors document, with the messages of its
 * Error elements (attribute ErrorDescription, else ErrorCode).
 */
public class OFException extends ICCException {

  /**
   * Transient, so a serialized copy of the exception comes back with a null document.
   */
  private final transient Document m_errorDocument;

  public OFException(Document errorDocument) {
    super(describe(errorDocument));
    m_errorDocument = errorDocument;
  }

  public Document getErrorDocument() {
    return m_errorDocument;
  }

  private static String describe(Document doc) {
    if (doc == null) {
      return "Order fulfilment error";
    }
    StringBuffer sb = new StringBuffer();
    NodeList errors = doc.getElementsByTagName("Error");
    for (int i = 0; i < errors.getLength(); i++) {
      Element error = (Element) errors.item(i);
      // A missing DOM attribute reads as an empty string, so the code is the fallback; errors 'Out
      // of stock' and code-only 'E12' give 'Out of stock; E12'.
      String text = error.getAttribute("ErrorDescription");
      if (text.length() == 0) {
        text = error.getAttribute("ErrorCode");
      }
      if (sb.length() > 0) {
        sb.append("; ");
      }
      sb.append(text);
    }
    return sb.length() > 0 ? sb.toString() : "Order fulfilment error";
  }
}
