/*
 * Holds one partner's place in a tree that is linked both ways. addChild detaches a child from its
 * old parent before linking it here, and removeChild clears the child's parent link only when that
 * link still points here. Link changes and child snapshots lock on the class object. The upward
 * walks read parent links without locking and stop when a key repeats, so a cycle cannot loop
 * forever. Equality and hashing use only the partner key.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A partner in the cached partner hierarchy (object map: IPartnerHierarchyNode, made with the
 * partner key). Nodes are linked both ways: a child knows its parent, a parent its children.
 * Changes of the links are synchronized on the class, since the whole tree is shared through the
 * global cache.
 */
public class PartnerHierarchyNode implements IPartnerHierarchyNode {

    private static final long serialVersionUID = 1L;

    private final Long partnerKey;
    private IPartnerHierarchyNode parent;
    /**
     * Guarded by the class lock; callers only ever see copies made by getChildren.
     */
    private final List children = new ArrayList();

    public PartnerHierarchyNode(Long partnerKey) {
        this.partnerKey = partnerKey;
    }

    public Long getPartnerKey() {
        return partnerKey;
    }

    public IPartnerHierarchyNode getParent() {
        return parent;
    }

    public Long getParentKey() {
        // Reads the parent once into a local, so a concurrent removeChild that nulls the field
        // cannot cause a NullPointerException between the check and the call.
        IPartnerHierarchyNode p = parent;
        return p == null ? null : p.getPartnerKey();
    }

    public IPartnerHierarchyNode getRoot() {
        IPartnerHierarchyNode node = this;
        Set seen = new LinkedHashSet();
        // seen.add fails on a key it has already seen, which ends the walk where a cycle closes.
        while (node.getParent() != null && seen.add(node.getPartnerKey())) {
            node = node.getParent();
        }
        return node;
    }

    public Collection getChildren() {
        synchronized (PartnerHierarchyNode.class) {
            // Copies under the lock, so callers iterate a snapshot that later link changes cannot
            // disturb.
            return Collections.unmodifiableList(new ArrayList(children));
        }
    }

    public void addChild(IPartnerHierarchyNode child) throws ProfileMgrException {
        if (child == null) {
            return;
        }
        // Refuses a cycle. For example, with 1 as the parent of 2 and 2 as the parent of 3,
        // calling 3.addChild(node 1) throws, because key 1 is among 3's ancestors {2, 1}.
        if (child == this || isChildOf(child.getPartnerKey())) {
            throw new ProfileMgrException("Partner " + child.getPartnerKey() + " cannot become a child of its descendant " + partnerKey);
        }
        synchronized (PartnerHierarchyNode.class) {
            IPartnerHierarchyNode oldParent = child.getParent();
            // The child is already linked here, so returning keeps it from appearing twice in the
            // list.
            if (oldParent == this) {
                return;
            }
            if (oldParent != null) {
                oldParent.removeChild(child);
            }
            children.add(child);
            // Only this class's parent field is set here; another IPartnerHierarchyNode
            // implementation is added to the list without a back link.
            if (child instanceof PartnerHierarchyNode) {
                ((PartnerHierarchyNode) child).parent = this;
            }
        }
    }

    public void removeChild(IPartnerHierarchyNode child) throws ProfileMgrException {
        if (child == null) {
            return;
        }
        synchronized (PartnerHierarchyNode.class) {
            // The list removal matches by equals, that is by partner key. The parent link is
            // cleared only if it still names this node, so a child that has already moved keeps
            // its new parent.
            if (children.remove(child) && child instanceof PartnerHierarchyNode
                    && ((PartnerHierarchyNode) child).parent == this) {
                ((PartnerHierarchyNode) child).parent = null;
            }
        }
    }

    public Set getAncestorKeys() {
        Set keys = new LinkedHashSet();
        IPartnerHierarchyNode node = parent;
        // The walk starts at the parent, so the keys are ordered nearest ancestor first.
        while (node != null && keys.add(node.getPartnerKey())) {
            node = node.getParent();
        }
        return keys;
    }

    public Set getDFSDescendantPartnerKeys() {
        Set keys = new LinkedHashSet();
        for (Iterator it = getDFSDescendantPartners().iterator(); it.hasNext();) {
            keys.add(((IPartnerHierarchyNode) it.next()).getPartnerKey());
        }
        return keys;
    }

    public Set getDFSDescendantPartners() {
        Set nodes = new LinkedHashSet();
        addDescendants(this, nodes);
        return nodes;
    }

    private static void addDescendants(IPartnerHierarchyNode node, Set nodes) {
        for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
            IPartnerHierarchyNode child = (IPartnerHierarchyNode) it.next();
            // add fails for a node already collected, which stops the recursion on cycles. The
            // order is depth-first preorder.
            if (nodes.add(child)) {
                addDescendants(child, nodes);
            }
        }
    }

    public boolean isChildOf(Long key) {
        if (key == null) {
            return false;
        }
        // A node counts as its own child, so addChild also rejects a distinct instance that has
        // the same key.
        if (key.equals(partnerKey)) {
            return true;
        }
        return getAncestorKeys().contains(key);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A node with a null key equals only itself and hashes to 0.
        if (!(o instanceof IPartnerHierarchyNode) || partnerKey == null) {
            return false;
        }
        return partnerKey.equals(((IPartnerHierarchyNode) o).getPartnerKey());
    }

    public int hashCode() {
        return partnerKey == null ? 0 : partnerKey.hashCode();
    }

    public String toString() {
        return "PartnerHierarchyNode[" + partnerKey + ", parent " + getParentKey() + ", " + children.size() + " children]";
    }
}
