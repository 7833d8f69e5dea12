/*
 * Checks that the parsed inbound document is a SOAP envelope and records its version. It then
 * replaces m_inbound with a new document holding only the first element inside Body, so code
 * reading m_inbound afterwards sees the bare message rather than the envelope. m_inbound is read
 * right after the superclass constructor runs.
 */
package com.selnolia.dcm.messaging.soap;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.SoapObject;
import com.selnolia.dcm.messaging.MessagingException;
import com.selnolia.dcm.messaging.XMLRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML request that came in a SOAP envelope: the message is the content of the Body; the
 * version ("1.1" or "1.2") follows from the envelope's namespace.
 */
public class SoapRequest extends XMLRequest {

  protected String m_soapVersion;

  public SoapRequest(HttpServletRequest request) throws IOException, ICCException {
    super(request);
    Element envelope = m_inbound.getDocumentElement();
    // Only the local name is compared, so any prefix or namespace passes this check. A document
    // parsed without namespace awareness has a null local name and is refused.
    if (!"Envelope".equals(envelope.getLocalName())) {
      throw new MessagingException("Not a SOAP envelope: " + envelope.getNodeName());
    }
    // Any namespace other than the SOAP 1.1 one, including none at all, is reported as "1.2".
    m_soapVersion = SoapObject.SOAP_11_NS.equals(envelope.getNamespaceURI()) ? "1.1" : "1.2";
    Element message = null;
    // Header and other envelope children are skipped. Both loops stop at the first element found,
    // so a later Body matters only when an earlier one has no element child.
    for (Node n = envelope.getFirstChild(); n != null && message == null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && "Body".equals(n.getLocalName())) {
        for (Node c = n.getFirstChild(); c != null && message == null; c = c.getNextSibling()) {
          if (c.getNodeType() == Node.ELEMENT_NODE) {
            message = (Element) c;
          }
        }
      }
    }
    if (message == null) {
      throw new MessagingException("Empty SOAP body");
    }
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().newDocument();
      // Importing the element into a fresh document detaches it from the envelope and makes it
      // that document's root.
      doc.appendChild(doc.importNode(message, true));
      m_inbound = doc;
    } catch (Exception e) {
      throw new MessagingException("Cannot read the SOAP body", e);
    }
  }

  public String getSoapVersion() {
    return m_soapVersion;
  }
}
