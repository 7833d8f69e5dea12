/*
 * Builds one shared DocumentBuilderFactory, created on first use, whose validation and namespace
 * settings are read from the XMLParser defaults once, at construction time. Callers reach it
 * through getInstance and then getDefaultFactory, so later changes to those defaults do not affect
 * a factory that already exists. The constructor turns off external general and parameter entities
 * and, when validating, also requests dynamic validation. Any setting the parser implementation
 * rejects is logged and skipped.
 */
package com.selnolia.api.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DOMParserFactoryHelper {

  private static final Logger log = LogManager.getLogger(DOMParserFactoryHelper.class);

  /**
   * volatile lets the unlocked first check in getInstance see a fully constructed instance that
   * another thread published.
   */
  private static volatile DOMParserFactoryHelper _instance = null;

  private DocumentBuilderFactory _factory = null;

  private DOMParserFactoryHelper() {
    _factory = DocumentBuilderFactory.newInstance();
    boolean isValidate = XMLParser.getDefaultValidation();
    boolean isNamespaceAware = XMLParser.getDefaultNamespaceAware();
    _factory.setValidating(isValidate);
    _factory.setIgnoringComments(false);
    _factory.setIgnoringElementContentWhitespace(true);
    _factory.setCoalescing(false);
    _factory.setExpandEntityReferences(true);
    _factory.setNamespaceAware(isNamespaceAware);
    _factory.setXIncludeAware(false);
    // setFeature logs a ParserConfigurationException and carries on, so an implementation that
    // lacks these feature names still produces a factory.
    setFeature("http://xml.org/sax/features/external-general-entities", false);
    setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // The dynamic-validation attribute is requested only when validating, and Throwable is caught
    // so any failure here still lets construction finish.
    if (isValidate) {
      try {
        _factory.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
      } catch (IllegalArgumentException iae) {
        log.warn("Unsupported attribute 'http://apache.org/xml/features/validation/dynamic' - ignoring!", iae);
      } catch (Throwable t) {
        log.warn("Error while setting feature 'http://apache.org/xml/features/validation/dynamic' - ignoring!", t);
      }
    }
  }

  private void setFeature(String feature, boolean value) {
    try {
      _factory.setFeature(feature, value);
    } catch (ParserConfigurationException pce) {
      log.warn("Unsupported feature '" + feature + "' - ignoring!", pce);
    }
  }

  /**
   * Double-checked locking. Once the instance is set, the fast path returns without locking. The
   * synchronized block checks again, so two threads racing on first use still create only one
   * instance.
   */
  public static DOMParserFactoryHelper getInstance() {
    if (_instance != null) {
      return _instance;
    }
    synchronized(DOMParserFactoryHelper.class) {
      if (_instance == null) {
        _instance = new DOMParserFactoryHelper();
      }
    }
    return _instance;
  }

  public DocumentBuilderFactory getDefaultFactory() {
    return _factory;
  }

}
