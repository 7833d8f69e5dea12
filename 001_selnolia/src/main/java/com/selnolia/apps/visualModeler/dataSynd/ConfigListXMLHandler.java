/*
 * Serializes a configuration list's header to a LIST element and imports one back, either updating
 * a list that already exists or building a new one. Import first creates the list itself and then
 * passes the same element to ConfigListValueXMLHandler. That handler creates the values under the
 * saved list's id, so the list must be created before its values can be keyed to it.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigListXMLHandler {
    
    private final static Logger log = LogManager.getLogger(ConfigListXMLHandler.class);
    
    public static Element serializeToXML(Document doc, Element parent, 
                        IBizConfigList configList, HashSet supportedLangSet, 
                        boolean pathRequired) throws ICCException  {
        Element elem = doc.createElement("LIST"); 
   
        elem.setAttribute("NAME", configList.getName());
        elem.setAttribute("DESCRIPTION", configList.getDescription()); 
        
        // PATH and DefinedOutsideTree are written only when the caller asks for them.
        if (pathRequired) {
            elem.setAttribute("PATH", configList.getRelativePath());
            elem.setAttribute("DefinedOutsideTree", "true");
        }
          
        // Inserting before the first child puts LIST ahead of anything already in parent; when
        // parent has no children, DOM treats the null reference node as an append.
        parent.insertBefore(elem, parent.getFirstChild());
        return elem;
    }
    
    
    /**
     * An existing list keeps its name and parent, and its values are replaced by the element's
     * unless those are in the unsupported format; otherwise a new list is built from NAME under
     * parentId. Returns null if create fails, and then no values are imported or removed.
     */
    public static IBizConfigList importXML(Element listElem, IBizConfigList listExistInDebs, 
                            Long parentId, int version) throws ICCException {
        
        IBizConfigList list = listExistInDebs;
        
        if (listExistInDebs == null) {
            list = (IBizConfigList) OMWrapper.getObject(IBizConfigList.class);
            
            list.setParentKey(parentId);  
            
            String listName = listElem.getAttribute("NAME");
            
            list.setName(listName);
        }
        
        // The description is taken from the XML for both new and existing lists; an absent
        // attribute gives an empty string.
        String listDesc = listElem.getAttribute("DESCRIPTION");
        list.setDescription(listDesc);
        
        try {
            list.create();
        }
        catch (ICCException e) {
            log.error(e.getMessage());
            return null;
        }
        
        // This uses the same VBASETEXTBLOB test as the value importer, so old values are removed
        // only when the new ones will actually be imported; otherwise the existing values stay.
        if (listExistInDebs != null && listElem.getElementsByTagName("VBASETEXTBLOB").getLength() == 0) {
            listExistInDebs.removeListVals();
        }
        
        Long listId = list.getId();
        ConfigListValueXMLHandler.importXML(listElem, listId, version);
        return list;
    }
    
}
