package com.selnolia.api.xml;

import com.selnolia.api.exception.SelnoliaRuntimeException;

import java.net.URL;
import java.util.Hashtable;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives Transformers for XSL stylesheets. Type 0 compiles a stylesheet once and keeps it;
 * type 1 reads the stylesheet again for every Transformer.
 */
public class StylesheetRegistry {

  private static final Logger log = LogManager.getLogger(StylesheetRegistry.class);

  private static final int COMPILED = 0;

  private static StylesheetRegistry theRegistry = new StylesheetRegistry();

  private TransformerFactory factory = TransformerFactory.newInstance();
  private Hashtable          templates = new Hashtable();

  private StylesheetRegistry() {
  }

  public static StylesheetRegistry getStylesheetRegistry() {
    return theRegistry;
  }

  /**
   * Returns a new Transformer for the stylesheet.
   * @throws SelnoliaRuntimeException when the stylesheet cannot be read or compiled
   */
  public synchronized Transformer getTransformer(URL stylesheet, int type) {
    String key = stylesheet.toExternalForm();
    try {
      if (type != COMPILED) {
        return factory.newTransformer(new StreamSource(key));
      }
      Templates t = (Templates) templates.get(key);
      if (t == null) {
        if (log.isDebugEnabled()) log.debug("StylesheetRegistry - compiling " + key);
        t = factory.newTemplates(new StreamSource(key));
        templates.put(key, t);
      }
      return t.newTransformer();
    } catch (TransformerConfigurationException tce) {
      throw new SelnoliaRuntimeException("Cannot load stylesheet [" + key + "]", tce);
    }
  }
}
