package com.selnolia.dcm.entitlement;

import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataGroup;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.entitlement.wtcache.WriteThroughCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * User-scoped access to groups. Reads go through a shared write-through cache and are filtered by
 * read access unless ACL checks are bypassed. An editable context also tracks the beans it hands
 * out so commitChanges can store them.
 */
public class GroupContextImpl implements GroupContext {
  private static final Logger log = LogManager.getLogger(GroupContextImpl.class);
  /**
   * Static, so every context in the process shares one cache.
   */
  private static WriteThroughCache m_cache  = new WriteThroughCache
                               (new GroupTransferAgent());
  private User    m_user;
  private boolean m_isEditable      = false;
  private boolean m_ignoreACLChecks = false;

  /**
   * Maps group key to bean. It is filled only in an editable context.
   */
  private Map     m_accessedObjects = new HashMap();
  /**
   * constant strings
   */
  private static final String MSG_ILLEGAL_READ_ACCESS = "Illegal Read access attempted on Group ";

  /** constructor
   * @param user necessary to enforce Access Control
   * @param getEditorObject true if get access should get
   *  objects for editing true is editing
   *  @param ignoreACLChecks the ACL checks are totally bypassed
   */
  public GroupContextImpl(User user, boolean getEditorObject, boolean ignoreACLChecks) {
    // A user is required even when ACL checks are bypassed.
    if(user == null) {
      throw new IllegalArgumentException("GroupContextImpl constructor: null user not permitted");
    }
    m_user         = user;
    m_isEditable   = getEditorObject;
    m_ignoreACLChecks = ignoreACLChecks;
  }
  /** constructor
     * @param user necessary to enforce Access Control
     * @param getEditorObject true if get access should get
     *  objects for editing true is editing*/
    public GroupContextImpl(User user, boolean getEditorObject) {
      this(user, getEditorObject,false);
    }
  /** constructor
   * @param user necessary to enforce Access Control*/
  public GroupContextImpl(User user) {
    this(user,false);
  }
  /**
   * @return true if the context is used to get access to objects for edits
   */
  public boolean isEditableContext() {
   return m_isEditable;
  }
  /**
   * @return true if the ACL checks are totally bypassed
   */
  public boolean isIgnoringACLChecks() {
   return m_ignoreACLChecks;
  }

  @Override
  public Group findGroupByGroupKey(Long groupKey) {
    try {
      IDataGroup groupBean;
      // An editable context reads straight from the cache's agent instead of the cache itself.
      if(m_isEditable) {
        groupBean = (IDataGroup)m_cache.getAgent().fetch(new GroupKey(groupKey));
      }
      else{
        groupBean = (IDataGroup)m_cache.fetch(new GroupKey(groupKey));
      }
      if(groupBean == null) {
        return null;
      }
      // A group the user may not read is reported as not found, with a warning, not an exception.
      if((!m_ignoreACLChecks) && !AccessControlFactory.getAccessControl().isReadable(m_user, groupBean) ) {
        //For now no exceptions
        log.warn(MSG_ILLEGAL_READ_ACCESS + (groupBean.getGroupKey()));
        return null;
      }
      // In an editable context a group already fetched here returns the same bean, so two finds
      // share one set of edits.
      groupBean = addToContext(groupBean);
      Group group = new GroupImpl(this,groupBean);
      return group;
    }
    catch(Exception ex) { 
        log.error("GroupContextImpl.findGroupByGroupKey: " + ex.toString());
        throw new SelnoliaRuntimeException(ex);
    }
  }

  public Group findGroupByName(String groupName) {
    try {
      Map groupBeanList;
      if(m_isEditable) {
        groupBeanList = m_cache.getAgent().findByElementValue("GroupName",groupName);
      }
      else {
        groupBeanList = m_cache.findByElementValue("GroupName",groupName);
      }
      // If several groups share the name, whichever value the map yields first is returned.
      IDataGroup groupBean =  (IDataGroup)getFirst(groupBeanList);
      if(groupBean == null) {
        return null;
      }
      if((!m_ignoreACLChecks) && !AccessControlFactory.getAccessControl().isReadable(m_user, groupBean) ) {
        //For now no exceptions
        log.warn(MSG_ILLEGAL_READ_ACCESS + (groupBean.getGroupKey()));
        return null;
      }
      groupBean = addToContext(groupBean);
      Group group = new GroupImpl(this,groupBean);
      return group;
    }
    catch(Exception ex){ 
      log.error("GroupContextImpl.findGroupByName: "+ex.toString());
      ex.printStackTrace();
      throw new SelnoliaRuntimeException(ex);
    }
  }
  @Override
  public Group findGroupByPartnerKey(Long partnerKey) {
    try {
      Map groupBeanList;
      if(m_isEditable) {
        groupBeanList =m_cache.getAgent().findByElementValue("PartnerKey",partnerKey);
      }
      else {
        groupBeanList   = m_cache.findByElementValue("PartnerKey",partnerKey);
      }
      IDataGroup groupBean = (IDataGroup)getFirst(groupBeanList);
      if(groupBean == null) {
        return null;
      }
      if((!m_ignoreACLChecks) && !AccessControlFactory.getAccessControl().isReadable(m_user, groupBean) ) {
        //For now no exceptions
        log.warn(MSG_ILLEGAL_READ_ACCESS + (groupBean.getGroupKey()));
        return null;
      }
      groupBean = addToContext(groupBean);
      Group group = new GroupImpl(this,groupBean);
      return group;
    }
    catch(Exception ex) { 
      log.error("GroupContextImpl.findGroupByPartnerKey: "+ex.toString());
      throw new SelnoliaRuntimeException(ex);
    }
  }
  public Collection findGroupsByParentKey(Long parentKey) {
    Set groups = new HashSet(); 
    try {
      Collection beans;
      if(m_isEditable) {
        beans = m_cache.getAgent().findByElementValue("ParentKey",parentKey).values();
      }
      else {
        beans = m_cache.findByElementValue("ParentKey",parentKey).values();
      }
      Iterator iter = beans.iterator();
      while (iter.hasNext()) {
        IDataGroup groupBean = (IDataGroup)iter.next();
        // Unreadable groups are dropped from the result rather than failing the whole call.
        if((!m_ignoreACLChecks) && !AccessControlFactory.getAccessControl().isReadable(m_user, groupBean) ) {
          //For now no exceptions
          log.debug("GroupContextImpl.findGroupsByParentKey: culled group for read permit: " + groupBean.getGroupKey());
          continue;
        }
        groupBean = addToContext(groupBean);
        groups.add((Group) new  GroupImpl(this,groupBean));
      }
      // Returns an empty set when nothing matches, but null when an exception occurs.
      return groups;
    }
    catch(Exception ex) { 
      log.error("GroupContextImpl.findGroupByParentKey: "+ex.toString());
      ex.printStackTrace();
    }
    return null;
  }
  @Override
  public Group createNewRootGroup() {
    // New root groups need an editable context, because only that context tracks beans for
    // commitChanges.
    if(m_isEditable) {
      try {
        IDataGroup groupBean = (IDataGroup)OMWrapper.getObjectByName("com.selnolia.bean.simple.GroupBean");
        groupBean = addToContext(groupBean);
        return (Group) new GroupImpl(this,groupBean);
      } catch (ICCException ex){
        throw new SelnoliaRuntimeException(ex);
      } 
    }
    else {
      throw new SelnoliaRuntimeException("GroupContextImpl.createNewRootGroup from non-editable context.");
    }
  }

  /**
   * Writes all objects accessed through this context through the cache.
   */
  @Override
  public void commitChanges() throws Exception {
    // Every tracked bean is stored, whether or not it was changed.
    if(m_accessedObjects.size() > 0) {
      Iterator iterator = m_accessedObjects.values().iterator();
      while(iterator.hasNext()) {
        IDataGroup groupBean = (IDataGroup)iterator.next();
        m_cache.store(groupBean);
      }
    }
  }
  public void abandonChanges() {
    // Only stops tracking. Beans already handed out keep their in-memory changes, but
    // commitChanges no longer stores them.
    m_accessedObjects.clear();
  }
  
  static WriteThroughCache getCache() {
    return m_cache;
  }
  /**
   * This method is called by all the finder methods on the GroupContext.
   * When this context is editable this method keeps a map of all the objects passed through 
   * the context and returns the bean already kept for the same key, if any.
   * When false the method is neutral, leaving the bean intact
   * @param bean possibly adds this bean from this accessor to a map of the 
   * objects accessed within this context.
   */
  IDataGroup addToContext(IDataGroup bean) throws ICCException {
    Long key = bean.getGroupKey();
    if(m_isEditable) {
      // The first bean tracked for a key wins; a later bean for the same key is replaced by the
      // tracked one.
      IDataGroup cachedBean  = (IDataGroup)m_accessedObjects.get(key);
      if(cachedBean == null) {
        m_accessedObjects.put(key,bean);
        return bean;
      }
      return cachedBean;
    }
    return bean;
  }

  /**
   * @param map any map
   * @return the first object found in iterating a map's value Collection, 
   * or null if the map has no values.
   */
  Object getFirst(Map map) {
    // The map must not be null. Which value comes first depends on the map's iteration order.
    Iterator iter = map.values().iterator();
    if(iter.hasNext()) {
     return iter.next();
    }
    return null;
  }

}
