package com.selnolia.dcm.messaging;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.bizlet.BizletException;
import com.selnolia.dcm.bizlet.ParameterAccessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the reply messages of the native XML format:
 * <pre>
 * &lt;dXML&gt;&lt;MessageHeader&gt;...&lt;/MessageHeader&gt;
 *   &lt;ResponseHeader&gt;&lt;ResponseStatusCode&gt;0&lt;/ResponseStatusCode&gt;&lt;/ResponseHeader&gt;
 *   ... one element per returned parameter (a data bean as its XML, any other value as text)
 * &lt;/dXML&gt;
 * </pre>
 */
public class XMLResponseGenerator {

  protected String m_messageCategory;

  public XMLResponseGenerator(String messageCategory) {
    m_messageCategory = messageCategory;
  }

  public String getMessageCategory() {
    return m_messageCategory;
  }

  /**
   * Hook for subclasses to add to the MessageHeader of each reply.
   */
  protected void completeHeader(Element header) {
  }

  protected Document newReply(String messageType, long statusCode, String description) throws ICCException {
    Document doc = XMLMessages.newMessage(messageType, null);
    Element root = doc.getDocumentElement();
    completeHeader((Element) root.getFirstChild());
    Element status = doc.createElement("ResponseHeader");
    root.appendChild(status);
    XMLMessages.addText(status, "ResponseStatusCode", String.valueOf(statusCode));
    if (description != null) {
      XMLMessages.addText(status, "ResponseStatusDescription", description);
    }
    return doc;
  }

  /**
   * A successful reply of the message type carrying the parameters.
   */
  public Document generateResponse(String messageType, ParameterAccessor parameters) throws ICCException {
    Document doc = newReply(messageType, MessagingHelper.STATUS_SUCCESS, null);
    if (parameters != null) {
      Element root = doc.getDocumentElement();
      try {
        for (Iterator it = parameters.getParameterNames(); it.hasNext(); ) {
          String name = (String) it.next();
          Object value = parameters.getObject(Object.class, name);
          if (value instanceof IData) {
            XMLMessages.addBean(root, (IData) value);
          } else if (value != null) {
            XMLMessages.addText(root, name, value.toString());
          }
        }
      } catch (BizletException e) {
        throw new MessagingException("Cannot read the reply parameters", e);
      }
    }
    return doc;
  }

  /**
   * Writes a failure reply: the status code and the failure's text.
   */
  public void sendProcessingFailureReply(long statusCode, Throwable t, OutputStream out)
      throws ICCException, IOException {
    Document doc = newReply("ProcessingFailure", statusCode, String.valueOf(t));
    XMLMessages.write(doc, out, null);
    out.flush();
  }
}
