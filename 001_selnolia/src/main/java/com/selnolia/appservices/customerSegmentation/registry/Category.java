/*
 * Adds no members to RegistryEntry; it only gives Category elements the ICategory type, and ID,
 * name, parent and children work as in the base class.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.ICategory;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;

import org.w3c.dom.Element;

/**
 * A Category element.
 */
public class Category extends RegistryEntry implements ICategory {

  public Category(Element element, IRegistryEntry parent) {
    super(element, parent);
  }
}
