/*
 * Maintains which partners (accounts) are assigned to hierarchy nodes and to individual users, and
 * answers which accounts a user may see. Assigning to a node also assigns to every ancestor node,
 * and unassigning from a node also removes the partners from all descendant nodes and from the
 * users attached to them. User-level assignments keep a per-node AssignmentCount on the user's own
 * node in step. Reads go through two caches: a per-user set in the session, and a node-to-partners
 * map kept in the session or in the global cache depending on a preference. Writes either join the
 * transaction held in the transaction field or create, commit and release their own.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccNodeXPartnerAssignment;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IAccUserXPartnerAssignment;
import com.selnolia.bean.simple.IRdNodeXPartnerAssignment;
import com.selnolia.bean.simple.IRdNodeXPartnerAssignmentList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserXPartnerAssignment;
import com.selnolia.bean.simple.IRdUserXPartnerAssignmentList;
import com.selnolia.bean.simple.LightWeightNodeXPartnerAssignmentBean;
import com.selnolia.bean.simple.LightWeightNodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.NodeXPartnerAssignmentBean;
import com.selnolia.bean.simple.NodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.UserXPartnerAssignmentBean;
import com.selnolia.bean.simple.UserXPartnerAssignmentListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateful helper: the transaction field is shared by every write method, so one instance carries
 * a caller's transaction across several calls made between setTransaction and the caller's own
 * commit.
 */
public class PartnerAssignments implements IPartnerAssignments {
    private static final Logger log = LogManager.getLogger(PartnerAssignments.class);

    /**
     * Prefix of the session attribute that holds one user's cached assignment set; the user key is
     * appended, so user 42 is stored under "PARTNER_ASSIGNMENTS42".
     */
    public static final String PARTNER_ASSIGNMENTS = "PARTNER_ASSIGNMENTS";
    /**
     * Key under which the node-to-partners map is stored in the global cache when session caching
     * is off.
     */
    private static final String NODEX_PARTNERASSIGNMENT_CACHE ="com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerAssignments.CACHE";
    /**
     * Session attribute key for the node-to-partners map when the session-caching preference is
     * on.
     */
    protected static final String NODE_X_PARTNER_ASSIGNMENTS_SESSION_CACHE_KEY= "ProfileMgr.SessionNodeXPartnerAssignementsCache";

    /**
     * Largest number of keys put in one EQUALS-list where clause; the two list-based finders split
     * larger key lists into chunks of this size and issue one query per chunk pair.
     */
    protected static final int MAX_IN_CLAUSE_SIZE = 500;

    /**
     * When non-null, write methods enlist their beans here and leave the commit to whoever set it;
     * when null, each write method makes and commits its own transaction.
     */
    protected ITransaction transaction = null;
    public void setTransaction(ITransaction transaction) {
        this.transaction = transaction;
    }
    public ITransaction getTransaction() {
        return transaction;
    }

    /**
     * Creates node-to-partner rows for the node and each of its ancestors, skipping pairs that
     * already exist, and returns only the new rows (unsaved if a transaction is set). Example:
     * node 7 with ancestors {3, 1}, partners [100, 101], existing row (3, 100): five rows are
     * created, (7,100), (7,101), (3,101), (1,100), (1,101). AssignmentCount is not set here;
     * assignPartnersToUser sets it afterwards for the user's own node.
     */
    public IRdNodeXPartnerAssignmentList assignPartnersToNode ( Long nodeKey
            , ArrayList/*<Long>*/ partnerKeyList)
    throws ProfileMgrException {
        try {
            // Null or empty input, or a node key the hierarchy does not know, returns null rather
            // than an empty list, so callers must check for null.
            if ((partnerKeyList == null) || (partnerKeyList.size() == 0) || (nodeKey == null)) {
                return null;
            }
            int numPartners = partnerKeyList.size();

            // Get the ancestor node keys
            IPartnerMgrAPI iPartnerMgrAPI =
                (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            IPartnerHierarchyNode iPartnerHierarchyNode =
                iPartnerMgrAPI.getPartnerHierarchy().getPartnerHierarchyNode(nodeKey);
            if (iPartnerHierarchyNode == null) {
                return null;
            }
            // The ancestor set is copied into a list so the node itself can be appended and the
            // whole list used as one key list for the lookup and the loop below.
            Set/*<Long>*/ ancestors = iPartnerHierarchyNode.getAncestorKeys();
            ArrayList/*<Long>*/ nodeKeyList = new ArrayList/*<Long>*/(ancestors);

            log.debug("ASSIGNING PARTNERS: "+partnerKeyList+" To Node "+nodeKey+" And Ancestors "+nodeKeyList);

            // Remember to add the node key to the search:
            nodeKeyList.add(nodeKey);

            // Get the existing assignments:
            NodeXPartnerAssignmentListBean existingAssignmentsListBean =
                getNodeXPartnerAssignmentList(nodeKeyList, partnerKeyList);

            // The lookup never returns null (its loops always run at least one query), so this map
            // is non-null; a node with no existing rows simply has no entry and gets every
            // partner.
            HashMap nodeXAssignedPartnersMap = getNodeXPartnerMap(existingAssignmentsListBean);

            NodeXPartnerAssignmentListBean newAssignmentsListBean =
                (NodeXPartnerAssignmentListBean)OMWrapper.getObject(NodeXPartnerAssignmentListBean.class);
            // Outer loop over nodes, inner over partners: every node-partner pair not already
            // present becomes one bean, so the number of new rows is at most nodes times partners.
            Iterator iter = nodeKeyList.iterator();
            while(iter.hasNext()) {
                Long key = (Long)iter.next();
                Set/*<Long>*/ set = (Set/*<Long>*/)nodeXAssignedPartnersMap.get(key);
                for (int i=0; i<numPartners; i++) {
                    Long partnerKeyToAssign = (Long)partnerKeyList.get(i);
                    // A missing set means the node has no existing rows among the requested
                    // partners, so every partner is assigned to it.
                    if ((set==null) || (set.contains(partnerKeyToAssign)==false)) {

                        NodeXPartnerAssignmentBean assignmentBean =
                            (NodeXPartnerAssignmentBean)OMWrapper.getObject(NodeXPartnerAssignmentBean.class);
                        assignmentBean.setNodePartnerKey(key);
                        assignmentBean.setAssignedPartnerKey(partnerKeyToAssign);
                        assignmentBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                        assignmentBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                        newAssignmentsListBean.addNodeXPartnerAssignment(assignmentBean);
                    }
                }
            }
            // With nothing new to write, neither the cache nor the store is touched and an empty
            // list is returned.
            if (newAssignmentsListBean.getCount() > 0) {
                invalidateNodeXAssignmentsCache();
                // Without a caller transaction the list is written at once, and the cache is
                // dropped again afterwards so a read made during the write cannot leave it rebuilt
                // from the old rows; with one, only the earlier invalidation happens and the rows
                // are saved when the caller commits.
                if (getTransaction()==null) {
                    newAssignmentsListBean.persist();
                    invalidateNodeXAssignmentsCache();
                } else {
                    getTransaction().enlist(newAssignmentsListBean);
                }
            }
            return newAssignmentsListBean;
        } catch (Exception e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Removes the partners from the node and from every descendant node, and also deletes the user
     * assignments of those partners for every user whose PartnerKey is one of those nodes. Returns
     * the list of erased node rows; null for null or empty input or an unknown node.
     */
    public IRdNodeXPartnerAssignmentList unassignPartnersFromNode ( Long nodeKey
            , ArrayList/*<Long>*/ partnerKeyList)
    throws ProfileMgrException {
        // Saved so the finally block can put back whatever transaction the caller had, even after
        // this call installed and committed its own.
        ITransaction callerTransaction = getTransaction();
        try {
            if ((partnerKeyList == null) || (partnerKeyList.size() == 0) || (nodeKey == null)) {
                return null;
            }

            // Get the downline partner keys
            IPartnerMgrAPI iPartnerMgrAPI =
                (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            IPartnerHierarchyNode iPartnerHierarchyNode =
                iPartnerMgrAPI.getPartnerHierarchy().getPartnerHierarchyNode(nodeKey);
            if (iPartnerHierarchyNode == null) {
                return null;
            }
            // Descendants rather than ancestors are used here, the mirror of assignPartnersToNode:
            // the partners are removed from the whole subtree below the node.
            Set/*<Long>*/ descendants = iPartnerHierarchyNode.getDFSDescendantPartnerKeys();
            ArrayList/*<Long>*/ nodeKeyList = new ArrayList/*<Long>*/(descendants);

            // Remember to add the node key to the search:
            nodeKeyList.add(nodeKey);

            NodeXPartnerAssignmentListBean nodeXPartnerAssignmentList =
                getNodeXPartnerAssignmentList(nodeKeyList, partnerKeyList);
            // Erases every fetched row through the list's own iterator; the list is enlisted
            // further down so the erasures are written with the transaction.
            Iterator iter = nodeXPartnerAssignmentList.getIterator();
            while (iter.hasNext()) {
                IAccNodeXPartnerAssignment assignment = (IAccNodeXPartnerAssignment)iter.next();
                ((IDataBeanIterator)iter).erase();
            }
            // The node cache is dropped before the write, and again after this call's own commit,
            // so a read in between cannot leave it rebuilt from the old rows.
            invalidateNodeXAssignmentsCache();
            // isPartOfTransaction records whether the commit below belongs to this call; it is
            // false only when a new transaction was created here.
            boolean isPartOfTransaction = true;
            if (getTransaction() == null) {
                // Not part of a caller's transaction, so start one for this operation.
                ITransaction unassignTransaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
                setTransaction(unassignTransaction);
                isPartOfTransaction = false;
            }
            getTransaction().enlist(nodeXPartnerAssignmentList);

            // We should also clear all the rep assignments:
            DataContext dataContext = new DataContext();
            // Users are matched by PartnerKey against the same list of node keys, so reps on the
            // node and on any descendant node lose these partners too.
            IDsQuery dsQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, nodeKeyList);
            Vector/*<SortDefinition>*/ sortDefinitions = null;
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
            IAccUserList iAccUserList = iUserMgrAPI.getUserList(dataContext, dsQuery, sortDefinitions);

            ArrayList/*<Long>*/ userKeyList = new ArrayList/*<Long>*/();
            Iterator userListIter = iAccUserList.getIterator();
            while(userListIter.hasNext()) {
                IRdUser user = (IRdUser)userListIter.next();
                Long userKey = user.getUserKey();
                userKeyList.add(userKey);
            }

            // An empty userKeyList adds no user clause to this lookup, so if no users sit on these
            // nodes the query is filtered by partner key alone.
            UserXPartnerAssignmentListBean userXPartnerAssignmentList =
                getUserXPartnerAssignmentList(userKeyList, partnerKeyList);
            int noUserAssignments = (userXPartnerAssignmentList != null ? userXPartnerAssignmentList.getCount() : 0);
            Iterator userXPartnerAssignmentIter = userXPartnerAssignmentList.getIterator();
            while (userXPartnerAssignmentIter.hasNext()) {
                UserXPartnerAssignmentBean userXPartnerAssignmentBean =
                    (UserXPartnerAssignmentBean)userXPartnerAssignmentIter.next();
                ((IDataBeanIterator)userXPartnerAssignmentIter).erase();

            }

            // The user list is enlisted only when it held rows, so an empty list adds nothing to
            // the transaction.
            if (noUserAssignments > 0) {
                getTransaction().enlist(userXPartnerAssignmentList);
            }

            // Only a transaction created by this call is committed here, followed by a second
            // cache invalidation for the same reason given above.
            if (isPartOfTransaction==false) {
                getTransaction().commit();
                setTransaction(null);
                invalidateNodeXAssignmentsCache();
            }

            return nodeXPartnerAssignmentList;
        } catch (Exception e) {
            throw new ProfileMgrException(e);
        } finally {
            // Restores the caller's transaction field on success and on failure, so an exception
            // thrown after setTransaction above does not leave this instance holding the local
            // transaction.
            setTransaction(callerTransaction);
        }
    }

    /**
     * Creates user-to-partner rows for partners the user does not yet have, then keeps the user's
     * own node in step: existing node rows get AssignmentCount + 1, missing ones are created for
     * the node and its ancestors. Returns only the new user rows, or null when nothing new was
     * requested. The caller's partnerKeyList is modified in place.
     */
    public IRdUserXPartnerAssignmentList assignPartnersToUser ( Long userKey
            , ArrayList/*<Long>*/ partnerKeyList)
    throws ProfileMgrException {
        // As in unassignPartnersFromNode, the caller's transaction is restored in finally; only
        // ICCException is wrapped here.
        ITransaction callerTransaction = getTransaction();
        try {
            if ((userKey == null) || (partnerKeyList == null) || (partnerKeyList.size() == 0)) {
                return null;
            }

            // Get the existing Assignments (if any):
            ArrayList userKeyList = new ArrayList/*<Long>*/();
            userKeyList.add(userKey);

            UserXPartnerAssignmentListBean userXPartnerAssignmentList =
                getUserXPartnerAssignmentList(userKeyList, partnerKeyList);

            // Already-assigned partners are dropped from the caller's list; remove takes a Long,
            // so it removes by value, not by index.
            Iterator iter = userXPartnerAssignmentList.getIterator();
            while(iter.hasNext()) {
                IRdUserXPartnerAssignment assignment = (IRdUserXPartnerAssignment)iter.next();
                Long partnerKey = assignment.getAssignedPartnerKey();
                if (partnerKeyList.contains(partnerKey)) {
                    partnerKeyList.remove(partnerKey);
                }
            }

            // If every requested partner was already assigned, null is returned before any
            // transaction is created.
            if (partnerKeyList.size() <= 0) {
                return null;
            }

            // Each remaining partner becomes one new user row, stamped with the current session
            // user as creator and updater.
            UserXPartnerAssignmentListBean newAssignmentsListBean =
                (UserXPartnerAssignmentListBean)OMWrapper.getObject(UserXPartnerAssignmentListBean.class);
            int numPartners = partnerKeyList.size();
            for (int i=0; i<numPartners; i++) {
                Long partnerKeyToAssign = (Long)partnerKeyList.get(i);

                UserXPartnerAssignmentBean assignmentBean =
                    (UserXPartnerAssignmentBean)OMWrapper.getObject(UserXPartnerAssignmentBean.class);
                assignmentBean.setAssignedToUserKey(userKey);
                assignmentBean.setAssignedPartnerKey(partnerKeyToAssign);
                assignmentBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                assignmentBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                newAssignmentsListBean.addUserXPartnerAssignment(assignmentBean);
            }
            // From here on a transaction is always set, so the nested assignPartnersToNode call
            // below enlists its rows in this same transaction instead of writing them at once.
            boolean isPartOfTransaction = true;
            if (getTransaction() == null) {
                // Not part of a caller's transaction, so start one for this operation.
                ITransaction assignToUserTransaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
                setTransaction(assignToUserTransaction);
                isPartOfTransaction = false;
        }

            getTransaction().enlist(newAssignmentsListBean);

            // We also need to assign these new Accounts to the User's Node (unless already
            // assigned):
            // Get the user's Partner Key:
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
            IAccUserContactHelper iAccUserContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
            // Only the user's own node key is used for the count check; assignPartnersToNode adds
            // that node's ancestors for partners not yet on the node.
            Long usersPartnerKey = iAccUserContactHelper.getDataBean().getPartnerKey();
            ArrayList nodeKeyList = new ArrayList();
            nodeKeyList.add(usersPartnerKey);

            NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                getNodeXPartnerAssignmentList(nodeKeyList, partnerKeyList);
            // Example: node 7 already has row (7, 100) with count 2 and partners [100, 101]
            // remain; the row becomes count 3 and 100 is removed from the list, leaving [101] for
            // the new node rows below. A null count counts as 0 and becomes 1.
            Iterator nodeXPartnerAssignmentIterator = nodeXPartnerAssignmentListBean.getIterator();
            while (nodeXPartnerAssignmentIterator.hasNext()) {
                NodeXPartnerAssignmentBean nodeXPartnerAssignmentBean =
                    (NodeXPartnerAssignmentBean)nodeXPartnerAssignmentIterator.next();
                Long currentAssignmentCount = nodeXPartnerAssignmentBean.getAssignmentCount();
                long currentAssignmentCountValue = (currentAssignmentCount==null ? 0 : currentAssignmentCount.longValue());
                currentAssignmentCountValue++;
                nodeXPartnerAssignmentBean.setAssignmentCount(new Long(currentAssignmentCountValue));
                Long partnerKeyAlreadyAssignedToNode = nodeXPartnerAssignmentBean.getAssignedPartnerKey();
                // The node is already assigned to this partner so remove it from the list or it
                // will be assigned twice:
                partnerKeyList.remove(partnerKeyAlreadyAssignedToNode);
            }
            // Changed node rows are enlisted only when some existed, so their incremented counts
            // are saved with the transaction.
            if (nodeXPartnerAssignmentListBean.getCount() > 0) {
                getTransaction().enlist(nodeXPartnerAssignmentListBean);
            }
            if (partnerKeyList.size() > 0) {
                // Partners left in the list are not yet on the user's node; the cast relies on
                // assignPartnersToNode returning the NodeXPartnerAssignmentListBean it built.
                NodeXPartnerAssignmentListBean newNodeAssignments = (NodeXPartnerAssignmentListBean)assignPartnersToNode(usersPartnerKey, partnerKeyList);
                if ((newNodeAssignments != null) && (newNodeAssignments.getCount() > 0)) {
                    Iterator newNodeXPartnerAssignmentIter = newNodeAssignments.getIterator();
                    while (newNodeXPartnerAssignmentIter.hasNext()) {
                        NodeXPartnerAssignmentBean newNodeXPartnerAssignmentBean = (NodeXPartnerAssignmentBean)newNodeXPartnerAssignmentIter.next();
                        Long nodeKey = newNodeXPartnerAssignmentBean.getNodePartnerKey();
                        // Only the row for the user's own node gets count 1, since exactly this
                        // one user now holds that partner there; rows created for ancestor nodes
                        // are left as assignPartnersToNode built them.
                        if (nodeKey.equals(usersPartnerKey)) {
                            newNodeXPartnerAssignmentBean.setAssignmentCount(new Long(1));
                        }
                    }
                }

            }

            // Commit if we're not already part of some other API call's transaction:
            if (isPartOfTransaction==false) {
                // Commits only a transaction made by this call; the node cache is then dropped so
                // the new node rows show on the next read.
                getTransaction().commit();
                setTransaction(null);
                invalidateNodeXAssignmentsCache();
            }

            // Returns the new user rows only; the node rows created or updated along the way are
            // not part of the result.
            return newAssignmentsListBean;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        } finally {
            setTransaction(callerTransaction);
        }
    }

    /**
     * This neat little method will take cares of which type of user you are
     * and will assign the new partner to *you* in the appropriate way.  Basically,
     * if you're a manager it will assign it to your node, and if not, to your
     * user.
     */
    public void assignNewPartner( IRdPartnerHelper newPartner)
    throws ProfileMgrException {
        try {
            if ( newPartner == null ) {
                return;
            }

            // Find out if the current user is a manager or rep:
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies" );
            User user = User.getCurrentUser();
            boolean isManager = iUserSecurityPolicies.isManager(user);

            ArrayList partnerKeyList = new ArrayList();
            partnerKeyList.add(newPartner.getDataBean().getPartnerKey());

            // Managers get the partner on their node, which assignPartnersToNode spreads to all
            // ancestors; other users get a user row plus the node bookkeeping done by
            // assignPartnersToUser.
            if ( isManager ) {
                assignPartnersToNode(user.getPartnerKey(), partnerKeyList);
            } else {
                assignPartnersToUser(user.getUserKey(), partnerKeyList);
            }
        } catch (ICCException e) {
            throw new ProfileMgrException( e );
        }
    }

    /**
     * Unpacks the helper's user and partner keys; a null user returns null without touching
     * storage.
     */
    public IRdUserXPartnerAssignmentList unassignPartnersFromUser ( IRdUserContactHelper user
            , ArrayList/*<Long>*/ partnerKeyList )
    throws ProfileMgrException {
        if (user == null) {
            return null;
        }
        return unassignPartnersFromUser(user.getDataBean().getUserKey(), user.getDataBean().getPartnerKey(), partnerKeyList);
    }


    /**
     * Same as the helper overload, reading the keys directly from the account bean.
     */
    public IRdUserXPartnerAssignmentList unassignPartnersFromUser ( IAccUser user
            , ArrayList/*<Long>*/ partnerKeyList )
    throws ProfileMgrException {
        if (user == null) {
            return null;
        }
        return unassignPartnersFromUser(user.getUserKey(), user.getPartnerKey(), partnerKeyList);
    }

    /**
     * Erases the user's rows for the given partners and decrements AssignmentCount on the matching
     * rows of the user's node. A null or empty partnerKeyList adds no partner clause to the
     * lookup, so every partner assigned to the user is removed. Node rows are only updated here,
     * never erased.
     */
    protected IRdUserXPartnerAssignmentList unassignPartnersFromUser ( Long userKey
                                                                                 , Long usersPartnerKey
                                                                                 , ArrayList/*<Long>*/ partnerKeyList )
    throws ProfileMgrException {
        ITransaction callerTransaction = getTransaction();
        try {
            ArrayList userKeyList = new ArrayList/*<Long>*/();
            userKeyList.add(userKey);


            // The fetched rows decide what is removed: partners requested but not assigned are
            // ignored, and only found keys go into partnersActuallyUnassigned.
            UserXPartnerAssignmentListBean userXPartnerAssignmentList =
                getUserXPartnerAssignmentList(userKeyList, partnerKeyList);

            ArrayList/*<Long>*/ partnersActuallyUnassigned = new ArrayList/*<Long>*/();

            Iterator userXPartnerAssignmentIter = userXPartnerAssignmentList.getIterator();
            while (userXPartnerAssignmentIter.hasNext()) {
                IAccUserXPartnerAssignment assignment =
                    (IAccUserXPartnerAssignment)userXPartnerAssignmentIter.next();
                Long assignedPartnerKey = assignment.getAssignedPartnerKey();
                partnersActuallyUnassigned.add(assignedPartnerKey);
                ((IDataBeanIterator)userXPartnerAssignmentIter).erase();
            }
            // Nothing assigned means null is returned before any transaction is created or any
            // node row is read.
            if (partnersActuallyUnassigned.size() <= 0) {
                return null;
            }

            boolean isPartOfTransaction = true;
            if (getTransaction()==null) {
                ITransaction unassignPartnersFromUser = (ITransaction) OMWrapper.getObject( ITransaction.class );
                setTransaction(unassignPartnersFromUser);
                isPartOfTransaction = false;
            }
            getTransaction().enlist(userXPartnerAssignmentList);

            // Decrement the assignment counts on the user's node
            ArrayList nodeKeyList = new ArrayList();
            nodeKeyList.add(usersPartnerKey);
            // Counts are looked up only for partners that were actually removed, so a requested
            // but unassigned partner never lowers a count.
            NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                getNodeXPartnerAssignmentList(nodeKeyList, partnersActuallyUnassigned);

            Iterator nodeXPartnerAssignmentIterator = nodeXPartnerAssignmentListBean.getIterator();
            while (nodeXPartnerAssignmentIterator.hasNext()) {
                NodeXPartnerAssignmentBean nodeXPartnerAssignmentBean =
                    (NodeXPartnerAssignmentBean)nodeXPartnerAssignmentIterator.next();
                Long currentAssignmentCount = nodeXPartnerAssignmentBean.getAssignmentCount();
                // A null count is read as 0, so it becomes -1; example: count 3 becomes 2 after
                // the user loses that partner.
                long currentAssignmentCountValue = (currentAssignmentCount==null ? 0 : currentAssignmentCount.longValue());
                currentAssignmentCountValue--;
                nodeXPartnerAssignmentBean.setAssignmentCount(new Long(currentAssignmentCountValue));
            }
            if (nodeXPartnerAssignmentListBean.getCount() > 0) {
                getTransaction().enlist(nodeXPartnerAssignmentListBean);
            }


            // Commit if we're not already part of some other API call's transaction:
            if (isPartOfTransaction==false) {
                // Only a transaction created by this call is committed; neither the node cache nor
                // the user's session set is invalidated on this path.
                getTransaction().commit();
                setTransaction(null);
            }

            // Returns the erased user rows, which name the partners actually unassigned.
            return userXPartnerAssignmentList;

        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        } finally {
            setTransaction(callerTransaction);
        }
    }


    /**
     * Generic finder for user assignments: adds each sort in the given order, then restores rows
     * matching dsQuery; null sorts mean no ordering.
     */
    public UserXPartnerAssignmentListBean getUserXPartnerAssignmentList(DataContext dataContext, IDsQuery dsQuery, ArrayList/*<SortDefinition>*/ sortDefinitions)
    throws ProfileMgrException {
        try {
            UserXPartnerAssignmentListBean userXPartnerAssignmentListBean =
                (UserXPartnerAssignmentListBean)OMWrapper.getObject(UserXPartnerAssignmentListBean.class);
            int noSortDefs = (sortDefinitions==null?0:sortDefinitions.size());
            for (int i=0; i<noSortDefs; i++) {
                SortDefinition sortDef = (SortDefinition)sortDefinitions.get(i);
                userXPartnerAssignmentListBean.addSort(sortDef.getSortBy(), sortDef.getAscending());
            }
            // Any failure during restore or sort setup is wrapped as ProfileMgrException.
            userXPartnerAssignmentListBean.restore(dataContext, dsQuery);
            return userXPartnerAssignmentListBean;
        } catch (Exception e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Node-assignment counterpart of the finder above, building a fresh list bean per call with
     * the same sort and restore steps.
     */
    public NodeXPartnerAssignmentListBean getNodeXPartnerAssignmentList(DataContext dataContext, IDsQuery dsQuery, ArrayList/*<SortDefinition>*/ sortDefinitions)
    throws ProfileMgrException {
        try {
            NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                (NodeXPartnerAssignmentListBean)OMWrapper.getObject(NodeXPartnerAssignmentListBean.class);
            int noSortDefs = (sortDefinitions==null?0:sortDefinitions.size());
            for (int i=0; i<noSortDefs; i++) {
                SortDefinition sortDef = (SortDefinition)sortDefinitions.get(i);
                nodeXPartnerAssignmentListBean.addSort(sortDef.getSortBy(), sortDef.getAscending());
            }
            nodeXPartnerAssignmentListBean.restore(dataContext, dsQuery);
            return nodeXPartnerAssignmentListBean;
        } catch (Exception e) {
            throw new ProfileMgrException(e);
        }
    }


    /**
     * Resolves whether the user is a manager and hands the user and node keys to the shared
     * lookup, which may answer from the session cache.
     */
    public Set getAccountsAssignedTo(User user) throws ProfileMgrException {
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObject( IUserSecurityPolicies.class );
            boolean isManager = iUserSecurityPolicies.isManager( user );

            Long userKey = user.getUserKey();
            Long usersNodeKey = user.getPartnerKey();

            Set accounts = getAccountsAssignedTo(userKey, usersNodeKey, isManager);
            return accounts;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Same as the User overload, reading the keys from the contact helper's data bean.
     */
    public Set getAccountsAssignedTo(IRdUserContactHelper user)
    throws ProfileMgrException {
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObject( IUserSecurityPolicies.class );
            boolean isManager = iUserSecurityPolicies.isManager( user );

            Long userKey = user.getDataBean().getUserKey();
            Long usersNodeKey = user.getDataBean().getPartnerKey();

            Set accounts = getAccountsAssignedTo(userKey, usersNodeKey, isManager);
            return accounts;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }


    /**
     * Returns the user's assigned partner keys: the whole node's set for a manager, the user's own
     * rows otherwise. The result is stored in the session under PARTNER_ASSIGNMENTS plus the user
     * key and stays there until flushCache is called; invalidating the node cache does not touch
     * it.
     */
    protected Set getAccountsAssignedTo(Long userKey, Long usersNodeKey, boolean isManager)
    throws ProfileMgrException {

        // A cached set, even an empty one, is returned without any query; only null makes the
        // lookup run.
        Set assignmentsCache = getAssignmentsCache(userKey);
        if (assignmentsCache!=null) {
            return assignmentsCache;
        }
        Set accounts = new HashSet();
        if (isManager) {
            // Get all the accounts assigned to that "node"
            accounts = getAccountsAssignedToNode(usersNodeKey);
        } else {
            // Get the account assignments to this user
            ArrayList userKeyList = new ArrayList();
            userKeyList.add(userKey);
            UserXPartnerAssignmentListBean userXPartnerAssignmentList =
                getUserXPartnerAssignmentList(userKeyList, null);
            Iterator iter = userXPartnerAssignmentList.getIterator();
            while (iter.hasNext()) {
                IAccUserXPartnerAssignment assignment = (IAccUserXPartnerAssignment)iter.next();
                accounts.add(assignment.getAssignedPartnerKey());
            }
        }
        // For a manager the cached set is the same object held in the node map for that node, so
        // both caches share it.
        cacheAssignments(userKey, accounts);
        return accounts;
    }

    /**
     * Answers from the node-to-partners map, building it first if needed; a node with no rows gets
     * a new empty set that is not stored.
     */
    public Set getAccountsAssignedToNode(Long nodeKey) throws ProfileMgrException {
        // Get all the accounts assigned to that "node".
        Set accounts = null;
        HashMap/*<Long, Set<Long>*/ assignmentsCache = getNodeXAssignmentsCache();
        // The returned set is the one held in the cache, so a caller that modifies it changes the
        // cached map for every later reader.
        accounts = (Set)assignmentsCache.get(nodeKey);
        if (accounts == null) {
            accounts = new HashSet();
        }
        return accounts;
    }


    /**
     * Groups rows by node: rows (7,100), (7,101), (3,100) give {7: {100, 101}, 3: {100}}. Returns
     * null for a null list; duplicate pairs collapse in the set.
     */
    public HashMap getNodeXPartnerMap(IRdNodeXPartnerAssignmentList iRdNodeXPartnerAssignmentList)
    throws ProfileMgrException {
        if (iRdNodeXPartnerAssignmentList == null) {
            return null;
        }
        HashMap/*<Long, Set<Long>>*/ nodeXAssignedPartnersMap = new HashMap/*<Long, Set<Long>>*/();
        Iterator iter = iRdNodeXPartnerAssignmentList.getIterator();
        while(iter.hasNext()) {
            IRdNodeXPartnerAssignment nodeXPartnerAssignment = (IRdNodeXPartnerAssignment)iter.next();
            Long key = nodeXPartnerAssignment.getNodePartnerKey();
            Long assignedPartnerKey = nodeXPartnerAssignment.getAssignedPartnerKey();
            Set/*<Long>*/ set = (Set/*<Long>*/)nodeXAssignedPartnersMap.get(key);
            if (set==null) {
                set = new HashSet/*<Long>*/();
                nodeXAssignedPartnersMap.put(key, set);
            }
            set.add(assignedPartnerKey);
        }
        return nodeXAssignedPartnersMap;
    }

    /**
     * The inverse grouping, by partner: the rows (7,100), (7,101), (3,100) give {100: {7, 3}, 101:
     * {7}}.
     */
    public HashMap getPartnerXNodeMap(IRdNodeXPartnerAssignmentList iRdNodeXPartnerAssignmentList)
    throws ProfileMgrException {

        if (iRdNodeXPartnerAssignmentList == null) {
            return null;
        }
        HashMap/*<Long, Set<Long>*/ partnerXNodeMap = new HashMap/*<Long, Set<Long>>*/();

        Iterator/*<IRdNodeXPartnerAssignment>*/ iter = iRdNodeXPartnerAssignmentList.getIterator();
        while(iter.hasNext()) {
            IRdNodeXPartnerAssignment nodeXPartnerAssignment = (IRdNodeXPartnerAssignment)iter.next();
            Long key = nodeXPartnerAssignment.getAssignedPartnerKey();
            Long nodePartnerKey = nodeXPartnerAssignment.getNodePartnerKey();
            Set/*<Long>*/ set = (Set/*<Long>*/)partnerXNodeMap.get(key);
            if (set==null) {
                set = new HashSet/*<Long>*/();
                partnerXNodeMap.put(key, set);
            }
            set.add(nodePartnerKey);
        }
        return partnerXNodeMap;
    }


    /**
     * Finds node rows for any pair of node key and partner key by splitting both lists into chunks
     * of MAX_IN_CLAUSE_SIZE and querying every partner chunk against every node chunk. Example:
     * 1200 partners and 600 nodes give partner chunks 500, 500, 200 and node chunks 500, 100, so
     * six queries. The result is the first chunk's bean with the later chunks' beans appended; it
     * is never null.
     */
    public NodeXPartnerAssignmentListBean getNodeXPartnerAssignmentList (ArrayList nodeKeyList, ArrayList partnerKeyList)
    throws ProfileMgrException {
        NodeXPartnerAssignmentListBean returnBean = null;

        // Pull back data in chunks of at most MAX_IN_CLAUSE_SIZE keys per "IN" clause.
        // First, set up the partner info. to process.
        boolean haveValidPartnerKeyList = false;
        // A null or empty partner list still runs the loop once with an empty sub-list, which
        // leaves out the partner clause rather than skipping the query.
        int partnersToProcess = 1;
        if ((partnerKeyList != null) && (partnerKeyList.size() > 0)) {
            partnersToProcess = partnerKeyList.size();
            haveValidPartnerKeyList = true;
        }

        // Array to hold the sub-list of partners:
        ArrayList/*<Long>*/ partnerKeySubList = new ArrayList/*<Long>*/(MAX_IN_CLAUSE_SIZE);
        for (int i=0; i<partnersToProcess; i++) {
            if (haveValidPartnerKeyList) {
                partnerKeySubList.add(partnerKeyList.get(i));
            }
            // A chunk is flushed when it reaches the limit or at the last key: with 1200 partners
            // that happens at i = 499, 999 and 1199.
            if (partnerKeySubList.size() == MAX_IN_CLAUSE_SIZE || i+1 == partnersToProcess) {
                // Set up the Node info. to process
                boolean haveValidNodeKeyList = false;
                int nodesToProcess = 1;
                if ((nodeKeyList != null) && (nodeKeyList.size() > 0)) {
                    nodesToProcess = nodeKeyList.size();
                    haveValidNodeKeyList = true;
                }
                // The node list is re-chunked from the start for every partner chunk, so each
                // partner chunk is paired with each node chunk.
                ArrayList nodeKeySubList = new ArrayList/*<Long>*/(MAX_IN_CLAUSE_SIZE);
                for (int j=0; j<nodesToProcess; j++) {
                    if (haveValidNodeKeyList) {
                        nodeKeySubList.add(nodeKeyList.get(j));
                    }
                    if (nodeKeySubList.size() == MAX_IN_CLAUSE_SIZE || j+1 == nodesToProcess) {
                        // Construct the subqueries:
                        // If either list is empty, don't add it as a where clause.
                        IDsQuery dsQuery1 = null;
                        IDsQuery dsQuery2 = null;
                        // An empty sub-list gives no clause; if both lists are empty dsQuery stays
                        // null and the restore runs with no where clause at all.
                        if (nodeKeySubList.size() > 0) {
                            dsQuery1 = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, nodeKeySubList);
                        }
                        if (partnerKeySubList.size() > 0) {
                            dsQuery2 = QueryHelper.newWhereClause("AssignedPartnerKey", DsQueryOperators.EQUALS, partnerKeySubList);
                        }
                        IDsQuery dsQuery = null;
                        if (dsQuery1 != null && dsQuery2 != null) {
                            dsQuery = QueryHelper.joinWhereClauses(dsQuery1, DsQueryOperators.AND, dsQuery2);
                        } else if (dsQuery1 != null) {
                            dsQuery = dsQuery1;
                        } else if (dsQuery2 != null) {
                            dsQuery = dsQuery2;
                        }

                        // Now process this subset
                        DataContext dataContext = new DataContext();
                        ArrayList sortDefinitions = null;
                        NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                            getNodeXPartnerAssignmentList(
                                dataContext, dsQuery, sortDefinitions);
                        // The first chunk's bean becomes the result object itself; beans from
                        // later chunks are added to it one at a time.
                        if (returnBean == null) {
                            returnBean = nodeXPartnerAssignmentListBean;
                        } else {
                            // Append the beans of this chunk one at a time.
                            ListIterator iter = nodeXPartnerAssignmentListBean.getIterator();
                            while (iter.hasNext()) {
                                NodeXPartnerAssignmentBean bean = (NodeXPartnerAssignmentBean)iter.next();
                                try {
                                    returnBean.add(bean);
                                } catch (ICCException e) {
                                    throw new ProfileMgrException(e);
                                }
                            }

                        }
                        // Clear out the sublist for reuse:
                        nodeKeySubList.clear();
                    }
                }

                // Clear out the sublist for reuse:
                partnerKeySubList.clear();
            }
        }
        return returnBean;
    }


    /**
     * User-row twin of the node finder: chunks the user and partner key lists the same way,
     * queries on AssignedToUserKey and AssignedPartnerKey, merges all chunks into the first
     * result, and never returns null.
     */
    public UserXPartnerAssignmentListBean getUserXPartnerAssignmentList (ArrayList userKeyList, ArrayList partnerKeyList)
    throws ProfileMgrException {
        UserXPartnerAssignmentListBean returnBean = null;

        // Pull back data in chunks of at most MAX_IN_CLAUSE_SIZE keys per "IN" clause.
        // First, set up the partner info. to process.
        boolean haveValidPartnerKeyList = false;
        int partnersToProcess = 1;
        if ((partnerKeyList != null) && (partnerKeyList.size() > 0)) {
            partnersToProcess = partnerKeyList.size();
            haveValidPartnerKeyList = true;
        }

        // Array to hold the sub-list of partners:
        ArrayList/*<Long>*/ partnerKeySubList = new ArrayList/*<Long>*/(MAX_IN_CLAUSE_SIZE);
        for (int i=0; i<partnersToProcess; i++) {
            if (haveValidPartnerKeyList) {
                partnerKeySubList.add(partnerKeyList.get(i));
            }
            if (partnerKeySubList.size() == MAX_IN_CLAUSE_SIZE || i+1 == partnersToProcess) {
                // Set up the User info. to process
                boolean haveValidUserKeyList = false;
                int usersToProcess = 1;
                // A null or empty user list runs one pass with no user clause, so the query is
                // then filtered by partner key only, or not at all if that list is empty too.
                if ((userKeyList != null) && (userKeyList.size() > 0)) {
                    usersToProcess = userKeyList.size();
                    haveValidUserKeyList = true;
                }
                ArrayList userKeySubList = new ArrayList/*<Long>*/(MAX_IN_CLAUSE_SIZE);
                for (int j=0; j<usersToProcess; j++) {
                    if (haveValidUserKeyList) {
                        userKeySubList.add(userKeyList.get(j));
                    }
                    if (userKeySubList.size() == MAX_IN_CLAUSE_SIZE || j+1 == usersToProcess) {
                        // Construct the subqueries:
                        // If either list is empty, don't add it as a where clause.
                        IDsQuery dsQuery1 = null;
                        IDsQuery dsQuery2 = null;
                        if (userKeySubList.size() > 0) {
                            dsQuery1 = QueryHelper.newWhereClause("AssignedToUserKey", DsQueryOperators.EQUALS, userKeySubList);
                        }
                        if (partnerKeySubList.size() > 0) {
                            dsQuery2 = QueryHelper.newWhereClause("AssignedPartnerKey", DsQueryOperators.EQUALS, partnerKeySubList);
                        }
                        IDsQuery dsQuery = null;
                        if (dsQuery1 != null && dsQuery2 != null) {
                            dsQuery = QueryHelper.joinWhereClauses(dsQuery1, DsQueryOperators.AND, dsQuery2);
                        } else if (dsQuery1 != null) {
                            dsQuery = dsQuery1;
                        } else if (dsQuery2 != null) {
                            dsQuery = dsQuery2;
                        }

                        // Now process this subset
                        DataContext dataContext = new DataContext();
                        ArrayList sortDefinitions = null;
                        UserXPartnerAssignmentListBean userXPartnerAssignmentListBean =
                            getUserXPartnerAssignmentList(
                                dataContext, dsQuery, sortDefinitions);
                        // Merging mirrors the node finder: the first chunk's bean is returned and
                        // the rest are appended to it.
                        if (returnBean == null) {
                            returnBean = userXPartnerAssignmentListBean;
                        } else {
                            // Append the beans of this chunk one at a time.
                            ListIterator iter = userXPartnerAssignmentListBean.getIterator();
                            while (iter.hasNext()) {
                                UserXPartnerAssignmentBean bean = (UserXPartnerAssignmentBean)iter.next();
                                try {
                                    returnBean.add(bean);
                                } catch (ICCException e) {
                                    throw new ProfileMgrException(e);
                                }
                            }

                        }
                        // Clear out the sublist for reuse:
                        userKeySubList.clear();
                    }
                }

                // Clear out the sublist for reuse:
                partnerKeySubList.clear();
            }
        }
        return returnBean;
    }


    /**
     * Works out the manager flag and keys from the contact helper, then builds the same partner
     * filter as the User overload.
     */
    public IDsQuery getUserXPartnerAssignmentsSubQuery( String joinElementName
                                                              , IRdUserContactHelper user )
    throws ProfileMgrException {
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies" );
            boolean isManager = iUserSecurityPolicies.isManager( user );
            Long userKey = user.getDataBean().getUserKey();
            Long usersPartnerKey = user.getDataBean().getPartnerKey();

            return getUserXPartnerAssignmentsSubQuery(joinElementName
                                                      , isManager, userKey, usersPartnerKey);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }


    /**
     * Same as the helper overload, but reads the keys through the user bean of the authenticated
     * user.
     */
    public IDsQuery getUserXPartnerAssignmentsSubQuery( String joinElementName
                                                              , User user )
    throws ProfileMgrException {
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies" );
            boolean isManager = iUserSecurityPolicies.isManager( user );
            Long userKey = user.getUserBean().getUserKey();
            Long usersPartnerKey = user.getUserBean().getPartnerKey();

            return getUserXPartnerAssignmentsSubQuery(joinElementName
                                                      , isManager, userKey, usersPartnerKey);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }


    /*
    Construct an imbeadable sub-query/where clause to be attached to the partner
    list query.
    */
    protected IDsQuery getUserXPartnerAssignmentsSubQuery(String joinElementName
            , boolean isManager, Long userKey, Long usersPartnerKey) {

        // Manager: links joinElementName to AssignedPartnerKey of NodeXPartnerAssignment rows
        // whose NodePartnerKey is the user's node. Other users: the same link through
        // UserXPartnerAssignment rows whose AssignedToUserKey is the user.
        IDsQuery subquery = null;
        if (isManager) {
            IDsQuery partnerQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, usersPartnerKey);
            subquery = QueryHelper.newSubQuery(joinElementName, "NodeXPartnerAssignment", "AssignedPartnerKey", partnerQuery);
        } else {
            IDsQuery userQuery = QueryHelper.newWhereClause("AssignedToUserKey", DsQueryOperators.EQUALS, userKey);
            subquery = QueryHelper.newSubQuery(joinElementName, "UserXPartnerAssignment", "AssignedPartnerKey", userQuery);
        }

        return subquery;
    }



    /**
     * Returns the number of accounts this user is capable of assigning.
     * If the user is a manager, it will return Integer.MAX_VALUE.
     * Otherwise, it will find out how many accounts this user currently has assigned and
     * determine if they are over their max-number of assignable accounts.
     *
     * Return value: If the userover the limit, it will return a negative number.
     *               otherwise, it will return the number of assignable accounts.
     */
    public int getNumAccountsAssignable(IRdUserContactHelper user) throws ProfileMgrException{
        // Returns Integer.MAX_VALUE for managers or when MaxAccounts is null, otherwise
        // MaxAccounts minus the user's current row count; example: limit 10 with 12 rows gives -2.
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObject( IUserSecurityPolicies.class );
            boolean repOverMaxAccountLimit = false;
            boolean isManager = iUserSecurityPolicies.isManager( user );
            if (isManager) {
                return Integer.MAX_VALUE;
            }

            // Get the number of accounts assigned to this rep:
            ArrayList userKeyList = new ArrayList();
            userKeyList.add(user.getDataBean().getUserKey());
            UserXPartnerAssignmentListBean userXPartnerAssignmentListBean =
                getUserXPartnerAssignmentList(userKeyList, null);
            // All of the user's rows are counted because the lookup is given a null partner list
            // and so has no partner filter.
            int noCurrentAssignments = userXPartnerAssignmentListBean.getCount();

            int maxAccount = (user.getDataBean().getMaxAccounts()==null ?
                              Integer.MAX_VALUE : user.getDataBean().getMaxAccounts().intValue());
            // An explicit MaxAccounts equal to Integer.MAX_VALUE is treated as no limit, the same
            // as null.
            if (maxAccount == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (maxAccount - noCurrentAssignments);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Same as getNumAccountsAssignable(IRdUserContactHelper user) except with a User argument
     * instead of the IRdUserContactHelper
     */
    public int getNumAccountsAssignable(User user) throws ProfileMgrException{
        // Same calculation as the helper overload, reading user key and MaxAccounts through
        // getUserBean(); example: limit 5 with 2 rows gives 3.
        try {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObject( IUserSecurityPolicies.class );
            boolean repOverMaxAccountLimit = false;
            boolean isManager = iUserSecurityPolicies.isManager( user );
            if (isManager) {
                return Integer.MAX_VALUE;
            }

            // Get the number of accounts assigned to this rep:
            ArrayList userKeyList = new ArrayList();
            userKeyList.add(user.getUserBean().getUserKey());
            UserXPartnerAssignmentListBean userXPartnerAssignmentListBean =
                getUserXPartnerAssignmentList(userKeyList, null);
            int noCurrentAssignments = userXPartnerAssignmentListBean.getCount();

            int maxAccount = (user.getUserBean().getMaxAccounts()==null ?
                              Integer.MAX_VALUE : user.getUserBean().getMaxAccounts().intValue());
            if (maxAccount == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (maxAccount - noCurrentAssignments);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }


    //================================
    //  UserXPartnerAssignment Cache
    //================================
    protected Set getAssignmentsCache(Long userKey) {
        // A null key means the current session user, so each of these three cache methods works on
        // the caller's own entry by default.
        if (userKey == null) {
            userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        }
        // Reads from the current session, so an entry cached in another session is never seen
        // here.
        Set s = (Set)
        SelnoliaAppEnv.getCurrentSession().getAttribute(PARTNER_ASSIGNMENTS+userKey);
        log.debug("Getting CSR ASssignments from Cache: "+s);
        return s;
    }

    /**
     * Synchronized on this instance so the read of the previous set and the write of the new one
     * happen as one step for callers sharing the instance.
     */
    protected synchronized Set cacheAssignments(Long userKey, Set partnerKeys) {
        if (userKey == null) {
            userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        }
        // The previous set is returned so flushCache can hand back what was cached before.
        Set oldCache = getAssignmentsCache(userKey);
        SelnoliaAppEnv.getCurrentSession().setAttribute(PARTNER_ASSIGNMENTS+userKey, partnerKeys);
        return oldCache;
    }

    /**
     * Replaces the user's cached set with null and returns the old one, so the next
     * getAccountsAssignedTo call runs the lookup again.
     */
    public Set flushCache(Long userKey) {
        if (userKey == null) {
            userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        }
        return cacheAssignments(userKey, null);
    }



    //=======================================
    //  NodeXPartnerAssignment Caching Stuff
    //=======================================
    /**
     * This method builds a cache that looks something like:
     * HashMap<Long, Set/Long>>.  The Hash is keyed off of the NodeKey and has
     * as its value a HashSet containing of the AssignedPartnersKeys.
     */
    protected HashMap/*<Long, Set/Long>>*/ buildNewNodeXPartnerAssignmentsCache()
    throws ProfileMgrException {
        // Loads every node assignment row and groups the rows by node into a map of node key to
        // set of assigned partner keys.
        try {
            HashMap/*<Long, Set<Long>>*/ newCache = new HashMap/*<Long, Set<Long>>*/();

            LightWeightNodeXPartnerAssignmentListBean list =
                (LightWeightNodeXPartnerAssignmentListBean) OMWrapper.getObject(LightWeightNodeXPartnerAssignmentListBean.class);
            // The sort by NodePartnerKey matters: the loop below only opens a new set when the
            // node key changes from the previous row, so rows for one node must arrive together.
            list.addSort("NodePartnerKey", true);

            DataContext context = new DataContext();
            // The map serves all nodes and every reader, so the restore is run with access checks
            // turned off rather than filtered by the current user.
            context.disableAccessCheck();
            context.setMaxResults(-1);

            list.restore(context, null);

            // currentNodeKey holds the previous row's node key; the -1 start is what the first
            // row's key is compared against.
            Long currentNodeKey = new Long(-1);
            Set/*<Long>*/ assignedNodes = null;
            ListIterator iter = list.getIterator();
            while (iter.hasNext()) {
                LightWeightNodeXPartnerAssignmentBean assignment =
                    (LightWeightNodeXPartnerAssignmentBean)iter.next();
                Long nodePartnerKey = assignment.getNodePartnerKey();
                // Example: rows (3,100), (3,101), (7,100) in order give a new set at 3, both
                // partners added to it, then a new set at 7.
                if (!currentNodeKey.equals(nodePartnerKey)) {
                    assignedNodes = new HashSet/*<Long>*/();
                    newCache.put(nodePartnerKey, assignedNodes);
                    currentNodeKey = nodePartnerKey;
                }
                assignedNodes.add(assignment.getAssignedPartnerKey());
            }
            return newCache;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Returns the node-to-partners map from the session or the global cache, building and storing
     * it on first use; both stores are read lazily and rebuilt only after invalidation.
     */
    protected HashMap getNodeXAssignmentsCache()
    throws ProfileMgrException {

        HashMap/*<Long, Set<Long>>*/ cache = null;
        // The preference is read on every call and defaults to false, which selects the global
        // cache.
        boolean useSessionCaching =
            LegacyPreferences.getBoolean("C3_ProfileManager.useSessionCaching", false);

        // Depending on the preference, we either want to cache these mappings at the session level
        // or in the global level.
        if ( useSessionCaching ) {
            // Session mode keeps one map per session, built from the full table the first time the
            // session asks.
            SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
            cache = (HashMap/*<Long, Set<Long>>*/)session.getAttribute(NODE_X_PARTNER_ASSIGNMENTS_SESSION_CACHE_KEY);
            if (cache==null) {
                cache = buildNewNodeXPartnerAssignmentsCache();
                session.setAttribute(NODE_X_PARTNER_ASSIGNMENTS_SESSION_CACHE_KEY, cache);
            }
        } else {
            // Global caching:
            cache = getNodeXPartnerAssignmentCache();
            // A missing global entry, including one just removed by invalidation, causes a full
            // rebuild from storage.
            if (cache==null) {
                cache = buildNewNodeXPartnerAssignmentsCache();
                setNodeXPartnerAssignmentCache(cache);
            }
        }
        return cache;
    }

    /**
     * Drops the node map from whichever store the preference currently selects; the next
     * getNodeXAssignmentsCache call rebuilds it.
     */
    protected void invalidateNodeXAssignmentsCache() throws ProfileMgrException {
        boolean useSessionCaching =
            LegacyPreferences.getBoolean("C3_ProfileManager.useSessionCaching", false);

        // Depending on the preference, we either want to cache these mappings at the session level
        // or in the global level.
        if ( useSessionCaching ) {
            // In session mode only the current session's map is removed; maps held by other
            // sessions are left in place.
            SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
            session.removeAttribute(NODE_X_PARTNER_ASSIGNMENTS_SESSION_CACHE_KEY);
        } else {
            // Global caching:
            setNodeXPartnerAssignmentCache(null);
        }

    }


    /**
     * Stores the map in the global cache, or removes the entry when given null;
     * invalidateNodeXAssignmentsCache uses the null case.
     */
    protected void setNodeXPartnerAssignmentCache(HashMap/*<Long, Set/Long>>>*/ nodeXPartnerAssignmentCache) {

        log.debug ( "> setNodeXPartnerAssignmentCache" );

        GlobalCache cache = GlobalCacheManager.getGlobalCache();

        // Passing null removes the key instead of storing a null value, so
        // getNodeXPartnerAssignmentCache then finds no entry.
        if ( nodeXPartnerAssignmentCache == null ) {
            cache.remove( NODEX_PARTNERASSIGNMENT_CACHE );
        } else {
            cache.store( NODEX_PARTNERASSIGNMENT_CACHE, nodeXPartnerAssignmentCache );
        }

        log.debug ( "< setNodeXPartnerAssignmentCache" );
    }


    /**
     * Reads the global entry and casts it to a map; null means nothing is stored and tells the
     * caller to rebuild.
     */
    protected HashMap/*<Long, Set/Long>>>*/ getNodeXPartnerAssignmentCache()
    {

        log.debug ( "> getNodeXPartnerAssignmentCache" );

        GlobalCache cache = GlobalCacheManager.getGlobalCache();

        HashMap/*<Long, Set<Long>>*/ nodeXPartnerAssignmentCache =
            (HashMap/*<Long, Set/Long>>>*/)cache.get( NODEX_PARTNERASSIGNMENT_CACHE );

        log.debug ( "< getNodeXPartnerAssignmentCache" );

        return nodeXPartnerAssignmentCache;
    }


}
