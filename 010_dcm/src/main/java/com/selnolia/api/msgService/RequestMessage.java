package com.selnolia.api.msgService;

import com.selnolia.api.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An inbound XML request message.
 */
public class RequestMessage {

  protected Document m_document;

  public RequestMessage(Document document) {
    m_document = document;
  }

  public Document getDocument() {
    return m_document;
  }

  /**
   * The message's MessageHeader, or null when it has none.
   */
  public MessageHeader getMessageHeader() {
    Element header = XMLUtils.getElementByName(m_document.getDocumentElement(), "MessageHeader");
    return header == null ? null : new MessageHeader(header);
  }
}
