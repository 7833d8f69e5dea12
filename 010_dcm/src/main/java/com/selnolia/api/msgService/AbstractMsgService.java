package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Document;

/**
 * What the message services share: the XML text of beans and documents, the HTTP post to the
 * context's URL (LocalPost) and the parsing of the reply.
 */
abstract class AbstractMsgService implements MsgService {

  /**
   * Posts the body to the context's URL within the context's timeout; returns the reply's body.
   */
  protected byte[] post(MsgContext context, byte[] body, String contentType) throws MsgServiceException {
    try {
      LocalPost post = new LocalPost(context.getMsgURL());
      post.setTimeout(context.getTimeout());
      return post.postBytes(body, contentType);
    } catch (IOException e) {
      throw new MsgServiceException("Cannot post " + context.getMessageType() + " to " + context.getMsgURL() + ": " + e.getMessage(), e);
    }
  }

  /**
   * The reply document; null for an empty reply.
   */
  protected static Document parse(byte[] reply) throws MsgServiceException {
    if (reply.length == 0) {
      return null;
    }
    try {
      return new XMLParser().parse(new ByteArrayInputStream(reply));
    } catch (Exception e) {
      throw new MsgServiceException("The reply is not XML", e);
    }
  }

  /**
   * The bean's XML (its printXML).
   */
  protected static String toXML(IData bean) throws MsgServiceException {
    StringWriter text = new StringWriter();
    try {
      XMLWriter writer = new XMLWriter(text);
      bean.printXML(writer);
      writer.flush();
    } catch (Exception e) {
      throw new MsgServiceException("Cannot write bean " + bean.getBizobjName(), e);
    }
    return text.toString();
  }

  protected static String toXML(Document doc) {
    return DOMSerializer.DOMtoString(doc, false);
  }
}
