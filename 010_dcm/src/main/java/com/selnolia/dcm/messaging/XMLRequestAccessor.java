package com.selnolia.dcm.messaging;

import org.w3c.dom.Document;

/**
 * The inbound message of an XML request with its message category.
 */
public class XMLRequestAccessor {

  protected Document m_inbound;
  protected String m_messageCategory;

  public XMLRequestAccessor(Document inbound, String messageCategory) {
    m_inbound = inbound;
    m_messageCategory = messageCategory;
  }

  public Document getInboundMessage() {
    return m_inbound;
  }

  public String getMessageCategory() {
    return m_messageCategory;
  }
}
