package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.dcm.authentication.User;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A sample class handler for an  Auxiliary Price Line
 * In Data Synd. an auxiliary price line represents a  price difference for 
 * a specific price type.
 * the secondary price line points to the primary (normal) price line using 
 * its parent line key.
 */
public class AuxiliaryPriceLineXMLHandler {
    private static final Logger LOG = 
        LogManager.getLogger(AuxiliaryPriceLineXMLHandler.class);
    
    /**
     * Create an auxiliary (or secondary) price line
     * associated with the input header and parent(or primary) line
     * @param item is an Element Tag from a DOM Document
     * @param priceListHeader
     * @param primaryPriceLine - parent line
     * @return PriceLineAllTypesBean instance
     * @throws PricingException    
     */
    public static PriceLineAllTypesBean importXML(
        Element item,
        IRdPriceList priceListHeader,
        PriceLineAllTypesBean primaryPriceLine) 
        throws PricingException 
    {
        // Either a persisted line is returned or PricingException is thrown; the else branch never
        // returns, so a normal return is never null.
        PriceLineAllTypesBean priceLine = null;
        
        // Unit list price and price type code are required. Discount and price difference are
        // optional and are left unset when absent.
        String unitListPrice = item.getAttribute("UnitListPrice");
        String discount = item.getAttribute("Discount");
        String priceDifference = item.getAttribute("PriceDifference");
        String priceTypeCode = item.getAttribute("PriceTypeCode");   
        
        
        // if unit list price or price type code is missing, do not create the price line
        if ( PriceListDataSyndUtil.exist(unitListPrice) &&
             PriceListDataSyndUtil.exist(priceTypeCode))
        {
            // The primary line must already carry its line key, SKU, dates and supplier, because
            // all of these are copied from it rather than read from the element.
            try {
            
                //bean instance
                priceLine = (PriceLineAllTypesBean) 
                    OMWrapper.getObject(PriceLineAllTypesBean.class);
                
                //set the parent line key of the parent (primary) line
                priceLine.setParentLineKey(primaryPriceLine.getPriceListLineKey());
                
                //set the price list key to the one it belongs
                priceLine.setPriceListKey(priceListHeader.getPriceListKey());
                
                //set the same SKU as the primary line
                priceLine.setSKU(primaryPriceLine.getSKU());                
                
                // set unit list price
                if ( PriceListDataSyndUtil.exist(unitListPrice) ) {
                    // Text that is not a decimal number throws NumberFormatException. That is not
                    // an ICCException, so it passes through the catch below without being wrapped.
                    priceLine.setUnitListPrice(new BigDecimal(unitListPrice));
                }
                
                // set the discount amount
                if ( PriceListDataSyndUtil.exist(discount) ) {
                    priceLine.setDiscount(new BigDecimal(discount));
                }   
                
                // set the price difference amount
                if ( PriceListDataSyndUtil.exist(priceDifference) ) {
                    priceLine.setPriceDifference
                        (new BigDecimal(priceDifference));
                }
                
                // set the start date to be same as the date on the primary
                priceLine.setStartDate(primaryPriceLine.getStartDate()); 
                
                // set the end date to be same as the date on the primary
                priceLine.setEndDate(primaryPriceLine.getEndDate());
                
                //get the supplier from the primary price line
                priceLine.setSupplierID( primaryPriceLine.getSupplierID() );
                
                //Label as active
                priceLine.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
                
                //rule type 0 - default
                priceLine.setRuleType(new Long(0L));
                
                // set the price type based on the input
                priceLine.setPTypeCode( new Long(priceTypeCode) );
               
                
                /** these are for tracking purposes **/
                
                User user = User.getCurrentUser();
                // Audit fields come from the session user, not from the element.
                priceLine.setCreatedBy(user.getUserKey());
                priceLine.setUpdatedBy(user.getUserKey());
                // Create and update dates come from two separate clock reads and can differ by a
                // millisecond.
                priceLine.setCreateDate
                    (new Timestamp(System.currentTimeMillis()));
                priceLine.setUpdateDate
                    (new Timestamp(System.currentTimeMillis()));
                priceLine.setOwnedBy(user.getUserKey());
                priceLine.setActiveFlag("Y");
                
                priceLine.persist(new DataContext());
            } catch (ICCException e) {
                // Only ICCException is wrapped, and the cause is kept in the PricingException.
                LOG.error("Auxiliary Price Line was not created : " + e.getMessage());	
                throw new PricingException(e) ;
                
            }
        }
        else {
            
            // This branch throws without a cause, so callers can tell a missing attribute from a
            // persistence failure only by the absent cause.
            LOG.error("Unit list price or price type code was not found in the Auxiliary Price Line element.");            
            throw new PricingException();
        }
        
        return priceLine;
    } 
}
