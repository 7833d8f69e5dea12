/*
 * Builds and persists one conditional-rule secondary price line from an XML element. The SKU,
 * dates and supplier come from the primary line passed in, and the price list key comes from the
 * header. All four rule attributes must be present, or a PricingException is thrown and nothing is
 * created. Discount and price difference are optional. The line gets rule type 2 and price type
 * code 0, is stamped with the current user and time, and is persisted in a new DataContext.
 */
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
 * A sample class handler for an  Conditional Rule in a price list
 * In Data Synd. a conditional rule represents a secondary line
 * to a primary line of type Conditional Rate(Conditional Price).
 * 
 */
public class ConditionalRuleXMLHandler {
  
  /**
   * Generic logger
   */
  private static final Logger LOG = 
      LogManager.getLogger(ConditionalRuleXMLHandler.class);
  
  
  /**
   * The header and primary line are dereferenced without null checks, so both must be non-null
   * once the rule attributes pass validation.
   */
  public static PriceLineAllTypesBean importXML(
      Element item,
      IRdPriceList priceListHeader,
      PriceLineAllTypesBean primaryPriceLine) 
      throws PricingException 
  {
      PriceLineAllTypesBean priceLine = null;
        
      String discount = item.getAttribute("Discount");
      String priceDifference = item.getAttribute("PriceDifference");
      
      String ruleVariable = item.getAttribute("RuleVariable");
      String secondRuleVariable = item.getAttribute("SecondRuleVariable");
      
      String ruleConstant = item.getAttribute("RuleConstant");
      String secondRuleConstant = item.getAttribute("SecondRuleConstant");
      
          
      // Rule constant, rule variable, second rule constant and second rule variable are all
      // required; for example, a RuleConstant with no SecondRuleVariable goes to the else branch
      // and throws.
      if (   PriceListDataSyndUtil.exist(ruleConstant) 
          && PriceListDataSyndUtil.exist(ruleVariable) 
          && PriceListDataSyndUtil.exist(secondRuleConstant) 
          && PriceListDataSyndUtil.exist(secondRuleVariable) ) {
        
          try {
              
              priceLine = (PriceLineAllTypesBean) 
                  	OMWrapper.getObject(PriceLineAllTypesBean.class);
              
              // Discount and price difference are optional; when one is absent its setter is
              // simply not called.
              if (PriceListDataSyndUtil.exist(discount)) {
                  // Text such as "12.50" parses to 12.50; malformed text throws
                  // NumberFormatException, which the ICCException catch does not handle.
                  priceLine.setDiscount(new BigDecimal(discount));
              }
              
              if (PriceListDataSyndUtil.exist(priceDifference)) {
                  priceLine.setPriceDifference( new BigDecimal(priceDifference) );
              }
              
              // Inside this branch all four rule attributes are already known to exist, so these
              // checks always pass; non-numeric text makes new Long throw NumberFormatException.
              if (PriceListDataSyndUtil.exist(ruleVariable)) {
                priceLine.setRuleVariable(new Long(ruleVariable));
              }
              
              if (PriceListDataSyndUtil.exist(ruleConstant)) {
                priceLine.setRuleConstant(new Long(ruleConstant));
              }
              
              //handle secondary rule constant
              if (PriceListDataSyndUtil.exist(secondRuleConstant)) {
                priceLine.setSecondRuleConstant(new Long(secondRuleConstant));
              }
              
              //handle secondary rule variable
              if (PriceListDataSyndUtil.exist(secondRuleVariable)) {
                priceLine.setSecondRuleVariable(new Long(secondRuleVariable));
              }
              
              
              // set SKU to parent (primary) SKU
              priceLine.setSKU( primaryPriceLine.getSKU() );
                
              //set the price list header key
              priceLine.setPriceListKey( priceListHeader.getPriceListKey() );
              
                
              //get the start date from the primary line
              priceLine.setStartDate( primaryPriceLine.getStartDate() ); 
              
              //get the end date from the primary line
              priceLine.setEndDate( primaryPriceLine.getEndDate() );
              
              //get the supplier from the primary line
              priceLine.setSupplierID( primaryPriceLine.getSupplierID() );
              
              //Label as active
              priceLine.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
              
          
              // Secondary price lines are rate conditional rules
              priceLine.setRuleType(new Long(2L));
              
              // price type code 0 -default
              priceLine.setPTypeCode(new Long(0L));
             
                
              /*** these are for tracking purposes ***/
              
              User user = User.getCurrentUser();
              // One user key is recorded as creator, updater and owner.
              priceLine.setCreatedBy(user.getUserKey());
              priceLine.setUpdatedBy(user.getUserKey());
              // Create and update dates come from two separate currentTimeMillis calls, so they
              // can differ slightly.
              priceLine.setCreateDate
                  (new Timestamp(System.currentTimeMillis()));
              priceLine.setUpdateDate
                  (new Timestamp(System.currentTimeMillis()));
              priceLine.setOwnedBy(user.getUserKey());
              priceLine.setActiveFlag("Y");
              
              // Persisting happens only after every field is set; an ICCException raised here goes
              // to the catch below.
              priceLine.persist(new DataContext());
          } catch (ICCException e) {
              LOG.error("Conditional rule line was not created : " + e.getMessage());          
              // The original exception is wrapped, so its cause stays available to callers.
              throw new PricingException(e) ;
              
          }
      }
      else {
          LOG.error("One or more mandatory attributes are missing one the Conditional rule element. (rule constant, rule Variable, second Rule Constant and second Rule Variable ");
          
          // This PricingException carries no message; the missing-attribute detail appears only in
          // the log line above.
          throw new PricingException();
      }
      
      // On a normal return this is always non-null, because both failure paths throw.
      return priceLine;
  }      
}
