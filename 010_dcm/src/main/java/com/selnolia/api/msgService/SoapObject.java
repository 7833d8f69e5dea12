package com.selnolia.api.msgService;

import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.messaging.soap.SoapMsgHeaderFactory;

import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A message wrapped in a SOAP envelope: the message's document element becomes the content of
 * the Body, the header that the object map's SoapMsgHeaderFactory gives messages of its category
 * (the root element) and type that of the Header. Version "1.1" uses the SOAP 1.1 envelope
 * namespace, any other version SOAP 1.2.
 */
public class SoapObject {

  public static final String SOAP_11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  public static final String SOAP_12_NS = "http://www.w3.org/2003/05/soap-envelope";

  protected Document m_message;
  protected String m_soapVersion = null;

  public SoapObject(Document message) {
    m_message = message;
  }

  public void setSoapVersion(String soapVersion) {
    m_soapVersion = soapVersion;
  }

  public static String getNamespace(String soapVersion) {
    return "1.1".equals(soapVersion) ? SOAP_11_NS : SOAP_12_NS;
  }

  /**
   * A new envelope document holding a copy of the message.
   */
  public Document getEnvelope() throws SelnoliaException {
    String ns = getNamespace(m_soapVersion);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document env;
    try {
      env = dbf.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new SelnoliaException(e);
    }
    Element envelope = env.createElementNS(ns, "soap:Envelope");
    env.appendChild(envelope);
    MessageHeader mh = m_message == null ? null : new RequestMessage(m_message).getMessageHeader();
    Document headerDoc = m_message == null ? null : OMWrapper.getObject(SoapMsgHeaderFactory.class)
        .getSoapMessageHeader(m_message.getDocumentElement().getNodeName(), mh == null ? null : mh.getMessageType());
    if (headerDoc != null) {
      Element header = env.createElementNS(ns, "soap:Header");
      header.appendChild(env.importNode(headerDoc.getDocumentElement(), true));
      envelope.appendChild(header);
    }
    Element body = env.createElementNS(ns, "soap:Body");
    envelope.appendChild(body);
    if (m_message != null) {
      body.appendChild(env.importNode(m_message.getDocumentElement(), true));
    }
    return env;
  }

  /**
   * Writes the envelope as UTF-8 XML text.
   */
  public void marshal(Writer out) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.transform(new DOMSource(getEnvelope()), new StreamResult(out));
  }
}
