/*
 * Wraps one IDataGroup bean together with the GroupContextImpl that produced it. Property getters
 * and setters go straight to the bean, and setters rethrow the checked DataServicesException as a
 * SelnoliaRuntimeException. Navigation to the parent, the children and the root is done by key
 * through the shared context rather than through object references held here. Creating a child
 * needs an editable context. Equality follows the identity of the wrapped bean, not its key.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.api.dataservices.DataServicesException;

import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A group bean seen through the GroupContext it was found in: the parent, children and root are
 * looked up through the same context, and new children join its changes.
 */
public class GroupImpl implements Group {

  private static final Logger log = LogManager.getLogger(GroupImpl.class);

  /**
   * Shared with every GroupImpl this one creates, so parent, child and root lookups all resolve
   * against the same set of groups.
   */
  private final GroupContextImpl m_context;
  private final IDataGroup m_bean;

  public GroupImpl(GroupContextImpl context, IDataGroup bean) {
    m_context = context;
    m_bean = bean;
  }

  public Long getGroupKey() {
    return m_bean.getGroupKey();
  }

  public String getName() {
    return m_bean.getGroupName();
  }

  /**
   * This and every other setter change only the wrapped bean; a DataServicesException reaches
   * callers unchecked, as a SelnoliaRuntimeException carrying the original as its cause.
   */
  public void setName(String name) {
    try {
      m_bean.setGroupName(name);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public String getDescription() {
    return m_bean.getDescription();
  }

  public void setDescription(String description) {
    try {
      m_bean.setDescription(description);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public Long getPartnerKey() {
    return m_bean.getPartnerKey();
  }

  public void setPartnerKey(Long partnerKey) {
    try {
      m_bean.setPartnerKey(partnerKey);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public Long getParentKey() {
    return m_bean.getParentKey();
  }

  public void setParentKey(Long parentKey) {
    try {
      m_bean.setParentKey(parentKey);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public Group getParent() {
    Long parentKey = m_bean.getParentKey();
    // A null parent key marks a top-level group, so the context is not consulted.
    if (parentKey == null) {
      return null;
    }
    return m_context.findGroupByGroupKey(parentKey);
  }

  public Collection getChildGroups() {
    // A group with a null key cannot be anyone's parent, so it gets an empty mutable set instead
    // of a context query with null.
    if (m_bean.getGroupKey() == null) {
      return new HashSet();
    }
    return m_context.findGroupsByParentKey(m_bean.getGroupKey());
  }

  /**
   * Walks up the parents; a cycle in the stored tree stops at the group seen twice.
   */
  public Group getRootGroup() {
    // The loop ends at the first group with no parent key, or when seen.add returns false for a
    // key already visited. Example: A's parent is B and B's parent is A; A is added, then B, then
    // A's key is refused, so A is returned.
    Group group = this;
    Set seen = new HashSet();
    while (group.getParentKey() != null && seen.add(group.getGroupKey())) {
      Group parent = group.getParent();
      if (parent == null) {
        log.warn("Parent group " + group.getParentKey() + " of group " + group.getGroupKey() + " not readable");
        // An unresolvable parent yields null rather than a partial root, and getRootGroupKey
        // passes that null on.
        return null;
      }
      group = parent;
    }
    return group;
  }

  public Long getRootGroupKey() {
    Group root = getRootGroup();
    return root == null ? null : root.getGroupKey();
  }

  public Group createChildGroup() {
    // Checked before any bean is created, so a refused call leaves nothing behind.
    if (!m_context.isEditableContext()) {
      throw new SelnoliaRuntimeException("GroupImpl.createChildGroup from non-editable context.");
    }
    try {
      // The new bean's parent key is set before it joins the context, and the bean returned by
      // addToContext is the one wrapped, so the child shares the context's instance.
      IDataGroup child = (IDataGroup) OMWrapper.getObjectByName("com.selnolia.bean.simple.GroupBean");
      child.setParentKey(m_bean.getGroupKey());
      child = m_context.addToContext(child);
      return new GroupImpl(m_context, child);
    } catch (ICCException ex) {
      throw new SelnoliaRuntimeException(ex);
    }
  }

  public void setOwnedBy(Long userKey) {
    try {
      m_bean.setOwnedBy(userKey);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public void setCreatedBy(Long userKey) {
    try {
      m_bean.setCreatedBy(userKey);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  public void setUpdatedBy(Long userKey) {
    try {
      m_bean.setUpdatedBy(userKey);
    } catch (DataServicesException e) {
      throw new SelnoliaRuntimeException(e);
    }
  }

  /**
   * Package-visible, so context code can reach the underlying bean directly.
   */
  IDataGroup getBean() {
    return m_bean;
  }

  /**
   * Two wrappers are equal only when they hold the very same bean instance; identityHashCode keeps
   * hashCode consistent with that.
   */
  public boolean equals(Object o) {
    return (o instanceof GroupImpl) && ((GroupImpl) o).m_bean == m_bean;
  }

  public int hashCode() {
    return System.identityHashCode(m_bean);
  }

  public String toString() {
    return "Group[" + m_bean.getGroupKey() + ", " + m_bean.getGroupName() + "]";
  }
}
