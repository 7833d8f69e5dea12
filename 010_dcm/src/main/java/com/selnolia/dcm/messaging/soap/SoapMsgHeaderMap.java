/*
 * Loads a map from "category/type" keys to header documents and answers lookups from it, falling
 * back to the category's "*" entry when the exact type has none. The constructor does all the
 * reading. With no map file the map stays empty. A parse failure is logged rather than thrown, and
 * any entries stored before an exception stay in the map. Lookups for anything not stored return
 * null.
 */
package com.selnolia.dcm.messaging.soap;

import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.messaging.MessagingException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SOAP headers per message category and type, read from
 * WEB-INF/properties/SoapMsgHeaderMap.xml when the program has one:
 * <pre>
 * &lt;SoapMsgHeaderMap&gt;
 *   &lt;Header MessageCategory="dXML" MessageType="CatalogRequest"&gt; header element &lt;/Header&gt;
 * &lt;/SoapMsgHeaderMap&gt;
 * </pre>
 * MessageType "*" applies to every type of the category.
 */
public class SoapMsgHeaderMap {

  private static final Logger log = Logger.getLogger(SoapMsgHeaderMap.class);

  public static final String MAP_FILE = "WEB-INF/properties/SoapMsgHeaderMap.xml";

  /**
   * Raw map from category + "/" + type to a Document that holds its own copy of one header
   * element.
   */
  private final Map m_headers = new HashMap();

  public SoapMsgHeaderMap() {
    ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(MAP_FILE);
    if (entry == null) {
      return;
    }
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      InputStream in = entry.getUrl().openStream();
      NodeList headers;
      try {
        // getElementsByTagName searches every descendant, so a Header element counts at any depth,
        // not only as a child of the root.
        headers = dbf.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("Header");
      } finally {
        // The stream is closed in finally, so it is released even when parsing throws.
        in.close();
      }
      for (int i = 0; i < headers.getLength(); i++) {
        Element h = (Element) headers.item(i);
        // Only the first element child of each Header is kept; text, comments and later elements
        // are skipped, and a Header with no element child adds no entry.
        for (Node n = h.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n.getNodeType() == Node.ELEMENT_NODE) {
            // Each header gets its own document so it can be returned whole. A deep importNode
            // copies the subtree out of the map file's document.
            Document doc = dbf.newDocumentBuilder().newDocument();
            doc.appendChild(doc.importNode(n, true));
            // A later Header with the same category and type replaces an earlier one. A missing
            // attribute reads as "", so a Header without MessageType is stored under "dXML/".
            m_headers.put(h.getAttribute("MessageCategory") + "/" + h.getAttribute("MessageType"), doc);
            break;
          }
        }
      }
    } catch (Exception e) {
      log.error("Cannot read " + entry.getUrl(), e);
    }
  }

  public Document getSoapMessageHeader(String msgCategory, String msgType) throws MessagingException {
    Document header = (Document) m_headers.get(msgCategory + "/" + msgType);
    if (header == null) {
      header = (Document) m_headers.get(msgCategory + "/*");
    }
    return header;
  }
}
