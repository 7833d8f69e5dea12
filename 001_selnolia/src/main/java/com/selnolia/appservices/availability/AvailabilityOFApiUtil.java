/*
 * A stateless singleton that builds XML address elements and reads availability preferences.
 * appendAddressElem copies an Address's fields into attributes of a new named element and appends
 * it under a given element. The rule and fulfillment-type getters return the configured preference
 * value, or an empty string when it is unset.
 */
package com.selnolia.appservices.availability;

import com.selnolia.api.appservices.availability.Address;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class AvailabilityOFApiUtil {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final AvailabilityOFApiUtil _instance = new AvailabilityOFApiUtil();
	
	/** The logger for this class. */
	private static final Logger _log = LogManager.getLogger(AvailabilityOFApiUtil.class);
	
	private AvailabilityOFApiUtil() {
		//Empty constructor
	}
	
	public static AvailabilityOFApiUtil getInstance() {
		return _instance;
	}
	
	public void appendAddressElem(Address oAddrObject,Element appendElem, String sElementName) throws Exception
	{
			
		// A null address appends nothing and leaves appendElem unchanged.
		if(oAddrObject == null)
			return ;
		// The element must come from appendElem's owner document, or appendChild would fail.
		Element addrElem	=	 appendElem.getOwnerDocument().createElement(sElementName);
		addrElem.setAttribute("AddressLine1", oAddrObject.getAddressLine1());
		addrElem.setAttribute("AddressLine2", oAddrObject.getAddressLine2());
		addrElem.setAttribute("AddressLine3", oAddrObject.getAddressLine3());
		addrElem.setAttribute("AddressLine4", oAddrObject.getAddressLine4());
		addrElem.setAttribute("AddressLine5", oAddrObject.getAddressLine5());
		addrElem.setAttribute("AddressLine6", oAddrObject.getAddressLine6());
		addrElem.setAttribute("City", 	oAddrObject.getCity());
		addrElem.setAttribute("State", 	oAddrObject.getState());
		// The country is written as the external lookup code for the address's country code, not
		// the raw code.
		addrElem.setAttribute("Country", 	DsLookupHelper.getInstance().getExternalLookUpCode("Country",oAddrObject.getCountryCode()));
		addrElem.setAttribute("ZipCode", 		oAddrObject.getZipCode());
		
		appendElem.appendChild(addrElem);
	}

	public String getShipCompleteOrderRule() {
		String sShipCompleteOrderRule = LegacyPreferences.getProperty("Availability.shipCompleteOrderAllocationRule");
		// Null becomes an empty string so callers can call trim or length without checking for
		// null.
		if (sShipCompleteOrderRule == null) {
			sShipCompleteOrderRule = "";
		}
		return sShipCompleteOrderRule;
	}

	public String getShipCompleteLineRule() {
		String sShipCompleteLineRule = LegacyPreferences.getProperty("Availability.shipCompleteLineAllocationRule");
		if (sShipCompleteLineRule == null) {
			sShipCompleteLineRule = "";
		}
		return sShipCompleteLineRule;
	}

	public String getStoreFulfillmentType() {
       String sFulfillmentType = LegacyPreferences.getProperty("Availability.storeFulfillmentType");
       if(sFulfillmentType == null) {
               sFulfillmentType = "";
       }
       return sFulfillmentType;
	}
}
