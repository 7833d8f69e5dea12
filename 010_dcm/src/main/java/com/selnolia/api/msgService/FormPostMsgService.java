package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.XMLHelper;
import com.selnolia.api.xml.XMLUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Posts a message over HTTP as a form (application/x-www-form-urlencoded), as the HTTP interop of
 * the fulfillment system takes it: every attribute of the context is a parameter (the API or
 * service name and IsFlow from OFMsgServiceHelper, the login that callers add), and the message's
 * XML is the parameter named by setParamNameForData. The reply is the API's output XML: returned
 * as is for a document; for a bean, the bean it describes (XMLHelper.newBeanFromXML), and an
 * "Errors" reply is thrown.
 */
public class FormPostMsgService extends AbstractMsgService {

  private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

  protected String m_paramNameForData = null;

  public void setParamNameForData(String paramNameForData) {
    m_paramNameForData = paramNameForData;
  }

  public IData service(IData data, MsgContext context) throws MsgServiceException {
    Document reply = post(context, toXML(data));
    if (reply == null) {
      return null;
    }
    Element root = reply.getDocumentElement();
    if (root.getNodeName().equals("Errors")) {
      Element error = XMLUtils.getElement(root, "Error");
      throw new MsgServiceException(context.getMessageType() + " to " + context.getMsgURL() + " failed: "
          + (error == null ? "" : error.getAttribute("ErrorCode") + " " + error.getAttribute("ErrorDescription")));
    }
    try {
      return XMLHelper.newBeanFromXML(root);
    } catch (Exception e) {
      throw new MsgServiceException("The reply " + root.getNodeName() + " is not a bean", e);
    }
  }

  public Document service(Document doc, MsgContext context) throws MsgServiceException {
    return post(context, toXML(doc));
  }

  protected Document post(MsgContext context, String xml) throws MsgServiceException {
    if (m_paramNameForData == null) {
      throw new MsgServiceException("No parameter name for the data of " + context.getMessageType());
    }
    StringBuilder form = new StringBuilder();
    for (Iterator it = context.getAttributeNames(); it.hasNext(); ) {
      String name = (String) it.next();
      form.append(encode(name)).append('=').append(encode(context.getAttribute(name))).append('&');
    }
    form.append(encode(m_paramNameForData)).append('=').append(encode(xml));
    return parse(post(context, form.toString().getBytes(StandardCharsets.US_ASCII), FORM_CONTENT_TYPE));
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
