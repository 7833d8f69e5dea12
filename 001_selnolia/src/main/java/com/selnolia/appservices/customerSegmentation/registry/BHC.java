/*
 * Adds the BackendProcess attribute to what RegistryEntry gives; like the other attributes, it
 * reads as null when missing or empty.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.IBHC;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;

import org.w3c.dom.Element;

/**
 * A BHC element (attribute BackendProcess).
 */
public class BHC extends RegistryEntry implements IBHC {

  public BHC(Element element, IRegistryEntry parent) {
    super(element, parent);
  }

  public String getBackendProcess() {
    return attribute("BackendProcess");
  }
}
