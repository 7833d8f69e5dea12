package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Handler class for rule lists.
 */
public class ReferencedRuleListXMLHandler {

  private static final Logger LOG = LogManager.getLogger( ReferencedRuleListXMLHandler.class );

  /**
   * This method will import and create ReferencedRuleList Business Objects into the system.
   * 
   * @param item
   * @param ruleListWithSameName
   * @return the imported rule list, or null if it has no name or could not be created
   * @throws ICCException
   */
  public static IBizPriceListAssignedLists importXML( Element item, IBizPriceListAssignedLists ruleListWithSameName ) throws ICCException {
    IBizPriceListAssignedLists ruleList = null;
    String sName = item.getAttribute( "Name" );
    String sDescription = item.getAttribute( "Description" );

    // An element without a name yields null, and nothing is created.
    if ( !PriceListDataSyndUtil.exist( sName ) ) {
      return null;
    }
    else {
      // An existing list with the same name is reused. Its name, creator and dates stay as they
      // are.
      ruleList = ruleListWithSameName;
      if ( ruleListWithSameName == null ) {
        ruleList = (IBizPriceListAssignedLists) OMWrapper.getObject( IBizPriceListAssignedLists.class );
        ruleList.setName( sName );

        // set these fields only if a new list is created.
        User user = User.getCurrentUser();
        ruleList.setCreatedBy( user.getUserKey() );
        ruleList.setUpdatedBy( user.getUserKey() );
        ruleList.setCreationDate( new Timestamp( System.currentTimeMillis() ) );
        ruleList.setUpdateDate( new Timestamp( System.currentTimeMillis() ) );
      }
      // The description is overwritten even when the attribute is absent, since DOM getAttribute
      // then returns an empty string.
      ruleList.setDescription( sDescription );
      try {
        ruleList.create();
      }
      catch ( ICCException e ) {
        LOG.error( "Referenced rule list could not be created : " + e.getMessage() );
        return null;
      }
    }
    return ruleList;
  }

}
