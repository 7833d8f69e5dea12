package com.selnolia.api.preferences;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * The preferences store. It is XML: the names of nested elements form the dotted key and the text
 * of an element is its value; an includeFile attribute pulls another file in at that element. The
 * store is read from the class-path resources handed to addResource (StandAloneInitHelper does) and
 * then from the file named by system property selnolia.preferences.store; later sources win.
 * A named node reads "node.key" first and falls back to "key". Instances stay live: they see
 * reloadPreferences().
 */
public class Preferences {

  private static final Logger log = LogManager.getLogger(Preferences.class);

  private static final List s_resources = new ArrayList();
  private static Map s_values = null;
  private static final Preferences s_root = new Preferences(null);

  private final String m_node;

  protected Preferences(String node) {
    m_node = node;
  }

  public static Preferences getPreferences() {
    return s_root;
  }

  public static Preferences getPreferences(String node) {
    return new Preferences(node);
  }

  public static Preferences getPreferences(Class clz) {
    return new Preferences(clz.getName());
  }

  /**
   * Adds a class-path resource (or a file under the deployed directory) to the sources of the store
   * and reloads it.
   */
  public static synchronized void addResource(String name) {
    if (name != null && !s_resources.contains(name)) {
      s_resources.add(name);
    }
    s_values = null;
  }

  /**
   * Reads the store again from its sources.
   */
  public static synchronized void reloadPreferences() {
    s_values = null;
    values();
  }

  private static synchronized Map values() {
    if (s_values == null) {
      Map values = new HashMap();
      ResourceLocator locator = ResourceLocator.getDefaultResourceLocator();
      List names = new ArrayList(s_resources);
      String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
      if (store != null) {
        names.add(store);
      }
      for (int i = 0; i < names.size(); i++) {
        String name = (String) names.get(i);
        ResourceEntry entry = locator.getResourceEntry(name);
        if (entry == null) {
          log.warn("Preferences store not found: " + name);
        } else {
          load(entry.getUrl(), values);
        }
      }
      s_values = values;
    }
    return s_values;
  }

  private static void load(URL url, Map values) {
    try {
      InputStream in = url.openStream();
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(in, url.toString());
        load(url, doc.getDocumentElement(), null, values);
      } finally {
        in.close();
      }
      log.debug("Loaded preferences from " + url);
    } catch (Exception e) {
      log.error("Cannot read preferences " + url, e);
    }
  }

  private static void load(URL url, Element element, String prefix, Map values) throws Exception {
    String include = element.getAttribute("includeFile");
    if (include.length() > 0) {
      URL included = new URL(url, include);
      if (new File(include).isAbsolute()) {
        included = new File(include).toURI().toURL();
      }
      InputStream in = included.openStream();
      try {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, included.toString());
        load(included, doc.getDocumentElement(), prefix, values);
      } finally {
        in.close();
      }
    }
    NodeList children = element.getChildNodes();
    boolean hasElements = false;
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        hasElements = true;
        String name = child.getNodeName();
        load(url, (Element) child, prefix == null ? name : prefix + "." + name, values);
      }
    }
    if (!hasElements && prefix != null && include.length() == 0) {
      values.put(prefix, element.getTextContent().trim());
    }
  }

  /**
   * @return The value of the key (under this node first), or null.
   */
  public String getProperty(String key) {
    Map values = values();
    String value = null;
    if (m_node != null) {
      value = (String) values.get(m_node + "." + key);
    }
    if (value == null) {
      value = (String) values.get(key);
    }
    return value;
  }

  public String getProperty(String key, String defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : value;
  }

  public String getString(String key, String defaultValue) {
    return getProperty(key, defaultValue);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }

  public int getInt(String key, int defaultValue) {
    String value = getProperty(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      log.warn("Error converting property: " + key + ". Using default: " + defaultValue);
      return defaultValue;
    }
  }

  public long getLong(String key, long defaultValue) {
    String value = getProperty(key);
    try {
      return value == null ? defaultValue : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      log.warn("Error converting property: " + key + ". Using default: " + defaultValue);
      return defaultValue;
    }
  }

  /**
   * The items of a list value; commas and spaces both separate items.
   */
  public Enumeration getEnumeration(String key) {
    Vector v = new Vector();
    String value = getProperty(key);
    if (value != null) {
      StringTokenizer st = new StringTokenizer(value, ", ");
      while (st.hasMoreTokens()) {
        v.add(st.nextToken());
      }
    }
    return v.elements();
  }
}
