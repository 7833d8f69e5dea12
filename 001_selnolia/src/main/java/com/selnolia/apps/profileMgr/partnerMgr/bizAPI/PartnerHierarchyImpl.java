package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchy;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.PartnerRelationshipListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

public class PartnerHierarchyImpl implements IPartnerHierarchy, Serializable {

  /**
   * Every construction applies these same settings to the shared static context.
   */
  public PartnerHierarchyImpl() {
    context.disableAccessCheck();
    context.setMaxResults(-1);
  }

  private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(PartnerHierarchyImpl.class);

  private static final int MAX_RESULTS_PER_PAGE_FOR_UPDATING_CACHE = 1000;
  
  private static final String PROFILE_HIERARCHY_CACHE = "com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerHierarchyImpl.CACHE";
  
  /** Since this is an empty shell of a data context its fine to make it
   *  static since the same one is used.
   */
  protected static DataContext context = new DataContext();
  
  public void rebuildFullHierarchyCache()
  throws ProfileMgrException
  {
    long startTime = System.currentTimeMillis();
    if(log.isDebugEnabled()) log.debug("Beginning of rebuildFullHierarchyCache()");

    // A null map makes updateCacheMapWithPartners start a new map, so the stored cache is replaced
    // rather than merged.
    HashMap workingCache = updateCacheMapWithPartners(null, null);

    if(log.isDebugEnabled()) {
      long timeElapsed = System.currentTimeMillis() - startTime;
      long numEntries = workingCache.size();
      log.debug("rebuildFullHierarchyCache() completed in " + timeElapsed + " ms with " + numEntries + " total entries.");
    }
    // The map is stored only after the build completes, so getAccessedNodes keeps returning the
    // previous map until then.
    setAccessedNodes(workingCache);
  }
  
  /** 
   * Given the IDsPartnerBean/IPartnerHierarchyNode mapping provided in the HashMap
   * update the current HashMap (or create a new one if none is specified in the parameter)
   * with the nodes/objects that are returned for the passed in PartnerRelationshipBean
   * IDSQuery.
   *
   * NOTE: does not free up the passed in IDsQuery object.
   */
  protected HashMap updateCacheMapWithPartners(IDsQuery query, HashMap workingCache)
  throws ProfileMgrException
  {
    try {
      // Use our own paginated context object
      DataContext dataContext = new DataContext();
      dataContext.disableAccessCheck();
      dataContext.setMaxResults(-1);
      // Rows are restored in pages of MAX_RESULTS_PER_PAGE_FOR_UPDATING_CACHE and walked with
      // getNextPage below.
      dataContext.setNumPerPage(MAX_RESULTS_PER_PAGE_FOR_UPDATING_CACHE);
      dataContext.setMaxPaginatedResults(-1);

      PartnerRelationshipListBean list 
        = (PartnerRelationshipListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipListBean");
      // Order them by partner key so that parents tend to be processed
      // before their children.
      list.addSort("PartnerKey", true);

      list.restore(dataContext, query);
      if(workingCache == null) workingCache = new HashMap();

      // Stores list of nodes which could not be processed in their first pass over
      // the passed in query (see algorithm further below for detailed discussion of
      // why this can happen).
      ArrayList unprocessedNodes = new ArrayList();

      // The inner while drains one page. If more pages exist, iter is reset to the next page and
      // this condition tests it. Otherwise iter is exhausted and the loop ends.
      for(ListIterator iter = list.getIterator(); iter.hasNext();) {

        // Initial pass processing all the query objects, assuming
        // that they come in sorted order by partner key we can go
        // over the set and process each PartnerRelationshipBean
        // and see if there is an ancestor node (not yet processed)
        // which needs to be added first
        if(log.isDebugEnabled()) {
          log.debug("updateCacheMapWithPartners processing page " 
            + list.getCurrPageIndex() + " of results");
        }
        while(iter.hasNext()) {
          PartnerRelationshipBean partnerRelationship = (PartnerRelationshipBean)iter.next();

          Long partnerKey = partnerRelationship.getPartnerKey();
          Long parentKey = partnerRelationship.getParentKey();
          IPartnerHierarchyNode currentNode 
            = (IPartnerHierarchyNode)OMWrapper.getObject(IPartnerHierarchyNode.class, partnerKey);

          // Rows without a parent key are roots and can be cached at once, because nothing has to
          // exist before them.
          if(parentKey == null) {
            workingCache.put(partnerKey, currentNode);
            continue;
          }

          // we have a partner key and a parent key. If the parent key has
          // already been processed, then currentNode gets added to the cache
          // and the parent. If the parent node has not already been
          // processed, we need to store the childNode 'somewhere' for
          // later processing using the array list unprocessedNodes.
          IPartnerHierarchyNode parentNode = (IPartnerHierarchyNode)workingCache.get(parentKey);

          // A child enters the cache only together with its link to the parent, so every cached
          // node with a parentKey is attached to that parent.
          if(parentNode != null) {
            workingCache.put(partnerKey, currentNode);
            parentNode.addChild(currentNode);
          } else {
            // store the node for later processing since the parent node has yet to
            // be created. Note that currentNode isn't yet added to our workingCache yet
            // since the parent node would not yet have a reference to it.
            PartnerHierarchyNodeWrapper wrappedNode = new PartnerHierarchyNodeWrapper(this, parentKey, currentNode);
            // The wrapper keeps parentKey so the deferred passes below can look the parent up in
            // workingCache.
            unprocessedNodes.add(wrappedNode);
          }
        }

        // go to the next page and start over
        if(list.morePages()) {
          list.getNextPage();
          // A fresh iterator is needed for the new page, because the outer loop condition and the
          // inner while both test iter.
          iter = list.getIterator();
        }
      } // iterate over pages (if any)

      if(log.isDebugEnabled()) {
        log.debug("updateCacheMapWithPartners completed bean processing with "
          + workingCache.size() + " nodes added to the cache, " + unprocessedNodes.size()
          + " nodes deferred");
      }
      
      // Now we need to iterate over any remaining unprocessed nodes and
      // add them to the map. Implementation wise the algorithm walks
      // through the list trying to find their parent node in the workingCache
      // since we know the parentKey for any unprocessed nodes. Unfortunately,
      // it might be possible that one of the unprocessedNodes still has a parent
      // in the list instead of the workingCache, so it's a multi-pass algorithm
      // that keeps processing the unprocessedNodes until the size of the list
      // of unprocessedNodes does not change (or it has a size of zero, whichever
      // happens first).
      int lastCount = -1;
      int numUnprocessedNodes = unprocessedNodes.size();
      int iterCount = 1;
      // Each pass must place at least one deferred node or the loop stops, so n deferred nodes
      // need at most n passes. For example, deferred A (parent B), B (parent C) and C (parent R),
      // with R already cached, place C, then B, then A over three passes.
      while(numUnprocessedNodes > 0 && numUnprocessedNodes != lastCount) {
        lastCount = numUnprocessedNodes;
        
        for(ListIterator iter = unprocessedNodes.listIterator(); iter.hasNext(); ) {
          PartnerHierarchyNodeWrapper currentWrapper = (PartnerHierarchyNodeWrapper)iter.next();

          IPartnerHierarchyNode parentNode 
            = (IPartnerHierarchyNode)workingCache.get(currentWrapper.getParentKey());
          if(parentNode != null) {
            IPartnerHierarchyNode currentNode = currentWrapper.getNode();
            workingCache.put(currentNode.getPartnerKey(), currentNode);;
            parentNode.addChild(currentNode);
            currentWrapper.dispose();
            // The node is removed through the ListIterator itself, because removing from
            // unprocessedNodes directly while iterating would throw
            // ConcurrentModificationException.
            iter.remove();
          }
        } // iterate over remaining unprocessed nodes
        numUnprocessedNodes = unprocessedNodes.size();
        iterCount++;
        if(log.isDebugEnabled()) {
          log.debug("updateCacheMapWithPartners completed pass " + iterCount 
            + " of deferred node processing with "
            + unprocessedNodes.size() + " nodes remaining");
        }
      } // loop while there are unprocessed nodes and sizes differ

      // Any nodes left over are disconnected from the tree (their parents
      // were not found on any pass) so log this information.
      if(unprocessedNodes.size() > 0) {
        // Nodes left here were never put in workingCache, so they are missing from the returned
        // map.
        log.error("updateCacheMapWithPartners completed with " + unprocessedNodes.size() + " nodes unprocessed.");
      }
      return workingCache;
    } catch(ICCException e) {
      throw new ProfileMgrException(e);
    }
  }
  
  /** Generate the set of nodes representing all partners in the given user's
   *  hierarchy and assign the result to the global cache.
   *
   *  Nodes come from assignment and hierarchy links.
   */
  public void rebuildHierarchyCacheForUser(User user) 
  throws ProfileMgrException
  {
    try {

      /** Buckets the partner keys into groups of blockSize values
      *   when querying against the data context
      */
      String s_block_size 
        = LegacyPreferences.getString("C3_ProfileManager.sessionHierarchyCacheBlockSize", "100");
      // This default is kept when the preference cannot be parsed as an int.
      int blockSize = 100;
      try {
        blockSize = Integer.parseInt(s_block_size);
      } catch(Exception e) {
        log.error("Invalid C3_ProfileManager.sessionHierarchyCacheBlockSize property of " + s_block_size + " given.", e);
      }

      IPartnerAssignments iPartnerAssignments 
        = (IPartnerAssignments)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments");
      Set partnersOfInterest = iPartnerAssignments.getAccountsAssignedTo(user);

      ArrayList partnerKeyList = new ArrayList(blockSize);
      HashMap workingCache = new HashMap(blockSize);

      // force that the store and root are added to the first block of keys
      partnerKeyList.add(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
      
      // is there a root key?
      if(user.getUserBean().getRootPartnerKey() != null) {
        partnerKeyList.add(user.getUserBean().getRootPartnerKey());
      } else {
        partnerKeyList.add(user.getUserBean().getPartnerKey());
      }
      
      /* When cycling through the iterator, force
       * a first pass to handle the partners added
       * before we start iterating over the iterator.
       */
      boolean firstPass = true;

      // firstPass forces one query even when partnersOfInterest is empty, so the storefront and
      // root keys are always queried.
      for(Iterator iter = partnersOfInterest.iterator(); 
          iter.hasNext() || firstPass; 
      ) {
        firstPass = false;
        while(iter.hasNext() && partnerKeyList.size() < blockSize) {
          partnerKeyList.add(iter.next());
        }
        
        IDsQuery query1 = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKeyList);
        IDsQuery query2 = QueryHelper.newWhereClause("RootPartnerKey", DsQueryOperators.EQUALS, partnerKeyList);
        IDsQuery query3 = QueryHelper.joinWhereClauses(query2, DsQueryOperators.OR, query1);

        // One workingCache is shared across blocks, so nodes cached by an earlier block can take
        // children found in a later one.
        updateCacheMapWithPartners(query3, workingCache);

        QueryHelper.freeQuery(query3);
        // The list is cleared for the next block. Only the first block carries the forced
        // storefront and root keys.
        partnerKeyList.clear();
      }
      // This replaces the global map with the map built for this user alone.
      setAccessedNodes(workingCache);
    } catch(ICCException icce) {
      throw new ProfileMgrException(icce);
    }
  }
  
  /** Fetches the requested node from the cached hierarchy, regenerating the
   * partner's root hierarchy in the cache when session caching is enabled
   * and the node is not yet cached.
   */
  public IPartnerHierarchyNode getPartnerHierarchyNode(Long partnerKey) 
  throws ProfileMgrException
  {
    try {
      IPartnerHierarchyNode node = (IPartnerHierarchyNode)getAccessedNodes().get(partnerKey);
      if(node != null) {
        return node;
      }

      boolean useSessionCaching 
        = LegacyPreferences.getBoolean("C3_ProfileManager.useSessionCaching", false);
      // Without session caching the full hierarchy is built at init by PartnerMgrInitHelper, so a
      // miss is reported as an error instead of triggering a load.
      if(!useSessionCaching) {
        ResourceBundle bundle
          = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        MessageFormat mf = new MessageFormat(bundle.getString("noHierarchyCacheEntryForPartner"));
        Object[] args = new Object[]{ partnerKey };
        String message = mf.format(args);
        throw new ProfileMgrException(message);
      }

      // For consistency purposes we'll add the entire set of the
      // partner's root hierarchy.

      boolean isEditable = false;
      boolean ignoreACL = true;

      // This is a read-only group context with ACL checks ignored, used only to find the partner's
      // root group.
      GroupContext groupContext = 
        AccessControlFactory.getGroupContext(User.getCurrentUser(), isEditable, ignoreACL);
      Group partnerGroup = groupContext.findGroupByPartnerKey(partnerKey);
      if(partnerGroup == null) {
        // bizarre circumstance - no such partnerkey in the user's group
        return null;
      }

      Group rootGroup = partnerGroup.getRootGroup();
      if(rootGroup == null) {
        return null;
      }

      // Note now that we have the group root partner we can perform the regeneration of the cache.
      // Both conditions are joined into one clause looking for items whose PartnerKey or
      // RootPartnerKey is the root partner key.
      Long rootPartnerKey = rootGroup.getPartnerKey();

      IDsQuery query1 = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, rootPartnerKey);
      IDsQuery query2 = QueryHelper.newWhereClause("RootPartnerKey", DsQueryOperators.EQUALS, rootPartnerKey);
      IDsQuery query3 = QueryHelper.joinWhereClauses(query1, DsQueryOperators.OR, query2);

      // New nodes go straight into the map held in the global cache.
      updateCacheMapWithPartners(query3, getAccessedNodes());

      // updateCacheMapWithPartners does not free the query, so it is freed here after use.
      QueryHelper.freeQuery(query3);

      // This can still be null when partnerKey is not among the rows whose PartnerKey or
      // RootPartnerKey is the root key.
      return (IPartnerHierarchyNode)getAccessedNodes().get(partnerKey);
    } catch(ProfileMgrException pme) {
      throw pme;
    }
  }
  
  /** This adds the specified partner key as a node in the cached hierarchy,
   *  as a child of the given parent if one is specified. The partner must not
   *  already be cached and the parent, if given, must be cached.
   */
  public void registerNewNode(Long partnerKey, Long parentKey) 
  throws ProfileMgrException
  {
    if(log.isDebugEnabled()) {
      log.debug("> registerNewNode");
      log.debug("partnerKey =" + partnerKey + " parentKey =" + parentKey);
    }
    ResourceBundle bundle 
      = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");

    if(partnerKey == null) {
      String message = bundle.getString("registerNewNodeNullPartnerKey");
      throw new ProfileMgrException(message);
    }

    // An existing key is rejected so its node and child links are not overwritten by a fresh node.
    if(getAccessedNodes().containsKey(partnerKey)) {
      MessageFormat mf = new MessageFormat(bundle.getString("registerNewNodeExistingPartnerKey"));
      Object[] args = new Object[]{ partnerKey };
      String message = mf.format(args);
      throw new ProfileMgrException(message);
    }
    
    if(parentKey != null && !getAccessedNodes().containsKey(parentKey)) {
      // clients could only have added an invalid parent key
      MessageFormat mf = new MessageFormat(bundle.getString("registerNewNodeNonExistantParentKey"));
      Object[] args = new Object[]{ parentKey };
      String message = mf.format(args);
      throw new ProfileMgrException(message);
    }

    // ok, input is sane.
    try {
      IPartnerHierarchyNode newNode
        = (IPartnerHierarchyNode)OMWrapper.getObject(IPartnerHierarchyNode.class, partnerKey);
      HashMap accessedNodes = getAccessedNodes();

      // The parent was checked above to be cached, so the get below returns a node.
      accessedNodes.put(partnerKey, newNode);
      if(parentKey != null) {
        IPartnerHierarchyNode parentNode 
          = (IPartnerHierarchyNode)accessedNodes.get(parentKey);

        parentNode.addChild(newNode);
      }
      // This stores the same map object back in the global cache.
      setAccessedNodes(accessedNodes);
    } catch(ICCException icce) {
      throw new ProfileMgrException(icce);
    }
    if(log.isDebugEnabled()) {
      log.debug("< registerNewNode");
    }
  }
  
  /** Associates a node and its descendents in the
   *  hierarchy cache with a new parent.
   */
  public void registerNodeMove(Long partnerKey, Long newParentKey)
  throws ProfileMgrException
  {
    ResourceBundle bundle
      = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");

    if(partnerKey == null) {
      String message = bundle.getString("registerNodeMovePartnerKey");
      throw new ProfileMgrException(message);
    }
    
    if(!getAccessedNodes().containsKey(partnerKey)) {
      //  partner isn't in the current hierarchy
      MessageFormat mf = new MessageFormat(bundle.getString("registerNodeMoveNoPartner"));
      Object[] args = new Object[]{ partnerKey };
      String message = mf.format(args);
      throw new ProfileMgrException(message);
    }
    if(newParentKey != null && !getAccessedNodes().containsKey(newParentKey)) {
      // new parent key specified
      MessageFormat mf 
        = new MessageFormat(bundle.getString("registerNodeMoveNonExistantParentKey"));
      Object[] args = new Object[]{ newParentKey };
      String message = mf.format(args);
      throw new ProfileMgrException(message);
    }
    
    try {
      HashMap accessedNodes = getAccessedNodes();
      IPartnerHierarchyNode thisNode = (IPartnerHierarchyNode)accessedNodes.get(partnerKey);
      // The node is detached from its old parent before the attach, so it is never a child of two
      // parents. A null newParentKey leaves it parentless, as a root.
      IPartnerHierarchyNode oldParent = thisNode.getParent();

      if(oldParent != null) {
        oldParent.removeChild(thisNode);
      }
      if(newParentKey != null) {
        IPartnerHierarchyNode newParent
          = (IPartnerHierarchyNode)accessedNodes.get(newParentKey);

        newParent.addChild(thisNode);
      }

      setAccessedNodes(accessedNodes);
    } catch(ProfileMgrException pme) {
      throw pme;
    } catch(ICCException icce) {
      throw new ProfileMgrException(icce);
    }
  }
  
  /** Removes the hashmap entry for the specified partner key and for all
   *  of its descendants. If the key is not part of the current hierarchy,
   *  this method does nothing.
   *
   *  @return IPartnerHierarchyNode of the partner that was removed
   *      from the cache mapping or null if not found
   */
  public IPartnerHierarchyNode invalidateHierarchyNode(Long partnerKey) 
  {
    // The parameter can be null for some of the partner object operations (delete)
    // so a NPE should not be thrown.
    if(partnerKey == null) return null;

    HashMap accessedNodes = getAccessedNodes();
    IPartnerHierarchyNode node = (IPartnerHierarchyNode)accessedNodes.get(partnerKey);
   
    // if the node is not in our cache, there is nothing to remove.
    if(node == null) {
      return null;
    }

    // Descendants are removed first. The returned node keeps its own child links even though their
    // map entries are gone.
    Set s = node.getDFSDescendantPartners();
    for(Iterator iter = s.iterator(); iter.hasNext(); ) {
      IPartnerHierarchyNode descendant = (IPartnerHierarchyNode)iter.next();
      accessedNodes.remove(descendant.getPartnerKey());
    }
    // This also runs when the node has no descendants.
    accessedNodes.remove(partnerKey);
    return node;
  }
  
  /** 
   * Utility method that constructs descendant partners from parent records.
   * Any ICCException thrown while doing so is wrapped in a ProfileMgrException.
   *
   * @param parentNode node whose descendants should be added as children. Note
   *     that this node itself is _NOT_ added to the cache - clients 
   *     must handle that themselves.
   */
  protected void addToHierarchy(IPartnerHierarchyNode parentNode)
  throws ProfileMgrException
  {
    // A null parent is a no-op, which also ends the recursion safely.
    if(parentNode == null) return;
    try {
      Long partnerKey = parentNode.getPartnerKey();
      PartnerRelationshipListBean list 
        = (PartnerRelationshipListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipListBean");
      IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, partnerKey);
      // This local context hides the static one. Access checks are disabled and the result
      // limit is lifted here, and its other settings stay at DataContext defaults.
      DataContext context = new DataContext();
      context.disableAccessCheck();
      context.setMaxResults(-1);

      list.restore(context, query);

      // The query is freed right after restore, since the rows are already in list.
      QueryHelper.freeQuery(query);

      for(ListIterator iter = list.getIterator(); iter.hasNext(); ) {
        PartnerRelationshipBean child = (PartnerRelationshipBean)iter.next();
        
        Long childKey = child.getPartnerKey();
        IPartnerHierarchyNode childNode 
          = (IPartnerHierarchyNode)OMWrapper.getObject(IPartnerHierarchyNode.class, childKey);
        getAccessedNodes().put(childKey, childNode);
        parentNode.addChild(childNode);
        // Recursion runs one query per node, and its depth equals the depth of the subtree below
        // parentNode.
        addToHierarchy(childNode);
      }
    } catch(ICCException e) {
      throw new ProfileMgrException(e);
    }
  }
  
  /** Stores the accessedNodes map in the GlobalCache which is stored
   *  in the C3 server's cache
   */
  protected void setAccessedNodes(HashMap accessedNodes) {
    log.debug("> setAccessedNodes");

    GlobalCache cache = GlobalCacheManager.getGlobalCache();
    cache.store(PROFILE_HIERARCHY_CACHE, accessedNodes);
    
    log.debug("< setAccessedNodes");
  }

  /** Retrieves a map which is stored in the C3 server's cache
   *  containing all the known nodes in the hierarchy cache
   *  for the implementation defined hierarchy caching model.
   */
  protected HashMap getAccessedNodes() {
    log.debug("> getAccessedNodes");

    GlobalCache cache = GlobalCacheManager.getGlobalCache();

    HashMap accessedNodes = (HashMap)cache.get(PROFILE_HIERARCHY_CACHE);
    // The first access creates and stores an empty map, so callers never get null and later puts
    // land in the stored map.
    if(accessedNodes == null) {
      accessedNodes = new HashMap();
      cache.store(PROFILE_HIERARCHY_CACHE, accessedNodes);
      log.debug("Adding empty accessedNodes to the cache!");
    }
    log.debug("< getAccessedNodes");

    return accessedNodes;
  }
}
