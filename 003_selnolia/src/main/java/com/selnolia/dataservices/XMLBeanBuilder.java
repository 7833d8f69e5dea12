package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IXMLBeanBuilder;
import com.selnolia.api.dataservices.NoLookEntryExistForSourceException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.SelnoliaSAXException;
import com.selnolia.api.xml.SAXDispatchHandler;

import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This will wire the SAX parser to the SelnoliaDataBean. It will construct the 
 * XMLBeans from the incoming XML document.
 */
public class XMLBeanBuilder extends SAXDispatchHandler 
                            implements IXMLBeanBuilder  {

  private static final Logger log = LogManager.getLogger(XMLBeanBuilder.class);

  private DataBean m_bean;
  /**
   * Mirrors the open elements. The bean root is pushed first, each nested start pushes one
   * element, and each end pops one.
   */
  private Stack m_ElementStack = new Stack(); 

  public static final String TYPE           = "type";
  public static final String STATE          = "state";
  public static final String BUSINESS_OBJECT= "BusinessObject";
  public static final String LOCALE         = "Locale";

  private String elemName;
  private short  elemState;

  /**
   * Returns the dataBean that is contructed.
   */
  public IData getDataBean() {
    return m_bean;
  }

  public void handleStartElement(final String uri, final String localName,
                                 final String qName, final Attributes atts)
                                 throws SAXException {
    
    // Cleared on every start so values from the previous element never leak into this one.
    elemName = null;
    elemState= 0;

    // Only the first element with type="BusinessObject" creates the bean. Elements before it are
    // ignored, and later matches are handled as ordinary children.
    if (m_bean == null && isBizObjElement(uri, localName, qName, atts)) {

      try {
        DataManager dm = DataManager.getDataManager();      
        // The element's qualified name selects which bean is created.
        m_bean = dm.getDataBean(qName);
        m_bean.setRootElement(null);  // force bean to re-xpand with tags
        DsElement root = m_bean.expand(null, false);
        root.setState(getDsElemState(getAttributeValue(atts, STATE)));
        m_ElementStack.push(root); 

      } catch (ICCException icce) {
        log.error(icce, icce);
        throw new SelnoliaSAXException("Error creating DataBean", icce);
      }
    }
    else if (m_bean != null) {
      
      elemName = qName;
      elemState = getDsElemState(getAttributeValue(atts, STATE));

      // Check to see if we need to expand tags
      DsElement curElem = null;
      DsElement parentElement = (DsElement) m_ElementStack.peek();
      // Element types 2 and 1: add a new child through expansion
      if ((parentElement.getType() == DsDataType.LIST) 
          || (parentElement.getType() == DsDataType.LINK)) {
        try {
          // Types 2 and 1 expand a new child on every start tag, so repeated tags give separate
          // children. The last one from the iterator is the new child.
          DsElementIterator di = parentElement.expand(null, m_bean, false);
          curElem = di.last();
          curElem.setState(elemState);
        } catch (ICCException icce) {
          // Expansion failures are only logged. curElem stays null and the unknown-element path
          // below handles it.
          if (log.isDebugEnabled()) log.debug(icce, icce);
        }
      }
      else if (parentElement.getNumberOfChildren() == 0) {
        try {
          // Expand the empty parent
          parentElement.expand(null, m_bean, false);
          // Get the newly expanded child (name could have changed)
          curElem = parentElement.getByName(qName);
          if (curElem != null) {
            curElem.setState(elemState);
          }
        } catch (ICCException icce) {
          if (log.isDebugEnabled()) log.debug(icce, icce);
        }
      }
      else {
        // Try getting the element by name
        curElem = parentElement.getByName(qName);
        if (curElem != null) {
          curElem.setState(elemState);
        }
      }
      
      // Unknown tags are added rather than rejected so that a push always happens. That keeps the
      // stack balanced for handleEndElement.
      if (curElem == null) {
        // Unknown element found - add them to the bean
        try {
          log.warn("*** Unknown element [" + qName + "] - adding to the bean!");
          //naviaid is set to null for the new elements
          curElem = new DsElement(parentElement, qName, null, elemState);
        } catch (ICCException icce) {
          log.error(icce, icce);
          throw new SelnoliaSAXException("Error creating Elemet [" + qName + "]", icce);
        }
      }
      m_ElementStack.push(curElem);
    }
  }

  public void handleEndElement(final String uri, final String localName,
                                final String qName) throws SAXException {

    // No element is open before the bean exists or after its root closes, so popping here would underflow the stack.
    if (m_bean == null || m_ElementStack.isEmpty()) return;
    DsElement curElem = (DsElement) m_ElementStack.pop();
    String xmlValue = getTextValue();

    // Null or empty text leaves the element's value unchanged.
    if (xmlValue != null && xmlValue.length() > 0) {
      try {
        // Element types 3, 2 and 1 do not take the text value
        if ((curElem.getType() != DsDataType.HEADER)
            && (curElem.getType() != DsDataType.LIST)
            && (curElem.getType() != DsDataType.LINK)) {
          // Transform the value
          // Build/resolve the value model.
          curElem.setXmlValue(xmlValue, getLocale());
        }
        else {
          // Types 3, 2 and 1 receive null even when text is present.
          curElem.setXmlValue(null, getLocale());
        }
      } catch (NoLookEntryExistForSourceException nle) {
        log.error(nle, nle);
        throw new SelnoliaSAXException("Invalid lookup entry for [" 
                                        + curElem.getName() 
                                        + "] in the locale [" + getLocale() + "]",  nle);
      } catch (IllegalArgumentException iae) {
        log.error(iae, iae);
        throw new SelnoliaSAXException("Invalid value for [" 
                                        + curElem.getName() + "]",  iae);
      } catch (ICCException icce) {
        log.error(icce, icce);
        throw new SelnoliaSAXException("Error setting value for [" 
                                        + curElem.getName() + "]",  icce);
      }
    }
  }

  public Object getContentModel() {
    return m_bean;
  }

  /**
  * Returns true if elem is a BusinessObject.
  * Assumes ICC tree has a BusinessObject as it's root.
  */
  public boolean isBizObjElement(final String uri, final String localName,
                                 final String qName, final Attributes atts) {
  
    // Assume ICC tree has a BusinessObject as it's root. Use the 'type' attr.
    for (int i = 0;i < atts.getLength();i++) {
      // Both the attribute name and its value must match exactly, and case counts.
      if (TYPE.equals(atts.getQName(i)) && 
          BUSINESS_OBJECT.equals(atts.getValue(i))) {
        return true;
      }
    }
    return false;
  }

  // Maps the XML state attribute to the internal element state.
  public short getDsElemState(String xmlState) {
    short internalState = 0;

    // Only the first character is checked, and case counts. "Modified" maps to 2, "Deleted" to 4,
    // and null or unrecognized input maps to 0.
    if (xmlState == null || xmlState.startsWith("U")) {
      internalState = 0; // default
    }
    else if (xmlState.startsWith("D")) {
      internalState = 4;
    }
    else if (xmlState.startsWith("E")) {
      internalState = 5;
    }
    else if (xmlState.startsWith("M")) {
      internalState = 2;
    }
    else if (xmlState.startsWith("I")) {
      internalState = 3;
    }
    else  {
      internalState = 0;
    }
    return internalState;
  }

  public String getLocale() {
    return (String) getParameter(LOCALE);
  }
}
