/*
 * Reads DataObject and KeyField from the element as strings each time they are asked for, null
 * when missing or empty, on top of RegistryEntry's ID, name and tree links.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.IEntity;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;

import org.w3c.dom.Element;

/**
 * An Entity element (attributes DataObject and KeyField).
 */
public class Entity extends RegistryEntry implements IEntity {

  public Entity(Element element, IRegistryEntry parent) {
    super(element, parent);
  }

  public String getDataObject() {
    return attribute("DataObject");
  }

  public String getKeyField() {
    return attribute("KeyField");
  }
}
