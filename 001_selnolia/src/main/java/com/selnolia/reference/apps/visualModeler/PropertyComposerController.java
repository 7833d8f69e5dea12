/*
 * Serves a business item's property composer page. It reads the entity type and numeric id from
 * request parameters, then loads the rule function handlers from the object manager and stores
 * them as the request attribute hmFunctions. It then loads the item by id, stores that item's
 * properties in scope as propsInScope, and forwards to the JSP through callJSP, which runs only
 * after both attributes are set.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.functionHandlers.AbstractRuleFunctionHandler;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyComposerController extends ForwardController {

    private static final Logger log = LogManager.getLogger(PropertyComposerController.class);

    public void execute() throws ICCException, ControllerException, java.io.IOException {
        log.debug("** FormulaComposerController.java **");

        String entityType = request.getParameter("entityType");
        Long entityId = getEntityId();

        System.out.println("entityType=" + entityType);
        System.out.println("entityId=" + entityId);


        try {
            IFunctionLoader handlerLoader = (IFunctionLoader) OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader");
            HashMap hmFunctions = handlerLoader.getFunctionHandlers();
            
            Iterator it = hmFunctions.keySet().iterator();
            while(it.hasNext()) {
                Object o = it.next();
                System.out.println("key=" + o);
                // Each value in the handler map is cast to AbstractRuleFunctionHandler, so a value
                // of any other type stops the request with a ClassCastException.
                System.out.println("val=" + ((AbstractRuleFunctionHandler)hmFunctions.get(o)).getType());
            }

            request.setAttribute("hmFunctions", hmFunctions);
        } catch(SelnoliaException ce) {
            // Loader failures are wrapped in ICCException so that execute reports them through one
            // of its declared exception types.
            throw new ICCException(ce);
        }

        IBizItem i = null;
        // Because validateEntityType accepts every value, the item is always looked up by id,
        // whatever entityType holds.
        i = setItem(i, entityType, entityId);

System.out.println("entityType=" + entityType);
System.out.println("entityId=" + entityId);

// If the item lookup gives null, this is null, and that null is stored as propsInScope unchanged.
ArrayList propsInScope = getPropertiesInScope(i);

System.out.println("\n\n\nARRAYLIST=" + propsInScope);
        
        request.setAttribute("propsInScope", propsInScope);

        
        // call the JSP
        callJSP();
    }

    private ArrayList getPropertiesInScope(IBizItem i) throws ICCException {
        ArrayList propertiesInScope = null;
        if(i != null) {
            propertiesInScope = i.getPropertiesInScope(false);
        }
        return propertiesInScope;
    }

    private IBizItem setItem(IBizItem i, String entityType, Long entityId) throws ICCException {
        if(validateEntityType(entityType)) {
            i = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
        }
        return i;
    }

    private boolean validateEntityType(String entityType) {
        // every entity type is accepted
        return true;
    }

    private Long getEntityId() throws ICCException {
        String entityId = request.getParameter("entityId");
        Long retval;
        try {
            // A missing or non-numeric entityId, for example "12a", raises NumberFormatException
            // here and becomes an ICCException, so execute never continues with a null id.
            retval = new Long(entityId);
        } catch(NumberFormatException e) {
            throw new ICCException(e);
        }
        return retval;
    }

}
