package com.selnolia.api.messageType;

/**
 * Asks for the JSP mapping of a message type.
 */
public class JSPObjectID extends AbstractObjectID {

  public JSPObjectID(String messageTypeName) {
    super(messageTypeName);
  }
}
