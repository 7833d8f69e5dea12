/*
 * Computes a shipping charge as a percentage of an order subtotal, then rounds it with
 * CommerceUtils to extended-price precision. Two overloads look the percentage up through
 * AppsLookupHelper by ship-to state code; the third asks the OrderInquiryList for a rate for the
 * given header. Percentages are held as whole numbers and divided by 100. A failed lookup is
 * logged at debug and leaves the rate at zero, so the charge becomes zero instead of an error.
 */
package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.orderMgmt.oil.IOILShippingCosts;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderAddressBean;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OILShippingCosts implements IOILShippingCosts
{
    private static final Logger logger = LogManager.getLogger(OILShippingCosts.class);

	public static final double DEFAULT_SHIPPING_COST_PERCENTAGE = 0;
	
	public OILShippingCosts()
	{
	}

	/**
	 * This method returns the total shipping costs, based on the shipping cost percentage
	 * looked up for the ship-to state.
	 * DEFAULT_SHIPPING_COST_PERCENTAGE is used when the lookup fails.
	 * Developers are encouraged to override this class for customized Shipping Costs
	 * 
	 * @param subtotal the subtotal for the order
	 * @param iroil
	 * @param ohBean
	 * @return the total shipping costs
	 */
	public BigDecimal getShippingCosts(final BigDecimal subtotal,
		IRdOrderInquiryList iroil, OILHeaderBean ohBean)
	{
		// ohBean must not be null. A missing ship address or state code skips the lookup and
		// yields a zero charge.
		OrderAddressBean saddressBean = ohBean.getShipOrderAddressBean();
		
		BigDecimal totalShipping = new BigDecimal(0);

		if (saddressBean != null)
		{
			Long stateCode = saddressBean.getStateCode();
			if (stateCode != null) {
				double shipCostPercent = DEFAULT_SHIPPING_COST_PERCENTAGE; // hard-coded default (0%)
				try {
					// For example, a looked-up value of 5 becomes 0.05, so a subtotal of 200 gives
					// a charge of about 10 before rounding.
					shipCostPercent = AppsLookupHelper.getStateShippingCostPercentGivenLookupCode(
						stateCode.intValue()) / (double) 100;
				} catch (ICCException e) {
					logger.debug("Unable to get shipcost Percent for " + stateCode);
				}	
				// subtotal must be non-null here. The BigDecimal keeps the exact binary value of
				// the double product, and the rounding step below brings it back to price
				// precision.
				totalShipping = new BigDecimal( subtotal.doubleValue() * shipCostPercent);
			}
		}
		totalShipping = CommerceUtils.roundDecimalToExtPricePrecision(totalShipping);
		
		return totalShipping;
	}
	
	/* (non-Javadoc)
	 * @see com.selnolia.api.apps.orderMgmt.oil.IOILShippingCosts#getShippingCosts(java.math.BigDecimal, com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList, com.selnolia.bean.simple.IRdOILHeader)
	 */
	public BigDecimal getShippingCosts(BigDecimal subtotal, 
			IOrderInquiryList iOrderInquiryList, IRdOILHeader iRdOILHeader) {
		// The cast needs the concrete OrderInquiryList; any other IOrderInquiryList implementation
		// throws ClassCastException.
		OrderInquiryList orderInquiryList = (OrderInquiryList) iOrderInquiryList;
		
		BigDecimal shippingRate = null;
		try {
			shippingRate = orderInquiryList.getShippingRate(iRdOILHeader);
		} catch (ICCException e) {
			// On failure shippingRate stays null and is treated as a zero rate below.
			logger.debug("Unable to get Ship Cost Percent "+ iOrderInquiryList.getDataBean().getShoppingCartKey());
		}
		double dShippingRate = 0D;
		if (shippingRate != null) {
			dShippingRate = shippingRate.doubleValue();
		}
		// For example, a rate of 7.5 becomes 0.075.
		dShippingRate = dShippingRate/100d;
		
		BigDecimal totalShipping = new BigDecimal(0);
		// Unlike the other two overloads, this one treats a null subtotal as zero.
		if (subtotal == null) {
			subtotal = new BigDecimal(0);
		}
		totalShipping = new BigDecimal(subtotal.doubleValue() * dShippingRate);
		totalShipping = CommerceUtils.roundDecimalToExtPricePrecision(totalShipping);

		return totalShipping;
	}
	
	public Double getShippingCosts(final Double subtotal, final String stateCode) 
	{
		Double totalShipping = new Double(0);
		Long stateCodeValue = null;
		if (stateCode != null && stateCode.trim().length()>0) {
			// A null or blank code skips the lookup and returns 0.0, while non-numeric text throws
			// NumberFormatException.
			stateCodeValue = new Long(stateCode);
		}
		if (stateCodeValue != null) {
			double shipCostPercent = DEFAULT_SHIPPING_COST_PERCENTAGE; 
			try {
				shipCostPercent = AppsLookupHelper.getStateShippingCostPercentGivenLookupCode(
					stateCodeValue.intValue()) / (double) 100;
			} catch (ICCException e) {
				logger.debug("Unable to get shipcost Percent for " + stateCode);
			}	
			// subtotal must be non-null whenever a state code is given.
			totalShipping = new Double( subtotal.doubleValue() * shipCostPercent);
		}
		// Going through BigDecimal applies the same rounding as the other overloads before
		// converting back to Double.
		BigDecimal shipCharges = new BigDecimal(totalShipping.doubleValue());
		shipCharges = CommerceUtils.roundDecimalToExtPricePrecision(shipCharges);
		return new Double(shipCharges.doubleValue());		
	}

}
