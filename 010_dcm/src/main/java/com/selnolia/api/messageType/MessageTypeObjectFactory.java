package com.selnolia.api.messageType;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The message-type catalog, read once from WEB-INF/properties/MessageTypes.xml (through the
 * resource locator: the deployed directory, then the class path):
 * <pre>
 * &lt;MessageTypes&gt;
 *   &lt;MessageType Name="LogMessage" Controller="...LogMessageController" JSP="/jsp/common/LogMessage.jsp"
 *                Roles="..." ApplicationObject="..." Category="..."/&gt;
 * &lt;/MessageTypes&gt;
 * </pre>
 */
public class MessageTypeObjectFactory {

  private static final Logger log = Logger.getLogger(MessageTypeObjectFactory.class);

  public static final String CATALOG = "WEB-INF/properties/MessageTypes.xml";

  private static MessageTypeObjectFactory s_factory = null;

  private final Map m_messageTypes = new HashMap();

  protected MessageTypeObjectFactory(InputStream catalog) throws Exception {
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalog)
        .getDocumentElement().getElementsByTagName("MessageType");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element e = (Element) nodes.item(i);
      MessageType mt = new MessageType(e.getAttribute("Name"));
      for (int j = 0; j < MTPropertyType.ALL.length; j++) {
        MTPropertyType type = MTPropertyType.ALL[j];
        String value = e.getAttribute(type.getAttributeName());
        // DOM answers "" for a missing attribute: such a property stays unset.
        if (value.length() > 0) {
          mt.setProperty(type, type == MTPropertyType.JSP_MAPPING ? (Object) new PathMapping(value) : value);
        }
      }
      // A later record of the same name replaces the earlier one.
      m_messageTypes.put(mt.getName(), mt);
    }
  }

  /**
   * The factory over the catalog; read on first use. A missing or unreadable catalog fails
   * every call.
   */
  public static synchronized MessageTypeObjectFactory getMessageTypeObjectFactory() {
    if (s_factory == null) {
      ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(CATALOG);
      if (entry == null) {
        throw new SelnoliaRuntimeException("Message type catalog not found: " + CATALOG);
      }
      try {
        InputStream in = entry.getUrl().openStream();
        try {
          s_factory = new MessageTypeObjectFactory(in);
        } finally {
          in.close();
        }
      } catch (Exception e) {
        throw new SelnoliaRuntimeException("Cannot read message type catalog " + entry.getUrl(), e);
      }
      log.info("Message types loaded from " + entry.getUrl() + ": " + s_factory.m_messageTypes.size());
    }
    return s_factory;
  }

  /**
   * The message type of that name, or null when the catalog has none.
   */
  public MessageType getMessageType(String name) {
    if (name == null) {
      return null;
    }
    return (MessageType) m_messageTypes.get(name);
  }

  /**
   * The message type the ID names.
   * @throws ICCException when the catalog has no such message type
   */
  public MessageType getMessageType(AbstractObjectID id) throws ICCException {
    MessageType mt = getMessageType(id.getMessageTypeName());
    if (mt == null) {
      throw new ICCException("Unknown message type: " + id.getMessageTypeName());
    }
    return mt;
  }

  /**
   * For a ControllerID a new instance of the message type's controller (through the object map);
   * for a JSPObjectID its PathMapping.
   */
  public Object getObjectInstance(MessageType messageType, AbstractObjectID id) throws ICCException {
    if (id instanceof JSPObjectID) {
      return getPathMapping(messageType);
    }
    String controller = (String) messageType.getProperty(MTPropertyType.CONTROLLER);
    if (controller == null) {
      throw new ICCException("No controller for message type " + messageType.getName());
    }
    return OMWrapper.getObjectByName(controller);
  }

  /**
   * The raw JSP mapping of the message type the ID names.
   */
  public String getRawMapping(AbstractObjectID id) throws ICCException {
    return getPathMapping(getMessageType(id)).getRawMapping();
  }

  private PathMapping getPathMapping(MessageType messageType) throws ICCException {
    PathMapping mapping = (PathMapping) messageType.getProperty(MTPropertyType.JSP_MAPPING);
    if (mapping == null) {
      throw new ICCException("No JSP mapping for message type " + messageType.getName());
    }
    return mapping;
  }
}
