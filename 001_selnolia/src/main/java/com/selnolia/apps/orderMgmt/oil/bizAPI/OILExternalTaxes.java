/*
 * Supplies the tax amount that OILTaxes.getTaxFromExternalSystem looks up by class name and then
 * rounds. Here getTaxFromExternalSystem logs a warning and returns zero.
 */
package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.orderMgmt.oil.IOILExternalTaxes;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOrderInquiryList;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OILExternalTaxes implements IOILExternalTaxes 
{
    private static final Logger logger = LogManager.getLogger(OILExternalTaxes.class);

	private static String ICS_CLIENT_PROPS_FILE_NAME_NODE = "C3_Orders.OrderAuthorizationWithExternalSystem.orderCCauthorizationPropsFile";
	private static String MERCHANT_REF_NO_NODE = "C3_Orders.OrderAuthorizationWithExternalSystem.merchantRefNumber";
	private static String ICS_REQUEST_CC_TAX = "ics_tax";
	
	public OILExternalTaxes() 
	{
	}
	
	/**
	 * The result is zero for every input, including null ones, since neither subtotal nor oBean is
	 * read.
	 */
	public BigDecimal getTaxFromExternalSystem(final BigDecimal subtotal, IRdOrderInquiryList oBean) throws ICCException
	{
		BigDecimal taxAmount = new BigDecimal(0.0);
		logger.warn("STUB getTaxFromExternalSystem(), will return hard-code value of 0.0");
		return taxAmount;
	}
}
