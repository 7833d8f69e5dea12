/*
 * Writes a configuration list value as a LISTVAL element whose text is the value, and imports
 * every LISTVAL found under a list element as a new value keyed to the parent list id. Import
 * refuses the whole element when any VBASETEXTBLOB descendant is present, logging an error instead
 * of creating anything. ConfigListXMLHandler applies the same test when it decides whether to
 * clear a list's old values first.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigListValueXMLHandler {
    
    private final static Logger log = LogManager.getLogger(ConfigListValueXMLHandler.class);
    
    public static Element serializeToXML(Document doc, Element parent, 
                    IBizConfigListValue configListVal, HashSet supportedLangSet) throws ICCException {
        
        Element elem = doc.createElement("LISTVAL"); 
        XMLUtils.setTextValue(elem, configListVal.getValue());
        parent.appendChild(elem);
        
        return elem;
        
    }
    
    
    public static void importXML(Element elem, Long parentId, int version) throws ICCException {
        
        // getElementsByTagName searches all descendants, not just direct children, so a blob
        // nested anywhere below elem blocks the import.
        NodeList childlist = elem.getElementsByTagName("VBASETEXTBLOB");
        if (childlist.getLength() > 0) {
            log.error("Failed to import list value of id \"" +  parentId + 
            "\". This list format is not supported, please run the script to convert to acceptable format.");
            return;
        }
        
        childlist = elem.getElementsByTagName("LISTVAL");
        if (childlist.getLength() <= 0) {
            return;
        }
        
        int listsize = childlist.getLength();
        for (int listCnt = 0; listCnt < listsize; listCnt++) {
            Element element = (Element) childlist.item(listCnt);
            String val = XMLUtils.getElementText(element);
            // Values with empty text are skipped rather than stored as blank entries.
            if (val.length() > 0) {
           
                IBizConfigListValue listValBean = (IBizConfigListValue)OMWrapper.getObject(
                                                                IBizConfigListValue.class);
               
                listValBean.setValue(val);
                listValBean.setListKey(parentId);
                   
                // A failed create is only logged, so the remaining values still get imported.
                try {
                    listValBean.create();
                }
                catch (ICCException e) {
                    log.error(e.getMessage());
                }
            }
        }
        
    }
    
}
