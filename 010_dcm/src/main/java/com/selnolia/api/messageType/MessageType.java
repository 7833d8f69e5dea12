package com.selnolia.api.messageType;

import java.util.HashMap;
import java.util.Map;

/**
 * A message type of the catalog: a name and its properties (controller, JSP mapping, roles ...).
 */
public class MessageType {

  private final String m_name;

  private final Map m_properties = new HashMap();

  public MessageType(String name) {
    m_name = name;
  }

  public String getName() {
    return m_name;
  }

  /**
   * The property, or null when the catalog gives none.
   */
  public Object getProperty(MTPropertyType type) {
    return m_properties.get(type);
  }

  void setProperty(MTPropertyType type, Object value) {
    m_properties.put(type, value);
  }

  public String toString() {
    return "MessageType[" + m_name + "]";
  }
}
