package com.selnolia.dcm.messaging;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.msgService.RequestMessage;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * A request whose body is an XML message. Its message type is the MessageType of the message's
 * header; its category the parameter MessageCategory, else the native category.
 */
public class XMLRequest extends SelnoliaRequest {

  protected Document m_inbound;

  /**
   * Reads and parses the request body.
   */
  public XMLRequest(HttpServletRequest request) throws IOException, ICCException {
    super(request);
    m_inbound = XMLMessages.parse(request.getInputStream());
  }

  public Document getInboundMessage() {
    return m_inbound;
  }

  public String getMessageCategory() {
    String category = getParameter("MessageCategory");
    return category != null ? category : MessagingHelper.getNativeMessageCategory();
  }

  public RequestMessage getRequestMessage() {
    return m_inbound == null ? null : new RequestMessage(m_inbound);
  }

  public XMLRequestAccessor getAccessor() {
    return new XMLRequestAccessor(getInboundMessage(), getMessageCategory());
  }

  /**
   * The MessageType of the message's header, else the message type of the request.
   */
  public String getMessageType() {
    RequestMessage message = getRequestMessage();
    MessageHeader header = message == null ? null : message.getMessageHeader();
    String mt = header == null ? null : header.getMessageType();
    return mt != null ? mt.trim() : super.getMessageType();
  }
}
