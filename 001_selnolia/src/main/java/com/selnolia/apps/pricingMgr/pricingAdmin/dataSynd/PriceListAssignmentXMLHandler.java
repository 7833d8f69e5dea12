package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class reads information about a price list assignment
 * rule from an xml document and returns a IBizPriceListAssignment instance
 * 
 */
public class PriceListAssignmentXMLHandler {
  private static final Logger LOG = 
      LogManager.getLogger(PriceListAssignmentXMLHandler.class);
  
/**
 * Create an assignment rule for the price list using the input rule name,
 * rule description and trigger type.
 * The start and end dates are taken from the input tag, or set to the
 * system's defaults when missing.
 *  
 * @param item is the Element tag holding the rule's data
 *        (Name, Description, Trigger, StartDate, EndDate attributes).
 * @param priceListHeader - assignment will be made to this price list
 *  
 * @return a IBizPriceListAssignment instance if created.
 */
public static IBizPriceListAssignment importXML
  (Element item, IRdPriceList priceListHeader) 
   throws PricingException 
  {
            // Returns the created assignment or throws PricingException; null is never returned.
            IBizPriceListAssignment plAssignment = null;
  
            String name = item.getAttribute("Name");
            String description = item.getAttribute("Description");
            
            String trigger = item.getAttribute("Trigger");
            
            //start and end dates
            String ruleBeginDate = item.getAttribute("StartDate");
            String ruleEndDate = item.getAttribute("EndDate");
            
            //valid date types 
            Timestamp startDate = null, endDate = null;
            
            //if start date is present, set it,
            //otherwise, set it to the system's default
            if ( PriceListDataSyndUtil.exist( ruleBeginDate) ) {
                // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with optional fractional
                // seconds; other text throws IllegalArgumentException.
                startDate = Timestamp.valueOf(ruleBeginDate);
            }
            else {
                // A missing date gets the utility default, so the rule always has both dates,
                // whereas price lines keep null.
                startDate =  PriceListDataSyndUtil.defaultStartDate();
            }
            
            //if end date is present, set it,
            //otherwise, set it to the system's default
            if ( PriceListDataSyndUtil.exist( ruleEndDate ) ) {
                endDate = Timestamp.valueOf( ruleEndDate );
            }
            else {
                endDate =  PriceListDataSyndUtil.defaultEndDate();
            }
            
            // Dates are resolved before this check, so a malformed date fails even when name or
            // trigger is missing. Description is optional.
            if(    PriceListDataSyndUtil.exist( name ) 
                && PriceListDataSyndUtil.exist( trigger ) ) {  
            
                try {
                    plAssignment = (IBizPriceListAssignment) 
                        OMWrapper.getObject(IBizPriceListAssignment.class);
                    // Keys are generated before any field is set and before create().
                    plAssignment.generateKeys();
                    
                    plAssignment.setName(name);
                    plAssignment.setDescription(description);
                    // The same description text fills both description and comments.
                    plAssignment.setComments(description);
                    plAssignment.setStartDate(startDate); 
                    plAssignment.setEndDate(endDate);  
                    // Trigger must be whole-number text. Otherwise new Long throws
                    // NumberFormatException, which the ICCException catch does not handle.
                    plAssignment.setTrigger( new Long(trigger) );
                    plAssignment.setStatus(new Long(1L));
                    plAssignment.setPriceListKey( priceListHeader.getPriceListKey() ); 
                    User user = User.getCurrentUser();
                    
                    plAssignment.setCreatedBy(user.getUserKey());
                    plAssignment.setUpdatedBy(user.getUserKey());
                    // Two separate clock reads, so creation and update dates can differ by a
                    // millisecond.
                    plAssignment.setCreationDate
                        (new Timestamp(System.currentTimeMillis()));
                    plAssignment.setUpdateDate
                        (new Timestamp(System.currentTimeMillis()));
                    
                    // Stored through create() rather than persist(new DataContext()) as the bean
                    // handlers do.
                    plAssignment.create();
                    
                } catch (ICCException ex) {
                    
                    LOG.error("price list assignment was not created for the price list : " 
                              + ex.getMessage());        
                              throw new PricingException(ex) ;
                }
           }     
            else {
                LOG.error("Name or Trigger attributes were not found in the Price list assignment element.");            
                throw new PricingException(); 
            }
            
            return plAssignment;      
     }
  
}
