/*
 * Parses the segmentation registry XML once into trees of RegistryEntry objects and hands them out
 * by registry id. getInstance picks the file from a preference, locates it through the resource
 * locator, parses it and runs the constructor. The constructor makes a Registry for each top-level
 * Registry element and lets addChildren build the nested categories, criteria, entities and inputs
 * recursively. The finished map is only read afterwards, through getRegisty.
 */
package com.selnolia.api.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.appservices.customerSegmentation.registry.BHC;
import com.selnolia.appservices.customerSegmentation.registry.Category;
import com.selnolia.appservices.customerSegmentation.registry.Entity;
import com.selnolia.appservices.customerSegmentation.registry.Input;
import com.selnolia.appservices.customerSegmentation.registry.Registry;
import com.selnolia.appservices.customerSegmentation.registry.RegistryEntry;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The segmentation registries: the criteria the segment screens offer, read once from the
 * registry file (preference CustomerSegmentation.RegistryFile, a resource name found through the
 * resource locator):
 * <pre>
 * &lt;Registries&gt;
 *   &lt;Registry ID="BHCRegistry"&gt;
 *     &lt;Category ID="purchase" Name="..."&gt;
 *       &lt;BHC ID="categoryPurchase" BackendProcess="SP_BHC_CATEGORY_PURCHASE"&gt;
 *         &lt;Input ID="category" InputID="1" DataType="302"&gt;&lt;Display Type="..."/&gt;&lt;/Input&gt;
 *   ...
 *   &lt;Registry ID="EntityFieldRegistry"&gt;
 *     &lt;Category ID="userCriteria"&gt;
 *       &lt;Entity ID="user" DataObject="User" KeyField="UserKey"&gt;
 *         &lt;Input ID="UserLogin" InputID="1" DataType="9"/&gt;
 * </pre>
 */
public class RegistryManager {

  public static final String REGISTRY_FILE = "CustomerSegmentation.RegistryFile";

  public static final String DEFAULT_REGISTRY_FILE =
      "com/selnolia/appservices/customerSegmentation/registry/SegmentationRegistry.xml";

  private static final Logger log = LogManager.getLogger(RegistryManager.class);

  private static RegistryManager instance = null;

  /**
   * Keyed by the Registry element's ID; a later Registry with the same ID replaces the earlier
   * one, as HashMap.put does.
   */
  private final Map registries = new HashMap();

  private RegistryManager(Document doc) {
    NodeList nodes = doc.getDocumentElement().getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Only direct children of the root named Registry count; the root's own name is not checked,
      // and text or other elements at this level are ignored.
      if (node instanceof Element && "Registry".equals(node.getNodeName())) {
        Registry registry = new Registry((Element) node);
        addChildren(registry, (Element) node);
        registries.put(registry.getID(), registry);
      }
    }
  }

  /**
   * The manager, reading the registry file on first use.
   *
   * @throws SegmentationException when the file cannot be found or read
   */
  public static synchronized RegistryManager getInstance() throws SegmentationException {
    // The field is set only after a successful parse, so a missing or unreadable file leaves it
    // null and the next call tries again.
    if (instance == null) {
      // The bundled default file is used when the preference is not set.
      String name = LegacyPreferences.getString(REGISTRY_FILE, DEFAULT_REGISTRY_FILE);
      ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(name);
      if (entry == null) {
        throw new SegmentationException("Segmentation registry file not found: " + name);
      }
      try {
        InputStream in = entry.getUrl().openStream();
        try {
          instance = new RegistryManager(new XMLParser().parse(in));
        } finally {
          in.close();
        }
      } catch (Exception e) {
        throw new SegmentationException("Cannot read the segmentation registry " + name, e);
      }
      log.info("Segmentation registries read from " + name + ": " + instance.registries.keySet());
    }
    return instance;
  }

  /**
   * The registry of that id; null when there is none.
   */
  public IRegistry getRegisty(String id) {
    return (IRegistry) registries.get(id);
  }

  /**
   * Walks depth first in document order, adding each entry to its parent before reading its own
   * children.
   */
  private static void addChildren(RegistryEntry parent, Element element) {
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (!(node instanceof Element)) {
        continue;
      }
      Element child = (Element) node;
      RegistryEntry entry;
      String kind = child.getNodeName();
      // The element name alone picks the class; any of the four kinds is accepted under any
      // parent, as nesting is not checked here.
      if ("Category".equals(kind)) {
        entry = new Category(child, parent);
      } else if ("BHC".equals(kind)) {
        entry = new BHC(child, parent);
      } else if ("Entity".equals(kind)) {
        entry = new Entity(child, parent);
      } else if ("Input".equals(kind)) {
        entry = new Input(child, parent);
      } else {
        // An unknown element is skipped together with its whole subtree, since the recursion below
        // is never reached for it.
        continue;
      }
      parent.addChild(entry);
      addChildren(entry, child);
    }
  }
}
