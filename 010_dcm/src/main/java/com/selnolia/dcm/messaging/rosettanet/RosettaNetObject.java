package com.selnolia.dcm.messaging.rosettanet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A RosettaNet object (RNIF 1.1) as bytes: a 4-byte version, a 4-byte content length, then the
 * content: the preamble, the service header and the service content, each as a 4-byte length and
 * that many bytes of XML. Any bytes after the content (a signature) are kept but not read.
 */
public class RosettaNetObject {

  public static final int VERSION = 0x01010000;

  /** The whole object; shared, not copied. */
  protected byte[] m_rnetObject;

  public RosettaNetObject(byte[] rnetObject) {
    m_rnetObject = rnetObject;
  }

  /**
   * Builds an object from its three XML parts.
   */
  public RosettaNetObject(String preamble, String serviceHeader, String serviceContent) throws IOException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    DataOutputStream c = new DataOutputStream(content);
    String[] parts = {preamble, serviceHeader, serviceContent};
    for (int i = 0; i < parts.length; i++) {
      byte[] b = parts[i].getBytes("UTF-8");
      c.writeInt(b.length);
      c.write(b);
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(all);
    o.writeInt(VERSION);
    o.writeInt(content.size());
    content.writeTo(o);
    m_rnetObject = all.toByteArray();
  }

  public byte[] getRNetObject() {
    return m_rnetObject;
  }

  /**
   * The XML of part n of the content (0 preamble, 1 service header, 2 service content).
   */
  protected byte[] getPart(int n) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_rnetObject));
    in.readInt(); // version
    in.readInt(); // content length
    byte[] part = null;
    for (int i = 0; i <= n; i++) {
      part = new byte[in.readInt()];
      in.readFully(part);
    }
    return part;
  }

  /**
   * The service header as a document.
   *
   * @param resolver resolves the header's DTD; null to resolve no external entities
   */
  public Document getHeaderXMLMessage(EntityResolver resolver) throws Exception {
    DocumentBuilder db = newBuilder(resolver);
    return db.parse(new ByteArrayInputStream(getPart(1)));
  }

  /**
   * The service content (the business document) as a document.
   */
  public Document getContentXMLMessage(EntityResolver resolver) throws Exception {
    DocumentBuilder db = newBuilder(resolver);
    return db.parse(new ByteArrayInputStream(getPart(2)));
  }

  /**
   * A builder that resolves external entities only through the given resolver; any entity it
   * does not resolve is read as empty.
   */
  private static DocumentBuilder newBuilder(final EntityResolver resolver) throws Exception {
    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    db.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputSource in = resolver == null ? null : resolver.resolveEntity(publicId, systemId);
        return in != null ? in : new InputSource(new StringReader(""));
      }
    });
    return db;
  }
}
