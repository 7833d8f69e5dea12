package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;

/**
 * A hierarchy node waiting for its parent while PartnerHierarchyImpl builds its cache: keeps the
 * node and the key of the parent it must be attached to.
 */
public class PartnerHierarchyNodeWrapper {

    private PartnerHierarchyImpl hierarchy;
    private Long parentKey;
    private IPartnerHierarchyNode node;

    public PartnerHierarchyNodeWrapper(PartnerHierarchyImpl hierarchy, Long parentKey, IPartnerHierarchyNode node) {
        this.hierarchy = hierarchy;
        this.parentKey = parentKey;
        this.node = node;
    }

    public Long getParentKey() {
        return parentKey;
    }

    public IPartnerHierarchyNode getNode() {
        return node;
    }

    public PartnerHierarchyImpl getHierarchy() {
        return hierarchy;
    }

    /**
     * Drops the references once the node has been placed.
     */
    public void dispose() {
        hierarchy = null;
        node = null;
        parentKey = null;
    }
}
