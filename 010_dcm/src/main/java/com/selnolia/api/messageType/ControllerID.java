package com.selnolia.api.messageType;

/**
 * Asks for the controller of a message type.
 */
public class ControllerID extends AbstractObjectID {

  public ControllerID(String messageTypeName) {
    super(messageTypeName);
  }
}
