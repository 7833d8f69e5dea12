/*
 * Turns attribute allowed values into AttributeAllowedValuePres code/display pairs for
 * presentation. Keyed lookups go through one shared IAttributeAssignmentAPI, which is obtained in
 * a static initializer and fetched again on demand if that failed. For a numeric attribute, each
 * value is formatted and used as both code and display. A string attribute yields its stored
 * string and display values. The map overloads collect these lists per attribute key and keep only
 * keys that have at least one value.
 */
package com.selnolia.reference.apps.attribute;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccAttribAllowedValues;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IDataAttributeProfileList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributePresentationHelper {

	private final static Logger log = LogManager.getLogger(
			AttributePresentationHelper.class);
	
	/**
	 * Shared by all callers; stays null if the static initializer failed, a case
	 * getAttributeAssignmentAPI handles by retrying.
	 */
	private static IAttributeAssignmentAPI attrAPI = null;
	
	static {
		// Failures are only logged here, so loading the class does not fail.
		try {
			attrAPI = 
				(IAttributeAssignmentAPI)OMWrapper.getObject(
						IAttributeAssignmentAPI.class);
		} catch (Exception e) {
			log.error("failure to initialize AttributeAssignmentAPI", e);
		}
	}

	protected static IAttributeAssignmentAPI getAttributeAssignmentAPI() 
		throws ICCException {
		if (attrAPI==null) {
			// retry when the static initializer could not obtain it
			attrAPI = 
				(IAttributeAssignmentAPI)OMWrapper.getObject(
						IAttributeAssignmentAPI.class);
		}
		return attrAPI;
	}
	/**
	 * Retrieve given attribute's allowed values.
	 * 
	 * @param attributeKey - a valid Attribute Key to identify an attribute
	 * @return List - list containing all AttributeAllowedValuePres that this attribute
	 * 		contains. 
	 * @throws ICCException
	 */
	public static List getAttributeAllowedValuePresList(Long attributeKey) 
		throws ICCException {
		return (getAttributeAllowedValuePresList(
				getAttributeAssignmentAPI().getAttribute(attributeKey)));
	}
	
	
	/**
	 * Retrieve given attribute's allowed values.
	 * 
	 * @param attr - the attribute whose allowed values are returned
	 * @return List - list containing all AttributeAllowedValuePres that this attribute
	 * 		contains. 
	 * @throws ICCException
	 */
	public static List getAttributeAllowedValuePresList(IAttribute attr) 
		throws ICCException {
		
		boolean isStringType = attr.isStringType();
		boolean isNumericType = attr.isNumericType();
		
		List allowedValuesPres = new ArrayList();
		AttributeAllowedValuePres allowedValue = null;
		
		if (isNumericType) {
			List numericValues = attr.getNumericAllowedValues();			
			for (int i=0; i<numericValues.size(); i++) {
				Double value = (Double)numericValues.get(i);
				// remove the decimal point for non floating point number.
				DecimalFormat formatter = new DecimalFormat("0",
						DecimalFormatSymbols.getInstance(Locale.ROOT));
				// Locale.ROOT keeps '.' as the separator whatever the default locale is. With no
				// grouping and up to 340 fraction digits, 5.0 formats as "5", 2.5 as "2.5" and
				// 1234567.0 as "1234567".
				formatter.setMaximumFractionDigits(340);
				formatter.setDecimalSeparatorAlwaysShown(false);
				formatter.setGroupingUsed(false);
				String strVal =formatter.format(value);
				// The formatted string serves as both the code and the display value.
				allowedValue = new AttributeAllowedValuePres(strVal, strVal);
				allowedValuesPres.add(allowedValue);

			}
			return allowedValuesPres;
		}
		
		
		ListIterator it = attr.getAllowedValues().listIterator();
		while (it.hasNext()) {
			IAccAttribAllowedValues value = 
				((IAttributeAllowedValue)(it.next())).getDataBean();
			String code = "";
			String display = "";
			
			// For an attribute that is neither numeric nor string, code stays empty, so every
			// value is skipped and the list comes back empty.
			if (isStringType) {
				code = value.getStringValue();
				display = value.getDisplayValue();
			}
			
			// Values with a null or empty string code are dropped from the result.
			if (code==null||code.equals("")) { 
				continue;
			}

			allowedValue = new AttributeAllowedValuePres(code, display);
			allowedValuesPres.add(allowedValue);
			
		}
		
		return allowedValuesPres;
	}
	
	public static Map getAttributeAllowedValuePresList(IDataAttributeProfileList profileAttributeList) 
		throws ICCException {
		
		// A null profile list gives null, whereas the List overload gives an empty map for null.
		if (profileAttributeList==null) {
			return null;
		}
		
		// first get all attributeKeys from this profile attribute list
		ListIterator it = profileAttributeList.getIterator();
		List attrKeys = new ArrayList();
		while (it.hasNext()) {
			IDataAttributeProfile profAttr = (IDataAttributeProfile)it.next();
			attrKeys.add(profAttr.getAttributeKey());
		}
		
		return getAttributeAllowedValuePresList(attrKeys);
	}
	
	public static Map getAttributeAllowedValuePresList(List attributeKeys) 
		throws ICCException {
		
		Map allowedValueMap = new HashMap();
		if (attributeKeys==null) {
			return allowedValueMap;
		}
		
		ListIterator it = attributeKeys.listIterator();
		while (it.hasNext()) {
			// Each element must be a Long, or the cast throws ClassCastException. Each key costs
			// one getAttribute call, and a repeated key just overwrites its own entry.
			Long attrKey = (Long)it.next();
			List allowedValuesPres = getAttributeAllowedValuePresList(attrKey);
			// Attributes without allowed values are left out of the map, so callers must treat a
			// missing key as having no values.
			if (allowedValuesPres.size() > 0) 
				allowedValueMap.put(attrKey, allowedValuesPres);
		}

		return allowedValueMap;
	}
	
}
