/*
 * Holds a DOM element and its parent, and reads attributes from the element on each call, turning
 * missing or empty values into null. Children are not taken from the element; they come only
 * through addChild and are handed out as a read-only view of the live list.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An entry read from a registry element: attributes ID and Name, the child entries.
 */
public class RegistryEntry implements IRegistryEntry {

  protected final Element element;

  protected final IRegistryEntry parent;

  protected final List children = new ArrayList();

  public RegistryEntry(Element element, IRegistryEntry parent) {
    this.element = element;
    this.parent = parent;
  }

  public String getID() {
    return attribute("ID");
  }

  public String getName() {
    String name = attribute("Name");
    // An element without a Name still gets a label from its ID.
    return name != null ? name : getID();
  }

  public List getChildren() {
    return Collections.unmodifiableList(children);
  }

  public IRegistryEntry getParent() {
    return parent;
  }

  public String getFullPath() {
    // Joins IDs from the root down with slashes, for example root "R" and child "C" give "R/C"; an
    // ID missing above the leaf shows up as "null" in the path.
    return parent == null ? getID() : parent.getFullPath() + "/" + getID();
  }

  public void addChild(IRegistryEntry child) {
    children.add(child);
  }

  /**
   * The attribute's value; null when it is missing or empty.
   */
  protected String attribute(String name) {
    String value = element.getAttribute(name);
    return value == null || value.length() == 0 ? null : value;
  }

  protected Long longAttribute(String name) {
    String value = attribute(name);
    // The value is trimmed before parsing, so " 12 " gives 12.
    return value == null ? null : new Long(value.trim());
  }

  public String toString() {
    return getFullPath();
  }
}
