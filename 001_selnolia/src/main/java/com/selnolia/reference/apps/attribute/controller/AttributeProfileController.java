/*
 * Handles the page that lists profile attributes for users or organizations and applies add,
 * delete and save operations to them. execute takes the tab (Org, else User) and the matching
 * profile type from the request, then runs the operation named by OP. Each branch that completes
 * reloads the list into the request under ProfileAttributeIter before the JSP is called. The
 * attribute API is looked up once per controller instance and cached in attrAPI.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IDataAttributeProfileList;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeProfileController extends ForwardController {
   private static final Logger log = LogManager.getLogger(AttributeProfileController.class);
    
    private String targetID;
    private String tab;
    private IAttributeAssignmentAPI attrAPI;
    
    
    /**
     * Request attribute name under which the JSP finds the iterator of profile attributes.
     */
    private static String ITERATOR_KEY = "ProfileAttributeIter";
    
    /**
     * Set in execute before any operation runs; every process method and the loader depend on it.
     */
    private Long profType;
    
    public void execute() throws ControllerException, IOException,
            ICCException {
        
        String OP = request.getParameter("OP");
        targetID = request.getParameter("targetID");
        tab = request.getParameter("currentTab");
        // Any tab other than exactly Org, including a missing one, falls back to User, so profType
        // always gets one of the two profile types.
        if (!"Org".equals(tab)) {
            tab = "User";
        }
            
        profType = "User".equals(tab) ?
                IAttributeAssignmentAPI.USER_PROFILE_ATTR :
                    IAttributeAssignmentAPI.ORG_PROFILE_ATTR;
        
        // OP is matched case-insensitively. A null or unknown value just displays the list.
        if( OP != null && OP.equalsIgnoreCase("add")) {
            processAdd();
        } else if( OP != null && OP.equalsIgnoreCase("delete")) {
            processDelete();
        } else if (OP != null && OP.equalsIgnoreCase("save")) {
            processSave();
        } else {
            loadProfileAttributes();
        }

        // Sends the normalized tab back, so a missing tab comes back as User.
        request.setAttribute("currentTab", tab);
        callJSP();
    }
    
    protected void processAdd() throws ICCException {
        // Here targetID carries the attribute IDs to add as one string, which is passed unchanged
        // to addProfileAttributes.
        String attributeIDs = request.getParameter("targetID");
        getAttributeAssignmentAPI().addProfileAttributes(attributeIDs, profType);
        
        loadProfileAttributes();
    }
    
    protected void processDelete() throws ICCException {
        // attributeProfileKey must be numeric, otherwise new Long throws NumberFormatException.
        Long attrProfileKey = new Long(request.getParameter("attributeProfileKey"));
        getAttributeAssignmentAPI().deleteProfileAttribute(attrProfileKey);
        
        loadProfileAttributes();
    }
    
    protected void processSave() throws ICCException {
        // Compares the stored rows of this profile type with the posted fields and writes back
        // only the rows whose flag or sequence differs.
        IDataAttributeProfileList list = getAttributeAssignmentAPI().loadProfileAttributes(profType);
        
        // walk through the elements and persist each one that changed
        ListIterator it = list.getIterator();
        // One DataContext is shared by all persist calls in the loop.
        DataContext dc = new DataContext();
        while(it.hasNext()) {
            IDataAttributeProfile existingValue = (IDataAttributeProfile)it.next();
            
            // the checkboxes have null values if not checked
            String selfReg = request.getParameter("selfRegChk_" + existingValue.getAttributeProfileKey());
            // For example, with key 7 a checked box posts selfRegChk_7 and gives TRUE, while an
            // unchecked box gives FALSE.
            Long selfRegFlag = selfReg != null ? IAttributeAssignmentAPI.TRUE :
                IAttributeAssignmentAPI.FALSE;
            boolean changed = false;
            if (!selfRegFlag.equals(existingValue.getSelfMaintFlag())) {
                changed = true;
                existingValue.setSelfMaintFlag(selfRegFlag);
            }
            
            String seqStr = request.getParameter("seq_" + existingValue.getAttributeProfileKey());
            // Every row must post a numeric seq_<key>. A missing or non-numeric one throws
            // NumberFormatException and stops the loop after earlier rows have already been passed
            // to persist.
            Long seqNum = new Long(seqStr);
            if (!seqNum.equals(existingValue.getSequenceNumber())) {
                changed = true;
                existingValue.setSequenceNumber(seqNum);
            }
            
            if (changed) {
                try {
                    // Rows with no change skip both calls. A DataServicesException is rethrown
                    // wrapped in ICCException.
                    existingValue.updateWoRestore();
                    existingValue.persist(dc);
                } catch (DataServicesException e) {
                    throw new ICCException(e);
                }
            }
        }
        
        loadProfileAttributes();
    }

    protected void loadProfileAttributes() throws ICCException {
        request.setAttribute(ITERATOR_KEY, getAttributeAssignmentAPI().loadProfileAttributes(profType).getIterator());
    }

    /**
     * Lazy lookup through OMWrapper; the result is kept for the life of this controller instance.
     */
    protected IAttributeAssignmentAPI getAttributeAssignmentAPI() throws ICCException {
        if(attrAPI == null) {
            attrAPI = (IAttributeAssignmentAPI)OMWrapper.getObject(IAttributeAssignmentAPI.class);
        }
        return attrAPI;
    }
}
