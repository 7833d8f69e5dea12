/*
 * Handles price list administration behind IPriceList: creating, updating, duplicating and
 * deleting price list headers, bulk partner assignment, and writing each list's rule file. Most
 * methods get a bean through OMWrapper, set up a DataContext, call restore or persist, and wrap
 * any ICCException in PricingAdminException. Header changes pass name-uniqueness, duplicate-line
 * and supplier checks, in that order, before being persisted. PricingEventProducer then receives
 * the new header and, where available, the stored one. When the preference
 * BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist is 1, assignment changes also create
 * or remove product entitlements whose key is the price list key itself.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PriceListModCreatesDupLinesException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PriceListNameNotUniqueException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PriceListSupplierInvalid;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.priceListRules.PriceListRuleFileResolver;
import com.selnolia.bean.simple.DeletePriceListBean;
import com.selnolia.bean.simple.DuplicatePriceListBean;
import com.selnolia.bean.simple.IAccPriceListHeaderList;
import com.selnolia.bean.simple.IDataPartnerXProductEntitlement;
import com.selnolia.bean.simple.IDataPartnerXProductEntitlementList;
import com.selnolia.bean.simple.IDataProductEntitlement;
import com.selnolia.bean.simple.IDataProductEntitlementItem;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdPriceListAssignment;
import com.selnolia.bean.simple.IRdPriceListHeader;
import com.selnolia.bean.simple.IRdPriceListPartnerAssignmentList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PartnerXProductEntitlementBean;
import com.selnolia.bean.simple.PartnerXProductEntitlementListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceListAssignBean;
import com.selnolia.bean.simple.PriceListAssignmentListBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.bean.simple.PriceListPartnerAssignmentListBean;
import com.selnolia.bean.simple.PricelistSKUCountBean;
import com.selnolia.bean.simple.PricelistSKUOnlyBean;
import com.selnolia.bean.simple.PricelistSKUOnlyListBean;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementItemBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The only instance field is the resource bundle; every method builds its own beans, queries and
 * DataContext, so nothing carries over from one call to the next.
 */
public class PriceList implements IPriceList {

  /**
   * Written after every printed column, so the fixed-width columns from format are also
   * tab-delimited.
   */
  protected static final String SEPARATOR = "\t";
  /**
   * Number of underscores in the rule printed between the column titles and the header values.
   */
  protected static final int LINE_LENGTH = 232;

  protected static String PRICING_ADMIN_RESOURCE_BUNDLE = "com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle";

  /**
   * Loaded once per instance; it supplies both the messages of the exceptions thrown here and the
   * column titles printed by printHeader.
   */
  protected ResourceBundle rb = SelnoliaI18N.getBundle(PRICING_ADMIN_RESOURCE_BUNDLE);

  private static final Logger LOG = LogManager.getLogger(PriceList.class);

  public PriceList() {
  }

  /**
   * Creates and persists a new price list from the given header bean.
   *
   */
  public PriceListHeaderBean createPriceList(PriceListHeaderBean plhBean)
      throws PricingAdminException {
    // Name uniqueness is checked first, so a name clash is reported even when the supplier is also
    // missing or unknown.
    if (checkUniqueness(plhBean) == false) {
      throw new PriceListNameNotUniqueException(rb.getString("CMGT_E_PRICELIST_NAME_NOT_UNIQUE"));
    }

    // need to validate Supplier info supplied (has to be valid existing partner)
    validateSupplier(plhBean.getSupplierKey());

    try {
      // Storefront, ownership and audit fields are stamped here, overriding any values the caller
      // set; owner, creator and updater are all the current session's user.
      plhBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
      plhBean.setOwnedBy(getCurrentUserKey());
      plhBean.setCreatedBy(getCurrentUserKey());
      plhBean.setUpdatedBy(getCurrentUserKey());
      plhBean.setActiveFlag("Y");
      plhBean.setAccessKey(Long.valueOf(-1));

      plhBean.persist();
      // The caller's own bean instance is returned after persisting.
      return plhBean;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

  }

  @Override
  public PriceListHeaderBean getPriceListHeader(Long priceListKey) throws PricingAdminException {
    PriceListHeaderBean plhBean = null;
    try {
      // A fresh header bean is used for each call and only its key is set before restore; any
      // ICCException from restore reaches callers as PricingAdminException.
      plhBean = (PriceListHeaderBean) OMWrapper.getObject(PriceListHeaderBean.class);

      plhBean.setPriceListKey(priceListKey);
      plhBean.restore();
      return plhBean;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  public IRdPriceListPartnerAssignmentList getPriceListPartnerAssignments(IDsQuery query, String szSortBy, boolean bSortOrder, int iMaxResults, int iPaginationSize) throws PricingAdminException {

    PriceListPartnerAssignmentListBean list = null;
    try {
      list = (PriceListPartnerAssignmentListBean) OMWrapper.getObject(PriceListPartnerAssignmentListBean.class);
      // The sort is added to the list bean before restore so that it applies to the query.
      list.addSort(szSortBy, bSortOrder);
      DataContext context = new DataContext();

      // Only -1 is passed on to the context; any other iMaxResults leaves the DataContext default
      // in place, while the page size below is always applied.
      if (iMaxResults == -1) {
        context.setMaxResults(-1);
      }
      context.setNumPerPage(iPaginationSize);
      list.restore(context, query);
      return list;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  public PriceListHeaderBean updatePriceListHeader(PriceListHeaderBean plhBean) throws PricingAdminException {
    // The stored header is read before anything is persisted, so the event fired below gets both
    // the previous and the new state.
    PriceListHeaderBean oldHeaderBean = getPriceListHeader(plhBean.getPriceListKey());
    // The order of checks decides which error the caller sees. willCreateDuplicateLines throws its
    // own bad-data error when supplier or start date is null. A header with no supplier therefore
    // fails there, and validateSupplier's no-supplier message is never reached.
    if (checkUniqueness(plhBean) == false) {
      throw new PriceListNameNotUniqueException(rb.getString("CMGT_E_PRICELIST_NAME_NOT_UNIQUE"));
    }

    // check to see if modified values create "potential" duplicate pricelines
    if (willCreateDuplicateLines(plhBean) == true) {
      throw new PriceListModCreatesDupLinesException(rb.getString("CMGT_E_HEADER_CHANGES_CREATE_DUPLICATE_LINES"));
    }

    // need to validate Supplier info supplied (has to be valid existing partner)
    validateSupplier(plhBean.getSupplierKey());

    try {
      plhBean.setUpdatedBy(getCurrentUserKey());
      plhBean.persist(false);
      LOG.debug("updatePriceListHeader about to request event creation");
      PricingEventProducer eventProd = new PricingEventProducer();
      // Event type 4 gets the new header and the one read at the start; updatePriceLists fires the
      // same type for each changed header.
      eventProd.createEvent(4, plhBean, oldHeaderBean);
      return plhBean;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  @Override
  public void updatePriceLists(PriceListHeaderListBean inputList) throws PricingAdminException {
    // The keys of all incoming headers are gathered so that their stored versions can be read back
    // in a single query.
    ArrayList priceListKeys = new ArrayList();
    ListIterator priceListIter = inputList.getIterator();
    IDsQuery priceQuery;
    DataContext dc = new DataContext();
    while (priceListIter != null && priceListIter.hasNext()) {
      PriceListHeaderBean headerBean = (PriceListHeaderBean) priceListIter.next();
      priceListKeys.add(headerBean.getPriceListKey());
    }

    try {
      PriceListHeaderListBean existingList = (PriceListHeaderListBean) OMWrapper.getObject(PriceListHeaderListBean.class);

      // The stored rows are restored before inputList is persisted, so existingList keeps the
      // pre-update values that the events below need.
      priceQuery = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys);
      existingList.restore(dc, priceQuery);

      // verify that there are no duplicate names occurring in the currently
      // selected list
      if (checkUniquenessForList(inputList) == false) {
        // A name clash aborts before anything is stamped or persisted; this exception carries no
        // message, unlike the single-header update.
        throw new PricingAdminException();
      }

      priceListIter = inputList.getIterator();
      while (priceListIter != null && priceListIter.hasNext()) {
        PriceListHeaderBean bean = (PriceListHeaderBean) priceListIter.next();
        // Every incoming header is stamped with the current user before the batch persist.
        bean.setUpdatedBy(getCurrentUserKey());
      }

      // All headers are persisted together through the same DataContext used for the read.
      inputList.persist(dc);

      // fire events for this change
      priceListIter = inputList.getIterator();
      // Each input header is matched to its stored version by key, and only a matched pair fires
      // an event. For example, inputs with keys 10 and 11 of which only 10 was found fire one
      // event, for 10.
      while (priceListIter != null && priceListIter.hasNext()) {
        PricingEventProducer eventProd = new PricingEventProducer();
        PriceListHeaderBean inputBean = (PriceListHeaderBean) priceListIter.next();
        ListIterator existListIter = existingList.getIterator();
        while (existListIter != null && existListIter.hasNext()) {
          PriceListHeaderBean existBean = (PriceListHeaderBean) existListIter.next();
          if (inputBean.getPriceListKey().longValue() == existBean.getPriceListKey().longValue()) {
            // found a match we can fire event on
            eventProd.createEvent(4, inputBean, existBean);
            break;
          }
        }
      }
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  /**
   * The collected names become one query, and access checks and paging limits are lifted so that
   * every stored header with any of those names comes back.
   */
  protected boolean checkUniquenessForList(PriceListHeaderListBean list) throws PricingAdminException {
    PriceListHeaderListBean listBean = null;
    IDsQuery q;
    DataContext dc;
    ArrayList priceListNames = new ArrayList();
    String testName = null;
    ListIterator headIter;

    headIter = list.getIterator();
    while (headIter != null && headIter.hasNext()) {
      PriceListHeaderBean headBean = (PriceListHeaderBean) headIter.next();
      priceListNames.add(headBean.getName());
    }

    try {
      listBean = (PriceListHeaderListBean) OMWrapper.getObject(PriceListHeaderListBean.class);
      q = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, priceListNames);

      dc = new DataContext();
      dc.disableAccessCheck();
      dc.setMaxPaginatedResults(-1);
      dc.setNumPerPage(-1);
      listBean.restore(dc, q);
    } catch (NoDataFoundException ndfe) {
      // there are no matches, so this is a unique list
      return true;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    // Every returned row is compared against the input headers, and for each row the first input
    // whose name matches it case-insensitively decides whether that row is a clash. If no row
    // clashes, the list is reported as unique.
    ListIterator resultIter = listBean.getIterator();
    if (resultIter != null && resultIter.hasNext()) {
      while (resultIter.hasNext()) {
        PriceListHeaderBean resultBean = (PriceListHeaderBean) resultIter.next();
        testName = resultBean.getName();
        headIter = list.getIterator();
        while (headIter != null && headIter.hasNext()) {
          PriceListHeaderBean headBean = (PriceListHeaderBean) headIter.next();
          // Example: input key 5 named Retail, returned rows key 5 Retail and key 9 RETAIL. Row 5
          // meets input 5 and passes. Row 9 matches Retail ignoring case, and its key 9 differs
          // from 5, so false is returned.
          if (headBean.getName().equalsIgnoreCase(testName) == true) {
            // we have a match with the item passed in
            if (headBean.getPriceListKey().longValue() == resultBean.getPriceListKey().longValue()) {
              // match is ourselves, this row passes
              break;
            } else {
              // match is duplicate, and not ourselves -- return an error
              return false;
            }
          }
        }
      }

    } else {
      // there are no matches, so this is a unique list
      return true;
    }
    // default behavior if all else fails
    return true;
  }

  protected void deletePriceListHeader(Long priceListKey) throws PricingAdminException {

    try {
      // The header is restored, erased and then persisted; deletePriceList uses this when the
      // header is not found in the caller's list.
      PriceListHeaderBean plhBean = getPriceListHeader(priceListKey);
      plhBean.erase();
      plhBean.persist();
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
  }

  @Override
  public void deletePriceList(Long priceListKey) throws PricingAdminException {
    try {
      // All the work is done by configuring DeletePriceListBean and calling restore. This method
      // passes operation code 0, deletePriceListLines passes 2 and removeAllPartnerAssignments
      // passes 3. Unlike the two-argument deletePriceList, it neither calls those methods nor
      // fires an event.
      DeletePriceListBean deleteBean = new DeletePriceListBean();
      deleteBean.setPriceListKey(priceListKey);
      deleteBean.setDeleteOperation(Long.valueOf(0));
      deleteBean.restore(-1, false);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  public Long duplicatePriceList(Long priceListKey, boolean copyAssignments) throws PricingAdminException {
    Long newPriceListKey = null;
    try {
      DuplicatePriceListBean duplicateBean = new DuplicatePriceListBean();
      duplicateBean.setPriceListKey(priceListKey);

      // newPriceListKey first holds the copy-assignments flag, 1 or 0, and is then reused for the
      // key that the bean returns after restore.
      newPriceListKey = copyAssignments ? Long.valueOf(1) : Long.valueOf(0);
      duplicateBean.setAssignPriceListFlag(newPriceListKey);
      duplicateBean.setCreatedBy(getCurrentUserKey());
      duplicateBean.setOwnedBy(getCurrentUserKey());

      duplicateBean.restore(-1, false);
      // The new list's key is read back from the bean once restore has run; this is the value
      // returned to the caller.
      newPriceListKey = duplicateBean.getNewPriceListKey();

      if (copyAssignments) {
        // Entitlements are built for the new list's key, from the assignment rows found under that
        // key.
        duplicateProductEntitlements(newPriceListKey);
      }
      return newPriceListKey;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  /**
   * remove product entitlements
   *
   * @param pricelistKey
   * @return void
   */
  private void removeProductEntitlements(Long pricelistKey) throws PricingAdminException, ICCException {

    String createEntitlement = LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
    // The removal runs only when the preference equals 1, compared ignoring case; any other value
    // makes this a no-op.
    if (createEntitlement.compareToIgnoreCase("1") == 0) {

      IDataPartnerXProductEntitlementList ppe = (IDataPartnerXProductEntitlementList) OMWrapper.getObject(PartnerXProductEntitlementListBean.class);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      context.setMaxResults(-1);
      context.setNumPerPage(-1);

      // getProductEntitlement creates entitlements under the price list key itself, so this query
      // finds the partner links of this list's entitlement.
      final IDsQuery query = QueryHelper.newWhereClause("ProductEntitlementKey", DsQueryOperators.EQUALS, pricelistKey);

      ppe.restore(context, query);
      ListIterator li = ppe.getIterator();
      while (li.hasNext()) {
        IDataPartnerXProductEntitlement assignment = (IDataPartnerXProductEntitlement) li.next();
        // Rows are only marked inside the loop; the single persist afterwards applies all the
        // erasures through the same context.
        assignment.erase();
      }
      ppe.persist(context);
    }
  }

  /**
   * Duplicate product entitlements for pricelist assignments
   *
   * @param pricelistKey
   * @return void
   */
  private void duplicateProductEntitlements(Long pricelistKey) throws PricingAdminException, ICCException {

    String createEntitlement = LegacyPreferences.getString("BusinessRule.C3_Pricing.createEntitlementBasedOnPricelist");
    // create entitlement since the user has selected to do so
    if (createEntitlement.compareToIgnoreCase("1") == 0) {

      // Fetches or creates the entitlement whose key equals the price list key; its supplier is
      // then passed to every new partner link.
      IDataProductEntitlement entitlement = getProductEntitlement(pricelistKey);

      Long entitlementKey = entitlement.getProductEntitlementKey();

      Long supplierKey = entitlement.getSupplierKey();

      // pricelist assignments
      UserPriceListListBean list = null;
      try {
        list = (UserPriceListListBean) OMWrapper.getObject(UserPriceListListBean.class);
        DataContext context = new DataContext();
        context.setMaxResults(-1);
        context.setNumPerPage(-1);
        IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, pricelistKey);

        list.restore(context, query);
        ListIterator li = list.getIterator();
        while (li.hasNext()) {
          UserPriceListBean userPriceList = (UserPriceListBean) li.next();
          Long partnerKey = userPriceList.getPartnerKey();
          // A null sharable flag counts as false.
          Boolean sharable = userPriceList.getSharable();
          boolean isSharable = false;
          if (sharable != null) {
            isSharable = userPriceList.getSharable().booleanValue();
          }

          // Assignment rows without a partner key add no link.
          if (partnerKey != null) {
            // add partner product entitlement assignment
            addProductEntitlementAssignment(partnerKey, entitlementKey, supplierKey, isSharable);
          }
        }
      } catch (ICCException e) {
        throw new PricingAdminException(e);
      }
    }
  }

  /**
   * add product entitlement assignment
   *
   * @param partnerKey
   * @param entitlementKey
   * @param supplierKey
   * @param isSharable
   * @return void
   */
  private void addProductEntitlementAssignment(Long partnerKey, Long entitlementKey, Long supplierKey, boolean isSharable) throws PricingAdminException, ICCException {
    DataContext context = new DataContext();
    context.disableAccessCheck();

    IDataPartnerXProductEntitlement assignment;
    // The bean is keyed by entitlement and partner and restored to find an existing link; when one
    // is found it is left unchanged and nothing is added.
    assignment = (IDataPartnerXProductEntitlement) OMWrapper.getObject(PartnerXProductEntitlementBean.class);
    assignment.setProductEntitlementKey(entitlementKey);
    assignment.setPartnerKey(partnerKey);
    try {
      assignment.restore(context, null);
    } catch (NoDataFoundException ex) {
      // assignment does not exist; create it
      ProductEntitlementAssignment.addPartnerProductEntitlementAssignment(partnerKey, entitlementKey, supplierKey, isSharable);
    } catch (ICCException ex) {
      // Rethrown unchanged; the callers wrap it in PricingAdminException.
      throw ex;
    }
  }

  /**
   * Retrieve product entitlement. Create if does not exist
   *
   * @param pricelistKey
   * @return IDataProductEntitlement
   */
  private IDataProductEntitlement getProductEntitlement(Long pricelistKey) throws PricingAdminException, ICCException {
    DataContext context = new DataContext();
    context.disableAccessCheck();

    IDataProductEntitlement entitlement = null;

    PriceListHeaderBean header = null;

    Long userKey = getCurrentUserKey();
    try {
      // The header is loaded before the entitlement lookup so that its name, dates and supplier
      // are at hand if the entitlement has to be created.
      header = getPriceListHeader(pricelistKey);

      entitlement = (IDataProductEntitlement) OMWrapper.getObject(ProductEntitlementBean.class);
      entitlement.setProductEntitlementKey(pricelistKey);

      // When a row is found it is returned as stored; its fields are not refreshed from the
      // header.
      entitlement.restore(context, null);

    } catch (com.selnolia.api.dataservices.NoDataFoundException nde) {
      // product entitlement does not exist. Create it (with entitlement key = pricelistkey
      entitlement.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
      entitlement.setCreatedBy(userKey);
      entitlement.setUpdatedBy(userKey);
      entitlement.setOwnedBy(userKey);
      entitlement.setProductEntitlementKey(pricelistKey);
      // On the create path the entitlement copies the header's name, active dates and supplier,
      // and its status is set to 1.
      entitlement.setName(header.getName());
      entitlement.setStartDate(header.getStartDateActive());
      entitlement.setEndDate(header.getEndDateActive());
      entitlement.setSupplierKey(header.getSupplierKey());
      entitlement.setActiveStatus(Long.valueOf(1));
      entitlement.persist(context);

      // A single item is added under the same key, with the price list key as text for its source
      // key.
      IDataProductEntitlementItem item = (IDataProductEntitlementItem) OMWrapper.getObject(ProductEntitlementItemBean.class);

      item.setCreatedBy(userKey);
      item.setUpdatedBy(userKey);
      item.setOwnedBy(userKey);
      item.setProductEntitlementKey(pricelistKey);
      item.setProductEntitlementItemSourceKey(pricelistKey.toString());
      item.setSourceType(Long.valueOf(0));
      item.setSequenceId(Long.valueOf(0));
      item.setInclusionFlag(Long.valueOf(1));

      item.persist(context);
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
    return entitlement;
  }

  /**
   * Prints a price list header: column titles, an underscored line and the header content.
   */
  public void printPriceListHeader(Long priceListKey, PrintWriter pw) throws PricingAdminException {

    try {
      // The titles are written before the header is loaded, so a failed lookup still leaves the
      // title row in the writer.
      printHeader(SEPARATOR, pw);
      PriceListHeaderBean plh = getPriceListHeader(priceListKey);
      // The underscore rule is always LINE_LENGTH characters long.
      pw.println(getUnderScoredLine(LINE_LENGTH));
      printHeaderContent(plh, SEPARATOR, pw);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

  }

  void printHeaderContent(PriceListHeaderBean plh, String separator, PrintWriter pw) throws PricingAdminException {

    try {
      // Each value is padded or cut to its column width and followed by the separator, the last
      // column included; a trailing space then ends the row.
      pw.print(format(plh.getName(), 20) + separator);
      pw.print(format(plh.getDescription(), 40) + separator);
      // The start date is formatted by FormattingUtils first and then fitted to 12 characters; a
      // null date becomes a blank column through the String overload.
      pw.print(format(FormattingUtils.formatDate(plh.getStartDateActive()), 12) + separator);
      pw.print(format(FormattingUtils.formatDate(plh.getEndDateActive()), 12) + separator);
      pw.print(format(plh.getCurrencyCode(), 12) + separator);
      pw.print(format(APIPriceListAttribute.getVerticalMarket(plh.getVerticalKey()), 30) + separator);
      // The created-by column shows the partner name of the creating user; that lookup returns an
      // empty string on any failure, so the row is still printed.
      pw.print(format(getPartnerNameForUserKey(plh.getCreatedBy()), 20) + separator);
      // Which format overload runs depends on the declared type of getCreateDate.
      pw.print(format(plh.getCreateDate(), 12) + separator);
      pw.println(" ");
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

  }

  void printHeader(String separator, PrintWriter pw) {
    // The widths 20, 40, 12, 12, 12, 30, 20 and 12 match printHeaderContent so that titles and
    // values line up; the last title ends the line without a separator.
    pw.print(format(rb.getString("Name"), 20) + separator);
    pw.print(format(rb.getString("Description"), 40) + separator);
    pw.print(format(rb.getString("Starting Date"), 12) + separator);
    pw.print(format(rb.getString("Ending Date"), 12) + separator);
    pw.print(format(rb.getString("Currency"), 12) + separator);
    pw.print(format(rb.getString("Vertical Market"), 30) + separator);
    pw.print(format(rb.getString("Created By"), 20) + separator);
    pw.println(format(rb.getString("Created Date"), 12));

  }

  private Long getCurrentUserKey() {
    // Read from the current session on every call, so it reflects the user of the session at the
    // time the method runs.
    return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
  }

  public void deletePriceList(IAccPriceListHeaderList list, Long priceListKey) throws PricingAdminException {
    // The order is partner assignments and their entitlements first, then the lines, then the
    // header; a failure in either earlier step throws before the header is touched.
    removeAllPartnerAssignments(priceListKey);

    deletePriceListLines(priceListKey);

    try {
      boolean removed = false;
      // The list must be a PriceListHeaderListBean; any other type fails the cast, which the catch
      // below wraps like any other exception.
      IDataBeanIterator DI = (IDataBeanIterator) ((PriceListHeaderListBean) list).getIterator();
      while (DI.hasNext()) {
        IRdPriceListHeader header = ((IRdPriceListHeader) DI.next());

        if (header.getPriceListKey().equals(priceListKey)) {
          // When the caller's list holds this header, it is erased through the iterator and the
          // list persisted, keeping that list in step; the loop stops at the first match.
          DI.erase();
          ((PriceListHeaderListBean) list).persist();
          removed = true;
          break;
        }
      }
      if (!removed) {
        // Otherwise the header is restored and deleted by key.
        deletePriceListHeader(priceListKey);
      }
    } catch (Exception e) {
      // Catches Exception, so unchecked errors are wrapped as well.
      throw new PricingAdminException(e);
    }
  }

  @Override
  public void deletePriceListLines(Long priceListKey) throws PricingAdminException {
    try {
      DeletePriceListBean deleteBean = new DeletePriceListBean();
      deleteBean.setPriceListKey(priceListKey);
      // Same mechanism as deletePriceList(Long), here with operation code 2.
      deleteBean.setDeleteOperation(Long.valueOf(2));

      deleteBean.restore(-1, false);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  public void removeAllPartnerAssignments(Long priceListKey) throws PricingAdminException {
    try {
      // There are three steps in order: the bean call with operation code 3, entitlement removal
      // when the preference allows it, then an event. A failure in an earlier step throws before
      // the later ones run, so a failed removal fires no event.
      DeletePriceListBean deleteBean = new DeletePriceListBean();
      deleteBean.setPriceListKey(priceListKey);
      deleteBean.setDeleteOperation(Long.valueOf(3));

      deleteBean.restore(-1, false);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    try {
      // remove product entitlement for partner based on pricelist assignment

      removeProductEntitlements(priceListKey);

    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }

    // fire an unassign event for this change
    PriceListHeaderBean pricelistBean = null;
    try {
      // The header is restored after the removal to give the event its current state; if this
      // restore fails the method throws, although the assignments are already removed.
      pricelistBean = (PriceListHeaderBean) OMWrapper.getObject(PriceListHeaderBean.class);
      pricelistBean.setPriceListKey(priceListKey);
      pricelistBean.restore(new DataContext(), null);
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }

    LOG.debug("removeAllPartnerAssignments about to request event creation");
    PricingEventProducer eventProd = new PricingEventProducer();
    // Event type 6 receives only the header, with no previous state.
    eventProd.createEvent(6, pricelistBean);
  }

  public void addAllPartnerAssignments(Long priceListKey) throws PricingAdminException {
    try {
      // Counterpart of removeAllPartnerAssignments. A bulk assignment runs through
      // PriceListAssignBean, stamped with the current user and storefront. Entitlement links
      // follow, then event type 2.
      PriceListAssignBean assignBean = new PriceListAssignBean();
      assignBean.setPriceListKey(priceListKey);
      assignBean.setCreatedBy(getCurrentUserKey());
      assignBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());

      assignBean.restore(-1, false);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    try {
      // assign product entitlement for partner based on pricelist assignment
      duplicateProductEntitlements(priceListKey);

    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }

    // fire an assign event for this change
    PriceListHeaderBean pricelistBean = null;
    try {
      pricelistBean = (PriceListHeaderBean) OMWrapper.getObject(PriceListHeaderBean.class);
      pricelistBean.setPriceListKey(priceListKey);
      pricelistBean.restore(new DataContext(), null);
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
    PricingEventProducer eventProd = new PricingEventProducer();
    eventProd.createEvent(2, pricelistBean);
  }

  // private methods
  private String format(String s, int len) {
    // Null becomes an empty string, so a missing value prints as a blank column.
    if (s == null) {
      s = new String();
    }
    StringBuffer sb = new StringBuffer(s);

    // Pads with spaces up to len, then cuts to exactly len. For example, Spring at len 20 gains 14
    // spaces, and a 45-character description at len 40 loses its last 5 characters.
    for (int i = s.length(); i < len; i++) {
      sb.append(" ");
    }
    return sb.toString().substring(0, len);
  }

  private String format(BigDecimal bd, int len) {
    String s = null;
    // A null number gives a blank column; otherwise its toString form is fitted to len.
    if (bd != null) {
      s = bd.toString();
    }
    return format(s, len);
  }

  private String format(Timestamp t, int len) {
    String s = null;
    // A null timestamp gives a blank column; otherwise the FormattingUtils date text is fitted to
    // len.
    if (t != null) {
      s = FormattingUtils.formatDate(t);
    }
    return format(s, len);
  }

  private String getUnderScoredLine(int len) {
    StringBuffer sb = new StringBuffer();
    // Builds exactly len underscores; a len of 0 gives an empty string.
    for (int i = 0; i < len; i++) {
      sb.append("_");
    }
    return sb.toString();
  }

  private String getPartnerNameForUserKey(Long userKey) {
    IRdPartner pb = null;
    IRdUser userBean = null;
    Long partnerKey = null;
    String partnerName = null;

    try {
      // Two lookups: the user by key through the unrestricted helper, then that user's partner by
      // partner key.
      IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
      IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
      userBean = iUserMgrAPI.unrestrictedGetUserHelper(null, query).getDataBean();
      partnerKey = userBean.getPartnerKey();

      // sanity check we got a partner key back
      if (partnerKey == null) {
        // A user without a partner is logged and yields an empty name rather than an exception.
        LOG.error("Null partner key found while trying to retrieve " + "partner name for user key " + userKey);
        return "";
      }

      // now that we have partner key, we can now get partner name
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      pb = iPartnerMgrAPI.getPartnerHelper(partnerKey).getDataBean();
      partnerName = pb.getPartnerName();

      // A partner with no name also prints as blank.
      if (partnerName == null) {
        partnerName = "";
      }
      return partnerName;
    } catch (Exception e) {
      // Every failure, a missing user included, ends as a logged error and an empty string, so
      // callers never see an exception from here.
      LOG.error("Exception caught while trying to retrieve partner name " + "for user key " + userKey + ": " + e.getMessage() + e.getStackTrace());
      return "";
    }

  }

  // protected methods
  protected boolean checkUniqueness(PriceListHeaderBean newHeader) throws PricingAdminException {
    PriceListHeaderBean plhBean = null;
    IDsQuery q;
    DataContext dc;
    try {
      plhBean = (PriceListHeaderBean) OMWrapper.getObject(PriceListHeaderBean.class);

      // The query looks for the same name under a different key, so re-saving a header under its
      // own name is not a clash.
      q = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, newHeader.getName());
      q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "PriceListKey", DsQueryOperators.NOT_EQUALS, newHeader.getPriceListKey());
      dc = new DataContext();
      dc.disableAccessCheck();
      // With access checks off, names on headers the current user cannot see still count as taken.
      plhBean.restore(dc, q);
    } catch (NoDataFoundException ndfe) {
      // This is what we expect to happen, meaning that the name is unique
      return true;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    // Getting here means there was a match on the name in another price list
    return false;
  }

  protected void validateSupplier(Long supplierKey) throws PricingAdminException {
    // just a not null check
    if (supplierKey == null) {
      // A null key fails with the no-supplier message before any lookup is made.
      throw new PriceListSupplierInvalid(rb.getString("CMGT_E_NO_SUPPLIER"));
    }

    try {
      LightWeightPartnerBean lpb = (LightWeightPartnerBean) OMWrapper.getObject(LightWeightPartnerBean.class);
      lpb.setPartnerKey(supplierKey);
      // The restore only proves that the partner exists; the bean is then discarded.
      lpb.restore();
    } catch (NoDataFoundException ndfe) {
      // A key with no partner row gets the invalid-supplier message, while other data errors are
      // wrapped as they are.
      throw new PriceListSupplierInvalid(rb.getString("CMGT_E_INVALID_SUPPLIER"));
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  /**
   * retrieve a price list header
   *
   * @param priceListName
   * @return IRdPriceListHeader priceListHeader, or null if none has that name
   */
  @Override
  public IRdPriceListHeader getPriceListHeader(String priceListName) throws PricingAdminException {

    PriceListHeaderBean plhBean = null;
    IDsQuery q;
    DataContext dc;
    try {
      plhBean = (PriceListHeaderBean) OMWrapper.getObject(PriceListHeaderBean.class);

      // Exact lookup by name with a default DataContext; unlike checkUniqueness, the access check
      // is not disabled here.
      q = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, priceListName);
      dc = new DataContext();
      plhBean.restore(dc, q);
    } catch (NoDataFoundException ndfe) {
      // No match gives null rather than an exception.
      return null;
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    return plhBean;
  }

  @Override
  public int getSKUCount(Long pricelistKey) throws PricingAdminException {

    try {
      PricelistSKUCountBean countObj = (PricelistSKUCountBean) OMWrapper.getObject(PricelistSKUCountBean.class);
      // The key is set on the bean itself and restore gets a null query, with paging and access
      // checks lifted.
      countObj.setPriceListKey(pricelistKey);
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      context.disableAccessCheck();
      countObj.restore(context, null);
      // The stored count is narrowed to int for the return value.
      return countObj.getSKUCount().intValue();
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
  }

  @Override
  public ArrayList getSKUList(Long pricelistKey) throws PricingAdminException {
    ArrayList skuArrayList = new ArrayList();

    try {
      PricelistSKUOnlyListBean skuListBean = (PricelistSKUOnlyListBean) OMWrapper.getObject(PricelistSKUOnlyListBean.class);
      // All lines of the list are read in one pass, with paging and access checks lifted.
      IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, pricelistKey);
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      context.disableAccessCheck();
      skuListBean.restore(context, query);
      // The toString dump is built only when debug logging is on.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Restored PricelistSKUOnlyListBean for price list key=" + pricelistKey + " with the following results:");
        LOG.debug(skuListBean.toString());
      }
      ListIterator skuIter = skuListBean.getIterator();

      while (skuIter.hasNext()) {
        PricelistSKUOnlyBean bean = (PricelistSKUOnlyBean) skuIter.next();
        // SKUs are added in the order the iterator returns them, and repeated values are kept.
        skuArrayList.add(bean.getSKU());
      }
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }

    return skuArrayList;
  }

  /**
   * Checks whether changing the header's supplier and start date would make existing price lines of this price list
   * potential duplicates. Only lines with no supplier or no start date are examined.
   *
   * @param headerBean
   *            header to check
   *
   * @throws PricingAdminException
   * @return boolean indicating whether a duplicate was found in pricelist.
   */
  public boolean willCreateDuplicateLines(PriceListHeaderBean headerBean) throws PricingAdminException {
    // Both values are read from the modified header, not from the stored one, so the check
    // reflects the pending change.
    java.sql.Timestamp modifiedHeaderStartDate = headerBean.getStartDateActive();
    Long modifiedHeaderSupplierKey = headerBean.getSupplierKey();

    // both supplier key and start date are needed for the comparison
    if (modifiedHeaderStartDate == null || modifiedHeaderSupplierKey == null) {
      throw new PricingAdminException(rb.getString("CMGT_E_DUP_DETECTION_BAD_DATA"));
    }

    PriceLineOnlyListBean existingPricelines = null;
    DataContext context;

    try {
      // lines of this price list with no supplier or no start date
      existingPricelines = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);

      // Limits the search to this header's lines, ANDed with the supplier-or-start-date condition
      // built as dq2.
      IDsQuery dq = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, headerBean.getPriceListKey());
      IDsQuery dq2 = QueryHelper.newWhereClause("SupplierID", DsQueryOperators.NOT_EQUALS, "NULL");
      dq2 = QueryHelper.addWhereClause(dq2, DsQueryOperators.OR, "StartDate", DsQueryOperators.NOT_EQUALS, "NULL");
      dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq2);

      context = new DataContext();
      context.setMaxResults(-1);
      // Twenty-five lines per page with paging forced, so the loop below walks the results one
      // page at a time.
      context.setNumPerPage(25);
      context.setAlwaysPaginate();

      existingPricelines.restore(context, dq);

      // performing match, needs to walk a page at a time
      int page = 0;
      while (true) {
        // Page 0 is what restore already loaded; each later page is fetched before it is iterated.
        if (page > 0) {
          existingPricelines.getPage(page);
        }
        ListIterator iter = existingPricelines.getIterator();
        while (iter.hasNext()) {
          boolean isPotentialDuplicate = false;
          PriceLineOnlyBean lineBean = (PriceLineOnlyBean) iter.next();
          if (LOG.isDebugEnabled() == true) {
            LOG.debug("Comparing modified header's supplier key = " + modifiedHeaderSupplierKey + " with supplier key from line " + lineBean.getPriceListLineKey() + " = "
                + lineBean.getSupplierID());
            LOG.debug("Comparing modified header's start date = " + modifiedHeaderStartDate + " with start date from existing line = " + lineBean.getStartDate());
          }

          // a null supplier on the line counts as a match
          if (((lineBean.getSupplierID() != null) && modifiedHeaderSupplierKey.equals(lineBean.getSupplierID())) || lineBean.getSupplierID() == null) {
            isPotentialDuplicate = true;
          }

          // same logic for date...
          if (((lineBean.getStartDate() != null) && modifiedHeaderStartDate.equals(lineBean.getStartDate())) || (lineBean.getStartDate() == null && isPotentialDuplicate)) {
            isPotentialDuplicate = true;
          } else {
            isPotentialDuplicate = false;
          }

          if (isPotentialDuplicate == true) {
            // Returns at the first potential duplicate, leaving any remaining lines and pages
            // unread.
            return true;
          }
        }

        // ensure we move on to the next page
        page++;
        // page has already advanced, so when more pages exist the next pass fetches the following
        // one.
        if (existingPricelines.morePages() == false)
          break;
      }
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }

    // processed all the pricelines for this pricelist, no matches detected
    return false;
  }

  public void rulesUpdatedForPriceLists(ArrayList priceListKeys, Timestamp updateDate) throws PricingAdminException {
    PriceListHeaderBean plhBean = null;
    try {
      PriceListOnlyListBean listBean = (PriceListOnlyListBean) OMWrapper.getObject(PriceListOnlyListBean.class);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      context.setMaxResults(-1);
      context.setNumPerPage(-1);

      IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys);
      listBean.restore(context, query);

      Iterator plIter = listBean.getIterator();
      // The same update date is set on every listed header.
      while (plIter.hasNext()) {
        PriceListOnlyBean plHeader = (PriceListOnlyBean) plIter.next();
        plHeader.setRulesUpdateDate(updateDate);
      }
      // All headers are persisted in one call, with a null context.
      listBean.persist(null);
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  /**
   * Writes the rule file of the price list (PriceListRuleFileResolver), which the pricing engine
   * compiles, from its stored assignment rules, the disabled ones (status 2) left out; without a
   * rule the file is removed. A changed file marks the list's rules updated, so the engine
   * compiles them again.
   */
  public void writeRulesFile(Long priceListKey) throws PricingAdminException {
    try {
      PriceListAssignmentListBean rules = (PriceListAssignmentListBean) OMWrapper.getObject(PriceListAssignmentListBean.class);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      context.setMaxResults(-1);
      context.setNumPerPage(-1);
      StringBuffer xml = new StringBuffer();
      try {
        rules.restore(context, QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey));
        for (Iterator it = rules.getIterator(); it.hasNext();) {
          IRdPriceListAssignment rule = (IRdPriceListAssignment) it.next();
          // Rules with no status are kept; only status 2 is left out of the file.
          if (rule.getPrStatus() == null || rule.getPrStatus().longValue() != 2L) {
            ((IBizPriceListAssignment) OMWrapper.getObject(IBizPriceListAssignment.class, rule)).toXML(xml);
          }
        }
      } catch (NoDataFoundException none) {
        // no rules
      }
      File file = new PriceListRuleFileResolver(priceListKey).getFile();
      if (xml.length() == 0) {
        // File.delete returns false when there was no file, so the update date is set only when a
        // file was actually removed; repeated calls with no rules change nothing.
        if (file.delete()) {
          ArrayList keys = new ArrayList();
          keys.add(priceListKey);
          rulesUpdatedForPriceLists(keys, new Timestamp(System.currentTimeMillis()));
        }
        return;
      }
      String encoding = SelnoliaI18N.getSelnoliaEncoding();
      // The rule XML is wrapped in one root element carrying the price list key, under a
      // declaration naming the platform encoding that is also used for the bytes.
      String text = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<PriceListRuleList pricelistkey=\"" + priceListKey
          + "\">\n" + xml + "</PriceListRuleList>\n";
      // An existing file whose text, read back in the same encoding, is identical leaves both the
      // file and the update date untouched.
      if (file.exists() && text.equals(new String(Files.readAllBytes(file.toPath()), encoding))) {
        return;
      }
      // Overwrites any previous file, then marks the list's rules as updated at the current time.
      Files.write(file.toPath(), text.getBytes(encoding));
      ArrayList keys = new ArrayList();
      keys.add(priceListKey);
      rulesUpdatedForPriceLists(keys, new Timestamp(System.currentTimeMillis()));
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    } catch (IOException ioe) {
      // File read and write errors reach callers as PricingAdminException, like the data-service
      // errors.
      throw new PricingAdminException(ioe);
    }
  }

}
