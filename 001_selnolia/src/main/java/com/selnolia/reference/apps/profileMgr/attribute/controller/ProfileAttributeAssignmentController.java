/*
 * Shows and saves the profile attribute values of one target entity, which a subclass chooses
 * through three abstract methods. It loads the attribute profile for the subclass's profile type
 * and uses setAttributeData to fill the shared key list, type map and numeric-range help map,
 * which must happen before the getters are read. It then either reads the submitted "value_<key>"
 * fields, validates them and saves them, or loads the stored assignments. Finally it turns codes
 * into display labels, flags values outside the allowed codes or numeric range, and forwards to
 * the JSP.
 */
package com.selnolia.reference.apps.profileMgr.attribute.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentFactory;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentListFactory;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IDataAttributeProfileList;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.attribute.AttributeAllowedValuePres;
import com.selnolia.reference.apps.attribute.AttributePresentationHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller class that assigns profile attributes to a target entity.
 */
public abstract class ProfileAttributeAssignmentController extends ForwardController {

    private static final Logger log = LogManager.getLogger(ProfileAttributeAssignmentController.class);

    /**
     * For example, the value of attribute key 42 is read from the request parameter "value_42".
     */
    private static final String VALUE_PREFIX = "value_";

    /**
     * This is created on first use by getAttributeAssignmentAPI and then reused by every later
     * call on this controller.
     */
    private IAttributeAssignmentAPI attrAPI;

    private List attributeKeys;

    private Map attributeTypeMap;

    private Map allowedValueHelpMap;

    public void execute() throws ControllerException, IOException, ICCException {
        String OP = request.getParameter("OP");
        // The profile list is loaded once, and each later pass over it takes its own fresh
        // iterator from the list.
        IDataAttributeProfileList list = getAttributeAssignmentAPI().loadProfileAttributes(getProfileType());
        setAttributeData(list);
        Map allowedValueMap = AttributePresentationHelper.getAttributeAllowedValuePresList(list);
        request.setAttribute("ProfileAttributeListIt", list.getIterator());
        request.setAttribute("AllowedValueMap", allowedValueMap);
        request.setAttribute("AttributeTypeMap", getAttributeTypeMap());
        request.setAttribute("AllowedValueHelpMap", getAllowedValueHelpMap());

        Map valueMap;
        // Writing the constant first avoids a NullPointerException when OP is absent.
        if ("save".equals(OP)) {
            valueMap = performSave(getAttributeKeys());
        } else {
            // When the profile has no attributes, getValueMap returns null; the validation loop
            // below then has nothing to iterate, so the null map is never dereferenced.
            valueMap = getValueMap(getAttributeKeys());
        }
        request.setAttribute("ValueMap", valueMap);
        request.setAttribute("DisplayValueMap", getDisplayValueMap(valueMap, allowedValueMap));
        // flag stored values that are not among the allowed values or the valid numeric range
        validateExistingAssignment(allowedValueMap, valueMap, list.getIterator(), "save".equals(OP));
        callJSP();

    }

    protected IAttributeAssignmentAPI getAttributeAssignmentAPI() throws ICCException {
        if (attrAPI == null) {
            attrAPI = (IAttributeAssignmentAPI)OMWrapper.getObject(IAttributeAssignmentAPI.class);
        }
        return attrAPI;
    }

    /**
     * All three collections are rebuilt on each call, in profile order; each numeric attribute
     * costs one extra getAttribute lookup to fetch its range help text.
     */
    protected void setAttributeData(IDataAttributeProfileList list) throws ICCException {

        //attribute keys
        ListIterator it = list.getIterator();

        attributeKeys = new ArrayList();
        attributeTypeMap = new HashMap();
        allowedValueHelpMap = new HashMap();
       
        while (it.hasNext()) {
            IDataAttributeProfile profAttr = (IDataAttributeProfile)it.next();
            Long attrKey = profAttr.getAttributeKey();
            attributeKeys.add(attrKey);
            attributeTypeMap.put(attrKey, profAttr.getAttributeType());

            //For numeric value type get the allowed value help display string
            if (profAttr.getAttributeType().equals(IAttributeAssignmentAPI.TYPE_NUMERIC)) {
                IAttribute attribute = getAttributeAssignmentAPI().getAttribute(attrKey);
                allowedValueHelpMap.put(attrKey, attribute.getNumericRangeDisplay());
            }
        }
    }

    protected List getAttributeKeys() {
        return attributeKeys;
    }

    protected Map getAttributeTypeMap() {
        return attributeTypeMap;
    }

    protected Map getAllowedValueHelpMap() {
        return allowedValueHelpMap;
    }

    /**
     * Only one entity key is queried, so the map holds at most one value per attribute; attributes
     * with no stored assignment are simply absent, and the method returns null when there are no
     * keys.
     */
    protected Map getValueMap(List attrIds) throws ICCException {
        if (attrIds == null || attrIds.size() == 0) {
            return null;
        }

        List entityKeys = new ArrayList(1);
        entityKeys.add(getTargetEntityKey());
        IAttributeAssignmentList assignmentList = AttributeAssignmentListFactory.getInstance()
                .loadAttributeAssignmentList(attrIds, entityKeys, getTargetEntityType()); 
        
        Map valueMap = new HashMap();
        ListIterator it = assignmentList.getIterator();
        while (it.hasNext()) {
            IAttributeAssignment assignment = (IAttributeAssignment)it.next();
            valueMap.put(assignment.getAttributeKey(), assignment.getValue());
        }
        return valueMap;
    }

    // returns a map keyed by attribute key.
    // the values are the submitted request values.
    protected Map performSave(List attrIds) throws ICCException {
        // Every attribute key gets an assignment, even when its parameter was not submitted, in
        // which case the value is null. The save is all or nothing: a single validation error
        // skips the whole save and puts the error list under ERROR_MESSAGES.
        IAttributeAssignmentList assignmentList = 
            AttributeAssignmentListFactory.getInstance().createAssignmentList(getTargetEntityType());

        // The map holds the submitted values whether or not they validate.

        Map valueMap = new HashMap();
        AttributeAssignmentFactory assignmentFac = AttributeAssignmentFactory.getInstance();
        for (int i = 0; i < attrIds.size(); i++) {
            Long attributeKey = (Long)attrIds.get(i);
            String sValue = request.getParameter(VALUE_PREFIX + attributeKey);
            IAttributeAssignment newValue = assignmentFac.createAssignment(getTargetEntityType());
            newValue.setAttributeKey(attributeKey);
            newValue.setEntityKey(getTargetEntityKey());
            newValue.setValue(sValue);
            assignmentList.add(newValue);
            valueMap.put(attributeKey, sValue);
        }

        // This is set before validate so the validation run uses it; entries whose parameter was
        // missing carry null values.
        assignmentList.setAllowNull(true);
        List errors = assignmentList.validate();

        if (errors.size() == 0) {
            assignmentList.save(getTargetEntityKey());
        } else {
            request.setAttribute("ERROR_MESSAGES", errors);
        }  
        return valueMap;
    }

    /**
     * Codes are replaced with labels only for attributes that have allowed values and a non-blank
     * value. For example, if allowed code "R" has display value "Red", then "R" becomes "Red",
     * while an unmatched "X" stays "X". A null value map gives null, and a null allowed-value map
     * gives a plain copy of the values.
     */
    protected Map getDisplayValueMap(Map valueMap, Map allowedValueMap) {
        if (valueMap == null) {
            return null;
        }
        if (allowedValueMap == null) {
            return new HashMap(valueMap);
        }
        
        Map displayValues = new HashMap();
        Iterator keyIt = valueMap.keySet().iterator();
        while (keyIt.hasNext()) {
            Long attrKey = (Long)keyIt.next();
            String val = (String)valueMap.get(attrKey);
            List allowedValueList = (List)allowedValueMap.get(attrKey);
            if (allowedValueList == null || val == null || val.trim().equals("")) {
                displayValues.put(attrKey, val);
            } else {
                Iterator allowedValueIt = allowedValueList.iterator();
                boolean found = false;
                while (allowedValueIt.hasNext()) {
                    AttributeAllowedValuePres allowedV = (AttributeAllowedValuePres)allowedValueIt.next();
                    // The first allowed entry whose code matches exactly supplies the label; the
                    // comparison is case-sensitive and the value is not trimmed.
                    if (allowedV.getCodeValue().equals(val)) {
                        found = true;
                        displayValues.put(attrKey, allowedV.getDisplayValue());
                        break;
                    }
                }
                if (!found) {
                    displayValues.put(attrKey, val);
                }
            }
      }
      return displayValues;
    }

    // subclass needs to implement this method.
    protected abstract Long getProfileType();

    // subclass needs to implement this method.
    protected abstract Long getTargetEntityType();

    // subclass needs to implement this method.
    protected abstract Object getTargetEntityKey();
    
    /**
     * Blank values are skipped. An attribute with allowed codes is flagged when its value is not
     * one of those codes. A numeric attribute without allowed codes is range-checked only when not
     * saving. The LinkedHashMap keeps the flagged entries in profile order.
     */
    protected void validateExistingAssignment
    (Map allowedValueMap, Map valueMap, ListIterator profAttrIt, boolean isSave) 
    throws ICCException
    {
    	Map invalidAssignments = new LinkedHashMap();
    	while (profAttrIt.hasNext())
    	{
    		IDataAttributeProfile attr  = (IDataAttributeProfile) profAttrIt.next();
    		Long attrKey = attr.getAttributeKey();
    		String value = (String)valueMap.get(attrKey);
    		if (value != null && !value.trim().equals(""))
    		{
    			List allowedValuesPres = (List) allowedValueMap.get(attrKey);
    			Set allowedValues = new HashSet();
    			if (allowedValuesPres != null)
    			{
    				for (ListIterator ali = allowedValuesPres.listIterator(); ali.hasNext(); )
    				{
    					AttributeAllowedValuePres a = (AttributeAllowedValuePres) ali.next();
	    				allowedValues.add(a.getCodeValue());
	    			}
    			}
    			if (allowedValues.size() > 0)
    			{
    				if (!allowedValues.contains(value))
    				{
    					invalidAssignments.put(attrKey, value);
    				}
    			}
    			else if (attr.getAttributeType().equals(IAttributeAssignmentAPI.TYPE_NUMERIC) && !isSave)
    			{
    				IAttribute attribute = getAttributeAssignmentAPI().getAttribute(attrKey);
    				Double dvalue = null;
    				try
    				{
    					// DecimalFormat uses the default locale and parses only a leading number;
    					// for example, in a US locale "1,234.5" becomes 1234.5 and "7" becomes
    					// 7.0.
    					dvalue = new Double(new DecimalFormat().parse(value).toString());
    				}
    				catch (ParseException e)
    				{
    					log.error("error parsing number " + value);
    					// A value that cannot be parsed is logged but not flagged as invalid, and
    					// checking moves on to the next attribute.
    					continue;
    				}
    				if (!attribute.isValidNumericValue(dvalue))
    				{
    					invalidAssignments.put(attrKey, value);
					}
    			}
    		}
    	}
    	// The attribute is set even when nothing was flagged, so the page always receives a map,
    	// which may be empty.
    	request.setAttribute("INVALID_ASSIGNMENTS", invalidAssignments);
    }
}
