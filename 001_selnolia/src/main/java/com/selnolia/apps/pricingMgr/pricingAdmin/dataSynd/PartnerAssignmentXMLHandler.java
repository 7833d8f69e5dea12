package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A sample class handler for partner assignment to price list
 * 
 */
public class PartnerAssignmentXMLHandler {

	private static final Logger LOG = LogManager.getLogger(PartnerAssignmentXMLHandler.class);
 
	 /** 
	  * Create a price list assignment to partner (UserPriceList entity)
	  * @param priceListHeader - header to book the assignment
	  * @param partner object to which this price list should be assigned to
	  * @param user - user recorded as creator and owner of the assignment
	  * @return a UserPriceListBean instance
	  */
	public static UserPriceListBean importXML(IRdPriceList priceListHeader, 
	                                             LightWeightPartnerBean partner, User user) 
    throws PricingException 
   {	 
         // Returns the persisted assignment or throws PricingException; null is never returned.
         UserPriceListBean plAssignment = null;
         
         try {
              plAssignment = (UserPriceListBean) OMWrapper.getObject(UserPriceListBean.class);
              // Only the header's key is stored, so the header must already have one.
              plAssignment.setPriceListKey(priceListHeader.getPriceListKey());
              plAssignment.setPartnerKey(partner.getPartnerKey());
    
       
              // Audit fields use the user passed in, not the session user that the other handlers
              // read.
              plAssignment.setCreatedBy(user.getUserKey());
              plAssignment.setUpdatedBy(user.getUserKey());
              // Two separate clock reads, so create and update dates can differ by a millisecond.
              plAssignment.setCreateDate(new Timestamp(System.currentTimeMillis()));
              plAssignment.setUpdateDate(new Timestamp(System.currentTimeMillis()));
              plAssignment.setOwnedBy(user.getUserKey());
              plAssignment.setActiveFlag("Y");
              plAssignment.persist(new DataContext());
              
         } catch (ICCException e) {            
              LOG.error("Partner Assigment was not created for the price list: " + e.getMessage()); 
              // Only ICCException is wrapped, and the cause is kept.
              throw new PricingException(e) ;
         }
               
        return plAssignment; 
     }
}
