package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerStatusUpdate;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.PartnerRelationshipListBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the inherited partner statuses of a partner tree right (object map: IPartnerStatusUpdate).
 * <p>
 * Partner status codes grow with their restriction (10 open, 20 on hold, 30 on credit hold, 40
 * closed). A partner's effective status is the larger of its own status and its inherited status;
 * its inherited status is the effective status of its parent (none for a root partner). So closing
 * or holding a partner closes or holds its whole sub tree, and the users' resultant status follows
 * (UserMgrBizAPI.getResultantUserStatus).
 * <p>
 * The changed descendants (PartnerRelationship rows) are enlisted in the transaction given with
 * setTransaction, or stored at once without one; the partner passed in is only changed in memory
 * (its caller saves it).
 */
public class PartnerStatusUpdate implements IPartnerStatusUpdate {

    private static final Logger log = LogManager.getLogger(PartnerStatusUpdate.class);

    private ITransaction transaction = null;

    public PartnerStatusUpdate() {
    }

    public void setTransaction(ITransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * After a change of the partner's own status: gives its descendants their new inherited status.
     */
    public void pushdownPartnerStatus(IAccPartnerHelper partnerHelper) throws ProfileMgrException {
        IAccPartner partner = partnerHelper.getIAccDataBean();
        Long persisted = (partnerHelper instanceof PartnerHelper) ? ((PartnerHelper) partnerHelper).getPersistedStatusCode() : null;
        Long current = partner.getPartnerStatusCode();
        if (partnerHelper instanceof PartnerHelper && equal(persisted, current)) {
            return;
        }
        pushdown(partner.getPartnerKey(), effective(current, partner.getInheritedPartnerStatusCode()), new HashSet());
    }

    /**
     * A new partner inherits the effective status of its parent.
     */
    public void updateInheritedStatusOfNewPartner(IAccPartnerHelper partnerHelper) throws ProfileMgrException {
        IAccPartner partner = partnerHelper.getIAccDataBean();
        try {
            partner.setInheritedPartnerStatusCode(getParentEffectiveStatus(partner.getParentKey()));
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * After a move: the partner inherits from its new parent and passes that on to its descendants.
     */
    public void refreshInheritedPartnerStatuses(IAccPartnerHelper partnerHelper) throws ProfileMgrException {
        IAccPartner partner = partnerHelper.getIAccDataBean();
        Long inherited = getParentEffectiveStatus(partner.getParentKey());
        try {
            partner.setInheritedPartnerStatusCode(inherited);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        pushdown(partner.getPartnerKey(), effective(partner.getPartnerStatusCode(), inherited), new HashSet());
    }

    /**
     * Sets the inherited status of the children of the partner and goes on down their sub trees.
     */
    protected void pushdown(Long partnerKey, Long parentEffective, Set visited) throws ProfileMgrException {
        if (partnerKey == null || !visited.add(partnerKey)) {
            return;
        }
        try {
            PartnerRelationshipListBean children = (PartnerRelationshipListBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.PartnerRelationshipListBean");
            IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, partnerKey);
            DataContext context = new DataContext();
            context.disableAccessCheck();
            context.setMaxResults(-1);
            try {
                children.restore(context, query);
            } catch (NoDataFoundException e) {
                return;
            } finally {
                QueryHelper.freeQuery(query);
            }
            for (ListIterator it = children.getIterator(); it.hasNext();) {
                PartnerRelationshipBean child = (PartnerRelationshipBean) it.next();
                Long inheritedForChild = normalize(parentEffective);
                if (!equal(child.getInheritedPartnerStatusCode(), inheritedForChild)) {
                    child.setInheritedPartnerStatusCode(inheritedForChild);
                    if (transaction != null) {
                        transaction.enlist(child);
                    } else {
                        child.persist(context);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Partner " + child.getPartnerKey() + " inherits status " + inheritedForChild + " from " + partnerKey);
                    }
                }
                pushdown(child.getPartnerKey(), effective(child.getPartnerStatusCode(), inheritedForChild), visited);
            }
        } catch (ProfileMgrException e) {
            throw e;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * The effective status of the parent (what its children inherit); null for no parent or a parent
     * that cannot be read.
     */
    protected Long getParentEffectiveStatus(Long parentKey) throws ProfileMgrException {
        if (parentKey == null) {
            return null;
        }
        try {
            PartnerRelationshipBean parent = (PartnerRelationshipBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.PartnerRelationshipBean");
            IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, parentKey);
            DataContext context = new DataContext();
            context.disableAccessCheck();
            try {
                parent.restore(context, query);
            } finally {
                QueryHelper.freeQuery(query);
            }
            return normalize(effective(parent.getPartnerStatusCode(), parent.getInheritedPartnerStatusCode()));
        } catch (NoDataFoundException e) {
            log.warn("Parent partner " + parentKey + " not found; no inherited status");
            return null;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /** The larger (more restrictive) of the two codes; null when both are null. */
    protected static Long effective(Long own, Long inherited) {
        if (own == null) {
            return inherited;
        }
        if (inherited == null) {
            return own;
        }
        return own.longValue() >= inherited.longValue() ? own : inherited;
    }

    /** An open status is not inherited (kept as null). */
    private static Long normalize(Long status) {
        if (status == null || status.equals(IRdPartnerHelper.PARTNER_STATUS_OPEN)) {
            return null;
        }
        return status;
    }

    private static boolean equal(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
