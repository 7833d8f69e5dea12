/*
 * Parses an XML source with SAX and sends its content and DTD events to one handler. A single
 * factory is built on first use and shared by every parser. Its validation and namespace settings
 * are read from XMLParser's defaults at that time only. Both external entity features are turned
 * off. Each parse uses a fresh reader with the shared entity resolver and a new error handler.
 * SAX, I/O and configuration failures all come out as SelnoliaParserException.
 */
package com.selnolia.api.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML with SAX and hands the events to a handler. Validation and namespaces follow
 * XMLParser's defaults; external entities are not read, entities under
 * http://localhost/Selnolia/ come from the deployed directory.
 */
public class SAXParser implements Parser {

  private static final Logger log = LogManager.getLogger(SAXParser.class);

  private static SAXParserFactory factory = null;

  public SAXParser() {
  }

  public void parse(InputStream is, SAXDispatchHandler handler) throws SelnoliaParserException {
    // Wraps the stream so both entry points share one parse path.
    parse(new InputSource(is), handler);
  }

  public void parse(InputSource is, DefaultHandler handler) throws SelnoliaParserException {
    try {
      // Each call gets its own reader, so the parser keeps no state between parses.
      XMLReader reader = getFactory().newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      // The same handler receives DTD events, such as notation and unparsed entity declarations.
      reader.setDTDHandler(handler);
      reader.setEntityResolver(SelnoliaEntityResolver.getSelnoliaEntityResolver());
      reader.setErrorHandler(new SelnoliaErrorHandler(null));
      reader.parse(is);
    } catch (SAXException se) {
      if (log.isDebugEnabled()) log.debug("SAXParser - parse failed", se);
      // The message and cause are kept; SAX failures are logged only at debug level.
      throw new SelnoliaParserException(se.getMessage(), se);
    } catch (IOException ioe) {
      throw new SelnoliaParserException(ioe.getMessage(), ioe);
    } catch (ParserConfigurationException pce) {
      throw new SelnoliaParserException(pce);
    }
  }

  /**
   * Synchronized so concurrent first calls build only one factory; later changes to XMLParser's
   * defaults do not reach it.
   */
  private static synchronized SAXParserFactory getFactory() {
    if (factory == null) {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setValidating(XMLParser.getDefaultValidation());
      f.setNamespaceAware(XMLParser.getDefaultNamespaceAware());
      // Turning off external general and parameter entities stops the reader from fetching them.
      setFeature(f, "http://xml.org/sax/features/external-general-entities", false);
      setFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
      factory = f;
    }
    return factory;
  }

  private static void setFeature(SAXParserFactory f, String feature, boolean value) {
    try {
      f.setFeature(feature, value);
    } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
      // An unsupported feature only logs a warning; the factory is still built and used without
      // it.
      log.warn("Unsupported feature '" + feature + "' - ignoring!", e);
    }
  }
}
