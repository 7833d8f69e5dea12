/*
 * Turns streams, readers, file names and URIs into DOM Documents through one private
 * parse(InputSource), which makes a fresh DocumentBuilder for each call and gives it the shared
 * entity resolver and a new error handler. The factory is the one passed to the constructor when
 * there is one. Otherwise it is the default factory from DOMParserFactoryHelper when that
 * factory's validating flag equals this parser's setting. Failing both, it is one static factory,
 * built on first need, that copies the default's settings with validation turned the other way.
 * setValidation only changes later parses, and only for parsers built without a factory.
 */
package com.selnolia.api.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into a DOM Document. Entities under http://localhost/Selnolia/ are read from the
 * deployed directory (SelnoliaEntityResolver); with validation on, a document that breaks its
 * DTD fails the parse.
 */
public class XMLParser implements Parser {

  private static final Logger log = LogManager.getLogger(XMLParser.class);

  private static final boolean DEFAULT_VALIDATION      = false;
  private static final boolean DEFAULT_NAMESPACE_AWARE = true;

  /**
   * Shared by every instance and built once, from the default factory seen at that first call;
   * later calls reuse it as it is.
   */
  private static DocumentBuilderFactory otherFactory = null;

  /**
   * Null unless given to the constructor; when set it is used as configured and the validation
   * field no longer matters.
   */
  private DocumentBuilderFactory factory = null;
  /**
   * Only picks between the default factory and otherFactory in getFactory.
   */
  private boolean validation = DEFAULT_VALIDATION;

  public XMLParser() {
  }

  /**
   * A parser that builds its documents with the given factory, as it is configured.
   */
  public XMLParser(DocumentBuilderFactory factory) {
    this.factory = factory;
  }

  public static boolean getDefaultValidation() {
    return DEFAULT_VALIDATION;
  }

  public static boolean getDefaultNamespaceAware() {
    return DEFAULT_NAMESPACE_AWARE;
  }

  public void setValidation(boolean validation) {
    this.validation = validation;
  }

  public Document parse(InputStream is) throws SelnoliaParserException {
    return parse(new InputSource(is));
  }

  public Document parse(Reader reader) throws SelnoliaParserException {
    return parse(new InputSource(reader));
  }

  /**
   * Parses the file of this name, or the document at this URI when there is no such file.
   */
  public Document parse(String fileNameOrUri) throws SelnoliaParserException {
    // Only an existing regular file takes the parseFile path; a directory or a name that does not
    // exist is passed on as a system id for the parser to resolve.
    File f = new File(fileNameOrUri);
    if (f.isFile()) {
      return parseFile(fileNameOrUri);
    }
    return parse(new InputSource(fileNameOrUri));
  }

  public Document parseFile(String fileName) throws SelnoliaParserException {
    // The file becomes an absolute file: URI, so the document has a system id against which
    // relative DTD and entity references can resolve.
    InputSource is = new InputSource(new File(fileName).toURI().toString());
    return parse(is);
  }

  /**
   * Returns a new document without any element.
   */
  public Document newDocument() throws SelnoliaParserException {
    try {
      // Nothing is parsed here, so no resolver or error handler is attached.
      return getFactory().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException pce) {
      throw new SelnoliaParserException(pce);
    }
  }

  private Document parse(InputSource is) throws SelnoliaParserException {
    try {
      // A new builder per call keeps instances that share a factory from sharing builder state.
      DocumentBuilder builder = getFactory().newDocumentBuilder();
      builder.setEntityResolver(SelnoliaEntityResolver.getSelnoliaEntityResolver());
      builder.setErrorHandler(new SelnoliaErrorHandler(null));
      return builder.parse(is);
    } catch (SAXException se) {
      // Parse failures are logged with their stack at debug level and rethrown with the SAX
      // message; I/O failures, such as a missing file, keep their message too.
      if (log.isDebugEnabled()) log.debug("XMLParser - parse failed", se);
      throw new SelnoliaParserException(se.getMessage(), se);
    } catch (IOException ioe) {
      throw new SelnoliaParserException(ioe.getMessage(), ioe);
    } catch (ParserConfigurationException pce) {
      throw new SelnoliaParserException(pce);
    }
  }

  private DocumentBuilderFactory getFactory() {
    if (factory != null) {
      return factory;
    }
    DocumentBuilderFactory defaultFactory = DOMParserFactoryHelper.getInstance().getDefaultFactory();
    // Example: with validation left false and a non-validating default, the default is returned;
    // after setValidation(true) the same default is skipped and otherFactory is used.
    if (validation == defaultFactory.isValidating()) {
      return defaultFactory;
    }
    return getOtherFactory(defaultFactory);
  }

  /**
   * The default factory's settings with the other validation setting.
   */
  private static synchronized DocumentBuilderFactory getOtherFactory(DocumentBuilderFactory def) {
    // Runs under the class lock, so two threads reaching this first still build only one factory.
    if (otherFactory == null) {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      boolean validate = !def.isValidating();
      f.setValidating(validate);
      f.setIgnoringComments(def.isIgnoringComments());
      f.setIgnoringElementContentWhitespace(def.isIgnoringElementContentWhitespace());
      f.setCoalescing(def.isCoalescing());
      f.setExpandEntityReferences(def.isExpandEntityReferences());
      f.setNamespaceAware(def.isNamespaceAware());
      f.setXIncludeAware(def.isXIncludeAware());
      // These two features are not covered by the setters above, so each is copied by name; a
      // factory that lacks one logs a warning and keeps its own value.
      copyFeature(def, f, "http://xml.org/sax/features/external-general-entities");
      copyFeature(def, f, "http://xml.org/sax/features/external-parameter-entities");
      if (validate) {
        try {
          // Asks an Apache Xerces based factory to validate only documents that name a grammar, so
          // documents without a DOCTYPE still parse; a factory that rejects the attribute keeps
          // working without it.
          f.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
        } catch (IllegalArgumentException iae) {
          log.warn("Unsupported attribute 'http://apache.org/xml/features/validation/dynamic' - ignoring!", iae);
        }
      }
      otherFactory = f;
    }
    return otherFactory;
  }

  private static void copyFeature(DocumentBuilderFactory from, DocumentBuilderFactory to, String feature) {
    try {
      to.setFeature(feature, from.getFeature(feature));
    } catch (ParserConfigurationException pce) {
      log.warn("Unsupported feature '" + feature + "' - ignoring!", pce);
    }
  }
}
