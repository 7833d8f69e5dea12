/*
 * The root entry: its parent is null, so its full path is just its own ID.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.IRegistry;

import org.w3c.dom.Element;

/**
 * A registry element.
 */
public class Registry extends RegistryEntry implements IRegistry {

  public Registry(Element element) {
    super(element, null);
  }
}
