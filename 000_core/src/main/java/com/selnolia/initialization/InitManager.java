/*
 * Reads an XML init file found by the resource locator, then handles each Initable element in
 * document order. For each one it creates the named class through its no-argument constructor and
 * calls init with three things: the element's Param name/value pairs, its Fragment names and the
 * same locator. Processing stops at the first failure. A missing file, a parse error or a class
 * that cannot be created raises InitManagerException, and the Initables after it never run.
 */
package com.selnolia.initialization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * Starts the parts of the program that an init file names, in its order. Format:
 * <pre>
 * &lt;InitManager&gt;
 *   &lt;Initable Class="..."&gt;
 *     &lt;Param Name="..." Value="..."/&gt;
 *     &lt;Fragment Name="resource name"/&gt;
 *   &lt;/Initable&gt;
 * &lt;/InitManager&gt;
 * </pre>
 * The init file is found through the resource locator (the deployed directory, then the class path).
 */
public class InitManager {

  private static final Logger log = LogManager.getLogger(InitManager.class);

  public static ResourceLocator getDefaultResourceLocator() {
    return ResourceLocator.getDefaultResourceLocator();
  }

  /**
   * Runs the Initables of the init file.
   */
  public void init(String initFile) throws InitManagerException {
    // One locator finds the init file and is also handed to every Initable, so they all resolve
    // resource names the same way.
    ResourceLocator locator = getDefaultResourceLocator();
    ResourceEntry entry = locator.getResourceEntry(initFile);
    if (entry == null) {
      throw new InitManagerException("Init file not found: " + initFile);
    }
    NodeList initables;
    try {
      InputStream in = entry.getUrl().openStream();
      try {
        initables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getDocumentElement().getElementsByTagName("Initable");
      } finally {
        // The stream is closed before any Initable runs; the parsed DOM remains in memory, so the
        // node list stays usable.
        in.close();
      }
    } catch (Exception e) {
      throw new InitManagerException(e);
    }
    for (int i = 0; i < initables.getLength(); i++) {
      Element element = (Element) initables.item(i);
      String className = element.getAttribute("Class");
      // Params and Fragments are collected from all descendants, so elements nested deeper inside
      // this Initable also count; a missing attribute reads as an empty string.
      List params = new ArrayList();
      NodeList nodes = element.getElementsByTagName("Param");
      for (int j = 0; j < nodes.getLength(); j++) {
        Element param = (Element) nodes.item(j);
        params.add(new KeyValuePair(param.getAttribute("Name"), param.getAttribute("Value")));
      }
      List fragments = new ArrayList();
      nodes = element.getElementsByTagName("Fragment");
      for (int j = 0; j < nodes.getLength(); j++) {
        fragments.add(((Element) nodes.item(j)).getAttribute("Name"));
      }
      log.info("Init " + className + " " + params + " " + fragments);
      Initable initable;
      try {
        // The class must implement Initable and have a no-argument constructor; a wrong type fails
        // the cast and is wrapped like the reflection errors.
        initable = (Initable) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
            .getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new InitManagerException(e);
      }
      // This call is outside the try, so whatever init throws is not wrapped here and ends the
      // loop.
      initable.init(params, fragments, locator);
    }
  }
}
