package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.dcm.authentication.User;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A sample class handler for an regular Price Line
 * 
 */
public class PriceLineXMLHandler {
   private static final Logger LOG = LogManager.getLogger(PriceLineXMLHandler.class);
   
 
 /** 
  * Import a price line item
  * @param item - tag Element from the DOM document
  * @param priceListHeader - header to book the rule 
  * @param lineSupplier - supplier related to this line
  * @return a PriceLineAllTypesBean instance
  */
 public static PriceLineAllTypesBean importXML(Element item, IRdPriceList priceListHeader, 
                                             LightWeightPartnerBean lineSupplier) 
 throws PricingException 
 {	 
         // Returns the persisted line or throws PricingException; a missing SKU throws without a
         // cause.
         PriceLineAllTypesBean priceLine = null;
         String sku = item.getAttribute("SKU");
         String unitListPrice = item.getAttribute("UnitListPrice");
         String discount = item.getAttribute("Discount");
         String priceDifference = item.getAttribute("PriceDifference");
         
         
         // valid date types initialized to null
         Timestamp startDate = null, endDate = null;
         
         //gather the input start date
         String startDateActive = item.getAttribute("StartDate");
         
         //if start date is present, set it
         if ( PriceListDataSyndUtil.exist( startDateActive) ) {
             // Dates are parsed before the SKU check, so a malformed date throws
             // IllegalArgumentException even when the SKU is missing. Timestamp.valueOf needs the
             // form yyyy-mm-dd hh:mm:ss with optional fractional seconds; date-only text is
             // rejected.
             startDate = Timestamp.valueOf(startDateActive);
         }
         
       //gather the input end date
         String endDateActive = item.getAttribute("EndDate");
         
         //if end date is present, set it
         if ( PriceListDataSyndUtil.exist( endDateActive) ) {
             // An absent date stays null and is stored as null. No default is applied here, unlike
             // the assignment handler.
             endDate = Timestamp.valueOf(endDateActive);
         }
         
         // if item's SKU is missing, do not create the price line
         if ( PriceListDataSyndUtil.exist(sku) ) {
             
             try {
                 
                 //bean instance
                 priceLine = (PriceLineAllTypesBean) 
                             OMWrapper.getObject(PriceLineAllTypesBean.class);
                 // Keys are generated before persist. The auxiliary handler reads this line's key
                 // as its parent key, and both secondary handlers copy SKU, dates and supplier
                 // from this line.
                 priceLine.generateKeys();
                 
                 //set the price list key to the one it belongs
                 priceLine.setPriceListKey( priceListHeader.getPriceListKey() );
                 
                 //set the input SKU
                 priceLine.setSKU( sku );                
                 
                 // set unit list price
                 if ( PriceListDataSyndUtil.exist(unitListPrice) ) {
                     // Non-numeric text throws NumberFormatException, which the ICCException catch
                     // does not handle.
                     priceLine.setUnitListPrice(new BigDecimal(unitListPrice));
                 }
                 
                 // set the discount amount
                 if ( PriceListDataSyndUtil.exist(discount) ) {
                     priceLine.setDiscount(new BigDecimal(discount));
                 }   
                 
                 // set the price difference amount
                 if ( PriceListDataSyndUtil.exist(priceDifference) ) {
                     priceLine.setPriceDifference(new BigDecimal(priceDifference));
                 }
                 
                 // set the start date
                 priceLine.setStartDate(startDate); 
                 
                 // set the end date
                 priceLine.setEndDate(endDate);
                 
                 // Without a supplier the field is left unset, and secondary lines then copy that
                 // unset value.
                 if (lineSupplier != null) {
                     priceLine.setSupplierID( lineSupplier.getPartnerKey() );
                 }
                 
                 //Label as active
                 priceLine.setPricingStatus
                     (PricingAdminConstants.PRICING_ACTIVE);
                 
                 // Primary line always uses the one-time price type
                 priceLine.setPTypeCode
                    (PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
                 
                 //rule type 0 - default
                 priceLine.setRuleType(new Long(0L));
                 
                  //captive values for tracking purposes
                  User user = User.getCurrentUser();
                  // Audit fields come from the session user; create and update dates are two clock
                  // reads.
                  priceLine.setCreatedBy(user.getUserKey());
                  priceLine.setUpdatedBy(user.getUserKey());
                  priceLine.setCreateDate
                        (new Timestamp(System.currentTimeMillis()));
                  priceLine.setUpdateDate
                        (new Timestamp(System.currentTimeMillis()));
                  priceLine.setActiveFlag("Y");
                  priceLine.setOwnedBy(user.getUserKey());
                  
                  priceLine.persist(new DataContext()); 
                 
             } catch (ICCException ex) {
                 LOG.error(
                     "primary price line could not be created for the price list : " 
                      + ex.getMessage());        
                 // Only ICCException is wrapped, and the cause is kept.
                 throw new PricingException(ex) ;
             }
         } //end if 
         else {
             LOG.error("SKU attribute missing on the Primary Price line element.");
             throw new PricingException();
         }
        
        return priceLine; 
     }
}
