/*
 * Loads the values of one referenced rule list from an XML element. For an existing list the
 * stored values are removed first. Each child element's Value attribute then becomes a new value
 * row linked to the list's key. A child without a Value stops the import with an ICCException, and
 * values already created are not undone here.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedListValue;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the handler class for Referenced Rule List Value.
 * 
 */
public class ReferencedRuleListValueXMLHandler {

  private static final Logger LOG = LogManager.getLogger( ReferencedRuleListValueXMLHandler.class );

  /**
   * This method will import and create ReferencedRuleList Values into the system.
   * 
   * @param item
   * @param ruleList
   * @throws ICCException
   */
  public static void importXML( Element item, IBizPriceListAssignedLists ruleList, boolean isNewEntity ) throws ICCException {
    // Clearing an existing list makes the imported values replace the stored ones instead of
    // adding to them.
    if ( !isNewEntity ) {
      ruleList.removeListVals();
    }
    NodeList nodelist = item.getChildNodes();
    int size = nodelist.getLength();
    for ( int i = 0; i < size; i++ ) {
      Node node = nodelist.item( i );
      if ( node instanceof Element ) {
        Element ruleListValueElem = (Element) node;
        String sValue = ruleListValueElem.getAttribute( "Value" );

        if ( !PriceListDataSyndUtil.exist( sValue ) ) {
          throw new ICCException( "referenced list value was not found in the xml." );
        }

        IBizPriceListAssignedListValue ruleListvalue = (IBizPriceListAssignedListValue) OMWrapper.getObject( IBizPriceListAssignedListValue.class );
        // Links each new value to its parent list through the list's key.
        ruleListvalue.setListId( ruleList.getPriceListAssignedListKey() );
        ruleListvalue.setValue( sValue );
        try {
          ruleListvalue.create();
        }
        catch ( ICCException e ) {
          LOG.error( "Referenced rule list value was not created for the referenced rule list : " + e.getMessage() );
          // Rethrown unchanged after logging, so the caller sees the original exception.
          throw e;
        }
      }
    }
  }

}
