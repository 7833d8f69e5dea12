package com.selnolia.dcm.messaging;

import com.selnolia.api.dataservices.XMLHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.w3c.dom.Document;

/**
 * Reads the reply messages of the native format back into data beans.
 */
public class XMLResponseAccessor {

  protected String m_messageCategory;

  public XMLResponseAccessor(String messageCategory) {
    m_messageCategory = messageCategory;
  }

  /**
   * Puts the beans of the reply into the table (a new one when null); elements holding only text
   * are returned parameters, not beans. The reply's status must be success.
   *
   * @throws LoginInvalidException when the service refused the login
   * @throws MessagingException when the reply reports another failure
   */
  public BizObjTable xmlReplyToBeans(BizObjTable table, Document reply) throws ICCException {
    Element root = reply.getDocumentElement();
    String code = XMLUtils.getValue(root, "ResponseStatusCode");
    if (code != null && Long.parseLong(code.trim()) != MessagingHelper.STATUS_SUCCESS) {
      String description = XMLUtils.getValue(root, "ResponseStatusDescription");
      if (Long.parseLong(code.trim()) == MessagingHelper.STATUS_LOGIN_INVALID) {
        throw new LoginInvalidException(description);
      }
      throw new MessagingException("Reply status " + code.trim() + ": " + description);
    }
    BizObjTable beans = table != null ? table : new BeanTableDefault();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      String name = n.getNodeName();
      if (name.equals("MessageHeader") || name.equals("ResponseHeader") || name.equals("RemoteUser")) {
        continue;
      }
      if (!n.hasAttributes() && ((Element) n).getElementsByTagName("*").getLength() == 0) {
        // a returned parameter written as text (XMLResponseGenerator), not a bean
        continue;
      }
      beans.putBean(XMLHelper.newBeanFromXML((Element) n));
    }
    return beans;
  }
}
