/*
 * Sets the display shipping charge for the supplier the cart is currently processing. perform
 * reads the cart's currentSupplierIndex to build that supplier's item name, then reads the
 * supplier's shippable total and order address state code. If the cart's noneShippable value is
 * "false", it asks the order shipping-costs object for a charge. The charge starts at zero and is
 * written to the supplier's displayShipCharge even when the lookup fails with ObjMgrException.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.orderMgmt.oil.IOILShippingCosts;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SupplierDisplayShipChargeAction extends BasePricingAction {
	private static final Logger LOGGER = LogManager.getLogger(SupplierDisplayShipChargeAction.class);	

	public void perform(IState state) {
		
		IStateEntry supplierKeysEntry = this.getNumeric(state, "cart", "currentSupplierIndex");		               		                
		// The index value's text form is placed in brackets, so an index printing as 2 gives
		// "supplier[2]". Every supplier lookup below uses this name.
		m_itemName = "supplier"+"["+supplierKeysEntry.getProperty().getValue()+"]";
		IStateEntry supShippableTotalEntry = getNumeric(state, m_itemName, "supplierShippableTotal");
		
		IProperty supShippabletotalProperty = supShippableTotalEntry.getProperty();
		IStateEntry supOrderAddStateCodeEntry = getNumeric(state, m_itemName, "orderAddressStateCode");
		IProperty supOrderAddressStateProperty = supOrderAddStateCodeEntry.getProperty();
		IStateEntry noneShippableEntry = getNumeric(state, "cart", "noneShippable");
        /*
         * Basic shipping charge is taken from the OIL shipping costs
         * and assigned to the current supplier.
         * */         
		Double supplierShipCharge = new Double(0);
		// String.equals matches only a String holding exactly "false". Any other value, including
		// null or a non-String object, skips the lookup and leaves the charge at 0.
		if("false".equals(noneShippableEntry.getProperty().getValue()))
		{
		    try {
				IOILShippingCosts oilShippingCosts = (IOILShippingCosts)OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILShippingCosts");
				
				// The casts require the shippable total to hold a Double and the state code to
				// hold a String. Otherwise a ClassCastException escapes perform.
				supplierShipCharge = oilShippingCosts.getShippingCosts((Double)supShippabletotalProperty.getValue(), (String)supOrderAddressStateProperty.getValue());
		    }catch(ObjMgrException objMgrException) {
				LOGGER.error("Could not find the instance of OilShippingCosts.java from the SupplierDisplayShipChargeAction to calculate the basich shipping charge");
			}
		}
		
		
		IStateEntry supplierShipChargeEntry = getNumeric(state, m_itemName, "displayShipCharge");		
		IProperty supplierShipChargeProperty = supplierShipChargeEntry.getProperty();
		supplierShipChargeProperty.setValue(supplierShipCharge);
	}

}
