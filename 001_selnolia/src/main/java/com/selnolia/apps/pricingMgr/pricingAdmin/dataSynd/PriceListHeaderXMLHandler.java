package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class reads information about a price list header
 * from an xml document and returns an IRdPriceList instance
 * 
 *  
 */
public class PriceListHeaderXMLHandler {
   private static final Logger LOG = 
          LogManager.getLogger(PriceListHeaderXMLHandler.class);

  /**
   * priceListHeader2 is an existing header to update, or null to create a new one,
   * supplierKey is the supplier related to this document, 
   * if any, 
   * storefronKey is some storefront for which this price list
   * will be stored,
   * verticalKey is some vertical for which this price list
   * will be stored.
   * Returns null if the header could not be persisted.
   */
  public static IRdPriceList importXML
    (Element item, IRdPriceList priceListHeader2, Long supplierKey, 
    Long storefronKey, Long verticalKey)
  throws PricingException {   
  
    PriceListBean priceList = null;
    
    String name = item.getAttribute("Name");
    String description = item.getAttribute("Description");
    String currencyCode = item.getAttribute("CurrencyCode");
    
    //start and end dates
    String startDateActive = item.getAttribute("StartDateActive");
    String endDateActive = item.getAttribute("EndDateActive");
    
    //valid date types initialized to null
    Timestamp startDate = null, endDate = null;
    
    //if start date is present, set it
    if ( PriceListDataSyndUtil.exist( startDateActive) ) {
        // Dates are parsed before the name check, so a malformed date throws
        // IllegalArgumentException even when the name is missing.
        startDate = Timestamp.valueOf(startDateActive);
    } 
    
    //if end date is present, set it
    if ( PriceListDataSyndUtil.exist( endDateActive ) ) {
        endDate = Timestamp.valueOf( endDateActive );
    } 
   
    //the header name is mandatory
    if( PriceListDataSyndUtil.exist( name ) ) {  
      
      //set the result
        priceList = (PriceListBean) priceListHeader2;
        
        // The cast above requires a passed header to be a PriceListBean; any other implementation
        // throws ClassCastException before this try.
        try {
        	
          // Only a new header takes the element's Name and gets fresh keys. An existing header
          // keeps its name and keys.
          if ( priceListHeader2 == null ) {
          	
            priceList = (PriceListBean) OMWrapper.getObject(PriceListBean.class);
            priceList.setName(name);
            priceList.generateKeys();
            
          }
          // These run for both new and existing headers. Absent dates overwrite existing ones with
          // null, and creator and create date are reset to the current user and time.
          priceList.setDescription(description);
          priceList.setCurrencyCode(currencyCode);
          priceList.setStartDateActive(startDate);
          priceList.setEndDateActive(endDate);
          // Supplier, storefront and vertical keys are stored exactly as passed, including null.
          priceList.setSupplierKey(supplierKey); // supplier key
          priceList.setStorefrontKey(storefronKey);
          priceList.setVerticalKey(verticalKey);
          priceList.setPricingStatus(new Long(1L));
          User user = User.getCurrentUser();
          priceList.setCreatedBy(user.getUserKey());
          priceList.setUpdatedBy(user.getUserKey());
          priceList.setCreateDate
            (new Timestamp(System.currentTimeMillis()));
          priceList.setUpdateDate
            (new Timestamp(System.currentTimeMillis()));
          priceList.setOwnedBy(user.getUserKey());
          priceList.setActiveFlag("Y");
          priceList.persist(new DataContext());
          
        } catch (ICCException e) {
          LOG.error
            ("price list header could not be created : " + e.getMessage());	
          // Only a missing name throws. Callers must check for a null return.
          return null;
        }
      
    } else {
      LOG.error("Price list header name attribute is not present");            
      throw new PricingException();
    }
    
    return priceList; 
  }
}
