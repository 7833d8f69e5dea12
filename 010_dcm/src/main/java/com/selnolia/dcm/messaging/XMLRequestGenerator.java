/*
 * Builds a request document with the newMessage header, then RemoteUser holding the login from the
 * setters, then each bean's XML in the table's iteration order. The login is kept between calls,
 * so a reused generator writes the last values set into every message.
 */
package com.selnolia.dcm.messaging;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.BizObjTable;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds request messages of the native format from data beans, with the remote user's login:
 * <pre>
 * &lt;dXML&gt;&lt;MessageHeader&gt;...&lt;/MessageHeader&gt;
 *   &lt;RemoteUser&gt;&lt;UserLogin&gt;..&lt;/UserLogin&gt;&lt;UserAuthenticator&gt;..&lt;/UserAuthenticator&gt;&lt;/RemoteUser&gt;
 *   ... the beans' XML
 * &lt;/dXML&gt;
 * </pre>
 */
public class XMLRequestGenerator {

  protected String m_messageCategory;
  protected String m_remoteUserName = null;
  protected String m_remotePassword = null;

  public XMLRequestGenerator(String messageCategory) {
    m_messageCategory = messageCategory;
  }

  public void setRemoteUserName(String userName) {
    m_remoteUserName = userName;
  }

  public void setRemotePassword(String password) {
    m_remotePassword = password;
  }

  /**
   * @param messageVersion the MessageVersion, null for the current one
   */
  public Document beansToXMLRequest(String messageType, String messageVersion, BizObjTable beans)
      throws ICCException {
    Document doc = XMLMessages.newMessage(messageType, messageVersion);
    Element root = doc.getDocumentElement();
    Element remoteUser = doc.createElement("RemoteUser");
    root.appendChild(remoteUser);
    // A login that was never set still yields the element, just empty.
    XMLMessages.addText(remoteUser, "UserLogin", m_remoteUserName);
    XMLMessages.addText(remoteUser, "UserAuthenticator", m_remotePassword);
    // With a null table, the message holds only the header and RemoteUser.
    if (beans != null) {
      for (Iterator it = beans.beansIterator(); it.hasNext(); ) {
        XMLMessages.addBean(root, (IData) it.next());
      }
    }
    return doc;
  }
}
