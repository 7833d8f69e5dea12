package com.selnolia.api.msgService;

import com.selnolia.api.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * The MessageHeader of an XML message: MessageType, MessageVersion, MessageID, SessionID and
 * SessionKeepAlive.
 */
public class MessageHeader {

  protected Element m_header;

  /**
   * @param header the MessageHeader element
   */
  public MessageHeader(Element header) {
    m_header = header;
  }

  public String getMessageType() {
    return XMLUtils.getValue(m_header, "MessageType");
  }

  public String getMessageVersion() {
    return XMLUtils.getValue(m_header, "MessageVersion");
  }

  /**
   * True when the header's SessionKeepAlive says "true" (in any case).
   */
  public boolean isSessionKeepAlive() {
    String value = XMLUtils.getValue(m_header, "SessionKeepAlive");
    return value != null && value.trim().equalsIgnoreCase("true");
  }
}
