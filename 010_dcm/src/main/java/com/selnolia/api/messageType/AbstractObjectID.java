package com.selnolia.api.messageType;

/**
 * Names what a message type is asked for: its controller, its JSP ...
 */
public abstract class AbstractObjectID {

  protected String m_messageTypeName;

  protected AbstractObjectID(String messageTypeName) {
    m_messageTypeName = messageTypeName;
  }

  public String getMessageTypeName() {
    return m_messageTypeName;
  }

  public String toString() {
    return getClass().getName() + "[" + m_messageTypeName + "]";
  }
}
