package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IData;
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
 * SAX handler that marshals an XML document matching the
 * Information Model schema into the corresponding java business object.
 */
public class BusinessObjectBuilder
extends SAXDispatchHandler
{
    private static final Logger log = LogManager.getLogger(BusinessObjectBuilder.class);
    private DataBean m_bean;
    private Stack m_ElementStack = new Stack();
    public static final String TYPE = "type";
    public static final String STATE = "state";
    public static final String BUSINESS_OBJECT = "BusinessObject";
    public static final String LOCALE = "Locale";
    private String elemName;
    private short elemState;

    public IData getDataBean()
    {
        return m_bean;
    }

    public void handleStartElement(String uri,
                                   String localName,
                                   String qName,
                                   Attributes atts)
    throws SAXException
    {
        // These are reset on every start tag so values from the previous element never carry over.
        elemName = null;
        elemState = 0;

        // Only the first element carrying type="BusinessObject" creates the bean. Elements before
        // it are skipped, and later ones are treated as children because m_bean is then set.
        if (m_bean == null && isBizObjElement(uri, localName, qName, atts))
        {
            try
            {

                DataManager dm = DataManager.getDataManager();
                m_bean = dm.getDataBean(qName);
                m_bean.setRootElement(null);
                DsElement root = m_bean.expand(null, false);
                root.setState(getDsElemState(getAttributeValue(atts, STATE)));
                // always keep the root on the bottom of the stack
                m_ElementStack.push(root);

            }
            catch (ICCException icce)
            {
            	log.error(icce, icce);
                throw new SelnoliaSAXException("Error creating DataBean", icce);
            }
        }
        else if (m_bean != null)
        {
            elemName = qName;
            elemState = getDsElemState(getAttributeValue(atts, STATE));
            DsElement curElem = null;
            DsElement parentElement = (DsElement)m_ElementStack.peek();
            // For types 2 and 1, each start tag gets a new child, taken as the last entry after
            // expansion.
            if ((parentElement.getType() == DsDataType.LIST) ||
                    (parentElement.getType() == DsDataType.LINK))
            {
                // For handling list items or objects we needs a new item for
                // every start. Notice that this works only if lists & objects
                // are flat. If you have levels deep nested lists this does not
                // work because you do not know if the child items belongs to
                // the topmost list item or lower down.
                try
                {
                    // A failed expansion is only logged at debug level. curElem stays null, and
                    // the fallback below creates the element.
                    DsElementIterator di = parentElement.expand(null, m_bean, false);
                    curElem = di.last();
                }
                catch (ICCException icce)
                {
                    if (log.isDebugEnabled()) {
                    	log.debug(icce, icce);
                    }
                }
            }
            else
            {
                if (parentElement.getNumberOfChildren() == 0)
                {
                    //
                    // We handles children differently based on if they
                    // currently has any children or not. If no children exists
                    // init it first and like assume that there shall only be one
                    // of each def element under it.
                    //
                    try
                    {
                        parentElement.expand(null, m_bean, false);
                        curElem = parentElement.getByName(qName);
                    }
                    catch (ICCException icce)
                    {
                        if (log.isDebugEnabled()) {
                        	log.debug(icce, icce);
                        }
                    }
                }
                else
                {
                    //
                    // Do not expand because we might only have received a
                    // partial set of datafields like only some of them have
                    // changed. So we just reuse the same child each time.
                    //
                    curElem = parentElement.getByName(qName);
                }
            }
            // Every start tag must push exactly one element so that the pop in handleEndElement
            // stays balanced. This fallback makes sure curElem is set.
            if (curElem == null)
            {
            	try {
            		curElem = new DsElement(parentElement,
                    								qName,
                    								null,
                    								elemState);
            	} catch (ICCException icce) {
                    log.error(icce,icce);
                    throw new SelnoliaSAXException("Error creating Elemet [" +
                                                            qName + "]",
                                                    icce);
            	}
            }
             
            m_ElementStack.push(curElem);
        }
    }

    public void handleEndElement(String uri,
                                 String localName,
                                 String qName)
    throws SAXException
    {
        if (m_bean == null)
        {
            return ;
        }

        // The pop happens before the text is checked, so every end tag removes one entry even when
        // its value is empty. The root is popped at its own end tag.
        DsElement curElem = (DsElement)m_ElementStack.pop();
        String xmlValue = getTextValue();
        // Null or empty text leaves the element's current value unchanged.
        if ((xmlValue != null) && (xmlValue.length() > 0))
        {
            // string values are always represented as text nodes, if they are
            // also empty strings they appear as a null pointer instead because
            // empty text nodes do not appear as text nodes but instead as
            // nodes without any children.
            //
            // We only set values that are not empty.
            try
            {
                // For these types any non-empty text is discarded and null is set instead.
                if ((curElem.getType() == DsDataType.HEADER) ||
                        (curElem.getType() == DsDataType.LIST) ||
                        (curElem.getType() == DsDataType.LINK))
                {
                    // Object and lists can only have empty values.
                    curElem.setXmlValue(null, getLocale());
                }
                else
                {
                    curElem.setXmlValue(xmlValue, getLocale());
                }
            }
            catch (NoLookEntryExistForSourceException nle)
            {
            	// Each failure is logged and rethrown as a SelnoliaSAXException, which aborts the
            	// parse.
            	log.error(nle,nle);
                throw new SelnoliaSAXException("Invalid lookup entry for [" +
                                                        curElem.getName() +
                                                        "] in the locale [" +
                                                        getLocale() + "]",
                                                nle);
            }
            catch (IllegalArgumentException iae)
            {
            	log.error(iae,iae);
                throw new SelnoliaSAXException("Invalid value for [" +
                                                        curElem.getName() + "]",
                                                iae);
            }
            catch (ICCException icce)
            {
            	log.error(icce,icce);
                throw new SelnoliaSAXException("Error setting value for [" +
                                                        curElem.getName() + "]",
                                                icce);
            }
        }
    }

    /**
     * Returns the same object as getDataBean; it is null until the business object element has
     * been seen.
     */
    public Object getContentModel() {
        return m_bean;
    }

    // For extended classes. Should be set so that we detects the bizObj element.
    protected boolean isBizObjElement(String uri, String localName, String qName, Attributes atts) {
        // The match uses the attribute's qualified name, so a prefixed attribute such as x:type
        // does not count. Name and value both compare case-sensitively.
        for (int i = 0; i < atts.getLength(); i++) {
            if (TYPE.equals(atts.getQName(i)) && BUSINESS_OBJECT.equals(atts.getValue(i))) {
                return true;
            }
        }
        return false;
    }

    protected short getDsElemState(String xmlState)
    {
        // todo: not sure what this is designed to represent, it will not
        //       really restore the state, most of them are equivalent
        short internalState = 0;

        // Only the first letter counts, so "Deleted" and "D" both give 4. Null, empty, lower-case
        // or unknown states give 0.
        if ((xmlState == null) || xmlState.startsWith("U"))
        {
            internalState = 0;
        }
        else if (xmlState.startsWith("D"))
        {
            internalState = 4;
        }
        else if (xmlState.startsWith("E"))
        {
            internalState = 5;
        }
        else if (xmlState.startsWith("M"))
        {
            internalState = 2;
        }
        else if (xmlState.startsWith("I"))
        {
            internalState = 3;
        }
        else
        {
            internalState = 0;
        }

        return internalState;
    }

    // The locale is read from the "Locale" parameter; sub classes may override.
    protected String getLocale()
    {
        // The cast requires the Locale parameter, when set, to be a String.
        return (String)getParameter(LOCALE);
    }
}
