package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.productService.util.ProductAttributeHelper;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProdMgrPCAttDefnController extends ForwardController {

    private static final Logger log = LogManager.getLogger(ProdMgrPCAttDefnController.class);
    private static final String ASSIGNED_PROPS = "assignedProperties";

    @Override
    public void execute() throws ControllerException, ICCException, IOException {

        // NOTE : the ID passed from the drop down that is selected is based on
        // ID coming in
        // as an attribute or parameter
        String prodCat = request.getParameter("PMSelectedPC");

        String tempID = request.getParameter("entityId");
        Long rootID = null;
        // With no entityId the root ID comes from ProductAttributeHelper. Otherwise the value is
        // parsed as a Long, and a non-numeric value throws NumberFormatException.
        if (tempID == null) {
            rootID = ProductAttributeHelper.getRootID();
        } else {
            rootID = new Long(tempID);
        }

        String todoAction = request.getParameter("todoAction");
        String defineAction = request.getParameter("DefineOrAttach");
        // The action is matched in any case; any value other than remove or add changes nothing.
        if (todoAction != null) {
            String propString = request.getParameter("propertyString");
            if (todoAction.equalsIgnoreCase("remove")) {
                ProductAttributeHelper.removeAttributeDefinition(prodCat, propString);
            } else if (todoAction.equalsIgnoreCase("add")) {
                ProductAttributeHelper.addAttributeDefinition(prodCat, propString);
            }
        }

        // Any non-null DefineOrAttach creates the property, but it is attached to the category
        // only when the value is DefineAttach, in any case. The new ID is passed as text, in the
        // same form the add action takes.
        if (defineAction != null) {
            String propName = request.getParameter("newPropertyName");
            String listPropVal = request.getParameter("newListPropertyValue");
            String textPropVal = request.getParameter("newTextPropertyValue");
            String datePropVal = request.getParameter("newDatePropertyValue");
            String propType = request.getParameter("newPropertyType");
            String local = request.getParameter("nplfcb");
            Long propID = ProductAttributeHelper.createNewProperties(rootID, propName, listPropVal, textPropVal, datePropVal, propType, local);

            if (defineAction.equalsIgnoreCase("DefineAttach")) {

                ProductAttributeHelper.addAttributeDefinition(prodCat, propID.toString());
            }
        }

        // set properties into Request
        IDataPropertyList assignedPropList = ProductAttributeHelper.getAttributeDefinitionList(prodCat);
        request.setAttribute(ASSIGNED_PROPS, assignedPropList);

        // set to page where we came from. This is the source page
        request.setAttribute("PMSelectedPC", prodCat);
        // The root ID is stored as a Long, not as the original parameter text.
        request.setAttribute("entityId", rootID);

        // set specific delete confirmation message
        request.setAttribute("callingPage", "ProdAttDefn");

        callJSP();

    }
}
