/*
 * Builds, parses and writes the DOM documents of the native messages. parse, newDocument and
 * addBean all obtain their builders from factory(), so they share one configuration. newMessage
 * makes the root and header that the generators extend, addBean turns a bean's printed XML into
 * nodes of the target document, and write serializes a finished document.
 */
package com.selnolia.dcm.messaging;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the native XML messages: &lt;dXML&gt;&lt;MessageHeader&gt;...
 */
class XMLMessages {

  /**
   * A new namespace-aware factory on every call.
   */
  static DocumentBuilderFactory factory() {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    try {
      // External general and parameter entities and external DTD loading are turned off. A parser
      // that rejects any of these features makes this throw an unchecked IllegalStateException.
      dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    dbf.setXIncludeAware(false);
    return dbf;
  }

  static Document newDocument() throws ICCException {
    try {
      return factory().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new ICCException(e);
    }
  }

  static Document parse(InputStream in) throws ICCException {
    try {
      return factory().newDocumentBuilder().parse(in);
    } catch (Exception e) {
      // Every failure is reported as this MessagingException, including a read error on the
      // stream, which still fits the ICCException signature.
      throw new MessagingException("Not an XML message", e);
    }
  }

  /**
   * The element is created by the parent's own document so it can be appended. Null text leaves it
   * empty, as with MessageID and SessionID in newMessage.
   */
  static Element addText(Element parent, String name, String text) {
    Element e = parent.getOwnerDocument().createElement(name);
    if (text != null) {
      e.appendChild(parent.getOwnerDocument().createTextNode(text));
    }
    parent.appendChild(e);
    return e;
  }

  /**
   * A new native message: the root with its MessageHeader.
   */
  static Document newMessage(String messageType, String messageVersion) throws ICCException {
    Document doc = newDocument();
    Element root = doc.createElement(MessagingHelper.NATIVE_ROOT);
    doc.appendChild(root);
    // The header must stay the root's first child, because XMLResponseGenerator.newReply reaches
    // it as root.getFirstChild().
    Element header = doc.createElement("MessageHeader");
    root.appendChild(header);
    addText(header, "MessageType", messageType);
    // A null version falls back to MESSAGE_VERSION.
    addText(header, "MessageVersion", messageVersion != null ? messageVersion : MessagingHelper.MESSAGE_VERSION);
    addText(header, "MessageID", null);
    addText(header, "SessionID", null);
    return doc;
  }

  /**
   * Appends the XML of a data bean (its printXML) to the parent.
   */
  static void addBean(Element parent, IData bean) throws ICCException {
    StringWriter text = new StringWriter();
    XMLWriter writer = new XMLWriter(text);
    try {
      bean.printXML(writer);
      writer.flush();
      Document beanDoc = factory().newDocumentBuilder()
          .parse(new InputSource(new StringReader("<bean>" + text + "</bean>")));
      for (Node n = beanDoc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        // Nodes from another document cannot be appended directly, so each one is deep-copied into
        // the parent's document first.
        parent.appendChild(parent.getOwnerDocument().importNode(n, true));
      }
    } catch (ICCException e) {
      // An ICCException from printXML, including a MessagingException, passes through unchanged;
      // other failures are wrapped with the bean's name.
      throw e;
    } catch (Exception e) {
      throw new MessagingException("Cannot write bean " + bean.getBizobjName(), e);
    }
  }

  /**
   * Writes the document as UTF-8; with a DTD name, a DOCTYPE naming it.
   */
  static void write(Document doc, OutputStream out, String dtd) throws ICCException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      if (dtd != null) {
        // Without a DTD name, no DOCTYPE is written.
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
      }
      t.transform(new DOMSource(doc), new StreamResult(out));
    } catch (Exception e) {
      throw new ICCException(e);
    }
  }
}
