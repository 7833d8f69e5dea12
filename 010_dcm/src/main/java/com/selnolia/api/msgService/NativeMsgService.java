package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.messaging.XMLRequestGenerator;
import com.selnolia.dcm.messaging.XMLResponseAccessor;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The service of the program's own XML messages (message category "Native"), posted over HTTP to
 * the context's URL. A bean goes out as a request message of the context's message type carrying
 * the context's remote login (XMLRequestGenerator) and its attributes as text parameters (one
 * element each, after the bean), and the first bean of the reply comes back
 * (XMLResponseAccessor: a reply whose status is not success is an error). A document is posted as
 * it is and the reply document returned.
 */
public class NativeMsgService extends AbstractMsgService {

  public IData service(IData data, MsgContext context) throws MsgServiceException {
    try {
      XMLRequestGenerator generator = new XMLRequestGenerator(context.getMessageCategory());
      generator.setRemoteUserName(context.getRemoteUserName());
      generator.setRemotePassword(context.getRemotePassword());
      BizObjTable beans = new BeanTableDefault();
      if (data != null) {
        beans.putBean(data);
      }
      Document request = generator.beansToXMLRequest(context.getMessageType(), null, beans);
      for (Iterator it = context.getAttributeNames(); it.hasNext(); ) {
        String name = (String) it.next();
        Element parameter = request.createElement(name);
        parameter.appendChild(request.createTextNode(context.getAttribute(name)));
        request.getDocumentElement().appendChild(parameter);
      }
      Document reply = service(request, context);
      if (reply == null) {
        return null;
      }
      Iterator it = new XMLResponseAccessor(context.getMessageCategory()).xmlReplyToBeans(null, reply).beansIterator();
      return it.hasNext() ? (IData) it.next() : null;
    } catch (MsgServiceException e) {
      throw e;
    } catch (ICCException e) {
      throw new MsgServiceException(context.getMessageType() + " to " + context.getMsgURL() + ": " + e.getMessage(), e);
    }
  }

  public Document service(Document doc, MsgContext context) throws MsgServiceException {
    String contentType = context.getContentType() != null ? context.getContentType() : LocalPost.XML_CONTENT_TYPE + "; charset=UTF-8";
    return parse(post(context, toXML(doc).getBytes(StandardCharsets.UTF_8), contentType));
  }
}
