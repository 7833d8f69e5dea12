/*
 * Converts business-rule action items to and from ACTIONITEM XML elements. serializeToXML writes
 * the item's min, max, quantity formula, item and sequence number as attributes and leaves out any
 * that are null. importXML reads those attributes back into a new object under a given rule action
 * id and creates it. For format version 1, which carries no SEQ attribute, sequence numbers come
 * from a static counter shared by every import in the process, so resetSequenceNumber must be
 * called before each version 1 import to restart numbering at 0.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionItemXMLHandler {

    private final static Logger log = LogManager.getLogger(ActionItemXMLHandler.class);
    
    /**
     * Next sequence number handed out to version 1 imports; because it is static, it keeps
     * counting across calls and across rules until it is reset.
     */
    private static int m_sequenceNo = 0;
    
    public static void resetSequenceNumber() {
        m_sequenceNo = 0;
    }
    
    public static Element serializeToXML(Document doc, Element parent, 
                        IBizRuleActionItem actionItem) throws ICCException {
        
        Element elem = null;
        
        elem = doc.createElement("ACTIONITEM");
        
        Long ltemp = actionItem.getResultMin();
        if (ltemp != null) {
            elem.setAttribute("min", ltemp.toString());
        }
        
        ltemp = actionItem.getResultMax();
        if (ltemp != null) {
            elem.setAttribute("max", ltemp.toString());
        }
        
        String stemp = actionItem.getQuantityFormula();
        if (stemp != null) {
            elem.setAttribute("qty", stemp);
        }
        
        stemp = actionItem.getItem();
        if (stemp != null) {
            elem.setAttribute("item", stemp);
        }
        ltemp = actionItem.getSequenceNumber();
        if (ltemp != null) {
            elem.setAttribute("SEQ", ltemp.toString());
        }
        
        parent.appendChild(elem);
        return elem;
    }
    
    public static IBizRuleActionItem importXML(Element elem, Long ruleActionId, 
                                                int version) throws ICCException {
        
        String temp = elem.getAttribute("item");
        // An element without an item value is skipped and null is returned, before any object is
        // obtained or created.
        if (!dataSyndUtil.exist(temp)) {
            log.error("Rule action item can't be imported due to the null item value.");
            return null;
        }
        
        IBizRuleActionItem ruleActionItem = (IBizRuleActionItem)
                                OMWrapper.getObject(IBizRuleActionItem.class);
        ruleActionItem.setActionKey(ruleActionId);
        
        temp = elem.getAttribute("min");
        if (dataSyndUtil.exist(temp)) {
            ruleActionItem.setResultMin(new Long(temp));
        }
        
        temp = elem.getAttribute("max");
        if (dataSyndUtil.exist(temp)) {
            ruleActionItem.setResultMax(new Long(temp));
        }
        
        temp = elem.getAttribute("qty");
        if (dataSyndUtil.exist(temp)) {
            ruleActionItem.setQuantityFormula(temp);
        }
        
        // Quantity is always stored as 0 on import; only the quantity formula comes from the XML.
        ruleActionItem.setQuantity(new Long(0));
        
        temp = elem.getAttribute("item");
        if (dataSyndUtil.exist(temp)) {
            ruleActionItem.setItem(temp);
        }
        else {
            ruleActionItem.setItem(" ");
        }
        
        // Versions above 1 take SEQ from the element and leave the sequence unset when it is
        // absent. Version 1 numbers items in import order, so three items imported after a reset
        // get 0, 1 and 2. Versions below 1 set no sequence at all.
        if (version > 1){
           temp = elem.getAttribute("SEQ");
           if (dataSyndUtil.exist(temp)) {
               ruleActionItem.setSequenceNumber(new Long(temp));
           }
        }
        else if (version == 1){
            ruleActionItem.setSequenceNumber(new Long(m_sequenceNo++));
        }
        
        // A create failure is logged and turned into a null result rather than thrown to the
        // caller.
        try {
           ruleActionItem.create();   
           return ruleActionItem;
        }
        catch (ICCException e) {
           log.error(e.getMessage());
           return null;
        }
    }
    
}
