/*
 * Builds and stores one quantity tier price line from an XML element. Prices and rule variables
 * come from the element's attributes; SKU, dates and supplier come from the primary price line;
 * the price list key comes from the header. UnitListPrice and RuleVariable are required, while
 * Discount, PriceDifference and SecondRuleVariable are set only when present. The line is stamped
 * with the current user and time, marked active, persisted and returned.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.bean.simple.TieredPriceBean;
import com.selnolia.dcm.authentication.User;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class QuantityTiersXMLHandler {

  private static final Logger LOG = LogManager.getLogger( QuantityTiersXMLHandler.class );

  /**
	 * This method will import the xml.
	 * 
	 * @param item
	 * @param priceListHeader
	 * @throws PricingException
	 */
	public static TieredPriceBean importXML(Element item, IRdPriceList priceListHeader,
			PriceLineAllTypesBean primaryPriceLine) throws PricingException {
		TieredPriceBean priceLine = null;
		String unitListPrice = item.getAttribute("UnitListPrice");
		String discount = item.getAttribute("Discount");
		String priceDifference = item.getAttribute("PriceDifference");
		String ruleVariable = item.getAttribute("RuleVariable");
		String secondRuleVariable = item.getAttribute("SecondRuleVariable");

		// Both required attributes are checked before any object is obtained, so a missing one
		// throws before anything is created.
		if ( !PriceListDataSyndUtil.exist(unitListPrice)
	        	|| !PriceListDataSyndUtil.exist(ruleVariable) )
		{
			LOG.error("unitListPrice or rule variable was not found on the Quantity tier element.");
	      throw new PricingException();
		}

		try {
			priceLine = (TieredPriceBean) OMWrapper.getObject(TieredPriceBean.class);
			// Always true at this point, because the check above already required this attribute.
			if (PriceListDataSyndUtil.exist(unitListPrice)) {
				// Non-numeric text makes the BigDecimal and Long constructors throw
				// NumberFormatException, which is not an ICCException and so passes the catch
				// below unlogged.
				priceLine.setUnitListPrice(new BigDecimal(unitListPrice));
			}

			if (PriceListDataSyndUtil.exist(discount)) {
				priceLine.setDiscount(new BigDecimal(discount));
			}

			if (PriceListDataSyndUtil.exist(priceDifference)) {
				priceLine.setPriceDifference(new BigDecimal(priceDifference));
			}

			if (PriceListDataSyndUtil.exist(ruleVariable)) {
				priceLine.setRuleVariable(new Long(ruleVariable));
			}

			if (PriceListDataSyndUtil.exist(secondRuleVariable)) {
				priceLine.setSecondRuleVariable(new Long(secondRuleVariable));
			}

			// Copying SKU, dates and supplier from the primary line ties this tier to the same
			// product and validity period.
			priceLine.setSKU(primaryPriceLine.getSKU());
			priceLine.setPriceListKey(priceListHeader.getPriceListKey());
			priceLine.setStartDate(primaryPriceLine.getStartDate());
			priceLine.setEndDate(primaryPriceLine.getEndDate());
			priceLine.setSupplierID(primaryPriceLine.getSupplierID());
			priceLine.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
			priceLine.setRuleType(new Long(1));
			priceLine.setPTypeCode(new Long(0));
			
			// The same user key fills the created by, updated by and owned by fields.
			User user = User.getCurrentUser();
			priceLine.setCreatedBy(user.getUserKey());
			priceLine.setUpdatedBy(user.getUserKey());
			// Each timestamp reads the clock separately, so create and update times can differ by
			// a millisecond.
			priceLine.setCreateDate(new Timestamp(System.currentTimeMillis()));
			priceLine.setUpdateDate(new Timestamp(System.currentTimeMillis()));
			priceLine.setOwnedBy(user.getUserKey());
			priceLine.setActiveFlag("Y");

			// Stored right away with a fresh DataContext. An ICCException from any step in this
			// block is logged and rethrown wrapped in a PricingException.
			priceLine.persist(new DataContext());
		} catch (ICCException e) {
			LOG.error("Tiered Price could not be created for the price list : " + e.getMessage());
			throw new PricingException(e);
		}
		return priceLine;
	}

}
