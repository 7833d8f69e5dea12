package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.orderMgmt.oil.IOILExternalTaxes;
import com.selnolia.api.apps.orderMgmt.oil.IOILTaxes;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderAddress;
import com.selnolia.bean.simple.IRdOrderInquiryList;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This object is used for calculation of taxes. Default behaviour is to calculate tax based on
 * state where the product is shipped. DEFAULT_STATE_TAX_PERCENTAGE is used when the state's
 * tax percentage cannot be looked up.
 * Developers are encouraged to write their own class for tax overriding getTax() method to implement tax jurisdiction model, etc.
 */

public class OILTaxes implements IOILTaxes {

    private static final Logger logger = LogManager.getLogger(OILTaxes.class);

	private static final double DEFAULT_STATE_TAX_PERCENTAGE = 0;

	public OILTaxes() {
	}


	/**
	 * This method returns the total state tax for the subtotal amount.
	 * It uses the shipto state to decide on the tax bracket.
	 * DEFAULT_STATE_TAX_PERCENTAGE is used when the lookup fails.
	 * Developers are encouraged to override this class for customized tax estimation
	 * 
	 * @param subtotal the subtotal for the order
	 * @param saddressBean
	 * @return the total taxes estimation for the order
	 */
	public BigDecimal getTax(final BigDecimal subtotal,
		IRdOrderAddress saddressBean) {
		
		BigDecimal totalTax = new BigDecimal(0);

		// With no address or no state code, tax stays zero but still passes through the rounding
		// below.
		if (saddressBean != null)
		{
			Long stateCode = saddressBean.getStateCode();
			if (stateCode != null) {
				double taxPercent = DEFAULT_STATE_TAX_PERCENTAGE; // hard-coded default (0%)
				try {
					// The lookup returns a percentage. For example, 8.25 becomes 0.0825, and a
					// subtotal of 100 gives 8.25 tax. If the lookup throws, the 0% default stays.
					taxPercent = AppsLookupHelper.getStateTaxPercentGivenLookupCode(
						stateCode.intValue()) / (double) 100;
				} catch (ICCException e) {
					logger.debug("Unable to get state tax Percent for " + stateCode);
				}	
				// No null guard here. Once a state code is present, subtotal must be non-null.
				totalTax = new BigDecimal(subtotal.doubleValue() * taxPercent);
			}
		}

		totalTax = CommerceUtils.roundDecimalToExtPricePrecision(totalTax);

		
		return totalTax;
	}

	/*
	 * This method is used to obtain tax for an Order from the External Tax System.
	 * @see com.selnolia.api.apps.orderMgmt.oil.IOILTaxes#getTaxFromExternalSystem(java.math.BigDecimal, com.selnolia.bean.simple.IRdOrderInquiryList)
	 */
	public BigDecimal getTaxFromExternalSystem(final BigDecimal subtotal, IRdOrderInquiryList oBean) throws ICCException {
		// get the tax from the external tax implementation
		IOILExternalTaxes oilTaxes = (IOILExternalTaxes)OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILExternalTaxes");
		// The external implementation is looked up by class name on every call, not held in a
		// field.
		BigDecimal totalTax = oilTaxes.getTaxFromExternalSystem(subtotal, oBean);
		
		// The external result is rounded so it matches the precision of locally computed tax.
		totalTax = CommerceUtils.roundDecimalToExtPricePrecision(totalTax);

		
		return totalTax;
	}


	/* (non-Javadoc)
	 * @see com.selnolia.api.apps.orderMgmt.oil.IOILTaxes#getTax(java.math.BigDecimal, com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList, com.selnolia.bean.simple.IRdOILHeader)
	 */
	public BigDecimal getTax(BigDecimal subtotal,
			IOrderInquiryList iOrderInquiryList, IRdOILHeader iRdOILHeader) {
		
		// Only the concrete OrderInquiryList is accepted. Other implementations cause a
		// ClassCastException.
		OrderInquiryList orderInquiryList = (OrderInquiryList) iOrderInquiryList;
		
		BigDecimal taxPercent = null;
		try {
			taxPercent = orderInquiryList.getTaxRate(iRdOILHeader);
		} catch (ICCException e) {
			logger.debug("Unable to get Tax Percent "+ iOrderInquiryList.getDataBean().getShoppingCartKey());
		}
		// A failed lookup or a null rate both count as 0% tax.
		double dTaxPercent = 0D;
		if (taxPercent != null) {
			dTaxPercent = taxPercent.doubleValue();
		}
		// The percentage becomes a fraction. For example, 6 becomes 0.06.
		dTaxPercent = dTaxPercent/100d;
		
		BigDecimal totalTax = new BigDecimal(0);
		// A null subtotal gives zero tax instead of a NullPointerException.
		if (subtotal == null) {
			subtotal = new BigDecimal(0);
		}
		totalTax = new BigDecimal(subtotal.doubleValue() * dTaxPercent);
		totalTax = CommerceUtils.roundDecimalToExtPricePrecision(totalTax);

		return totalTax;		
	}

}
