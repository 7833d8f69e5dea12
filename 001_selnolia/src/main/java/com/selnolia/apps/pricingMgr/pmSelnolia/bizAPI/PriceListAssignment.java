/*
 * Keeps the price lists assigned to a partner in step with the sharing of those lists down to its
 * descendants. updateAssignments loads the partner's active assignment rows and those of its
 * descendants, and indexes each row by its price list key and partner key. For each input header
 * it adds, updates or removes the partner's direct row. Sharing or unsharing raises or lowers a
 * share count on each descendant's row, creating or deleting INHERITED rows as needed. The edited
 * list beans are written by persist at the end, and then an event naming the changed partners is
 * requested. When the preference BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist is "1",
 * product entitlement records keyed by the price list key are updated along with the rows.
 * addPartner and removePartner replay every ancestor's sharable assignments onto a partner and its
 * descendants.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PricingEventProducer;
import com.selnolia.bean.simple.IDataPartnerXProductEntitlement;
import com.selnolia.bean.simple.IDataPriceListHeader;
import com.selnolia.bean.simple.IDataProductEntitlement;
import com.selnolia.bean.simple.IDataProductEntitlementItem;
import com.selnolia.bean.simple.PartnerXProductEntitlementBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementItemBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.PriceListHeaderExtBean;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.PriceListHeaderListExtBean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListAssignment implements IPriceListAssignment {

    /**
     * Joins a price list key and a partner key into one map key, so price list 12 and partner 7
     * give "12_7". The index builder and every lookup must join the keys the same way, or lookups
     * miss.
     */
    private static final String delim = "_";

    private static final Logger LOG = LogManager.getLogger(PriceListAssignment.class);

    /**
     * Operation codes that tell changePriceListInheritance whether to share ancestor lists to the
     * partner subtree or withdraw them.
     */
    private static final int ADD = 1;
    private static final int REMOVE = 2;

    /**
     * Returns every row for one partner whose pricing status is PRICING_ACTIVE, whether direct or
     * inherited. The bean comes from OMWrapper and is filled by restore with this where-clause.
     * Both result limits are set to -1, the same as in the list overload.
     */
    public static UserPriceListListBean getPriceListAssignments(Long partnerKey) throws ICCException {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        IDsQuery query = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, PricingEngineConstants.PRICING_ACTIVE);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "PartnerKey", DsQueryOperators.EQUALS, partnerKey);
        UserPriceListListBean userPriceLists = (UserPriceListListBean) OMWrapper.getObjectByName(UserPriceListListBean.class.getName());
        userPriceLists.restore(dc, query);
        return userPriceLists;
    }

    /**
     * Runs the same query for several partners at once, passing the whole key list as the EQUALS
     * value for PartnerKey. A null or empty list returns the new bean without running restore, so
     * there is no query with an empty key list.
     */
    public static UserPriceListListBean getPriceListAssignments(ArrayList partnerKeys) throws ICCException {
        UserPriceListListBean userPriceLists = (UserPriceListListBean) OMWrapper.getObjectByName(UserPriceListListBean.class.getName());

        if (null == partnerKeys || 0 == partnerKeys.size()) {
            return userPriceLists;
        }
        DataContext dc = new DataContext();
        IDsQuery query = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, PricingEngineConstants.PRICING_ACTIVE);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "PartnerKey", DsQueryOperators.EQUALS, partnerKeys);
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        userPriceLists.restore(dc, query);
        return userPriceLists;
    }

    /**
     * Applies each input header's checked flag to the partner. Null input or a null partner key
     * does nothing. For example, header 12 checked with no "12_7" row goes to addAssignment;
     * checked with that row goes to updateAssignment; unchecked with the row goes to
     * removeAssignment; unchecked without it is skipped.
     */
    public static void updateAssignments(PriceListHeaderListExtBean input, Long partnerKey) throws ICCException {
        if (null == input || null == partnerKey) {
            return;
        }

        // The partner rows and descendant rows are loaded and indexed once. Every helper edits
        // these same bean objects, so the two persist calls below write all of the changes
        // together.
        UserPriceListListBean partnerPriceList = getPriceListAssignments(partnerKey);
        HashMap assignments = createHashMapForAssignments(partnerPriceList);
        ArrayList childrenKeys = getChildrenKeys(partnerKey);
        UserPriceListListBean childrenPriceLists = getPriceListAssignments(childrenKeys);
        HashMap childrenAssignments = createHashMapForAssignments(childrenPriceLists);
        // tmpFlag holds each helper's report of whether any descendant row changed, and
        // childrenChanged ORs those reports together. partnerChanged is set only when a row of the
        // partner itself is added or removed.
        boolean tmpFlag = false, childrenChanged = false, partnerChanged = false;
        Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        for (Enumeration e = input.getPriceListHeaderVector().elements();
                e.hasMoreElements(); ) {
            PriceListHeaderExtBean inputBean = (PriceListHeaderExtBean) e.nextElement();
            if (inputBean == null) {
                continue;
            }

            Long priceListKey = inputBean.getPriceListKey();
            if (priceListKey == null) {
                continue;
            }

            // Uses the same key format as createHashMapForAssignments, so it finds the partner's
            // existing row for this list, if there is one.
            UserPriceListBean assignment = (UserPriceListBean) assignments.get(priceListKey.toString() + delim + partnerKey.toString());
            // A checked header that already has a row only has its type and sharing revised. This
            // path never sets partnerChanged, so the partner is named in the event only if some
            // other header was added or removed.
            if (inputBean.getChecked() == true) {
                if (assignment != null) {
                    tmpFlag = updateAssignment(assignment,
                            inputBean.isSharable(),
                            childrenAssignments, childrenKeys,
                            childrenPriceLists);
                    childrenChanged = childrenChanged || tmpFlag;
                    // Set after updateAssignment, so the row records the current user even when
                    // neither its type nor its sharing changed.
                    assignment.setUpdatedBy(userKey);
                } else {
                    tmpFlag = addAssignment(partnerPriceList, inputBean,
                            partnerKey,
                            childrenAssignments, childrenKeys,
                            childrenPriceLists);
                    partnerChanged = true;
                    childrenChanged = childrenChanged || tmpFlag;
                }
            } else {
                if (assignment != null) {
                    tmpFlag = removeAssignment(assignment,
                            childrenAssignments, childrenKeys,
                            childrenPriceLists);
                    partnerChanged = true;
                    childrenChanged = childrenChanged || tmpFlag;
                }
            }
        }

        // The partner list is persisted on every call because updateAssignment can edit rows
        // without raising partnerChanged. The descendant list is persisted only when a helper
        // reported a change.
        partnerPriceList.persist();
        if (childrenChanged) {
            childrenPriceLists.persist();
        }

        // When the partner manager reports this partner as the anonymous-user partner,
        // resetCutomerTypeAndCurrency runs after the assignments are written.
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)
                OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
        if (iPartnerMgrAPI.isAnonymousUserPartner(partnerKey)) {
            APIPriceListAttribute.resetCutomerTypeAndCurrency(partnerKey);
        }

        // The event names the partner only if one of its own rows was added or removed. When any
        // descendant row changed, it names every descendant key, not only the changed ones. No
        // event is requested when the list is empty.
        ArrayList allChangedPartners = new ArrayList();
        if (partnerChanged) {
            allChangedPartners.add(partnerKey);
        }
        if (childrenChanged) {
            allChangedPartners.addAll(childrenKeys);
        }
        if (allChangedPartners.size() > 0) {
            LOG.debug("updateAssignments about to request event creation");
            PricingEventProducer eventProd = new PricingEventProducer();
            eventProd.createEvent(3, allChangedPartners);
        }
    }

    /**
     * Turns each descendant lookup result's code into a Long and skips null entries.
     * changePriceListInheritance appends the partner's own key to this list afterwards.
     */
    public static ArrayList getChildrenKeys(Long partnerKey) throws ICCException {
        ArrayList childrenKeys = new ArrayList();
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)
                OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
        Vector v = iPartnerMgrAPI.getVectorOfDescendantLookupResults(partnerKey);
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            LookupResult lr = (LookupResult) e.nextElement();
            if (lr == null) {
                continue;
            }
            childrenKeys.add(new Long(lr.getCode()));
        }
        return childrenKeys;
    }

    /**
     * Returns null for a null key. Otherwise it returns the ancestor codes, leaving out any entry
     * equal to the partner itself, so ancestors 1, 3 and 7 for partner 7 give [1, 3]. The key is
     * compared through intValue, so it is cut to int before the comparison.
     */
    public static ArrayList getParentKeys(Long partnerKey) throws ICCException {
        if (partnerKey == null) {
            return null;
        }

        ArrayList parentKeys = new ArrayList();
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)
                OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
        Vector v = iPartnerMgrAPI.getVectorOfAncestorLookupResults(partnerKey);

        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            LookupResult lr = (LookupResult) e.nextElement();
            if (lr == null) {
                continue;
            }
            if (partnerKey.intValue() != lr.getCode()) {
                parentKeys.add(new Long(lr.getCode()));
            }
        }
        return parentKeys;
    }

    /**
     * Indexes rows by price list key and partner key, and a null list gives an empty map. When two
     * rows share a key, the later one replaces the earlier. The map is built once, so rows added
     * to the list afterwards are not entered into it.
     */
    private static HashMap createHashMapForAssignments(UserPriceListListBean partnerPriceList) {
        HashMap assignments = new HashMap();
        if (null == partnerPriceList) {
            return assignments;
        }

        UserPriceListBean item;

        ListIterator iter = partnerPriceList.getIterator();
        while (iter.hasNext()) {
            item = (UserPriceListBean) iter.next();
            assignments.put(item.getPriceListKey().toString() + delim + item.getPartnerKey().toString(), item);
        }
        return assignments;
    }

    /**
     * Builds a new DIRECT, active row for the partner and price list, takes its sharable flag from
     * the input, and stamps the current user as creator, updater and owner. The row is appended to
     * the partner list and is written when updateAssignments persists it. Returns true only if the
     * header is sharable and some child row was created or incremented.
     */
    private static boolean addAssignment(UserPriceListListBean partnerPriceList,
                                         PriceListHeaderExtBean inputBean,
                                         Long partnerKey, HashMap childrenAssignments,
                                         ArrayList childrenKeys,
                                         UserPriceListListBean childrenPriceLists) throws ICCException {
        boolean childrenChanged = false, partnerChanged = false;
        if (inputBean == null) {
            return childrenChanged;
        }

        Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();

        UserPriceListBean assignment = (UserPriceListBean) OMWrapper.getObject(UserPriceListBean.class);
        assignment.setAssignType(PricingEngineConstants.DIRECT);
        assignment.setPartnerKey(partnerKey);
        assignment.setPriceListKey(inputBean.getPriceListKey());
        assignment.setSharable(new Boolean(inputBean.isSharable()));
        assignment.setCreatedBy(userKey);
        assignment.setUpdatedBy(userKey);
        assignment.setOwnedBy(userKey);
        assignment.setPricingStatus(PricingEngineConstants.PRICING_ACTIVE);
        assignment.setActiveFlag("Y");
        partnerPriceList.add(assignment);

        // When the preference is "1", this block makes sure an entitlement keyed by the price list
        // key exists, then links the partner to it unless a link already exists. Any exception
        // inside the block, including the ones the inner catches rethrow, is wrapped in a new
        // ICCException. Sharing to the children below is then skipped.
        try {
            String createEntitlement =
                    LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
            if (createEntitlement.compareToIgnoreCase("1") == 0) {
                // Prefers the header data already held by the input bean. If there is none, the
                // header is loaded by its price list key so that its name, dates, supplier and
                // storefront can be copied.
                IDataPriceListHeader h = (IDataPriceListHeader) inputBean.getDataBean();
                if (h == null) {
                    h = (IDataPriceListHeader) OMWrapper.getObject(PriceListHeaderBean.class);
                    h.setPriceListKey(inputBean.getPriceListKey());
                    h.restore(null, null);
                }
                IDataProductEntitlement entitlement =
                        (IDataProductEntitlement) OMWrapper.getObject(
                                ProductEntitlementBean.class);
                entitlement.setProductEntitlementKey(inputBean.getPriceListKey());
                DataContext dc = new DataContext();
                // Access checks are turned off on this context, which is reused for the
                // entitlement restore and persist, the item persist and the partner-link restore.
                dc.disableAccessCheck();
                try {
                    entitlement.restore(dc, null);
                } catch (NoDataFoundException ex) {
                    entitlement.setCreatedBy(userKey);
                    entitlement.setUpdatedBy(userKey);
                    entitlement.setOwnedBy(userKey);
                    entitlement.setProductEntitlementKey(inputBean.getPriceListKey());
                    entitlement.setName(h.getName());
                    entitlement.setStartDate(h.getStartDateActive());
                    entitlement.setEndDate(h.getEndDateActive());
                    entitlement.setSupplierKey(h.getSupplierKey());
                    entitlement.setStorefrontKey(h.getStorefrontKey());
                    entitlement.setActiveStatus(new Long(1));
                    entitlement.persist(dc);
                    // Every new entitlement gets one item whose source key is the price list key
                    // written as a string.
                    IDataProductEntitlementItem item =
                            (IDataProductEntitlementItem) OMWrapper.getObject(
                                    ProductEntitlementItemBean.class);
                    item.setCreatedBy(userKey);
                    item.setUpdatedBy(userKey);
                    item.setOwnedBy(userKey);
                    item.setProductEntitlementKey(inputBean.getPriceListKey());
                    item.setProductEntitlementItemSourceKey(inputBean.getPriceListKey().toString());
                    item.setSourceType(new Long(0));
                    item.setSequenceId(new Long(0));
                    item.setInclusionFlag(new Long(1));
                    item.persist(dc);
                } catch (ICCException ex) {
                    throw ex;
                }
                // The partner link is looked up by entitlement key and partner key. Only when it
                // is missing is a link added, carrying the header's supplier key and the input's
                // sharable flag.
                IDataPartnerXProductEntitlement ass =
                        (IDataPartnerXProductEntitlement) OMWrapper.getObject(
                                PartnerXProductEntitlementBean.class);
                ass.setProductEntitlementKey(inputBean.getPriceListKey());
                ass.setPartnerKey(partnerKey);
                try {
                    ass.restore(dc, null);
                } catch (NoDataFoundException ex) {
                    inputBean.isSharable();
                    ProductEntitlementAssignment.addPartnerProductEntitlementAssignment(partnerKey,
                            inputBean.getPriceListKey(),
                            h.getSupplierKey(),
                            inputBean.isSharable());
                    partnerChanged = true;
                } catch (ICCException ex) {
                    throw ex;
                }
            }
        } catch (Exception e) {
            throw new ICCException(e);
        }

        // Descendants receive the share only after the row and the entitlement work succeed,
        // because any failure above throws before this point.
        if (inputBean.isSharable() == true) {
            childrenChanged = shareAssignment(assignment, childrenAssignments,
                    childrenKeys, childrenPriceLists);
        }
        return childrenChanged;
    }

    /**
     * Acts only on rows whose type is null or DIRECT. Unchecking a list the partner holds only by
     * inheritance leaves the row as it is and returns false.
     */
    private static boolean removeAssignment(UserPriceListBean assignment,
                                            HashMap childrenAssignments,
                                            ArrayList childrenKeys,
                                            UserPriceListListBean childrenPriceLists) throws ICCException {
        boolean childrenChanged = false, partnerChanged = false;
        if (assignment == null) {
            return childrenChanged;
        }

        if (assignment.getAssignType() == null ||
                assignment.getAssignType().compareTo(PricingEngineConstants.DIRECT) == 0) {
            // A sharable direct row first takes one share away from each descendant, before the
            // partner's own row is demoted or deleted.
            if (assignment.getSharable() != null &&
                    assignment.getSharable().booleanValue() == true) {
                childrenChanged = unshareAssignment(assignment, childrenAssignments,
                        childrenKeys, childrenPriceLists);
            }
            // While an ancestor still shares this list to the partner, the row is kept as
            // INHERITED and not sharable rather than deleted. So a share count of 1 demotes the
            // row, and a count of 0 or null deletes it.
            if (assignment.getShareCount() != null &&
                    assignment.getShareCount().longValue() > 0) {
                assignment.setAssignType(PricingEngineConstants.INHERITED);
                assignment.setSharable(new Boolean(false));
            } else {
                assignment.delete();
                partnerChanged = true;
            }
            // When the preference is "1", the entitlement is loaded to get its supplier key and
            // the partner's entitlement link is deleted, even if the row was only demoted.
            // Exceptions here are caught and not rethrown, so the assignment change stands
            // whatever happens in this block.
            try {
                String createEntitlement =
                        LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
                if (createEntitlement.compareToIgnoreCase("1") == 0) {
                    Long prKey = assignment.getPriceListKey();
                    Long partnerKey = assignment.getPartnerKey();

                    IDataProductEntitlement entitlement =
                            (IDataProductEntitlement) OMWrapper.getObject(
                                    ProductEntitlementBean.class);
                    DataContext dc = new DataContext();
                    dc.disableAccessCheck();
                    entitlement.setProductEntitlementKey(prKey);
                    entitlement.restore(dc, null);

                    ProductEntitlementAssignment.deletePartnerProductEntitlementAssignment(partnerKey, prKey,
                            entitlement.getSupplierKey());
                }
            } catch (Exception e) {
            }

        }
        return childrenChanged;
    }

    /**
     * Checking a list the partner holds by inheritance turns the row into a DIRECT one. After
     * that, only a change in the sharable flag does more: true to false unshares, false to true
     * shares, and an unchanged flag leaves the descendants alone and returns false.
     */
    private static boolean updateAssignment(UserPriceListBean assignment,
                                            boolean sharable,
                                            HashMap childrenAssignments,
                                            ArrayList childrenKeys,
                                            UserPriceListListBean childrenPriceLists) throws ICCException {
        boolean childrenChanged = false;
        boolean bUpdateEntitlement = false;
        if (assignment == null) {
            return childrenChanged;
        }
        if (assignment.getAssignType() != null &&
                assignment.getAssignType().compareTo(PricingEngineConstants.INHERITED) == 0) {
            assignment.setAssignType(PricingEngineConstants.DIRECT);
        }

        // A null sharable flag counts as not sharable, so setting sharable to true on such a row
        // goes down the share branch.
        boolean currentSharable = false;
        if (assignment.getSharable() != null) {
            currentSharable = assignment.getSharable().booleanValue();
        }

        // The preference value is compared to "1" ignoring case. The entitlement link's sharable
        // flag is updated only on the two branches where sharing actually changes.
        String createEntitlement = LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
        if (createEntitlement.compareToIgnoreCase("1") == 0) {
            bUpdateEntitlement = true;
        }
        // The flag is set before unshareAssignment runs. In both branches the descendant rows are
        // adjusted before the entitlement link is updated.
        if (currentSharable == true) {
            if (!sharable) {
                assignment.setSharable(new Boolean(sharable));
                childrenChanged = unshareAssignment(assignment, childrenAssignments,
                        childrenKeys, childrenPriceLists);
                if (bUpdateEntitlement) {
                    Long prKey = assignment.getPriceListKey();
                    Long partnerKey = assignment.getPartnerKey();
                    IDataProductEntitlement entitlement =
                            (IDataProductEntitlement) OMWrapper.getObject(
                                    ProductEntitlementBean.class);
                    entitlement.setProductEntitlementKey(prKey);
                    DataContext dc = new DataContext();
                    dc.disableAccessCheck();
                    try {
                        entitlement.restore(dc, null);
                        ProductEntitlementAssignment.updatePartnerProductEntitlementAssignment(partnerKey, prKey,
                                entitlement.getSupplierKey(), sharable);
                    } catch (ICCException ex) {
                        throw ex;
                    }
                }
            }
        } else if (sharable == true) {
            assignment.setSharable(new Boolean(sharable));
            childrenChanged = shareAssignment(assignment, childrenAssignments,
                    childrenKeys, childrenPriceLists);
            if (bUpdateEntitlement) {
                Long prKey = assignment.getPriceListKey();
                Long partnerKey = assignment.getPartnerKey();
                IDataProductEntitlement entitlement =
                        (IDataProductEntitlement) OMWrapper.getObject(
                                ProductEntitlementBean.class);
                entitlement.setProductEntitlementKey(prKey);
                DataContext dc = new DataContext();
                dc.disableAccessCheck();
                try {
                    entitlement.restore(dc, null);
                    ProductEntitlementAssignment.updatePartnerProductEntitlementAssignment(partnerKey, prKey,
                            entitlement.getSupplierKey(), sharable);
                } catch (ICCException ex) {
                    throw ex;
                }
            }
        }
        return childrenChanged;
    }

    /**
     * For each non-null key in childrenKeys, either creates an active INHERITED row with share
     * count 1, or adds one to the existing row's count, so 2 becomes 3 and null becomes 1. New
     * rows go into childrenPriceLists and are written when the caller persists. Returns true if
     * any non-null child key was processed.
     */
    private static boolean shareAssignment(UserPriceListBean assignment,
                                           HashMap childrenAssignments,
                                           ArrayList childrenKeys,
                                           UserPriceListListBean childrenPriceLists) throws ICCException {
        boolean childrenChanged = false;

        if (assignment == null) {
            return childrenChanged;
        }
        Long priceListKey = assignment.getPriceListKey();
        Long childKey = null, shareCount;
        UserPriceListBean childAssignment = null;
        Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        boolean toAssignEntitlement = false;
        // A preference read that fails is wrapped as ICCException before any child row is touched.
        try {
            String createEntitlement = LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
            if (createEntitlement.compareToIgnoreCase("1") == 0) {
                toAssignEntitlement = true;
            }
        } catch (Exception e) {
            throw new ICCException(e);
        }
        for (int i = 0; i < childrenKeys.size(); i++) {
            childKey = (Long) childrenKeys.get(i);
            if (childKey != null) {
                childAssignment = (UserPriceListBean)
                        childrenAssignments.get(priceListKey.toString() +
                                delim + childKey.toString());
                // New child rows get no sharable flag, so each key in childrenKeys receives its
                // own row rather than relying on sharing further down.
                if (childAssignment == null) {
                    childAssignment = (UserPriceListBean) OMWrapper.getObject(UserPriceListBean.class);
                    childAssignment.setAssignType(PricingEngineConstants.INHERITED);
                    childAssignment.setPartnerKey(childKey);
                    childAssignment.setPriceListKey(priceListKey);
                    childAssignment.setShareCount(new Long(1));
                    childAssignment.setCreatedBy(userKey);
                    childAssignment.setUpdatedBy(userKey);
                    childAssignment.setOwnedBy(userKey);
                    childAssignment.setPricingStatus(PricingEngineConstants.PRICING_ACTIVE);
                    childAssignment.setActiveFlag("Y");
                    childrenPriceLists.add(childAssignment);
                } else {
                    shareCount = childAssignment.getShareCount();
                    if (shareCount == null) {
                        shareCount = new Long(1);
                    } else {
                        shareCount = new Long(shareCount.longValue() + 1);
                    }
                    childAssignment.setShareCount(shareCount);
                    childAssignment.setUpdatedBy(userKey);
                }
                childrenChanged = true;
            }
        }
        return childrenChanged;
    }

    /**
     * Reverses shareAssignment for child rows that exist in the index. Each count drops by one, a
     * null count stays null, and the updater is stamped. The row is deleted only when its count is
     * null or at most 0 and its type is INHERITED. For example, an inherited row at 1 drops to 0
     * and is deleted, while a direct row at 1 drops to 0 and is kept. Child keys with no row are
     * skipped, and the method returns true if any row was touched.
     */
    private static boolean unshareAssignment(UserPriceListBean assignment,
                                             HashMap childrenAssignments,
                                             ArrayList childrenKeys,
                                             UserPriceListListBean childrenPriceLists) throws ICCException {
        boolean childrenChanged = false;
        if (assignment == null) {
            return childrenChanged;
        }
        boolean toRemoveEntitlement = false;
        try {
            String createEntitlement = LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
            if (createEntitlement.compareToIgnoreCase("1") == 0) {
                toRemoveEntitlement = true;
            }
        } catch (Exception e) {
            throw new ICCException(e);
        }
        boolean changed = false;
        Long priceListKey = assignment.getPriceListKey();
        Long childKey = null, shareCount;
        UserPriceListBean childAssignment = null;
        Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        for (int i = 0; i < childrenKeys.size(); i++) {
            childKey = (Long) childrenKeys.get(i);
            if (childKey != null) {
                childAssignment = (UserPriceListBean)
                        childrenAssignments.get(priceListKey.toString() +
                                delim +
                                childKey.toString());
                if (childAssignment != null) {
                    shareCount = childAssignment.getShareCount();
                    if (shareCount != null) {
                        shareCount = new Long(shareCount.longValue() - 1);
                        childAssignment.setShareCount(shareCount);
                    }
                    childAssignment.setUpdatedBy(userKey);
                    if ((shareCount == null || shareCount.longValue() <= 0) &&
                            (childAssignment.getAssignType() != null &&
                                    childAssignment.getAssignType().compareTo(PricingEngineConstants.INHERITED) ==
                                            0)) {
                        childAssignment.delete();
                    }
                    childrenChanged = true;
                }
            }
        }
        return childrenChanged;
    }

    /**
     * Gives the partner and its descendants one share of each sharable list held by its ancestors.
     */
    @Override
    public void addPartner(Long partnerKey) throws ICCException {
        changePriceListInheritance(partnerKey, ADD);
    }

    /**
     * Withdraws from the partner and its descendants the shares that come from its ancestors'
     * sharable lists.
     */
    @Override
    public void removePartner(Long partnerKey) throws ICCException {
        changePriceListInheritance(partnerKey, REMOVE);
    }

    /**
     * Reuses shareAssignment and unshareAssignment against one index of the subtree's rows, and
     * persists the subtree once at the end.
     */
    private static void changePriceListInheritance(Long partnerKey, int op) throws ICCException {
        // Propagates the Price List information of the parents
        // (recursively) to the partner (recursively to its children).
        // The partner itself is included in the children keys.

        ArrayList childrenKeys = getChildrenKeys(partnerKey);
        // With the partner added to the child keys, the same loop gives the partner itself its
        // inherited rows, or takes them away.
        childrenKeys.add(partnerKey);
        UserPriceListListBean childrenPriceLists = getPriceListAssignments(childrenKeys);
        HashMap childrenAssignments = createHashMapForAssignments(childrenPriceLists);

        boolean childrenChanged = false;
        UserPriceListListBean parentAssignments;
        UserPriceListBean assignment;
        // Each ancestor's active rows are loaded separately, and only its sharable rows are passed
        // on. A subtree row that already exists for list 12, under two ancestors that both share
        // it, is incremented twice on ADD.
        ArrayList parentKeys = getParentKeys(partnerKey);
        for (int i = 0; i < parentKeys.size(); i++) {
            Long parentKey = (Long) parentKeys.get(i);
            parentAssignments = getPriceListAssignments(parentKey);

            ListIterator iterator = parentAssignments.getIterator();
            while (iterator.hasNext()) {
                assignment = (UserPriceListBean) iterator.next();
                boolean sharable = false;
                if (assignment.getSharable() != null && assignment.getSharable().booleanValue() == true) {
                    sharable = true;
                }
                if (!sharable) {
                    continue;
                }

                // An op value other than ADD or REMOVE changes nothing. The |= keeps
                // childrenChanged true once any call has reported a change.
                if (op == ADD) {
                    childrenChanged |= shareAssignment(assignment,
                            childrenAssignments,
                            childrenKeys,
                            childrenPriceLists);
                } else if (op == REMOVE) {
                    childrenChanged |= unshareAssignment(assignment,
                            childrenAssignments,
                            childrenKeys,
                            childrenPriceLists);
                }
            }
        }

        if (childrenChanged) {
            childrenPriceLists.persist();
        }

        // The partner key is added on every call, so an event is always requested. Descendant keys
        // are added only when some row changed.
        ArrayList allChangedPartners = new ArrayList();
        allChangedPartners.add(partnerKey);
        if (childrenChanged) {
            allChangedPartners.addAll(childrenKeys);
        }

        if (allChangedPartners.size() > 0) {
            LOG.debug("removePartner about to request event creation");
            PricingEventProducer eventProd = new PricingEventProducer();
            eventProd.createEvent(3, allChangedPartners);
        }
    }
}
