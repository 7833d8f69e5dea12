package com.selnolia.dcm.messaging.soap;

import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLResponseGenerator;

import org.w3c.dom.Element;

/**
 * Builds the messages that SoapResponse wraps in an envelope. When the request asked to keep the
 * session alive, each reply's MessageHeader says so (SessionKeepAlive true).
 */
public class SoapResponseGenerator extends XMLResponseGenerator {

  protected boolean m_sessionKeepAlive = false;

  protected String m_soapVersion = null;

  public SoapResponseGenerator() {
    this(MessagingHelper.getNativeMessageCategory());
  }

  public SoapResponseGenerator(String messageCategory) {
    super(messageCategory);
  }

  public void setSessionKeepAlive(boolean sessionKeepAlive) {
    m_sessionKeepAlive = sessionKeepAlive;
  }

  public void setSoapVersion(String soapVersion) {
    m_soapVersion = soapVersion;
  }

  protected void completeHeader(Element header) {
    if (m_sessionKeepAlive) {
      Element e = header.getOwnerDocument().createElement("SessionKeepAlive");
      e.appendChild(header.getOwnerDocument().createTextNode("true"));
      header.appendChild(e);
    }
  }
}
