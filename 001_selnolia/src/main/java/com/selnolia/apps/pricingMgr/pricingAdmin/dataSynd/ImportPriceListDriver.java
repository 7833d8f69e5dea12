/*
 * Imports price lists and referenced rule lists from a DOM tree into persistent storage through
 * object-manager beans, and returns counts of what was imported, overwritten, skipped or failed.
 * importXMLDoc walks the root's children. For each PriceListHeader, defineImportingEntity first
 * loads any stored list of the same name, then importPriceList validates the element, writes the
 * header and builds its price lines, rules and partner assignments, undoing its writes if anything
 * throws. For each ReferencedRuleLists element, every named list is loaded into a map in one
 * query, and each list is then created, overwritten or skipped. The steps share state through
 * instance fields (current header, supplier, storefront, vertical market, rule and price line), so
 * the call order matters: validation fills the partner and market fields that the header import
 * reads.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.PricingException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedListValue;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListHeader;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceType;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.LightWeightPartnerListBean;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.bean.simple.PriceListAssignedListValueBean;
import com.selnolia.bean.simple.PriceListAssignedListsBean;
import com.selnolia.bean.simple.PriceListAssignedListsListBean;
import com.selnolia.bean.simple.PriceListAssignmentListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.bean.simple.VerticalMarketsBean;
import com.selnolia.dcm.authentication.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportPriceListDriver
  {
    private static final Logger LOG = LogManager.getLogger(ImportPriceListDriver.class);
    /**
     * Header service obtained in defineImportingEntity for each price list; it holds the loaded
     * lines and assignments, and the failure path resets it with resetObjects after an overwrite
     * fails.
     */
    private IPriceListHeader m_priceListHeader = null;
    /**
     * Stored header found by name in defineImportingEntity, or null when the list is new;
     * importPriceList then replaces it with the header it imports, and every child creator needs
     * it to be non-null.
     */
    private IRdPriceList m_currentPriceListHeader = null;
    /**
     * Names from every ReferencedRuleLists element seen so far; entries are only added, so each
     * new element's load query also covers the names of earlier elements.
     */
    private ArrayList<String> referencedRuleListNames = new ArrayList<String>();
    /**
     * Stored referenced lists keyed by list name, filled by getAndSetAllReferencedRuleLists and
     * read only through getReferencedRuleList.
     */
    private HashMap<String, IBizPriceListAssignedLists> referencedRuleListMap = new HashMap<String, IBizPriceListAssignedLists>();
    /**
     * Referenced list being imported; the failure handler in importReferencedRuleLists deletes it.
     */
    private IBizPriceListAssignedLists m_currentreferencedRuleList = null;
    private boolean m_overrideConflicts;
    /**
     * Holds the SupplierName values of the current list's price lines, collected in
     * validatePriceLines and checked in validateSuppliers; being a set, a supplier named on many
     * lines is queried once.
     */
    private Set<String> m_currentPriceLineSupplierIDs = new HashSet<String>();
    /**
     * Set by validateVerticalMarket; its key is passed to the header import.
     */
    private VerticalMarketsBean m_currentVerticalmarket = null;
    /**
     * Header supplier set by validateSupplierAttrXML; its partner key is passed to the header
     * import.
     */
    LightWeightPartnerBean m_currentSupplier = null;
    /**
     * Set by validateStorefrontAttrXML; its partner key is passed to the header import.
     */
    LightWeightPartnerBean m_currentStoreFront = null;
    /**
     * Last price line created; auxiliary prices, quantity tiers and conditional rules read from
     * the XML under a line attach to it, so it must be set before those children are read.
     */
    PriceLineAllTypesBean m_currentPriceLine = null;
    /**
     * Last rule assignment created; its key becomes the assignment id of each condition row that
     * loadFragments builds under it.
     */
    IBizPriceListAssignment m_currentRule = null;
    /**
     * Partner cache keyed by name, shared across all lists in one import; a name maps to one
     * partner at a time, so a later lookup with another key replaces the entry.
     */
    HashMap<String, LightWeightPartnerBean> m_partnerNameObjMap = new HashMap<String, LightWeightPartnerBean>();
    private PriceListImportResult m_priceListImportResults = new PriceListImportResult();
    /**
     * Price types loaded on first use by getValidPriceTypeCodes and reused for the rest of the
     * import.
     */
    private Vector m_priceTypeCodeList = null;
    /**
     * True only while an existing list is being overwritten; it decides which rollback
     * importPriceList runs and feeds the guards at the top of the child creators.
     */
    private boolean m_priceListExistsInSystem = false;
    /**
     * True when the referenced list being imported was found in the map; on failure it selects
     * restore over plain delete.
     */
    private boolean m_referencedListExistsInSystem = false;
    /**
     * Set when the bulk load of referenced lists threw; a list missing from the map is then
     * refused instead of being created as a duplicate.
     */
    private boolean m_referencedListsLoadFailed = false;

    
    /**
     * Only element children named PriceListHeader or ReferencedRuleLists are handled; text and
     * comment nodes report names such as #text and match neither. Each list is handled on its own,
     * so one failing list does not stop the rest of the document.
     */
    public PriceListImportResult importXMLDoc(Element root, boolean overrideConflicts)
      {
        LOG.info("BEGIN: Importing Price Lists.");
        // Marks the result as started before any element is read, so an empty root still returns a
        // started result with zero counts.
        m_priceListImportResults.setImportStarted(true);
        // Kept in a field because the child creators read it deep in the call chain.
        this.m_overrideConflicts = overrideConflicts;
        NodeList nodelist = root.getChildNodes();
        int size = nodelist.getLength();
        for (int i = 0; i < size; ++i)
          {
            Node node = nodelist.item(i);
            String tagName = node.getNodeName();
            if (tagName.equals("PriceListHeader"))
              {
                // Counted before importing, so lists later counted as skipped or failed are also
                // in this total.
                m_priceListImportResults.addCountPriceListImported();
                // Must run before importPriceList, which branches on whether this call found a
                // stored header of the same name.
                this.defineImportingEntity((Element) node, true);
                this.importPriceList((Element) node);
              }
            else if (tagName.equals("ReferencedRuleLists"))
              {
                // Loads all stored lists named in this element into the map before any of them is
                // imported, so each import can tell an existing list from a new one.
                this.defineImportingEntity((Element) node, false);
                this.importReferencedRuleLists((Element) node);
              }
          }
        LOG.info("END: Importing Price Lists.");
        return m_priceListImportResults;
      }

    
    /**
     * Three outcomes: no stored header means validate and create a new list; a stored header with
     * override on means validate, re-import the header onto it, delete its old lines and rebuild
     * its children; a stored header with override off means count it as skipped and write nothing.
     * All exceptions, including validation failures turned into PricingException, are caught here,
     * so the caller moves on to the next list.
     */
    private void importPriceList(Element element)
      {
        boolean isValid = false;
        // Reset per list so the rollback below only treats this list as pre-existing when the
        // override branch set it.
        m_priceListExistsInSystem = false;
        try
          {
            if (this.m_currentPriceListHeader == null)
              {
                // Validation sets m_currentSupplier, m_currentStoreFront and
                // m_currentVerticalmarket, which the next line dereferences, so it must come
                // first.
                isValid = this.validatePriceListElement(element);
                if (isValid)
                  {
                    // Passing null as the existing header makes the handler build a new one; from
                    // here on the field holds the new header, so a later failure deletes the list
                    // in the catch block.
                    m_currentPriceListHeader = PriceListHeaderXMLHandler.importXML(element, null , this.m_currentSupplier.getPartnerKey(), this.m_currentStoreFront.getPartnerKey(), this.m_currentVerticalmarket.getKey());
                    // Lines, rules and partner assignments are built under the header just
                    // written.
                    this.createChildItems(element);
                    return;
                  }
                else
                  {
                    LOG.error("Invalid Price list element.");
                    throw new PricingException();
                  }
              }
            else if (this.m_overrideConflicts)
              {
                // Set before validation so that even a validation failure runs the existing-list
                // branch of the rollback.
                m_priceListExistsInSystem = true;
                isValid = this.validatePriceListElement(element);
                if (isValid)
                  {
                    m_currentPriceListHeader = PriceListHeaderXMLHandler.importXML(element, m_currentPriceListHeader, this.m_currentSupplier.getPartnerKey(), this.m_currentStoreFront.getPartnerKey(), this.m_currentVerticalmarket.getKey());
                    IPriceList pl = (IPriceList) OMWrapper.getObject(IPriceList.class);
                        // Old lines are removed before the children are rebuilt, so the imported
                        // lines replace the stored ones instead of being added beside them.
                        pl.deletePriceListLines(this.m_currentPriceListHeader.getPriceListKey());
                       
                    this.createChildItems(element);
                    // Counted only after every child was created; a failure inside
                    // createChildItems counts the list as failed instead.
                    this.m_priceListImportResults.addCountPriceListOverwritten(element.getAttribute("Name"));
                    return;
                  }
                else
                  {
                    LOG.error("Invalid Price list element.");
                    throw new PricingException();
                  }
              }
            else
              {
                // With override off an existing list is left untouched; nothing is written and no
                // rollback runs.
                this.m_priceListImportResults.addCountPriceListSkipped(element.getAttribute("Name"));
                return;
              }
        }
        catch (Exception e)
          {
            // The failure count is recorded before cleanup, so it is counted even if the cleanup
            // itself fails.
            this.m_priceListImportResults.addCountPriceListImportFailed(element.getAttribute("Name"));
            try
                {
                    IPriceList pl = (IPriceList) OMWrapper.getObject(IPriceList.class);
                // For an overwritten list the header record is kept while its lines, partner
                // assignments and rule assignments are deleted, and the loaded header objects are
                // reset; the list is left without those children, not restored.
                if (m_priceListExistsInSystem)
                {
                    pl.deletePriceListLines(this.m_currentPriceListHeader.getPriceListKey());
                    this.removeAllPartnerAssignments(m_currentPriceListHeader.getPriceListKey());
                    deleteExistingPriceListAssignments();
                    m_priceListHeader.resetObjects();
                }
                else if (this.m_currentPriceListHeader != null)
                 {
                     this.removeAllPartnerAssignments(m_currentPriceListHeader.getPriceListKey());
                     deleteExistingPriceListAssignments();
                     pl.deletePriceList(m_currentPriceListHeader.getPriceListKey());
                       
                 }
               }
            catch (Exception e1)
                {
                // A failed cleanup is only logged, so the caller still continues with the next
                // list.
                LOG.error("Error while restoring a price list whose import has failed .", e1);
                e1.printStackTrace();
               }
            LOG.error("Error occured while importing the price list." ,e);
            e.printStackTrace();
          }
      }

    
    /**
     * Dispatches each element child by tag in document order; the three kinds are independent of
     * one another, and unknown tags are ignored. Any PricingException from a creator escapes to
     * importPriceList, which rolls the whole list back.
     */
    private void createChildItems(Element element) throws PricingException
      {
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element e = (Element)childItem;
                String tagName = e.getTagName();
                if ("PriceLineList".equals(tagName))
                  {
                    this.createPriceLines(e);
                  }
                else if ("PriceListRuleList".equals(tagName))
                  {
                   this.createRules(e);
                  }
                else if ("PriceListPartnerAssignmentList".equals(tagName))
                  {
                    this.createPartnerAssignments(e);
                  }
              }
          }
      }
    
    /**
     * Replaces the list's partner assignments with those in the XML. A partner with an empty
     * PartnerName or PartnerKey attribute is ignored; a PartnerKey that is not a number throws
     * NumberFormatException out of new Long, which importPriceList catches like any other failure.
     */
    private void createPartnerAssignments(Element e) throws PricingException
    {
        // Repeats the skip rule of importPriceList, so that called on a stored list with override
        // off this writes nothing.
        if (!this.m_overrideConflicts && m_priceListExistsInSystem)
            return;
        // Existing assignments are cleared first so that a re-import does not leave duplicates.
        this.removeAllPartnerAssignments(m_currentPriceListHeader.getPriceListKey());
        
        // The current user is read once and passed to every assignment created below.
        User user = User.getCurrentUser();
        NodeList childNodes = e.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
            {
              final Node childItem = childNodes.item(i);
              if (childItem instanceof Element)
                {
                    Element partnerElement = (Element)childItem;
                    if (this.m_currentPriceListHeader != null)
                      {
                        final String partnerName = partnerElement.getAttribute("PartnerName");
                        final String partnerKey = partnerElement.getAttribute("PartnerKey");
                        if (PriceListDataSyndUtil.exist(partnerName) && PriceListDataSyndUtil.exist(partnerKey))
                          {
                                // Both the name and the key are needed because getValidSupplier
                                // uses the key to choose between partners that share a name.
                                LightWeightPartnerBean partner = this.getValidSupplier(partnerName,new Long(partnerKey));
                                PartnerAssignmentXMLHandler.importXML(m_currentPriceListHeader, partner, user);
                          }
                      }
                    else
                      {
                        LOG.error("The partner assignments were not created as the price list header was not created.");
                        throw new PricingException();
                      }
                }
            }
    }
    /**
     * Pages through all assignment rows for the key, 125 per page with no result cap (-1), erasing
     * and persisting each page. An ICCException is rethrown as a PricingException.
     */
    private void removeAllPartnerAssignments(Long priceListKey) throws PricingException
    {
        try
        { 
            UserPriceListListBean plAssignment = (UserPriceListListBean) OMWrapper.getObject(UserPriceListListBean.class);
            DataContext dc = new DataContext();
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);
            int page = 0;
            IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            plAssignment.restore(dc, query);
            // The first page is filled by restore, so getPage is only called from the second pass
            // on; the do-while erases and persists at least once even when the query found no
            // rows.
            do{
                if ( page>0 )
                    plAssignment.getPage(page);
                plAssignment.erase();
                plAssignment.persist(new DataContext());
                page ++;
            }while(plAssignment.morePages());
            
            QueryHelper.freeQuery(query);
            }
        catch (ICCException e)
            {
                throw new PricingException(e);
            }
    }
    
    /**
     * Replaces the list's rule assignments: stored ones are deleted first, then each child element
     * becomes one assignment whose condition tree is built from its own child nodes.
     */
    private void createRules(Element e) throws PricingException
      {
          if (!this.m_overrideConflicts && m_priceListExistsInSystem)
              return;
          // Deletes by the current header's key, so it must run after the header was imported.
          this.deleteExistingPriceListAssignments();
        NodeList childNodes = e.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element ruleElement = (Element)childItem;
                if (this.m_currentPriceListHeader != null)
                  {
                    // The new assignment is kept in m_currentRule because createFragment and
                    // createBooleanFragment take its key as the assignment id of each condition.
                    m_currentRule = PriceListAssignmentXMLHandler.importXML(ruleElement, this.m_currentPriceListHeader);
                    // A null parent marks the first Boolop found as the root of the tree; the
                    // returned condition is not used.
                    this.loadFragments(ruleElement.getChildNodes(), null );
                  }
                else
                  {
                    LOG.error("Price list assignments cannot be created as the price list header object was not created");
                    throw new PricingException();
                  }
              }
          }
      }
    
    /**
     * Uses the same paging as removeAllPartnerAssignments, over rule assignments keyed by the
     * current header. Any exception is rethrown as a PricingException.
     */
    private void deleteExistingPriceListAssignments() throws PricingException
    {
        try
        {
            PriceListAssignmentListBean listBean = (PriceListAssignmentListBean) OMWrapper.getObject(PriceListAssignmentListBean.class);
            DataContext dc = new DataContext();
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);
            int page = 0;
            IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, this.m_currentPriceListHeader.getPriceListKey());
            listBean.restore(dc, query);
            do{
                if ( page>0 )
                    listBean.getPage(page);
                listBean.erase();
                listBean.persist(new DataContext());
                page ++;
            }while(listBean.morePages());
            QueryHelper.freeQuery(query);
        }
        catch (Exception e)
        { 
            throw new PricingException(e);
        }
    }

    /**
     * Builds a condition tree by recursion: a Boolop becomes an operator row, the root when
     * placond is null and otherwise a child of placond, and a Fragment becomes a comparison row
     * under placond. Each new row is passed as the parent for its own child elements. For example,
     * a Boolop holding two Fragments gives one row with parent -1 and two rows whose parent is
     * that Boolop's key. The last row created at this level is returned.
     */
    private IBizPriceListAssignmentCondition loadFragments(NodeList childNodes, IBizPriceListAssignmentCondition placond) throws PricingException
    {
        IBizPriceListAssignmentCondition cond = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element) {
                Element fragmentElement = (Element)childItem;
                String tagName = fragmentElement.getTagName();
                if ("Boolop".equals(tagName)) {
                    if (placond == null) {
                            cond = this.createBooleanFragment(fragmentElement, placond , true );
                        }
                        else {
                            cond = this.createBooleanFragment(fragmentElement, placond , false );
                        }
                    // Nested conditions are built only after their parent row has a key, since
                    // they read it through getPLAConditionKey.
                    if (fragmentElement.getChildNodes() != null && fragmentElement.getChildNodes().getLength() > 0) {
                        this.loadFragments(fragmentElement.getChildNodes(), cond);
                    }
                }
                else if ("Fragment".equals(tagName)) {
                    cond = this.createFragment(fragmentElement, placond);
                    if (fragmentElement.getChildNodes() != null && fragmentElement.getChildNodes().getLength() > 0) {
                        this.loadFragments(fragmentElement.getChildNodes(), cond);
                    }
                }
            }
        }
        return cond;
    }

    /**
     * Writes one comparison row (condition type 1) under placond. NullAction, RelationalOperator,
     * Property1, Property2, Function1 and Function2 must all exist or a PricingException is
     * thrown; BooleanOperator is optional and is set only when present.
     */
    private IBizPriceListAssignmentCondition createFragment(Element fragmentElement, IBizPriceListAssignmentCondition placond) throws PricingException
    {
        final String booleanOpertaor = fragmentElement.getAttribute("BooleanOperator");
        final String nullAction = fragmentElement.getAttribute("NullAction");
        final String relationalOperator = fragmentElement.getAttribute("RelationalOperator");
        final String property2 = fragmentElement.getAttribute("Property2");
        final String property1 = fragmentElement.getAttribute("Property1");
        final String function2 = fragmentElement.getAttribute("Function2");
        final String function1 = fragmentElement.getAttribute("Function1");
        IBizPriceListAssignmentCondition condition = null;
        if (PriceListDataSyndUtil.exist(nullAction) && PriceListDataSyndUtil.exist(relationalOperator) && PriceListDataSyndUtil.exist(property2) &&
            PriceListDataSyndUtil.exist(property1) && PriceListDataSyndUtil.exist(function2) && PriceListDataSyndUtil.exist(function1))
          {
            try
              {
                condition = (IBizPriceListAssignmentCondition)OMWrapper.getObject(IBizPriceListAssignmentCondition.class);
                condition.setPLAssignmentId(this.m_currentRule.getPLAKey());
                condition.setParentId(placond.getPLAConditionKey());
                condition.setConditionType(new Long(1L));
                if (PriceListDataSyndUtil.exist(booleanOpertaor))
                  {
                    // NullAction, RelationalOperator and an existing BooleanOperator are parsed
                    // with new Long; a non-numeric value throws NumberFormatException, which is
                    // not caught here and reaches importPriceList.
                    condition.setBooleanOperator(new Long(booleanOpertaor));
                  }
                condition.setNullAction(new Long(nullAction));
                condition.setOperator(new Long(relationalOperator));
                condition.setProperty1(property1);
                condition.setProperty2(property2);
                condition.setFunction1(function1);
                condition.setFunction2(function2);
                // Keys are generated before update so that this row's key exists when child rows
                // ask for it.
                condition.generateKeys();
                condition.update();
              }
            catch (ICCException e)
              {
                throw new PricingException(e);
              }
            return condition;
          }
        else
          {
            LOG.error("one or more mandatory attribute in the fragment element were not found. (null Action, relational Operator, property2, property1, function2 and function1)");
            throw new PricingException();
          }
      }

    /**
     * Writes one boolean operator row (condition type 0): a root row gets parent id -1, any other
     * row takes placond's key as its parent. Only ICCException is wrapped in PricingException; a
     * BooleanOperator that is not a number fails in new Long with NumberFormatException.
     */
    private IBizPriceListAssignmentCondition createBooleanFragment(Element fragmentElement, IBizPriceListAssignmentCondition placond, boolean isRoot) throws PricingException
    {
        final String booleanOperator = fragmentElement.getAttribute("BooleanOperator");
        IBizPriceListAssignmentCondition rootCond = null;
        if (booleanOperator != null)
          {
            try
              {
                rootCond = (IBizPriceListAssignmentCondition)OMWrapper.getObject(IBizPriceListAssignmentCondition.class);
                rootCond.setPLAssignmentId(this.m_currentRule.getPLAKey());
                if (isRoot )
                    rootCond.setParentId(new Long(-1L));
                else
                    rootCond.setParentId(placond.getPLAConditionKey());
                rootCond.setConditionType(new Long(0L));
                rootCond.setBooleanOperator(new Long(booleanOperator));
                // Keys are generated before update, so the loadFragments recursion can read this
                // row's key as the parent of its children.
                rootCond.generateKeys();
                rootCond.update();
              }
            catch (ICCException e)
              {
                throw new PricingException(e);
              }
          }
        else
          {
            LOG.error("Boolean operator was not found in the boolean fragment.");
            throw new PricingException();
          }
        return rootCond;
      }

    /**
     * Creates one price line per child element, then the auxiliary prices, quantity tiers and
     * conditional rules nested under it. A line gets its own supplier only when both SupplierName
     * and SupplierID are given; otherwise null is passed to the line handler.
     */
    private void createPriceLines(Element e) throws PricingException
      {
        NodeList childNodes = e.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element priceLineElement = (Element)childItem;
                if (this.m_currentPriceListHeader != null)
                  {
                      // The same skip rule as the other creators; it returns from the whole
                      // method, not just this line.
                      if (!this.m_overrideConflicts && m_priceListExistsInSystem)
                          return;
                    final String supplierName = priceLineElement.getAttribute("SupplierName");
                    final String supplierId = priceLineElement.getAttribute("SupplierID");
                    LightWeightPartnerBean lineSupplier = null;
                    if (PriceListDataSyndUtil.exist(supplierName) && PriceListDataSyndUtil.exist(supplierId))
                      {
                            lineSupplier = this.getValidSupplier(supplierName,new Long(supplierId));
                      }
                    // Stored in m_currentPriceLine before createOtherPrices runs, because every
                    // nested handler attaches its rows to that field.
                    this.m_currentPriceLine = PriceLineXMLHandler.importXML(priceLineElement, this.m_currentPriceListHeader, lineSupplier );
                    this.createOtherPrices(priceLineElement);
                  }
                else
                  {
                    LOG.error("Price lines cannot be created as the price list header object was not created");
                    throw new PricingException();
                  }
              }
          }
      }

    /**
     * Sends each block nested in a price line to its creator by tag; unknown tags are ignored, and
     * each creator reads the line from m_currentPriceLine, not from a parameter.
     */
    private void createOtherPrices(Element priceLineElement) throws PricingException
      {
          NodeList childNodes = priceLineElement.getChildNodes();
          for (int i = 0; i < childNodes.getLength(); i++)
            {
              Node childItem = childNodes.item(i);
              if (childItem instanceof Element)
                {
                    Element priceLineCompElement = (Element)childItem;
                    String tagName = priceLineCompElement.getTagName();
                    if ("AuxiliaryPriceList".equals(tagName))
                        this.createAuxiliaryPrices(priceLineCompElement);
                    else if ("QuantityTierList".equals(tagName))
                        this.createQuantityTiers(priceLineCompElement);
                    else if ("ConditionalRuleList".equals(tagName))
                        this.createConditionalRules(priceLineCompElement);
                }
            }
      }
    /**
     * Imports each conditional rule element against the current header and price line.
     */
    private void createConditionalRules(Element priceLineCompElement) throws PricingException
    {
        if (!this.m_overrideConflicts && m_priceListExistsInSystem)
            return; 
        NodeList childNodes = priceLineCompElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
            {
              Node childItem = childNodes.item(i);
              if (childItem instanceof Element)
                {
                    Element conditionalRule = (Element)childItem;
                    ConditionalRuleXMLHandler.importXML(conditionalRule, this.m_currentPriceListHeader, this.m_currentPriceLine);
                }
            }    
    }
    /**
     * Imports each quantity tier element against the current header and price line.
     */
    private void createQuantityTiers(Element priceLineCompElement) throws PricingException
    {
        if (!this.m_overrideConflicts && m_priceListExistsInSystem)
            return; 
        NodeList childNodes = priceLineCompElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
            {
              Node childItem = childNodes.item(i);
              if (childItem instanceof Element)
                {
                    Element qtyTiers = (Element)childItem;
                    QuantityTiersXMLHandler.importXML(qtyTiers, this.m_currentPriceListHeader, this.m_currentPriceLine);
                }
            }
    }
    /**
     * Imports each auxiliary price element against the current header and price line.
     */
    private void createAuxiliaryPrices(Element priceLineCompElement) throws PricingException 
    {
        if (!this.m_overrideConflicts && m_priceListExistsInSystem)
            return; 
        NodeList childNodes = priceLineCompElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
            {
              Node childItem = childNodes.item(i);
              if (childItem instanceof Element)
                {
                    Element auxiliaryPrice = (Element)childItem;
                    AuxiliaryPriceLineXMLHandler.importXML(auxiliaryPrice, this.m_currentPriceListHeader, this.m_currentPriceLine);
                }
            }
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that fails. The supplier,
     * storefront and vertical market checks also store the beans that the header import then
     * reads, so a false result leaves some of those fields unset.
     */
    private boolean validatePriceListElement(Element element)
      {
        boolean isValid = true;
        isValid = this.validateCurrencyCodeXML(element);
        if (isValid)
          {
            isValid = this.validateSupplierAttrXML(element);
          }
        if (isValid)
          {
            isValid = this.validateStorefrontAttrXML(element);
          }
        if (isValid)
          {
            isValid = this.validateVerticalMarketXML(element);
          }
        if (isValid)
          {
            isValid = this.validateChildren(element);
          }
        return isValid;
      }

    /**
     * Both VerticalMarketName and Locale must exist; a lookup failure makes the element invalid
     * and does not throw.
     */
    private boolean validateVerticalMarketXML(Element element)
      {
        boolean isValid = true;
        final String verticalMarketName = element.getAttribute("VerticalMarketName");
        final String locale = element.getAttribute("Locale");
        if (PriceListDataSyndUtil.exist(verticalMarketName) && PriceListDataSyndUtil.exist(locale))
          {
            try
              {
                this.validateVerticalMarket(verticalMarketName, locale);
              }
            catch (PricingAdminException e)
              {
                e.printStackTrace();
                isValid = false;
              }
        }
        else
          {
            isValid = false;
          }
        return isValid;
      }

    /**
     * A StorefrontKey is required; StorefrontName is passed to getValidSupplier without its own
     * check. A key that is not a number throws NumberFormatException, which this method does not
     * catch.
     */
    private boolean validateStorefrontAttrXML(Element element)
      {
        boolean isValid = true;
        Long storefrontId = null;
        final String storefrontName = element.getAttribute("StorefrontName");
        final String sStorefrontKey = element.getAttribute("StorefrontKey");
        if (PriceListDataSyndUtil.exist(sStorefrontKey))
          {
            storefrontId = new Long(sStorefrontKey);
          }
        else
          {
            isValid = false;
          }
        if (isValid)
          {
            try
              {
                // The storefront is found with the same partner lookup as suppliers, so it fills
                // the same name cache.
                this.m_currentStoreFront = this.getValidSupplier(storefrontName,storefrontId);
            }
            catch (ICCException e)
              {
                e.printStackTrace();
                isValid = false;
              }
          }
        return isValid;
      }

    /**
     * A SupplierKey is required and the lookup must return a partner; a null result, which comes
     * back when several partners share the name but none has this key, makes the element invalid.
     */
    private boolean validateSupplierAttrXML(Element element)
      {
        boolean isValid = true;
        Long supplierId = null;
        final String supplierName = element.getAttribute("SupplierName");
        final String sSupplierKey = element.getAttribute("SupplierKey");
        if (PriceListDataSyndUtil.exist(sSupplierKey))
          {
            supplierId = new Long(sSupplierKey);
          }
        else
          {
            isValid = false;
          }
        if (isValid)
          {
            try
              {
                this.m_currentSupplier = this.getValidSupplier(supplierName, supplierId);
                isValid = this.m_currentSupplier != null;
              }
            catch (ICCException e)
              {
                e.printStackTrace();
                isValid = false;
              }
          }
        return isValid;
      }

    /**
     * A missing CurrencyCode or one not found among the currency lookup values makes the element
     * invalid.
     */
    private boolean validateCurrencyCodeXML(Element element)
      {
        boolean isValid = true;
        final String currencyCode = element.getAttribute("CurrencyCode");
        if (PriceListDataSyndUtil.exist(currencyCode))
          {
            try
              {
                this.validateCurrencyCode(currencyCode);
              }
            catch (PricingAdminException e)
              {
                e.printStackTrace();
                isValid = false;
              }
          }
        else
          {
            isValid = false;
          }
        return isValid;
      }

    /**
     * Validates the lines under each PriceLineList child. The supplier set is cleared first so
     * that names from the previous list do not carry over into this one's supplier check.
     */
    private boolean validateChildren(final Element element)
      {
        boolean isValid = true;
        this.m_currentPriceLineSupplierIDs.clear();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element e = (Element)childItem;
                String tagName = e.getTagName();
                if ("PriceLineList".equals(tagName))
                  {
                    isValid = this.validatePriceLines(e);
                  }
              }
          }
        return isValid;
      }

    /**
     * Checks the price types of every line, even after one has failed, and validates the suppliers
     * only if all of them passed. Names are added to m_currentPriceLineSupplierIDs, which
     * validateChildren clears for each price list.
     */
    private boolean validatePriceLines(final Element element)
      {
        boolean isValid = true;
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element priceLineElement = (Element)childItem;
                        String sSupplierName = null;
                        String sSupplierID = priceLineElement.getAttribute("SupplierID");
                        sSupplierName = priceLineElement.getAttribute("SupplierName");
                if (PriceListDataSyndUtil.exist(sSupplierID) && PriceListDataSyndUtil.exist(sSupplierName))
                  {
                    // Only lines that give both attributes are checked as suppliers; the rest fall
                    // back to a null line supplier in createPriceLines.
                    this.m_currentPriceLineSupplierIDs.add(sSupplierName);
                  }
                if (!this.validatePriceType(priceLineElement))
                  {
                    isValid = false;
                  }
              }
          }
        if (isValid)
          {
            isValid = this.validateSuppliers();
          }
        return isValid;
      }

    /**
     * Every PriceTypeCode under every AuxiliaryPriceList of the line must parse as a number and
     * match a known price type; checking goes on after a failure. A code that does not parse
     * leaves pTCode null, which matches no known type, so the line stays invalid.
     */
    private boolean validatePriceType(Element priceLineElement)
      {
        boolean isValid = true;
        NodeList childNodes = priceLineElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node childItem = childNodes.item(i);
            if (childItem instanceof Element)
              {
                Element e = (Element)childItem;
                String tagname = e.getTagName();
                if (tagname.equals("AuxiliaryPriceList"))
                  {
                    NodeList list = e.getChildNodes();
                    for (int j = 0; j < list.getLength(); j++)
                      {
                        Node item = list.item(j);
                        if (item instanceof Element)
                          {
                            Element auxPriceElement = (Element)item;
                            String priceTypeCode = auxPriceElement.getAttribute("PriceTypeCode");
                            Long pTCode = null;
                            if (priceTypeCode != null)
                              {
                                try
                                  {
                                    pTCode = new Long(priceTypeCode);
                                  }
                                catch (NumberFormatException e1)
                                  {
                                    isValid = false;
                                  }
                                if (!this.validatePriceTypeCode(pTCode))
                                  {
                                    isValid = false;
                                  }
                              }
                            else
                              {
                                isValid = false;
                              }
                          }
                      }
                  }
              }
          }
        return isValid;
      }

    /**
     * Scans the loaded price types for one whose code equals the given value and stops at the
     * first match; for example, with known codes 1, 2 and 5, code 5 matches on the third step and
     * code 3 matches none. A null code never matches.
     */
    private boolean validatePriceTypeCode(Long priceTypeCode)
      {
        boolean isValid = false;
        // Loaded on the first call only; every later call reuses the same list.
        if (m_priceTypeCodeList == null)
          {
            this.getValidPriceTypeCodes();
          }
        PriceType pt = null;
        Iterator iter = m_priceTypeCodeList.iterator();
        while (iter.hasNext())
          {
            pt = (PriceType)iter.next();
            if (pt.getPriceTypeCode().equals(priceTypeCode))
              {
                isValid = true;
                break;
              }
          }
        return isValid;
      }

    /**
     * A failure is only printed, leaving m_priceTypeCodeList unset.
     */
    private void getValidPriceTypeCodes()
      {
        IPriceTypeHelper ptHelper =null;
        try
          {
            ptHelper = (IPriceTypeHelper)OMWrapper.getObject(IPriceTypeHelper.class);
            this.m_priceTypeCodeList = ptHelper.getAllPriceTypes();
          }
        catch (ObjMgrException e)
          {
            e.printStackTrace();
          }
      }

    /**
     * Stops at the first supplier name that fails the lookup.
     */
    private boolean validateSuppliers()
      {
        boolean isValid = true;
        Iterator iter = this.m_currentPriceLineSupplierIDs.iterator();
        String sSupplierName = null;
        while (iter.hasNext())
          {
            sSupplierName = (String)iter.next();
            if (!this.validateSupplier(sSupplierName))
              {
                isValid = false;
                break;
              }
          }
        return isValid;
      }

    /**
     * The result depends only on restore finishing without an ICCException; the restored partner
     * is not examined.
     */
    private boolean validateSupplier(final String supplierName)
      {
        LightWeightPartnerBean partner = null;
        try
          {
            partner = (LightWeightPartnerBean)OMWrapper.getObject(LightWeightPartnerBean.class);
            IDsQuery q = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS, supplierName);
            partner.restore(new DataContext(), q);
            QueryHelper.freeQuery(q);
            return true;
          }
        catch (ICCException e)
          {
            e.printStackTrace();
          }
        return false;
      }
    /**
     * Partners are cached by name; a cached partner is returned for a later call with that name
     * and its key. When several partners share
     * a name, supplierId picks the one whose PartnerKey equals it; for example, with two matches
     * and key 42, only the partner with key 42 is returned, and null if neither has it. With a
     * single match, that partner is taken without comparing the key.
     */
    private LightWeightPartnerBean getValidSupplier(final String supplierName, Long supplierId) throws PricingException
    {
        LightWeightPartnerListBean partnerList = null;
        LightWeightPartnerBean partner = null;
        partner = this.m_partnerNameObjMap.get(supplierName);
        // A cache hit needs both the name and the key to match; otherwise the partner is queried
        // again and the cache entry may be replaced.
        if (partner != null && partner.getPartnerKey().equals(supplierId))
            return partner;
        try
            {
                partnerList = (LightWeightPartnerListBean)OMWrapper.getObject(LightWeightPartnerListBean.class);
                IDsQuery q = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS, supplierName);
                partnerList.restore(new DataContext(), q);
                QueryHelper.freeQuery(q);
            }
        catch (Exception e)
            {
                throw new PricingException(e);
            }
        ListIterator iter = partnerList.getIterator();
        // Several partners share this name, so the key decides between them.
        if (partnerList.getCount() > 1)
        {
            while (iter.hasNext())
            {
                partner = (LightWeightPartnerBean)iter.next();
                if (partner.getPartnerKey().equals(supplierId))
                {
                    m_partnerNameObjMap.put(supplierName, partner);
                    return partner;
                }
            }
        }else
        {
            // With a single match the partner is taken and cached whatever its key.
            partner = (LightWeightPartnerBean)iter.next();
            m_partnerNameObjMap.put(supplierName, partner);
            return partner;
        }
        
        return null;
    }
    
    /**
     * Turns the XML language tag into a Java locale string, then restores the vertical market by
     * locale and name. A failed restore becomes PricingAdminException with
     * CMGT_E_INVALID_CUSTOMER_TYPE; on success the bean is stored for the header import.
     */
    protected void validateVerticalMarket(String customerType, String locale) throws PricingAdminException
      {
        VerticalMarketsBean vertical = null;
        locale = PriceListDataSyndUtil.xmlLangToJavaLang(locale);
        try
          {
            vertical = (VerticalMarketsBean)OMWrapper.getObject(VerticalMarketsBean.class);
            vertical.setLocale(locale);
            vertical.setName(customerType);
            vertical.restore(new DataContext(), null);
          }
        catch (ICCException icce)
          {
            throw new PricingAdminException("CMGT_E_INVALID_CUSTOMER_TYPE");
          }
        this.m_currentVerticalmarket = vertical;
      }

    
    /**
     * Fetches the currency lookup values and returns at the first one whose string equals
     * currencyString, skipping null strings. With no match it throws PricingAdminException with
     * CMGT_E_INVALID_CURRENCY; a failed lookup is wrapped in PricingAdminException.
     */
    protected void validateCurrencyCode(String currencyString) throws PricingAdminException
      {
        LookupResult[] currencies = null;
        try
          {
            currencies = AppsLookupHelper.getArrayOfCurrencyLookupResults();
          }
        catch (ICCException icce)
          {
            throw new PricingAdminException(icce);
          }
        for (int i = 0; i < currencies.length; i++)
          {
            if (currencies[i].getString() != null && currencies[i].getString().equals(currencyString))
              {
                return;
              }
          }
        throw new PricingAdminException("CMGT_E_INVALID_CURRENCY");
      }

    /**
     * Each element is handled on its own, and failures are caught inside the loop. A list found in
     * the map is wrapped in a new object holding the stored list bean and is overwritten when
     * override is on or skipped otherwise; a list not found is created along with its values. A
     * missing name, or a missing list after a failed bulk load, throws and is counted as failed.
     */
    private void importReferencedRuleLists(Element element)
      {
        String refListName = null;
        NodeList nodelist = element.getChildNodes();
        int size = nodelist.getLength();
        for (int i = 0; i < size; ++i)
          {
            Node node = nodelist.item(i);
            if (node instanceof Element)
              {
                Element ruleListElement = (Element)node;
                try
                  {
                    // Reset per element so that the catch block restores only lists this pass
                    // found in the map.
                    this.m_referencedListExistsInSystem = false;
                    // Counted before any check, so lists later counted as skipped or failed are
                    // also in this total.
                    m_priceListImportResults.addCountReferencedListImported();
                    refListName = ruleListElement.getAttribute("Name");
                    if (PriceListDataSyndUtil.exist(refListName))
                      {
                        
                        IBizPriceListAssignedLists refList = getReferencedRuleList(refListName);
                        if (refList != null)
                          {
                              this.m_currentreferencedRuleList = (IBizPriceListAssignedLists) OMWrapper.getObject(IBizPriceListAssignedLists.class);
                              this.m_currentreferencedRuleList.setListBean(refList.getListBean());
                              this.m_referencedListExistsInSystem = true;
                          }
                        else
                          {
                            this.m_currentreferencedRuleList = null;
                            // After a failed bulk load, absence from the map does not prove the
                            // list is new, so this refuses it instead of creating a duplicate.
                            if (this.m_referencedListsLoadFailed)
                                throw new ICCException("Stored referenced rule lists could not be loaded.");
                          }
                      }
                    else
                      {
                        this.m_currentreferencedRuleList = null;
                        throw new ICCException("Name of the referenced rule list does not exist.");
                      }
                    if (this.m_currentreferencedRuleList == null)
                      {
                        // A null base makes the handler build a new list; the value handler gets
                        // true here and false when an existing list is overwritten.
                        this.m_currentreferencedRuleList = ReferencedRuleListXMLHandler.importXML(ruleListElement , null);
                        ReferencedRuleListValueXMLHandler.importXML(ruleListElement, m_currentreferencedRuleList, true);
                      }
                    else if (this.m_overrideConflicts || !m_referencedListExistsInSystem)
                      {
                        m_currentreferencedRuleList = ReferencedRuleListXMLHandler.importXML(ruleListElement , m_currentreferencedRuleList);
                        ReferencedRuleListValueXMLHandler.importXML(ruleListElement, m_currentreferencedRuleList, false);
                        m_priceListImportResults.addCountReferencedListOverwritten(refListName);
                      }
                    else 
                      this.m_priceListImportResults.addCountReferencedListSkipped(refListName);
              }
            catch (Exception e)
              {
                // refListName still holds the previous element's name if reading this element's
                // name threw.
                m_priceListImportResults.addCountReferencedListImportFailed(refListName);
                // For an existing list the partly overwritten copy is deleted, then rebuilt from
                // the bean held in the map.
                if (m_referencedListExistsInSystem){
                     try
                      {
                        this.m_currentreferencedRuleList.delete();
                        this.restoreReferencedRuleListAfterFailure(refListName);
                        
                      }
                     catch (ICCException e1)
                      {
                        LOG.error("Error occured while deleting a failed referenced rule list.",e1);
                        e1.printStackTrace();
                        
                      }
                } 
                else if (this.m_currentreferencedRuleList != null){
                        try
                        {
                            this.m_currentreferencedRuleList.delete();
                        }
                        catch (ICCException e1)
                            {
                                LOG.error("Error occured while deleting a failed referenced rule list.",e1);
                                e1.printStackTrace();
                            }
                    
                }
                LOG.error("Error occured while creating a referenced rule list.",e);
                e.printStackTrace();
              }
          }
      }
      }

   

    /**
     * Rebuilds a deleted referenced list from the map entry: the stored list bean is copied into a
     * fresh bean and persisted, then each of its values is copied and persisted the same way. It
     * is only called for names found in the map.
     */
    private void restoreReferencedRuleListAfterFailure(String refListName) throws ICCException
    {
        IBizPriceListAssignedLists referencedList = getReferencedRuleList(refListName);
        PriceListAssignedListsBean oldBean = (PriceListAssignedListsBean)referencedList.getListBean();
        PriceListAssignedListsBean newBean = (PriceListAssignedListsBean)OMWrapper.getObject(PriceListAssignedListsBean.class);
        oldBean.copyBean(newBean);
        newBean.persist(new DataContext());
        
        Iterator iter = referencedList.getValues().iterator();
        while (iter.hasNext())
        {
               IBizPriceListAssignedListValue value =  (IBizPriceListAssignedListValue) iter.next();
               PriceListAssignedListValueBean oldValueBean = (PriceListAssignedListValueBean) value.getListValueBean();
               PriceListAssignedListValueBean newValueBean =(PriceListAssignedListValueBean) OMWrapper.getObject(PriceListAssignedListValueBean.class);
               oldValueBean.copyBean(newValueBean);
               newValueBean.persist(new DataContext());
        }
        
    }

    /**
     * Reads only the map filled by getAndSetAllReferencedRuleLists and never queries storage; it
     * returns null for a name that was not loaded.
     */
    private IBizPriceListAssignedLists getReferencedRuleList(String refListName) throws PricingAdminException
    {
        IBizPriceListAssignedLists plal = this.referencedRuleListMap.get(refListName);
        if (plal != null)
        {
            
           return  plal; 
        }
        return null;
    }

   /**
    * For a header element, loads the stored price list of the same name together with its lines,
    * partner assignments and rule assignments. For a ReferencedRuleLists element, collects the
    * child names and loads all those lists at once. Errors are printed and never rethrown.
    */
   private void defineImportingEntity(Element elem, boolean isPriceListHeader)
      {
        String priceListName = null;
        if (isPriceListHeader)
          {
            try
              {
                priceListName = elem.getAttribute("Name");
                // Cleared before the load so that a failed or empty load leaves null, and
                // importPriceList then treats the list as new.
                this.m_currentPriceListHeader = null;
                this.m_priceListHeader = (IPriceListHeader)OMWrapper.getObject(IPriceListHeader.class);
                this.m_currentPriceListHeader = this.m_priceListHeader.loadPriceList(priceListName);
                if (m_currentPriceListHeader != null)
                  {
                    this.m_priceListHeader.loadPriceLines();
                    this.m_priceListHeader.loadPartnerAssignments();
                    this.m_priceListHeader.loadPriceListAssignments();
                  }
              }
            catch (ICCException e)
              {
                e.printStackTrace();
              }
          }
        else
          {
              NodeList nodelist = elem.getChildNodes();
              int size = nodelist.getLength();
              for (int i = 0; i < size; ++i)
                {
                    Node node = nodelist.item(i);
                    if (node instanceof Element)
                      {
                        Element ruleListElement = (Element)node;
                        String refListName = ruleListElement.getAttribute("Name");
                        if (refListName != null)
                          {    
                            this.referencedRuleListNames.add(refListName);
                          }
                      }
              }
              // Skips the query when no names were collected.
              if (this.referencedRuleListNames.size() > 0)
              {
                  this.getAndSetAllReferencedRuleLists();
              }
          }
    }

    /**
     * Pages through the matching lists at 125 per page with no result cap. Errors are printed and
     * not rethrown; they mark the load failed, so a list missing from the partly filled map is
     * refused by importReferencedRuleLists rather than created again.
     */
    private void getAndSetAllReferencedRuleLists()
    {
        // Reset per call so that an earlier failed load does not block the lists of a later
        // element.
        m_referencedListsLoadFailed = false;
        try
        {
            PriceListAssignedListsListBean referencedRuleListListBean = (PriceListAssignedListsListBean) OMWrapper.getObject(PriceListAssignedListsListBean.class);
            DataContext dc = new DataContext();
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);
            int page = 0;
            // The names are copied so the query gets its own list, separate from the field that
            // later elements add to.
            ArrayList<String> arrayList = new ArrayList<String>(referencedRuleListNames);
            IDsQuery query = QueryHelper.newWhereClause("ListName", DsQueryOperators.EQUALS, arrayList);
            referencedRuleListListBean.restore(dc, query);
            do{
                if ( page>0 )
                    referencedRuleListListBean.getPage(page);
                PriceListAssignedListsBean referencedRuleListbean = null;
                IBizPriceListAssignedLists plal = null;
                Iterator it = referencedRuleListListBean.getIterator();
                while (it.hasNext())
                {
                   referencedRuleListbean = (PriceListAssignedListsBean)it.next();
                   plal= (IBizPriceListAssignedLists) OMWrapper.getObject(IBizPriceListAssignedLists.class);
                   plal.setListBean(referencedRuleListbean);
                   plal.getValues();
                   // Keyed by the stored list name, which getReferencedRuleList matches exactly
                   // against the Name attribute from the XML.
                   this.referencedRuleListMap.put(referencedRuleListbean.getListName(), plal);
                 }
                page ++;
            }while(referencedRuleListListBean.morePages());
            QueryHelper.freeQuery(query);
          }
        catch (DataServicesException ex1)
          {
            m_referencedListsLoadFailed = true;
            ex1.printStackTrace();
          }
        catch (ICCException ex)
          {
            m_referencedListsLoadFailed = true;
            ex.printStackTrace();
          }    
    }
      
  }
