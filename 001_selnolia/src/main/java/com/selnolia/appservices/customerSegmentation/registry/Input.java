/*
 * Wraps an Input element. The constructor scans the child nodes once for a Display element and
 * keeps its Type in an anonymous IDisplay. The other getters read attributes on every call.
 * InputID, DataType and Operator are parsed as Long, so a non-numeric value throws
 * NumberFormatException when it is read.
 */
package com.selnolia.appservices.customerSegmentation.registry;

import com.selnolia.api.appservices.customerSegmentation.registry.IDisplay;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Input element (attributes InputID, DataType, LookupType, LookupResultMethod, Operator,
 * Value) with an optional Display child (attribute Type).
 */
public class Input extends RegistryEntry implements IInput {

  private IDisplay display = null;

  public Input(Element element, IRegistryEntry parent) {
    super(element, parent);
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Only direct children are checked. If there are several Display elements, the last one
      // wins; if there are none, getDisplay returns null.
      if (node instanceof Element && "Display".equals(node.getNodeName())) {
        final String type = ((Element) node).getAttribute("Type");
        display = new IDisplay() {
          public String getType() {
            return type;
          }
        };
      }
    }
  }

  public Long getInputID() {
    return longAttribute("InputID");
  }

  public Long getDataType() {
    return longAttribute("DataType");
  }

  public String getLookupType() {
    return attribute("LookupType");
  }

  public String getLookupResultMethod() {
    return attribute("LookupResultMethod");
  }

  public Long getOperator() {
    return longAttribute("Operator");
  }

  public String getValue() {
    return attribute("Value");
  }

  public IDisplay getDisplay() {
    return display;
  }
}
