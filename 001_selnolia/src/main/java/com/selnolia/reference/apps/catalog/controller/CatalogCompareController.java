/*
 * Builds the data for a product comparison page and, when asked, adds the compared products to a
 * cart or saved list. execute drives the work in a fixed order. getProducts resolves the
 * comparison list from the request or the breadcrumb trail and fills pBeans. getProductFtrMap then
 * records which feature keys each product has. getFeatureTable turns the visible feature types,
 * grouped by feature type group, into sorted row sets with one cell per product. Those later steps
 * read pBeans, mProdFtrMap and mAllFtrKeys, which are instance state, so calling them out of order
 * or before getProducts breaks them. An optional add-to-cart step and a per-product comparison log
 * follow before the page is forwarded.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeGroup;
import com.selnolia.api.appservices.productService.IBizFeatureTypeGroupList;
import com.selnolia.api.appservices.productService.IBizFeatureTypeList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IBizProductXFeature;
import com.selnolia.api.appservices.productService.IBizProductXFeatureList;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.uiComponent.BreadCrumbs;
import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProdCompareLogBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.apps.catalog.bean.PresFeatureCellBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureEntryBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureRowBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureRowSetBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureTableBean;
import com.selnolia.reference.apps.savedList.SavedListUtils;
import com.selnolia.reference.appservices.productService.uiComponent.ProductCompareBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.BreadCrumbHelper;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogCompareController extends ForwardController {

  private static final Logger log = LogManager.getLogger(CatalogCompareController.class);

  /**
   * Maps each compared product ID to a HashSet of the feature keys it has. getProductFtrMap
   * rebuilds it on each execute, and hasFeature reads it when the cells are built.
   */
  private HashMap mProdFtrMap;

  /**
   * Union of every feature key found for the compared products. getProductFtrMap resets and fills
   * it, and getFeatureTypes uses it to pull in feature types and features the products reference.
   */
  private HashSet mAllFtrKeys;

  /**
   * Compared products in comparison-list order; the cell lists built by both getFeatureCells
   * methods follow this order, one cell per product.
   */
  private List pBeans = null;

  public static final Integer ASSEMBLY_TYPE_FIXED_BUNDLE = new Integer(0);

  public static final Integer ASSEMBLY_TYPE_PARTS_ALL = new Integer(1);

  public static final Integer ASSEMBLY_TYPE_PARTS_PARTS = new Integer(2);

  /**
   * Static, so one value is shared by every instance; each constructor call overwrites it from the
   * current preference.
   */
  protected static Integer assemblyType = ASSEMBLY_TYPE_PARTS_PARTS;

  protected ResourceBundle resourceBundle = SelnoliaI18N
      .getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");

  public CatalogCompareController() {
    // Only the two exact names, compared ignoring case, select a parts mode; a missing or any
    // other value falls back to the fixed-bundle mode.
    String sAssemblyType = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.assemblyType");
    if (sAssemblyType != null && sAssemblyType.equalsIgnoreCase("Parts_Catalog")) {
      assemblyType = ASSEMBLY_TYPE_PARTS_ALL;
    } else if (sAssemblyType != null
        && sAssemblyType.equalsIgnoreCase("Parts_Catalog_(Only_Parts_Sellable)")) {
      assemblyType = ASSEMBLY_TYPE_PARTS_PARTS;
    } else {
      assemblyType = ASSEMBLY_TYPE_FIXED_BUNDLE;
    }


    // Registers the comparison breadcrumb factory so that BreadCrumbs.getInstance with the
    // product-compare type in getLineItems can build crumbs of this kind.
    BreadCrumbs.registerFactory(new ProductCompareBreadCrumb());
  }

  @Override
  public void execute() throws ControllerException, IOException, ICCException {

    request.setAttribute("assemblyType", assemblyType);

    // Must run first: it sets up the product list that getProductFtrMap, getFeatureTable and
    // recordCompareEvent all depend on.
    IBizProductList plBean = getProducts();
    pBeans = plBean.getProducts();

    // Has to come before getFeatureTable, since getFeatureTypes reads mAllFtrKeys and hasFeature
    // reads mProdFtrMap, both filled here.
    mProdFtrMap = getProductFtrMap(pBeans);
    request.setAttribute("productList", plBean);

    PresFeatureTableBean ftbBean = getFeatureTable();
    request.setAttribute("featureTable", ftbBean);

    String OP = request.getParameter("OP");

    // The add-to-cart step runs after the table is built, so the page still shows the comparison
    // alongside the result of the add.
    if (OP != null && OP.equals("add")) {
      handleAddProductToCart();
    }


    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    // Logging happens on every request, including add requests, once per product in pBeans.
    recordCompareEvent(session, pBeans);

    callJSP();
  }

  protected void handleAddProductToCart() throws ICCException {
    CatalogUtils cu = new CatalogUtils();

    String prodIDListStr = request.getParameter("AddToCartProductID");
    String qtyListStr = request.getParameter("quantity");
    String tmp = request.getParameter("LogAddToCartEvent");
    // Only the exact text "true" after trimming turns on logging; any other value, or no
    // parameter, leaves it off.
    boolean logEvent = false;
    if (tmp != null && tmp.trim().equals("true")) {
      logEvent = true;
    }
    String addToCartPromKey = request.getParameter("AddToCartPromKey");
    String inquiryListID = request.getParameter("inquiryListID");
    String newListName = request.getParameter("newListName");
    User user = User.getCurrentUser();

    String toDefaultWishList = request.getParameter("AddToDefaultWishList");
    boolean addToDefaultWishList =
        (toDefaultWishList != null) ? (new Boolean(toDefaultWishList)).booleanValue() : false;

    String isAddToWishList = request.getParameter("AddToSavedList");
    boolean isAddsToWishList =
        (isAddToWishList != null) ? (new Boolean(isAddToWishList)).booleanValue() : false;

    Long cartKey = null;
    if (addToDefaultWishList) {
      ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
      // The default wishlist is looked up for the effective user, which may be another user's key
      // when the current user holds the CSR entitlement.
      Long userKey = getEffectiveUserKey((User) session.getUser());
      cartKey = iCartDefaults.getDefaultWishlistKey(userKey);
    }

    // An explicit inquiryListID parameter wins; the default wishlist key only fills in when none
    // was sent.
    if (inquiryListID == null && cartKey != null) {
      inquiryListID = cartKey.toString();
    }

    // With neither wishlist flag set, the items go through the normal add path with the request's
    // logging flag and list name. Either flag sends them through saved-list processing.
    if (!addToDefaultWishList && !isAddsToWishList) {

      cu.processAddItem(prodIDListStr, qtyListStr, logEvent, addToCartPromKey, inquiryListID,
          newListName, user, null);
    } else {
      doSavedListProcesssing(inquiryListID, prodIDListStr, qtyListStr, addToCartPromKey, user, cu);

    }
  }

  protected void recordCompareEvent(SelnoliaSession session, List pBeans) {
    // Marker key stored for comparisons made with no current user.
    long unknownUser = -999;

    String logp =
        LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackProductComparison");
    // Tracking is on only when the preference is exactly "on", which is case-sensitive; a null
    // session or product list also skips logging.
    if (logp != null && logp.equals("on")) {
      if (session != null && pBeans != null) {
        User user = User.getCurrentUser();
        Long userKey = new Long(unknownUser);
        if (user != null) {
          userKey = user.getUserKey();
        }

        String sessionID = session.getId();
        // One timestamp is taken up front, so all records from a single comparison share the same
        // time.
        Timestamp curTime = new Timestamp(System.currentTimeMillis());

        // iterate over pBeans, save a record for each product compared
        for (int i = 0; i < pBeans.size(); i++) {

          IBizProduct pBean = (IBizProduct) pBeans.get(i);
          String productID = pBean.getProductID();
          pBean.getName();
          // record
          persistProductCompareEvent(sessionID, userKey, productID, curTime);
        }
      }
    }
  }



  /**
   * Stores one comparison record per product through a bean from the object manager. Failures are
   * logged and swallowed, so one failed insert does not stop the remaining products or the page.
   */
  protected void persistProductCompareEvent(String sessionID, Long userKey, String productID,
      Timestamp curTime) {
    ProdCompareLogBean pcl;
    try {
      pcl = (ProdCompareLogBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProdCompareLogBean");
      pcl.setUserKey(userKey);
      pcl.setProductID(productID);
      pcl.setSessionID(sessionID);
      pcl.setTimestamp(curTime);
      pcl.persist();

    } catch (ICCException ie) {
      log.error("Cannot log for Product Comparison Event");
    }
  }


  /**
   * Returns the product list restored for the current comparison IDs, in comparison order and with
   * prices computed. If getLineItems yields null, the list comes back without any restore.
   */
  protected IBizProductList getProducts() throws ICCException {

    String PRODUCT_KEY = "ProductID";

    IBizProductList plBean =
        (IBizProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");

    String lineItems = getLineItems();
    if (lineItems != null) {
      request.setAttribute("lineItems", lineItems);

      // Merges the form-feed separated IDs from lineItems into the comparison list kept by
      // CatalogUtils, which is then read back whole as the query values.
      CatalogUtils.addToProductComparison(lineItems, "\f");
      List qfs = CatalogUtils.getProductCompList();

      plBean.restore(QueryHelper.newWhereClause(PRODUCT_KEY, DsQueryOperators.EQUALS, qfs));
      plBean.computePrices();
      List pl = plBean.getProducts();
      // reorder the restored products to match the comparison list order
      List newList = new ArrayList(pl.size());
      for (int i = 0; i < qfs.size(); i++) {
        String pid = (String) qfs.get(i);
        for (int j = 0; j < pl.size(); j++) {
          IBizProduct pb = (IBizProduct) pl.get(j);
          if (pid.equals(pb.getProductID())) {
            newList.add(pb);
            pl.remove(j);
            break;
          }
        }
      }
      plBean.setProducts(newList);

    }
    return plBean;
  }

  /**
   * Each feature type group becomes one row set. Rows inside each set are sorted, then the sets
   * themselves are sorted before being attached to the table bean.
   */
  protected PresFeatureTableBean getFeatureTable() throws ControllerException, ICCException {

    PresFeatureTableBean ftbBean = new PresFeatureTableBean();
    IBizFeatureTypeList ftlBean = getFeatureTypes();
    HashMap ftgBeans = getFeatureTypeGroups(ftlBean);

    // convert each feature type group into a feature row set
    List frsBeans = new ArrayList(ftgBeans.size());

    Iterator values = ftgBeans.values().iterator();
    while (values.hasNext()) {
      IBizFeatureTypeGroup ftgBean = (IBizFeatureTypeGroup) values.next();

      List frBeans = getFeatureRows(ftgBean);
      // sort feature rows because not returned sorted (could see multi from one and single from another interleaved
      Collections.sort(frBeans);

      PresFeatureRowSetBean frsBean = new PresFeatureRowSetBean(ftgBean);
      frsBean.setFeatureRows(frBeans);
      frsBean.setName(ftgBean.getName());
      // The group's sequence id is copied here, so the default group's large value from
      // getFeatureTypeGroups reaches the row set that the sort below orders.
      frsBean.setSequenceId(ftgBean.getSequenceId());
      frsBeans.add(frsBean);
    }

    Collections.sort(frsBeans); // sort so ordered appropriately
    ftbBean.setFeatureRowSets(frsBeans);

    return ftbBean;
  }

  /**
   * Answers from the map built by getProductFtrMap; a product with no recorded features has no
   * entry and yields false.
   */
  protected boolean hasFeature(IBizProduct pBean, Long fKey) {

    String productID = pBean.getProductID();
    HashSet s = (HashSet) mProdFtrMap.get(productID);
    if (s == null)
      return false;

    return (s.contains(fKey));
  }

  /**
   * Matches rows whose FeatureKey is in the set of features that are visible and active now, that
   * is, StartDate <= now <= EndDate. Both bounds are inclusive.
   */
  protected IDsQuery getFeatureFilterQuery() {
    IDsQuery dq1 = QueryHelper.newWhereClause("UsageFlag", DsQueryOperators.EQUALS,
        IBizFeature.VISIBLE);
    Timestamp now = new Timestamp((new Date()).getTime());
    dq1 = QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND,
        QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE, now));
    dq1 = QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND,
        QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE, now));
    IDsQuery dq2 =
        QueryHelper.newSubQuery("FeatureKey", "Feature", "FeatureKey", dq1);
    return dq2;
  }

  /**
   * Matches rows whose FeatureTypeKey belongs to a feature type marked visible for comparison.
   */
  protected IDsQuery getFeatureTypeFilterQuery() {
    IDsQuery dq1 =
        QueryHelper.newWhereClause("Comparability", DsQueryOperators.EQUALS,
            IBizFeatureType.VISIBLE);
    IDsQuery dq2 =
        QueryHelper.newSubQuery("FeatureTypeKey", "FeatureType",
            "FeatureTypeKey", dq1);
    return dq2;
  }

  /**
   * Example: product-feature rows (P1,10), (P1,11), (P2,10) give {P1:{10,11}, P2:{10}} and
   * mAllFtrKeys {10,11}. Only links to features passing getFeatureFilterQuery are counted.
   */
  protected HashMap getProductFtrMap(List pBeans) throws ICCException {

    HashMap result = new HashMap(pBeans.size());
    // Reset on each call so keys from an earlier request held by this instance do not leak into
    // the current one.
    mAllFtrKeys = new HashSet();

    ArrayList productIDs = new ArrayList(pBeans.size());
    for (int i = 0; i < pBeans.size(); i++) {
      IBizProduct pBean = (IBizProduct) pBeans.get(i);
      String productID = pBean.getProductID();
      productIDs.add(productID);
    }

    IBizProductXFeatureList pxflBean =
        (IBizProductXFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductXFeatureList");

    // With no products the restore is skipped, because an IN-style clause over an empty list would
    // not be meaningful.
    if (productIDs.size() > 0) {
      IDsQuery dq1 = getFeatureFilterQuery();
      IDsQuery dq2 =
          QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productIDs);
      IDsQuery dq =
          QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND, dq2);
      pxflBean.restore(pxflBean.cloneDefaultDataContext(), dq);
    }

    List pxfBeans = pxflBean.getProductXFeatures();

    for (int i = 0; i < pxfBeans.size(); i++) {

      IBizProductXFeature pxfBean = (IBizProductXFeature) pxfBeans.get(i);
      String productID = pxfBean.getProductID();
      Long fKey = pxfBean.getFeatureKey();

      HashSet s = (HashSet) result.get(productID);

      if (s == null) {
        s = new HashSet();
        result.put(productID, s);
      }

      s.add(fKey);
      mAllFtrKeys.add(fKey);
    }

    return result;
  }

  /**
   * Loads the comparable feature types for the compared products and attaches the features each
   * type should show. Types come from two sources: those linked to the products, and those of
   * features the products have. Single-feature-per-row types get all their active visible
   * features. Other types get only features some compared product has, via mAllFtrKeys.
   */
  protected IBizFeatureTypeList getFeatureTypes() throws ICCException {

    IBizFeatureTypeList ftlBean =
        (IBizFeatureTypeList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeList");

    HashSet productIDHash = new HashSet(pBeans.size());

    for (int i = 0; i < pBeans.size(); i++) {
      IBizProduct pBean = (IBizProduct) pBeans.get(i);
      String productID = pBean.getProductID();
      if (pBean.getParentProductID() != null) {
        // Variant products are looked up through their parent, and the HashSet collapses several
        // variants of one parent into a single ID.
        productID = pBean.getParentProductID();
      }
      productIDHash.add(productID);
    }

    ArrayList productIDs = new ArrayList(productIDHash);

    if (productIDs.size() > 0) {

      IDsQuery dq =
          QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productIDs);

      // Selects feature types linked to the products through the product-to-feature-type table;
      // the result is then limited to types visible for comparison.
      dq = QueryHelper.newSubQuery("FeatureTypeKey", "ProductXFeatureType", "FeatureTypeKey", dq,
          true, null, true);

      IDsQuery dq1 =
          QueryHelper.newWhereClause("Comparability", DsQueryOperators.EQUALS,
              IBizFeatureType.VISIBLE);
      dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
      ftlBean.restore(ftlBean.cloneDefaultDataContext(), dq);

      // If there were any features with missing feature types, restore those feature types
      // and add them to the list of restored feature types
      if (mAllFtrKeys.size() > 0) {
        ArrayList ftrKeys = new ArrayList(mAllFtrKeys);
        IDsQuery dqFtr =
            QueryHelper.newWhereClause("FeatureKey", DsQueryOperators.EQUALS, ftrKeys);
        dqFtr = QueryHelper.newSubQuery("FeatureTypeKey",
            "Feature", "FeatureTypeKey", dqFtr, false, null, true);
        dq = QueryHelper.joinWhereClauses(dqFtr, DsQueryOperators.AND, dq1);
        IBizFeatureTypeList ftlBeanByF =
            (IBizFeatureTypeList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeList");
        ftlBeanByF.restore(ftlBeanByF.cloneDefaultDataContext(), dq);

        // Add just the ones we didn't already get previously
        ListIterator fts = ftlBeanByF.getFeatureTypes().listIterator();
        IBizFeatureType ft;
        while (fts.hasNext()) {
          ft = (IBizFeatureType) fts.next();
          // containsElement by type key keeps a type found through both routes from appearing
          // twice.
          if (!ftlBean.containsElement(ft.getFeatureTypeKey())) {
            ftlBean.addFeatureType(ft);
          }
        }
      }
    }

    // optimize performance by getting all the feature restore calls that we need
    // based on the configuration
    List ftBeans = ftlBean.getFeatureTypes();
    ArrayList ftKeys = new ArrayList(ftBeans.size());
    for (int i = 0; i < ftBeans.size(); i++) {
      IBizFeatureType ftBean = (IBizFeatureType) ftBeans.get(i);
      // Only single-feature-per-row types load all their features by type key. Each of those
      // features gets its own row even when no compared product has it.
      if (ftBean.getRowType().equals(IBizFeatureType.SINGLE_FEATURE_PER_ROW)) {
        ftKeys.add(ftBean.getFeatureTypeKey());
      }
    }

    IDsQuery dq = null;
    if (ftKeys.size() > 0) {
      dq =
          QueryHelper.newWhereClause("FeatureTypeKey", DsQueryOperators.EQUALS, ftKeys);
    }


    // If there were any features with missing feature types, restore those features
    if (mAllFtrKeys.size() > 0) {
      ArrayList ftrKeys = new ArrayList(mAllFtrKeys);
      IDsQuery fdq = QueryHelper.newWhereClause("FeatureKey", DsQueryOperators.EQUALS, ftrKeys);
      if (dq == null) {
        dq = fdq;
      } else {
        // Joined with OR, so a feature is loaded if its type is single-per-row or its key belongs
        // to a compared product. The result is then narrowed to active visible features below.
        dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.OR, fdq);
      }

    }


    IBizFeatureList flBean =
        (IBizFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureList");

    // If no type keys and no feature keys were collected, no features are restored, and each type
    // receives an empty list.
    if (dq != null) {
      dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND,
          getFeatureFilterQuery());
      flBean.restore(flBean.cloneDefaultDataContext(), dq);
    }

    HashMap featuresMap = new HashMap(ftBeans.size());
    List fBeans = flBean.getFeatures();
    List l;

    for (int i = 0; i < fBeans.size(); i++) {
      IBizFeature fBean = (IBizFeature) fBeans.get(i);
      Long ftKey = fBean.getFeatureTypeKey();
      l = (List) featuresMap.get(ftKey);
      if (l == null) {
        l = new ArrayList();
        featuresMap.put(ftKey, l);
      }
      l.add(fBean);
    }

    // assign to the feature types
    for (int i = 0; i < ftBeans.size(); i++) {
      IBizFeatureType ftBean = (IBizFeatureType) ftBeans.get(i);
      Long ftKey = ftBean.getFeatureTypeKey();
      l = (List) featuresMap.get(ftKey);
      // Types with no loaded features get an empty list rather than null, so getFeatureRows and
      // getFeatureCells can iterate without checks.
      if (l == null) {
        l = new ArrayList(0);
      }
      ftBean.setFeatures(l);

      // order the features of each type by sequence id
      ftBean.sortFeatures(IComparableBean.SORT_BY_SEQUENCE_ID);
    }
    return ftlBean;
  }


  /**
   * Returns group key to group, holding only groups that received at least one feature type. Types
   * with no group key go into a default group keyed -1. That group is added only when such a type
   * exists.
   */
  protected HashMap getFeatureTypeGroups(IBizFeatureTypeList ftlBean) throws ICCException {

    HashMap ftgHash = new HashMap();

    // get the featureTypeGroupKeys
    Long defaultGroupKey = new Long(-1);
    List ftBeans = ftlBean.getFeatureTypes();
    HashSet ftgKeys = new HashSet(ftBeans.size());
    for (int i = 0; i < ftBeans.size(); i++) {
      IBizFeatureType ftBean = (IBizFeatureType) ftBeans.get(i);
      Long groupKey = ftBean.getFeatureTypeGroupKey();
      // Null keys are left out of the query; those types are handled by the default group below.
      if (groupKey != null && !ftgKeys.contains(groupKey)) {
        ftgKeys.add(groupKey);
      }
    }
    ArrayList ftgKeyList = new ArrayList(ftgKeys);

    IBizFeatureTypeGroupList ftglBean =
        (IBizFeatureTypeGroupList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeGroupList");

    // restore the feature type groups
    if (ftgKeyList.size() > 0) {
      IDsQuery dq =
          QueryHelper.newWhereClause("FeatureTypeGroupKey", DsQueryOperators.EQUALS,
              ftgKeyList);
      ftglBean.restore(ftglBean.cloneDefaultDataContext(), dq);
    }
    List ftgBeans = ftglBean.getFeatureTypeGroups();
    HashMap restoredFTG = new HashMap(ftgBeans.size());
    for (int i = 0; i < ftgBeans.size(); i++) {
      IBizFeatureTypeGroup ftgb = (IBizFeatureTypeGroup) ftgBeans.get(i);
      restoredFTG.put(ftgb.getFeatureTypeGroupKey(), ftgb);
    }

    // create a default group and add it in
    IBizFeatureTypeGroup ftgBean =
        (IBizFeatureTypeGroup) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeGroup");
    // The default group has no name or description and a sequence id of 1000000000, which
    // getFeatureTable copies into its row set before sorting.
    ftgBean.setName(null);
    ftgBean.setDescription(null);
    ftgBean.setSequenceId(new Long(1000000000));
    restoredFTG.put(defaultGroupKey, ftgBean);

    // add the feature types to their groups
    for (int i = 0; i < ftBeans.size(); i++) {
      IBizFeatureType ftBean = (IBizFeatureType) ftBeans.get(i);
      Long groupKey = ftBean.getFeatureTypeGroupKey();
      if (groupKey == null) { // then used default groupKey
        groupKey = defaultGroupKey;
      }
      // The first type for a group moves the restored group bean into the result map; later types
      // are added to that same bean.
      if (ftgHash.containsKey(groupKey)) {
        ftgBean = (IBizFeatureTypeGroup) ftgHash.get(groupKey);
        ftgBean.addFeatureType(ftBean);
      } else {
        ftgBean = (IBizFeatureTypeGroup) restoredFTG.get(groupKey);
        ftgBean.addFeatureType(ftBean);
        ftgHash.put(groupKey, ftgBean);
      }
    }
    return ftgHash;
  }

  /**
   * Multiple-features-per-row types give one row per type, whose cells list the features each
   * product has. Single-feature-per-row types give one row per feature, whose cells are yes/no
   * flags. Rows from the same type share the type's sequence id, which is why getFeatureTable
   * sorts them afterwards.
   */
  protected List getFeatureRows(IBizFeatureTypeGroup ftgBean) throws ControllerException,
      ICCException {

    List frBeans = new ArrayList();
    List ftBeans = ftgBean.getFeatureTypes();

    for (int i = 0; i < ftBeans.size(); i++) {

      IBizFeatureType ftBean = (IBizFeatureType) ftBeans.get(i);
      Long rowType = ftBean.getRowType();

      if (rowType.equals(IBizFeatureType.MULTIPLE_FEATURES_PER_ROW)) {
        PresFeatureRowBean frBean = new PresFeatureRowBean(ftBean);
        frBean.setSequenceId(ftBean.getSequenceId());
        frBean.setName(ftBean.getName());
        frBean.setRowType(rowType);
        List fcBeans = getFeatureCells(ftBean);
        frBean.setFeatureCells(fcBeans);
        frBeans.add(frBean);
      } else if (rowType.equals(IBizFeatureType.SINGLE_FEATURE_PER_ROW)) {
        List fBeans = ftBean.getFeatures();
        for (int j = 0; j < fBeans.size(); j++) {
          IBizFeature fBean = (IBizFeature) fBeans.get(j);
          PresFeatureRowBean frBean = new PresFeatureRowBean(fBean);
          frBean.setSequenceId(ftBean.getSequenceId());
          frBean.setName(fBean.getName());
          frBean.setRowType(rowType);
          List fcBeans = getFeatureCells(fBean);
          frBean.setFeatureCells(fcBeans);
          frBeans.add(frBean);
        }
      } else {
        // Any row type other than the two known constants stops the page with a
        // ControllerException.
        throw new ControllerException("Unknown Row Type = " + rowType);
      }
    }
    return frBeans;
  }

  /**
   * Builds one cell per product in pBeans order. Each cell lists the type's features that product
   * has, in the type's feature order, which getFeatureTypes sorted by sequence id. A product with
   * none of them gets a cell with an empty entry list.
   */
  protected List getFeatureCells(IBizFeatureType ftBean) throws ICCException {

    List fcBeans = new ArrayList();
    List fBeans = ftBean.getFeatures();

    for (int i = 0; i < pBeans.size(); i++) {
      IBizProduct pBean = (IBizProduct) pBeans.get(i);

      PresFeatureCellBean fcBean = new PresFeatureCellBean(ftBean);
      new String();

      List feBeans = new ArrayList(fBeans.size());

      for (int j = 0; j < fBeans.size(); j++) {
        IBizFeature fBean = (IBizFeature) fBeans.get(j);
        if (hasFeature(pBean, fBean.getFeatureKey())) {
          PresFeatureEntryBean feBean = new PresFeatureEntryBean(fBean);
          feBean.setText(fBean.getName());
          feBean.setSequenceId(fBean.getSequenceId());
          feBeans.add(feBean);
        }
      }

      fcBean.setFeatureEntries(feBeans);
      fcBeans.add(fcBean);
    }

    return fcBeans;
  }

  /**
   * Builds one cell per product in pBeans order, flagged TRUE or FALSE by whether the product has
   * this feature according to mProdFtrMap.
   */
  protected List getFeatureCells(IBizFeature fBean) throws ICCException {

    List fcBeans = new ArrayList();

    for (int i = 0; i < pBeans.size(); i++) {
      IBizProduct pBean = (IBizProduct) pBeans.get(i);

      PresFeatureCellBean fcBean = new PresFeatureCellBean(fBean);
      if (hasFeature(pBean, fBean.getFeatureKey())) {
        fcBean.setHasFeature(Boolean.TRUE);
      } else {
        fcBean.setHasFeature(Boolean.FALSE);
      }

      fcBeans.add(fcBean);

    }

    return fcBeans;
  }

  /**
   * Resolves the comparison line items and updates the breadcrumb trail. A non-blank lineItems
   * parameter is used as sent. Otherwise the value of the last breadcrumb is reused, so returning
   * to the page without the parameter restores the previous comparison. Any failure is rethrown
   * wrapped in ICCException.
   */
  protected String getLineItems() throws ICCException {

    String lineItems = request.getParameter("lineItems");

    String showAddButton = request.getParameter("showAddButton");

    String returnURL = request.getParameter("returnURL");

    try {

      List breadCrumbs = BreadCrumbHelper.getCurrentBreadCrumbs();
      IBreadCrumb bc = null;

      // A root crumb pointing back to returnURL is inserted at the front only when the trail does
      // not already have a root. It uses the line items as both its value and its name.
      if (returnURL != null && returnURL.trim().length() > 0
          && !BreadCrumbHelper.containsRoot(breadCrumbs)) {
        // add the original link as a bread crumb
        bc =
            BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_COMPARE_,
                lineItems, returnURL, lineItems);

        bc.setRootBreadCrumb(true);
        breadCrumbs.add(0, bc);
      }

      if (lineItems != null && lineItems.trim().length() > 0) {

        String OP = request.getParameter("OP");
        // Add requests do not append a comparison crumb, so adding to cart does not push a
        // duplicate entry onto the trail.
        if (OP == null || !OP.equals("add")) {
          // The crumb's action URL carries showAddButton forward so that following the crumb back
          // keeps the same button setting.
          String url =
              BreadCrumbHelper.constructBreadCrumbURL(null, null, "showAddButton=" + showAddButton);
          ResourceBundle bundle =
              SelnoliaI18N
                  .getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
          String bcName = bundle.getString("BREAD_CRUMB_NAME_COMPARISON");

          bc =
              BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_COMPARE_,
                  lineItems, null, bcName);

          bc.setClassActionString(url);
          breadCrumbs.add(bc);
        }

      } else {
        // With an empty trail and no parameter, lineItems stays null or blank; getProducts then
        // skips the restore when it is null.
        if (breadCrumbs.size() > 0) {
          bc = (IBreadCrumb) breadCrumbs.get(breadCrumbs.size() - 1);
          lineItems = bc.getValue();
        }
      }

      // The modified trail, including any crumb added above, is written back so the next request
      // sees it.
      BreadCrumbHelper.useBreadCrumbs(breadCrumbs);

      return lineItems;
    } catch (Exception e) {
      throw new ICCException(e);
    }
  }

  /**
   * Creates a new saved list of the type named by targetInquiryListTypeCode and returns its key as
   * a string. A blank type code or one with no factory raises CommerceException with the localized
   * INVALID_LIST_TYPE message. A non-numeric code makes new Long throw NumberFormatException,
   * which is not caught here.
   */
  private String getInquiryListIDForNewSavedList(String newListName) throws CommerceException {

    // create the new saved list
    String targetInquiryListType = request.getParameter("targetInquiryListTypeCode");
    if (SavedListUtils.checkForNullOrEmpty(targetInquiryListType))
      throw new CommerceException(resourceBundle.getString("INVALID_LIST_TYPE"));

    Long targetInquiryListCode = new Long(targetInquiryListType);
    IInquiryListFactory factory =
        CommerceAPI.getFactory(targetInquiryListCode.intValue());
    if (factory == null)
      throw new CommerceException(resourceBundle.getString("INVALID_LIST_TYPE"));

    // A blank name falls back to "NewList".
    if (SavedListUtils.checkForNullOrEmpty(newListName))
      newListName = "NewList";
    IInquiryList list = factory.createNewInquiryList(newListName);

    return list.getKey().toString();
  }


  /**
   * Sends the items to a saved list. A new list is created first when the NewCart parameter is
   * exactly "true", and its key replaces inquiryListID. Event logging is always off on this path,
   * and "skip" is passed as the last argument.
   */
  private void doSavedListProcesssing(String inquiryListID, String prodIDListStr, String qtyListStr,
      String addToCartPromKey, User user, CatalogUtils cu) throws ICCException {

    String newListName = request.getParameter("NewCartName");
    String isNewCartCreated = request.getParameter("NewCart");
    if (!SavedListUtils.checkForNullOrEmpty(isNewCartCreated) && isNewCartCreated.equals("true")) {
      inquiryListID = getInquiryListIDForNewSavedList(newListName);
    }

    // Cleared so that processAddItem receives no list name here; the name from NewCartName was
    // used only when a new list was created above.
    newListName = null;
    cu.processAddItem(prodIDListStr, qtyListStr, false, addToCartPromKey, inquiryListID,
        newListName, user, "skip");

  }



  /**
   * Returns the current user's key. A user allowed the CSR entitlement may act for another user by
   * passing that user's key in CommerceQuery_OwnedBy. A blank parameter keeps the current user's
   * key, and a non-numeric one is ignored the same way.
   */
  private Long getEffectiveUserKey(User user) {
    Long userKey = user.getUserKey();

    if (user.canRequest("CSREntitlement")) {
      String userKeyParam = request.getParameter("CommerceQuery_OwnedBy");
      if (!SavedListUtils.checkForNullOrEmpty(userKeyParam)) {
        try {
          userKey = new Long(userKeyParam);
        } catch (NumberFormatException e) {
          // keep the current user's key when the parameter is not a number
        }
      }
    }

    return userKey;
  }



}
