/*
 * Maintains the rows that assign product entitlements to partners, along with the INHERITED copies
 * that sharable rows give to descendant partners. Public entry points read the partner's current
 * rows and its descendants' rows, and index them in maps keyed entitlement_partner_assignType.
 * They then add, update or remove DIRECT rows through writable beans that are restored one row at
 * a time. Sharing a row creates INHERITED rows under the descendants and unsharing erases them,
 * and the descendants' map is kept current as this happens, so later items in the same batch see
 * the changes. Each change ends by renumbering sequence ids per partner and supplier, with
 * inherited rows first, and renumbers descendants when a child row changed. Every data context
 * here disables access checks, and many failures are logged instead of thrown.
 */
package com.selnolia.api.appservices.productService.entitlement;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataPartnerXProductEntitlement;
import com.selnolia.bean.simple.IRdPartnerProductEntitlementList;
import com.selnolia.bean.simple.PartnerProductEntitlementBean;
import com.selnolia.bean.simple.PartnerProductEntitlementListBean;
import com.selnolia.bean.simple.PartnerXProductEntitlementBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementExtBean;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementListExtBean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static state, so the maps and key lists built in one public call are handed
 * explicitly to the private helpers. addPartner and removePartner are the only instance methods.
 */
public class ProductEntitlementAssignment
{
  
    /**
     * Receives the toString of each caught exception; caught errors are logged here instead of
     * rethrown, so callers get an empty, unchanged or null result rather than a failure.
     */
    private static final Logger log = LogManager.getLogger(ProductEntitlementAssignment.class);
    //PartnerProductEntitlement query by name
    public static final String PARTNER_KEY = "PartnerKey";
    
    /**
     * Separator for the in-memory map keys entitlementKey_partnerKey_assignType. Every key built
     * in this class must join the parts the same way, or lookups miss. Example: entitlement 42 and
     * partner 7 give "42_7_" followed by the assign type.
     */
    private static final String delim = "_";
    
    /**
     * Operation codes for changeEntitlementInheritance: ADD shares the ancestors' sharable rows
     * with the partner and its descendants, and REMOVE unshares them.
     */
    private static final int ADD = 1;
    private static final int REMOVE = 2;
    
    /**
     * Reads every row of one partner across all suppliers. If restore throws an ICCException, it
     * is logged and the list is returned without rethrowing.
     */
    public static PartnerProductEntitlementListBean getPartnerProductEntitlementAssignments(Long partnerKey)
    {
      DataContext dc = new DataContext();
      dc.disableAccessCheck();
      IDsQuery query = QueryHelper.newWhereClause(PARTNER_KEY, DsQueryOperators.EQUALS, partnerKey);
      PartnerProductEntitlementListBean entl = null;
      try
      {
        entl = new PartnerProductEntitlementListBean();
        // Force sorting by SequenceId, so callers do not have to sort explicitly.
        entl.addSort("SequenceId", true);
        // SupplierKey only orders rows that share a sequence id. Renumbering runs per supplier, so
        // the same sequence id can repeat across suppliers.
        entl.addSort("SupplierKey", true);
        
        entl.restore(dc, query);
      }
      catch (ICCException ex)
      {
        log.error(ex.toString());
      }      
      return entl;
    }

    /**
     * Delegates to the four-argument overload, ordered by SequenceId ascending.
     * updateSequenceNumbers relies on this order to keep the relative order of rows when it
     * renumbers them.
     */
    public static PartnerProductEntitlementListBean getPartnerProductEntitlementAssignments(Long partnerKey, Long supplierKey) 
    {
      return getPartnerProductEntitlementAssignments(partnerKey, supplierKey, "SequenceId", true);
    }
   
    /**
     * The list bean comes from the object manager; if that throws ObjMgrException, the error is
     * logged and null is returned. A null supplierKey leaves the query on partner key alone.
     * orderBy is passed straight to addSort as a column name.
     */
    public static PartnerProductEntitlementListBean getPartnerProductEntitlementAssignments(Long partnerKey, Long supplierKey, String orderBy, boolean bAscending) 
    {
      PartnerProductEntitlementListBean entl = null;
      try
      {
        entl = (PartnerProductEntitlementListBean) 
          OMWrapper.getObjectByName(PartnerProductEntitlementListBean.class.getName());
         
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        
        IDsQuery query = QueryHelper.newWhereClause(PARTNER_KEY, DsQueryOperators.EQUALS, partnerKey);
        if (supplierKey != null) 
          query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "SupplierKey", DsQueryOperators.EQUALS, supplierKey);
        
        entl.addSort(orderBy, bAscending);
        entl.restore(dc, query);
      }
      catch (ObjMgrException ex1)
      {
        log.error(ex1.toString());
      }
      catch (ICCException ex)
      {
        log.error(ex.toString());  
      }
      return entl;
    }
  
    /**
     * Reads the rows of several partners at once by passing the whole key list as the value of one
     * EQUALS clause on PartnerKey. A null or empty list returns the object manager's bean without
     * any query. An ObjMgrException from that call propagates, while a restore failure is only
     * logged.
     */
    public static PartnerProductEntitlementListBean getPartnerProductEntitlementAssignments(ArrayList partnerKeys) throws ICCException
    {  
      PartnerProductEntitlementListBean entl = (PartnerProductEntitlementListBean)  
                    OMWrapper.getObjectByName(PartnerProductEntitlementListBean.class.getName());
      
      if ((partnerKeys == null) || (partnerKeys.size() == 0))
        return entl;
                                                       
      DataContext dc = new DataContext();
      dc.disableAccessCheck();

      IDsQuery query = QueryHelper.newWhereClause(PARTNER_KEY, DsQueryOperators.EQUALS, partnerKeys);

      try
      {
        entl = new PartnerProductEntitlementListBean();
        // Rows come back grouped by partner, then supplier, then sequence id.
        entl.addSort("PartnerKey", true);
        entl.addSort("SupplierKey", true);
        entl.addSort("SequenceId", true);
        entl.restore(dc, query);
      }
      catch (ICCException ex)
      {
        log.error(ex.toString());
      }
      
      return entl;
    }
  
  /**
   * Saves an edited list of entitlements for one partner. Each input item either updates the
   * stored row of the same assign type or, when there is none, adds a new DIRECT row. Sequence ids
   * are then recalculated for every supplier the partner now has rows for.
   */
  public static void updatePartnerProductEntitlementAssignments(ProductEntitlementListExtBean input, 
                                                                Long partnerKey, Long supplierKey)
                                                                throws ICCException
  {
    if ((null == input) || (null == partnerKey))
      return;
    
    // Read across all suppliers, so the map covers every supplier and getNextSequenceNumber in
    // addAssignment counts every row the partner holds.
    PartnerProductEntitlementListBean partnerEntitlements = getPartnerProductEntitlementAssignments(partnerKey);
                                                        
    HashMap assignments = createHashMapForAssignments(partnerEntitlements);
    PartnerProductEntitlementListBean childrenEntitlements;
    HashMap childrenAssignments;
    ArrayList childrenKeys = getChildrenKeys(partnerKey);
    
    // All descendants' rows are read in one query and indexed once. The share and unshare helpers
    // keep this map current while the loop below runs.
    childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
    childrenAssignments  = createHashMapForAssignments(childrenEntitlements);
    
    // Set when any helper reports a descendant row as created, updated or erased; it decides
    // whether descendants are renumbered at the end.
    boolean childrenChanged = false;
    
    
    // Taken from the current session; rows written in this call record it as owner, creator or
    // updater.
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    ProductEntitlementExtBean inputBean = null;
    Long entitlementKey = null;
    PartnerProductEntitlementBean assignment = null;
        
    // LET'S CREATE OR UPDATE ASSOCIATIONS
    for (Enumeration e = input.getProductEntitlementVector().elements(); e.hasMoreElements(); )
    {
      // Null items and items without an entitlement key are skipped silently.
      inputBean = (ProductEntitlementExtBean)e.nextElement();
      if (inputBean == null)
        continue;
      
      entitlementKey = inputBean.getProductEntitlementKey();
      
      if (entitlementKey == null)
        continue;
      
      //NEED TO CHECK if PROD ENTI is ASSIGNED to PARTNER 
      assignment = (PartnerProductEntitlementBean)assignments.get(entitlementKey.toString() + delim + partnerKey.toString() + delim + inputBean.getAssignType());
      
      // The lookup uses the input's own assign type, so an item matches only a row of that type.
      // Example: item 42 with type DIRECT for partner 7 looks up "42_7_" plus DIRECT and finds the
      // direct row, not an inherited copy of 42.
      if (assignment != null)
      {
        // Only the in-memory list bean is stamped here; updateAssignment writes through a
        // separately restored writable bean.
        assignment.setUpdatedBy(userKey);
        
        // PROD ENTI IS ASSOCIATED 
        boolean tmpFlag = updateAssignment(assignment, inputBean.isSharable(), inputBean.getSequenceNo(), childrenAssignments, childrenKeys, childrenEntitlements);
        // updateAssignment changes only DIRECT rows, so a match on an inherited row passes through
        // it with nothing written.
        childrenChanged = childrenChanged || tmpFlag;
      }
      else 
      {
        // With no row of this type, a new DIRECT row is created even if the partner already holds
        // the entitlement as INHERITED, so both rows can exist side by side.
        boolean tmpFlag = addAssignment(partnerEntitlements, inputBean, partnerKey, childrenAssignments, childrenKeys, childrenEntitlements);
        childrenChanged = childrenChanged || tmpFlag;
      }
    }
    
    // Update the sequence numbers for all suppliers used
    HashSet supplierSet = new HashSet();
    // Suppliers are taken from the assignments read again after the changes above, and each is
    // renumbered on its own, since sequence numbers run per partner and supplier.
    PartnerProductEntitlementBean ppe = null;        
    ListIterator pe = getPartnerProductEntitlementAssignments(partnerKey).getIterator();
    while (pe.hasNext())
    {
      ppe = (PartnerProductEntitlementBean)pe.next();
      // The set keeps one entry per supplier, so a supplier with many rows is renumbered only
      // once.
      supplierSet.add(ppe.getSupplierKey());
    }
    
    Iterator si = supplierSet.iterator();
    Long sKey = null;
    while (si.hasNext())
    {
      sKey = (Long)si.next();
      // For each supplier, the partner is renumbered before its descendants.
      updateSequenceNumbers(partnerKey, sKey);
      // Only update the children if a share was added/removed during the add/updates above
      // UPDATE CHILDREN SEQ NUMBER
      if (childrenChanged)
        updateChildSequenceNumbers(childrenKeys, sKey);
    }
  }
            
  /**
   * Renumbers each listed partner for one supplier. Keys are cast to Long, and each partner is
   * read and written on its own.
   */
  private static void updateChildSequenceNumbers(ArrayList childKeys, Long supplierKey)
  {
    Iterator i = childKeys.iterator();
    Long key = null;
    while (i.hasNext())
    {
      key = (Long)i.next();
      updateSequenceNumbers(key, supplierKey);
    }
  }
  
  
  /**
   * Rewrites SequenceId for one partner and supplier so numbers run from 1, inherited rows first,
   * with each group kept in the SequenceId order of the read. Example: direct rows at 1, 2 and 4
   * and inherited rows at 3 and 5 become inherited 1 and 2, then direct 3, 4 and 5. Rows are
   * persisted one by one, so a failure part way leaves the earlier rows already renumbered.
   */
  private static void updateSequenceNumbers(Long partnerKey, Long supplierKey)
  {
    //HERE WE UPDATE THE SEQ NUMBER
    PartnerProductEntitlementListBean partnerEntitlements = getPartnerProductEntitlementAssignments(partnerKey, supplierKey);
    
    ArrayList direct = new ArrayList();
    ArrayList inherited = new ArrayList();
    
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    ListIterator iterator = partnerEntitlements.getIterator();
  
    PartnerProductEntitlementBean assignment = null;
    Long assignType = null;
    
    // separate Direct and Inherited assignments into their own arrays.
    while (iterator.hasNext())
    {
      assignment = (PartnerProductEntitlementBean)iterator.next();
      // IF INHERITED
      assignType = assignment.getAssignType();
      // A null assign type counts as direct.
      if ((assignType != null) && (assignType.equals(ProductEntitlementExtBean.INHERITED)))
        inherited.add(assignment);
      else
       // ELSE (IF DIRECT)
         direct.add(assignment);
    }
    
    // Inherited assignments are numbered first, then direct ones
    int counter = 1;
    
    Iterator iter = inherited.iterator();
    
    IDataPartnerXProductEntitlement writable = null;
    while (iter.hasNext())
    {
      assignment = (PartnerProductEntitlementBean)iter.next();
      // Each row is restored again by partner, entitlement and assign type before writing. A
      // writable bean without a partner key holds no row and is skipped.
      writable = getWritableBean(assignment);
      
      try
      {
        if ((writable != null) && (writable.getPartnerKey() != null))
        {
          writable.setSequenceId(new Long(counter));
          writable.persist(dc);
        }
      }
      catch (DataServicesException ex)
      {
        log.error(ex.toString());
      }
      // The counter advances even for skipped or failed rows, so such a row leaves a gap in the
      // numbering.
      counter++;
    }
    
    // Direct rows continue from the inherited count: with two inherited rows, the first direct row
    // gets 3.
    iter = direct.iterator();
    while (iter.hasNext())
    {
      assignment = (PartnerProductEntitlementBean)iter.next();
      
      writable = getWritableBean(assignment);
      
      try
      {
        if ((writable != null) && (writable.getPartnerKey() != null))
        {
          writable.setSequenceId(new Long(counter));
          writable.persist(dc);
        }
      }
      catch (DataServicesException ex)
      {
        log.error(ex.toString());
      }
      counter++;
    }
  }
  
  /**
   * Removes the checked direct associations of the partner, unsharing them
   * from the children where needed, then renumbers the sequences.
   */
  public static void removePartnerProductEntitlementAssignments(ProductEntitlementListExtBean input, 
                                                                Long partnerKey, Long supplierKey)
                                                                throws ICCException
  {
    // Only items whose checked flag is set are removed, and only when the partner holds them as
    // DIRECT. Inherited rows cannot be removed through this path.
    if ((null == input) || (null == partnerKey))
      return;
    
    PartnerProductEntitlementListBean partnerEntitlements = getPartnerProductEntitlementAssignments(partnerKey);
                                                        
    HashMap assignments = createHashMapForAssignments(partnerEntitlements);
    PartnerProductEntitlementListBean childrenEntitlements;
    HashMap childrenAssignments;
    ArrayList childrenKeys = getChildrenKeys(partnerKey);
    
    childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
    childrenAssignments  = createHashMapForAssignments(childrenEntitlements);
    
    boolean childrenChanged = false;
    
    
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    ProductEntitlementExtBean inputBean = null;
    Long entitlementKey = null;
    PartnerProductEntitlementBean assignment = null;
    // LET'S REMOVE THE CHECKED ASSOCIATIONS
    for (Enumeration e = input.getProductEntitlementVector().elements(); e.hasMoreElements(); )
    {
      inputBean = (ProductEntitlementExtBean)e.nextElement();
      if (inputBean == null)
        continue;
      
      entitlementKey = inputBean.getProductEntitlementKey();
      
      if (entitlementKey == null)
        continue;
      
      //NEED TO CHECK if PROD ENTI is ASSIGNED to PARTNER
      assignment = (PartnerProductEntitlementBean)assignments.get(entitlementKey.toString() + delim + partnerKey.toString() + delim + ProductEntitlementExtBean.DIRECT);
      
      if (assignment != null)
      {
        // Unchecked items that match a direct row are kept as they are.
        if (inputBean.getChecked())
        {
          // PROD ENTI IS ASSOCIATED 
          boolean tmpFlag = removeAssignment(assignment, childrenAssignments, childrenKeys, childrenEntitlements);
          childrenChanged = childrenChanged || tmpFlag;
        }
      }
    }
    
    // Update the sequence numbers for all suppliers used
    HashSet supplierSet = new HashSet();
    PartnerProductEntitlementBean ppe = null;        
    // Suppliers come from the list read before the removals. A supplier whose last row was just
    // removed is still renumbered, and then finds an empty list for the partner.
    ListIterator pe = partnerEntitlements.getIterator();
    while (pe.hasNext())
    {
      ppe = (PartnerProductEntitlementBean)pe.next();
      supplierSet.add(ppe.getSupplierKey());
    }
    
    Iterator si = supplierSet.iterator();
    Long sKey = null;
    while (si.hasNext())
    {
      sKey = (Long)si.next();
      updateSequenceNumbers(partnerKey, sKey);
      // Only update the children if a share was removed above
      // UPDATE CHILDREN SEQ NUMBER
      if (childrenChanged)
        updateChildSequenceNumbers(childrenKeys, sKey);
    }
  }
            
  /**
   * Returns the descendant partner keys as Long, skipping null lookup results. The result is a new
   * list, which changeEntitlementInheritance extends with the partner itself.
   */
  public static ArrayList getChildrenKeys(Long partnerKey) throws ICCException
  {
    ArrayList childrenKeys = new ArrayList();
    
    LookupResult lr;
    
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
    
    // GET CHILDREN
    Vector v = iPartnerMgrAPI.getVectorOfDescendantLookupResults(partnerKey);
    
    // POPULATE CHILDKEYS ARRAY WITH ALL CHILDREN KEYS
    for (Enumeration e = v.elements(); e.hasMoreElements(); )
    {
      lr = (LookupResult)e.nextElement();
          
      if (lr == null)
        continue;
      childrenKeys.add(new Long(lr.getCode()));
    }
    
    return childrenKeys;
  }

  /**
   * Returns the ancestor partner keys as a new list, or null for a null key.
   */
  public static ArrayList getParentKeys(Long partnerKey) throws ICCException
  {
    if (partnerKey == null)
      return null;
    
    ArrayList parentKeys = new ArrayList();
    
    LookupResult lr;
    
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
    
    // GET PARENTS
    Vector v = iPartnerMgrAPI.getVectorOfAncestorLookupResults(partnerKey);
    
    // POPULATE parent KEYS ARRAY WITH ALL PARENT KEYS
    for (Enumeration e = v.elements(); e.hasMoreElements(); )
    {
      lr = (LookupResult)e.nextElement();
          
      if (lr == null)
        continue;
      
      // An entry whose code equals the partner key's int value is skipped, so the partner does not
      // appear among its own parents.
      if ((partnerKey.intValue()) != lr.getCode())
        parentKeys.add(new Long(lr.getCode()));
    }
    
    return parentKeys;
  }
  
  
  // HashMap key is ProductEntitlementKey_PartnerKey_AssignType
  private static HashMap createHashMapForAssignments(IRdPartnerProductEntitlementList entitlementList)
  {
    // Returns an empty map for a null list. Rows with the same entitlement, partner and assign
    // type share one key, and the later row in iteration order replaces the earlier one. Every row
    // needs non-null entitlement and partner keys, since toString is called on them; a null assign
    // type becomes the text "null" in the key.
    HashMap assignments = new HashMap();
    
    if (entitlementList == null)
      return assignments;
    
    PartnerProductEntitlementBean item;
    ListIterator iter = entitlementList.getIterator();      
    while (iter.hasNext())
    {
      item = (PartnerProductEntitlementBean)iter.next();
      assignments.put(item.getProductEntitlementKey().toString() + delim
                    + item.getPartnerKey().toString() + delim
                    + item.getAssignType(), item);
    }
    
    return assignments;
  }
  
  /**
   * Creates and persists one active DIRECT row for the partner. If the input is sharable, it then
   * gives each descendant an INHERITED copy through shareAssignment. Returns true only when
   * shareAssignment reports a descendant change; a null input returns false and writes nothing.
   */
  private static boolean addAssignment(PartnerProductEntitlementListBean partnerEntitlements, 
                                       ProductEntitlementExtBean inputBean, Long partnerKey,
                                       HashMap childrenAssignments, ArrayList childrenKeys,
                                       PartnerProductEntitlementListBean childrenEntitlements) throws ICCException
  {
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    if (inputBean == null)
      return childrenChanged;
    
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    Long entitlementKey = inputBean.getProductEntitlementKey();  
    Long seq = inputBean.getSequenceNo();
    
    // CREATE THE ASSOCIATION
    IDataPartnerXProductEntitlement assignment = (IDataPartnerXProductEntitlement)
    OMWrapper.getObject(PartnerXProductEntitlementBean.class);
    assignment.setProductEntitlementKey(entitlementKey);
    assignment.setPartnerKey(partnerKey);
    // When the input carries no sequence number, the row is numbered count + 1 of
    // partnerEntitlements. The caller's renumbering afterwards closes any gaps.
    if (seq == null)
      seq = getNextSequenceNumber(partnerEntitlements);
    assignment.setSequenceId(seq);
    assignment.setOwnedBy(userKey);
    assignment.setUpdatedBy(userKey);
    assignment.setCreatedBy(userKey);
    assignment.setActiveFlag("Y");
    assignment.setSharable(new Boolean(inputBean.isSharable()));
    assignment.setAssignType(ProductEntitlementExtBean.DIRECT);
    assignment.persist(dc);
    
    // IS PROD ENTI SHARED
    if (inputBean.isSharable())
      childrenChanged = shareAssignment(assignment, childrenAssignments, childrenKeys, childrenEntitlements);
    
    return childrenChanged;
  }
  
  /**
   * Example: a list holding 4 rows gives 5, and a null list gives 1. getCount counts whatever rows
   * the caller read, across all suppliers when the list was read by partner only.
   */
  public static Long getNextSequenceNumber(PartnerProductEntitlementListBean currentEntitlements)
  {
    Long retval = null;
    
    // If we have any current Entitlements associated with the given Partner, then the next sequence NUM = count + 1.
    // The sequence numbers are recalculated afterwards anyway.
    if (currentEntitlements != null)
      retval = new Long(currentEntitlements.getCount() + 1);
    else
      retval = new Long(1);
    
    return retval;
  }
  
  /**
   * Restores the single stored row that matches the list bean's partner, entitlement and assign
   * type, so edits and erases go through a persistable bean instead of the list bean. If restore
   * throws DataServicesException, the error is logged and the unrestored bean is returned.
   * updateSequenceNumbers skips such a bean by its null partner key. An ObjMgrException leaves the
   * result null.
   */
  private static IDataPartnerXProductEntitlement getWritableBean(PartnerProductEntitlementBean assignment)
  {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, assignment.getPartnerKey());
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ProductEntitlementKey", DsQueryOperators.EQUALS, assignment.getProductEntitlementKey());
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "AssignType", DsQueryOperators.EQUALS, assignment.getAssignType());
    
    IDataPartnerXProductEntitlement writableBean = null;
    
    try
    {
      writableBean = (IDataPartnerXProductEntitlement)OMWrapper.getObject(PartnerXProductEntitlementBean.class);
      
      writableBean.restore(dc, query);
    }
    catch (DataServicesException ex)
    {
      log.error(ex.toString());
    }
    catch (ObjMgrException ex1)
    {
      log.error(ex1.toString());  
    }
    return writableBean;
  }
  
  /**
   * Erases a DIRECT row, or one with no assign type, after unsharing it from descendants when its
   * sharable flag is true. Inherited rows are left untouched. Returns what unshareAssignment
   * reports, or false when the row was not shared or not direct.
   */
  private static boolean removeAssignment(PartnerProductEntitlementBean assignment, 
                                          HashMap childrenAssignments, ArrayList childrenKeys,
                                          PartnerProductEntitlementListBean childrenEntitlements) throws ICCException
  {
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();    
    IDataPartnerXProductEntitlement writableBean = null;
    if (assignment == null)
      return childrenChanged;
    
    // RETRIEVE THE TYPE OF ASSOC
    if ((assignment.getAssignType() == null) || (assignment.getAssignType().compareTo(ProductEntitlementExtBean.DIRECT) == 0))
    {
      writableBean = getWritableBean(assignment);
      // CHECK whether PROD ENTI was shared
      if ((assignment.getSharable() != null) && assignment.getSharable().booleanValue())
        childrenChanged = unshareAssignment(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
      
      // Descendant copies are unshared above, before the parent row itself is erased and
      // persisted.
      if (writableBean != null)
      {
        // REMOVE ASSOCIATION
        writableBean.erase();
        writableBean.persist(dc);
      }
    }    
    return childrenChanged;
  }
  
  // Updates the sequence number and sharing of a direct assignment; still shared assignments
  // pass the sequence number on to the children.
  private static boolean updateAssignment(PartnerProductEntitlementBean assignment, boolean sharable, Long seqNo,
                                          HashMap childrenAssignments, ArrayList childrenKeys, 
                                          PartnerProductEntitlementListBean childrenEntitlements) throws ICCException
  {
    // Only rows whose assign type is non-null and DIRECT are changed; otherwise false is returned
    // and nothing is written. A non-null seqNo is set before any sharing step, so children created
    // or re-sequenced below copy the new number. The writable bean is persisted once at the end,
    // whichever branch ran.
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    IDataPartnerXProductEntitlement writableBean = null;
    
    if (assignment == null)
      return childrenChanged;
    
    // RETRIEVE THE ASSOCIATION TYPE
    if ((assignment.getAssignType() != null) && (assignment.getAssignType().compareTo(ProductEntitlementExtBean.DIRECT) == 0))
    {
      writableBean = getWritableBean(assignment);
      
      if (writableBean != null)
      {
        if (seqNo != null)
          writableBean.setSequenceId(seqNo);
        
        // CHECK WHETHER PRODENTI WAS SHARED
        boolean currentSharable = false;
        
        if (assignment.getSharable() != null)
          currentSharable = assignment.getSharable().booleanValue();
        
        // Four cases: shared to unshared erases the children's inherited rows; shared to shared
        // copies the sequence id to them; unshared to shared creates them; unshared to unshared
        // touches no child. Example: a shared row given seqNo 3 that stays shared sets every
        // existing inherited child copy to 3.
        if (currentSharable)  
        {
          // WAS SHARED, NOW NOT SHARED
          if (!sharable)
          {
            assignment.setSharable(new Boolean(sharable));
            writableBean.setSharable(new Boolean(sharable));
            
            childrenChanged = unshareAssignment(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
          }
          // WAS SHARED, AND STILL SHARED - the children get the parent's sequence number too.
          else
          {
            childrenChanged = setChildSequenceNumber(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
          }
        }
        else  
        {
          if (sharable)
          {
            // NOT SHARED, NOW SHARED
            assignment.setSharable(new Boolean(sharable));
            writableBean.setSharable(new Boolean(sharable));
            
            childrenChanged = shareAssignment(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
          }
        }
        writableBean.persist(dc);
      }
    }    
    return childrenChanged;
  }
  
  /**
   * Copies the parent's sequence id onto each descendant's existing INHERITED row for the same
   * entitlement and stamps the updater. Descendants without such a row are skipped, not given one.
   * Returns true if at least one child row was written.
   */
  private static boolean setChildSequenceNumber(IDataPartnerXProductEntitlement assignment, HashMap childrenAssignments,
                                            ArrayList childrenKeys, PartnerProductEntitlementListBean childrenEntitlements) 
                                            throws ICCException
  {
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();    
    Long childKey = null;
    Long entitlementKey = assignment.getProductEntitlementKey();
    Long sequenceNo = assignment.getSequenceId();
    
    PartnerProductEntitlementBean childAssignment = null;
    
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    for (int i = 0; i < childrenKeys.size(); i++)
    {
      childKey = (Long)childrenKeys.get(i);
  
      if (childKey == null)
        continue;
      
      childAssignment = (PartnerProductEntitlementBean)childrenAssignments.get(entitlementKey.toString() + delim + childKey.toString() + delim + ProductEntitlementExtBean.INHERITED);
      
      if (childAssignment == null)
      {
        // the child has no inherited assignment for this entitlement
        continue;
      }
      
      IDataPartnerXProductEntitlement child = getWritableBean(childAssignment);
      
      if (child != null)
      {
        child.setSequenceId(sequenceNo);
        
        child.setUpdatedBy(userKey);
        child.persist(dc);
        childrenChanged = true;
      }
    }
    return childrenChanged;
  }
  
  /**
   * Makes every descendant hold an INHERITED row for the entitlement. Missing rows are created
   * with the parent's sequence id and sharable flag, and existing rows only get their updater
   * stamped. Returns true whenever the key list holds a non-null key, whether or not a row was
   * created; a null assignment returns false.
   */
  private static boolean shareAssignment(IDataPartnerXProductEntitlement assignment, HashMap childrenAssignments,
                                         ArrayList childrenKeys, PartnerProductEntitlementListBean childrenEntitlements) 
                                         throws ICCException
  {
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    if (assignment == null)
      return childrenChanged;
    
    // RETRIEVING PRODUCT ENTITLEMENT KEY
    Long entitlementKey = assignment.getProductEntitlementKey();
    Long childKey = null;
    Long sequenceNo = assignment.getSequenceId();
    
    PartnerProductEntitlementBean childAssignment = null;

    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    for (int i = 0; i < childrenKeys.size(); i++)
    {
      childKey = (Long)childrenKeys.get(i);
  
      if (childKey == null)
        continue;
      
      childAssignment = (PartnerProductEntitlementBean)childrenAssignments.get(entitlementKey.toString() + delim + childKey.toString() + delim + ProductEntitlementExtBean.INHERITED);
      
      // A missing map entry is the only test for existence. A row created earlier in the same
      // batch is found because it is put into the map below.
      if (childAssignment == null)
      {
        IDataPartnerXProductEntitlement child = (IDataPartnerXProductEntitlement)
                                                OMWrapper.getObject(PartnerXProductEntitlementBean.class);
        
        child.setProductEntitlementKey(entitlementKey);
        child.setPartnerKey(childKey);
        child.setSequenceId(sequenceNo);
        child.setOwnedBy(userKey);
        child.setUpdatedBy(userKey);
        child.setCreatedBy(userKey);
        child.setActiveFlag("Y");
        //The child inherits the sharable flag of the parent's assignment.
        child.setSharable(assignment.getSharable());
        child.setAssignType(ProductEntitlementExtBean.INHERITED);
        
        child.persist(dc);
        
        //Record the new inherited assignment in the map, so it is not created again
        //for the same child later on.
        childAssignment = (PartnerProductEntitlementBean)
                                    OMWrapper.getObject(PartnerProductEntitlementBean.class);
        // The map holds PartnerProductEntitlementBean objects and lookups cast to that type, so
        // the new row is mirrored in a bean of that class with the same values.
        childAssignment.setProductEntitlementKey(entitlementKey);
        childAssignment.setPartnerKey(childKey);
        childAssignment.setSequenceId(sequenceNo);
        childAssignment.setOwnedBy(userKey);
        childAssignment.setUpdatedBy(userKey);
        childAssignment.setCreatedBy(userKey);
        childAssignment.setActiveFlag("Y");
        childAssignment.setSharable(assignment.getSharable());
        childAssignment.setAssignType(ProductEntitlementExtBean.INHERITED);
        
        // The key is built from the new row's own fields so it matches the lookups above, e.g.
        // "42_9_" plus INHERITED for entitlement 42 and child 9.
        childrenAssignments.put(child.getProductEntitlementKey().toString() + delim + child.getPartnerKey().toString() + delim + child.getAssignType(), childAssignment);
      }
      else
      {
        // The existing row is persisted again only to record the updater; its sequence id and
        // sharable flag stay as they are.
        IDataPartnerXProductEntitlement child = getWritableBean(childAssignment);
        
        if (child != null)
        {
          child.setUpdatedBy(userKey);
          child.persist(dc);
        }
      }
      childrenChanged = true;
    }
    return childrenChanged;
  }
  
  /**
   * Erases each descendant's INHERITED row for the entitlement and drops it from the map, so a
   * later share in the same batch creates it again. Returns true if any child row was restored;
   * returns false for a null assignment or when no descendant holds a copy.
   */
  private static boolean unshareAssignment(IDataPartnerXProductEntitlement assignment, 
                                           HashMap childrenAssignments, ArrayList childrenKeys,
                                           PartnerProductEntitlementListBean childrenEntitlements) throws ICCException
  {
    boolean childrenChanged = false;
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    
    IDataPartnerXProductEntitlement writableBean = null;
    
    if (assignment == null)
      return childrenChanged;
                
    boolean changed = false;
    
    // RETRIEVE THE PRODUCT ENTITLEMENT KEY
    Long entitlementKey = assignment.getProductEntitlementKey();  
    Long childKey = null;
    
    PartnerProductEntitlementBean childAssignment = null;
    
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    for (int i = 0; i < childrenKeys.size(); i++)
    {
      childKey = (Long)childrenKeys.get(i);
  
      if (childKey == null)
        continue;
      
      childAssignment = (PartnerProductEntitlementBean)childrenAssignments.get(entitlementKey.toString() + delim + childKey.toString() + delim + ProductEntitlementExtBean.INHERITED);
      
      if (childAssignment == null)
      {
        // the child has no inherited assignment for this entitlement
        continue;
      }
      
      writableBean = getWritableBean(childAssignment);
      
      if (writableBean != null)
      {
        if ((childAssignment.getAssignType() != null) &&      
          (childAssignment.getAssignType().compareTo(ProductEntitlementExtBean.INHERITED) == 0))
        {
          writableBean.erase();
          writableBean.persist(dc);
          // Removing the entry keeps later lookups in this batch from finding a row that is gone.
          childrenAssignments.remove(entitlementKey.toString() + delim + childKey.toString() + delim + ProductEntitlementExtBean.INHERITED);
        }
        childrenChanged = true;
      }
    }
    return childrenChanged;
  }
  
  /**
   * Gives the partner and all its descendants INHERITED rows for every sharable row its ancestors
   * hold.
   */
  public void addPartner(Long partnerKey) throws ICCException
  {
    // inherit the shared entitlements of the parent partners
    changeEntitlementInheritance(partnerKey, ADD);
  }
  
  /**
   * Erases the INHERITED rows that the ancestors' sharable rows gave the partner and its
   * descendants.
   */
  public void removePartner(Long partnerKey) throws ICCException
  {
    // drop the shared entitlements inherited from the parent partners
    changeEntitlementInheritance(partnerKey, REMOVE);
  } 
  
  /**
   * Treats the partner and its descendants as one target list. For each ancestor from
   * getParentKeys, every row whose sharable flag is true, direct or inherited, is shared to or
   * unshared from the targets. The shared map keeps an entitlement shared by several ancestors
   * from being created twice. The suppliers of those rows are then renumbered for every target,
   * whatever the helpers returned.
   */
  private static void changeEntitlementInheritance(Long partnerKey, int op) throws ICCException
  {
    ArrayList childrenKeys = getChildrenKeys(partnerKey);
    
    //the partner itself is handled together with its children
    childrenKeys.add(partnerKey);
    
    // NOW CHILDREN ENTITLEMENT KEYS
    PartnerProductEntitlementListBean childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
    HashMap childrenAssignments = createHashMapForAssignments(childrenEntitlements);
    
    boolean childrenChanged = false;
    
    ArrayList parentKeys = getParentKeys(partnerKey);
    
    Long parentKey = null;
    PartnerProductEntitlementBean assignment = null;
    
    HashSet supplierSet = new HashSet();
    
    // SHARE OR UNSHARE THE SHARED ENTITLEMENTS OF EVERY PARENT
    for (int i = 0; i < parentKeys.size(); i++)
    {
      parentKey = (Long)parentKeys.get(i);
      PartnerProductEntitlementListBean parentAssignments = getPartnerProductEntitlementAssignments(parentKey);
      IDataPartnerXProductEntitlement writableBean = null;
      
      ListIterator iterator = parentAssignments.getIterator();
      
      while (iterator.hasNext())
      {
        assignment = (PartnerProductEntitlementBean)iterator.next();
        
        boolean sharable = false;
        
        if ((assignment.getSharable() != null) && assignment.getSharable().booleanValue())
          sharable = true;
        
        if (!sharable)
          continue;
        
        writableBean = getWritableBean(assignment);
        // Only suppliers of sharable rows are collected, so only those are renumbered.
        supplierSet.add(assignment.getSupplierKey());
        if (op == ADD)
          childrenChanged = shareAssignment(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
        else if (op == REMOVE)
          childrenChanged = unshareAssignment(writableBean, childrenAssignments, childrenKeys, childrenEntitlements);
      }
    }
    //UPDATE CHILD SEQ NUMBER
    Iterator i = supplierSet.iterator();
    while (i.hasNext())
    {  
      Long supplier = (Long)i.next();
      updateChildSequenceNumbers(childrenKeys, supplier);
    }
  }
  
  /**
   * Returns the current storefront's partner key, or null when the current storefront is the
   * default one.
   */
  public static Long getStoreFrontPartnerKey()
  {
    Long storeFront = null;
    
    if(!StorefrontContext.getStorefrontContext().getCurrentStorefront().getIsDefault())
    {
      //Since this is not the default storefront, retrieve its partner key
      storeFront = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
    }
    
    return storeFront;
  }
  
  /**
   * Adds one DIRECT row for the partner, plus inherited copies for descendants when sharable. It
   * then renumbers the partner for this supplier, and the descendants as well if they changed.
   * Errors are logged and not rethrown, so the caller cannot tell whether the row was written.
   */
  public static void addPartnerProductEntitlementAssignment(Long partnerKey, Long entitlementKey, Long supplierKey, boolean sharable)
  {
      boolean childrenChanged = false;
      try
      {
        PartnerProductEntitlementListBean partnerEntitlements = getPartnerProductEntitlementAssignments(partnerKey, supplierKey);
        ArrayList childrenKeys = getChildrenKeys(partnerKey);
        PartnerProductEntitlementListBean childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
        HashMap childrenAssignments = createHashMapForAssignments(childrenEntitlements);
        ProductEntitlementExtBean inputBean = null;
        // The input bean carries only the entitlement key and sharable flag. If its getSequenceNo
        // returns null, addAssignment numbers the row count + 1 of this partner's rows for
        // supplierKey.
        inputBean = (ProductEntitlementExtBean)OMWrapper.getObject(ProductEntitlementExtBean.class);
        inputBean.setProductEntitlementKey(entitlementKey);
        inputBean.setSharable(new Boolean(sharable));
        boolean tmpFlag = addAssignment(partnerEntitlements, inputBean, partnerKey, childrenAssignments, childrenKeys, childrenEntitlements);
        childrenChanged = childrenChanged || tmpFlag;
        updateSequenceNumbers(partnerKey, supplierKey);
        
        if (childrenChanged)
          updateChildSequenceNumbers(childrenKeys, supplierKey);
      }
      catch (ObjMgrException ex)
      {
        log.error(ex.toString());
      }
      catch (ICCException ex1)
      {
        log.error(ex1.toString());
      }
  }
  
  public static void deletePartnerProductEntitlementAssignment(Long partnerKey, Long entitlementKey, Long supplierKey)
  {
    boolean childrenChanged = false;
    try
    {
      PartnerProductEntitlementBean assignment = 
      (PartnerProductEntitlementBean) OMWrapper.getObjectByName(PartnerProductEntitlementBean.class.getName());
      DataContext dc = new DataContext();
      dc.disableAccessCheck();
       
      // The query matches on partner and entitlement only, so the restored row may be direct or
      // inherited. removeAssignment leaves an inherited match in place.
      IDsQuery query = QueryHelper.newWhereClause(PARTNER_KEY, DsQueryOperators.EQUALS, partnerKey);
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ProductEntitlementKey", DsQueryOperators.EQUALS, entitlementKey);
      assignment.restore(dc, query);
      ArrayList childrenKeys = getChildrenKeys(partnerKey);
      PartnerProductEntitlementListBean childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
      HashMap childrenAssignments = createHashMapForAssignments(childrenEntitlements);
      if (assignment != null)
        childrenChanged = removeAssignment(assignment, childrenAssignments, childrenKeys, childrenEntitlements);
      
      // Renumbering runs even when nothing was removed.
      updateSequenceNumbers(partnerKey, supplierKey);
      
      if (childrenChanged)
        updateChildSequenceNumbers(childrenKeys, supplierKey);
    }
    catch (ObjMgrException ex)
    {
      log.error(ex.toString());
    }
    catch (ICCException ex1)
    {
      log.error(ex1.toString());
    }
  }
  
  /**
   * Changes the sharable flag of the partner's row for the entitlement, keeps its sequence id,
   * then renumbers. Errors inside the try are logged, not thrown.
   */
  public static void updatePartnerProductEntitlementAssignment(Long partnerKey, Long entitlementKey, 
                                                               Long supplierKey, boolean sharable)
  {
    boolean childrenChanged = false;
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    
    try
    {
      PartnerProductEntitlementBean assignment = 
      (PartnerProductEntitlementBean) OMWrapper.getObjectByName(PartnerProductEntitlementBean.class.getName());
      DataContext dc = new DataContext();
      dc.disableAccessCheck();
       
      IDsQuery query = QueryHelper.newWhereClause(PARTNER_KEY, DsQueryOperators.EQUALS, partnerKey);
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ProductEntitlementKey", DsQueryOperators.EQUALS, entitlementKey);
      assignment.restore(dc, query);
      ArrayList childrenKeys = getChildrenKeys(partnerKey);
      PartnerProductEntitlementListBean childrenEntitlements = getPartnerProductEntitlementAssignments(childrenKeys);
      HashMap childrenAssignments = createHashMapForAssignments(childrenEntitlements);
      if (assignment != null)
      {
        // Passing the row's own sequence id means updateAssignment writes back the same value.
        // Only the sharing change and the renumbering below alter anything, and an inherited match
        // passes through unchanged.
        assignment.setUpdatedBy(userKey);
        // PROD ENTI IS ASSOCIATED 
        boolean tmpFlag = updateAssignment(assignment, sharable, assignment.getSequenceId(), childrenAssignments, childrenKeys, childrenEntitlements);
        childrenChanged = childrenChanged || tmpFlag;
      }

      // ALWAYS RE-CALCULATE SEQUENCE ID
      updateSequenceNumbers(partnerKey, supplierKey);
      if (childrenChanged)
        updateChildSequenceNumbers(childrenKeys, supplierKey);
    }
    catch (ObjMgrException ex)
    {
      log.error(ex.toString());
    }
    catch (ICCException ex1)
    {
      log.error(ex1.toString());
    }
  }
}
