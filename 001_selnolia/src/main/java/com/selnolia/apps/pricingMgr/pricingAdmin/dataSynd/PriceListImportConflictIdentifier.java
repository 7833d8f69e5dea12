/*
 * Checks an import document for a price list and referenced rule lists whose names already exist
 * in storage. identifyConflicts looks at the root's direct children. A PriceListHeader element
 * triggers a lookup of the price list by its Name attribute. A ReferencedRuleLists element gathers
 * the Name of each child element and then runs one paged query for stored lists with any of those
 * names. Every match is added to a single PriceListImportConflictInfo held by the instance, so
 * repeated calls on one instance add to the same result.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IAccPriceListHeader;
import com.selnolia.bean.simple.IRdPriceListHeader;
import com.selnolia.bean.simple.PriceListAssignedListsBean;
import com.selnolia.bean.simple.PriceListAssignedListsListBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceListImportConflictIdentifier {

  private static final Logger LOG = LogManager.getLogger( PriceListImportConflictIdentifier.class );

  /**
   * Header of the stored price list that has the document's Name, or null when the lookup found
   * none.
   */
  private IRdPriceListHeader m_priceListHeader = null;

  /**
   * Names gathered from the ReferencedRuleLists children. A set, so a name listed twice in the
   * document is queried only once.
   */
  private HashSet<String> referencedRuleListNames = new HashSet<>();

  /**
   * Result built up by both branches and returned by identifyConflicts.
   */
  private PriceListImportConflictInfo conflicts = new PriceListImportConflictInfo();

  /**
   * @param root
   * @throws PricingAdminException
   */
  public PriceListImportConflictInfo identifyConflicts( Element root ) throws PricingAdminException {
    LOG.info("BEGIN: Checking for conflicts in Importing.");
    identifyConflictsInXML( root );
    LOG.info("END: Checking for conflicts in Importing.");
    return conflicts;
  }

  /**
   * This method identifies all possible conflicts for the given pricelist.
   * 
   * @param root
   * @throws PricingAdminException
   */
  private void identifyConflictsInXML( Element root ) throws PricingAdminException {
    NodeList nodelist = root.getChildNodes();
    int size = nodelist.getLength();
    // Only direct children of the root are examined. Text nodes and elements with other tag names
    // are skipped.
    for ( int i = 0; i < size; i++ ) {
      Node node = nodelist.item( i );
      if ( node instanceof Element ) {
        String tagName = node.getNodeName();
        if ( tagName.equals( "PriceListHeader" ) ) {
          checkConflictingElements( ( Element) node, true ); // parse price list header.
        }
        else if ( tagName.equals( "ReferencedRuleLists" ) ) {
          checkConflictingElements( ( Element) node, false ); // parse referenced rule lists and check for conflicts.
        }
      }
    }
  }

  private void checkConflictingElements( Element elem, boolean isPriceListHeader ) throws PricingAdminException {
    if ( isPriceListHeader ) {
      String priceListName = elem.getAttribute( "Name" );
      try {
        // A null header means no stored list has this name, so no price list conflict is recorded.
        IPriceList pl = (IPriceList) OMWrapper.getObject( IPriceList.class );
        m_priceListHeader = pl.getPriceListHeader( priceListName );
        if ( m_priceListHeader != null )
          conflicts.addPriceListConflict( (IAccPriceListHeader) m_priceListHeader );
      }
      catch ( ObjMgrException e ) {
        throw new PricingAdminException( e );
      }

    }
    else {
      NodeList nodelist = elem.getChildNodes();
      int size = nodelist.getLength();
      for ( int i = 0; i < size; i++ ) {
        Node node = nodelist.item( i );
        if ( node instanceof Element ) {
          Element ruleListElement = ( (Element) node);
          // Each child element is treated as a rule list reference whatever its tag name.
          String refListName = ruleListElement.getAttribute( "Name" );
          if ( refListName != null )
            referencedRuleListNames.add( refListName );

        }
      }
      if ( referencedRuleListNames.size() > 0 ) // there are values in the list so fetch them.
        getAndSetAllReferencedRuleLists();
    }
  }

  private void getAndSetAllReferencedRuleLists() throws PricingAdminException {
    try {
      PriceListAssignedListsListBean referencedRuleListListBean = (PriceListAssignedListsListBean) OMWrapper
          .getObject( com.selnolia.bean.simple.PriceListAssignedListsListBean.class );
      DataContext dc = new DataContext();
      // Results come back 125 rows per page, and the loop below walks every page.
      dc.setNumPerPage( 125 );
      dc.setMaxResults( -1 );
      ArrayList<String> ruleListNames = new ArrayList<String>( referencedRuleListNames );
      // One clause matches ListName against the whole list of names, so a single query covers
      // every reference.
      IDsQuery query = QueryHelper.newWhereClause( "ListName", DsQueryOperators.EQUALS, ruleListNames );
      try {
      referencedRuleListListBean.restore( dc, query );
      int page = 0;
      // restore already loads the first page, so getPage is called only from the second pass on.
      // For example, 300 matches at 125 per page gives passes for pages 0, 1 and 2, and the loop
      // ends when morePages is false.
      do {
        if ( page > 0 )
          referencedRuleListListBean.getPage( page );
        for ( Iterator it = referencedRuleListListBean.getIterator(); it.hasNext(); ) {
          PriceListAssignedListsBean referencedRuleList = (PriceListAssignedListsBean) it.next();
          conflicts.addListConflict( referencedRuleList );
        }
        page++;
      }
      while ( referencedRuleListListBean.morePages() );
      }
      finally {
        // Freed in finally so the query is released even when restore or paging throws.
        QueryHelper.freeQuery( query );
      }

      
    }
    catch (ObjMgrException objMgrException) {
      // Both failure types are wrapped in PricingAdminException so callers handle a single
      // exception type.
      throw new PricingAdminException(objMgrException);
    } 
    catch (DataServicesException dataServicesException) {
      throw new PricingAdminException(dataServicesException);
    }
  }
}
