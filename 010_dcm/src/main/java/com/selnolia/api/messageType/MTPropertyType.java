package com.selnolia.api.messageType;

/**
 * The properties a message type carries; each is read from the attribute of the same name in the
 * message-type catalog.
 */
public final class MTPropertyType {

  /** PathMapping of the JSP that renders the message type. */
  public static final MTPropertyType JSP_MAPPING = new MTPropertyType("JSP");

  /** Class name of the controller. */
  public static final MTPropertyType CONTROLLER = new MTPropertyType("Controller");

  /** Roles that may request the message type (String, see DispatchAuthorizationObjectFactory). */
  public static final MTPropertyType ROLES = new MTPropertyType("Roles");

  /** Class name of the application object (BLC) run for the message type. */
  public static final MTPropertyType APPLICATION_OBJECT = new MTPropertyType("ApplicationObject");

  /** Message category of XML messages of this type. */
  public static final MTPropertyType MESSAGE_CATEGORY = new MTPropertyType("Category");

  /** Object-map name of the bizlet that serves XML messages of this type. */
  public static final MTPropertyType BIZLET = new MTPropertyType("Bizlet");

  /** The bizlet's procedure invoked for each message. */
  public static final MTPropertyType BIZLET_PROCEDURE = new MTPropertyType("Procedure");

  static final MTPropertyType[] ALL = {JSP_MAPPING, CONTROLLER, ROLES, APPLICATION_OBJECT, MESSAGE_CATEGORY, BIZLET,
      BIZLET_PROCEDURE};

  private final String m_attributeName;

  private MTPropertyType(String attributeName) {
    m_attributeName = attributeName;
  }

  public String getAttributeName() {
    return m_attributeName;
  }

  public String toString() {
    return m_attributeName;
  }
}
