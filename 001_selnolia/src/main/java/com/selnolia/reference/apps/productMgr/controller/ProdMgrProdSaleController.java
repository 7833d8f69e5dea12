/*
 * Handles the product sale tab of the product manager: the OP request parameter picks a save, a
 * delete or, by default, a plain view of the product named by productID. Each path loads an
 * IBizProduct from OMWrapper and restores it by ID. It then either writes request attributes for
 * the page and calls callJSP, or forwards to the category page. Saving copies form fields onto the
 * product, checks and swaps its first supplier, then updates it and reloads it for display.
 * Deleting asks every registered deletion handler first; any refusal keeps the product and shows
 * the handlers' answers on the product page instead.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.productService.deletionhandlers.IProductDeleteResponse;
import com.selnolia.appservices.productService.deletionhandlers.ProductDeletionHandlersManager;
import com.selnolia.bean.simple.IDataLightWeightPartner;
import com.selnolia.bean.simple.ProductDeleteBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The request and response fields and callJSP used throughout are not declared here, so they come
 * from ForwardController.
 */
public class ProdMgrProdSaleController extends ForwardController {

  private static final Logger log = LogManager.getLogger(ProdMgrProdSaleController.class);

  ////////// INPUT PARAMS ////////////////
  public static final String PROD_IN_PARAM_CURRENT_PC_ID = "currPC";

  public static final String PROD_IN_PARAM_CURRENT_PROD_ID = "productID";

  public static final String PROD_IN_PARAM_TAB = "PMTab";

  ////////// OUTPUT PARAMS ////////////////
  public static final String PROD_OUT_PARAM_CURRENT_PROD = "product";
  /**
   * Set only after a save, holding the ID of the product just updated, so the page can tell a save
   * from a plain view.
   */
  public static final String PROD_PRODUCT_UPDATED = "productUpdated";

  ////////// DATE INPUT PARAMS ////////////
  public static final String PROD_IN_PARAM_START_DAY = "StartDate";

  public static final String PROD_IN_PARAM_START_MONTH = "StartMonth";

  public static final String PROD_IN_PARAM_START_YEAR = "StartYear";

  public static final String PROD_IN_PARAM_END_DAY = "EndDate";

  public static final String PROD_IN_PARAM_END_MONTH = "EndMonth";

  public static final String PROD_IN_PARAM_END_YEAR = "EndYear";

  /**
   * Attribute under which the content manager URL preference is exposed; execute sets it before
   * choosing a branch, so every path sees it.
   */
  public static final String CONTENT_MGR_URL = "contentMgrUrl";

  private static String DELIMITER = "/";

  public void execute() throws ControllerException, ICCException, IOException {
    Long currPC = null;
    String currProd = null;
    String tmp = request.getParameter(PROD_IN_PARAM_CURRENT_PC_ID);

    // A value that is blank after trimming counts as absent; anything else must parse as a long,
    // or new Long throws NumberFormatException out of execute.
    if (tmp != null && tmp.trim().length() > 0) {
      currPC = new Long(tmp);
    }

    tmp = request.getParameter(PROD_IN_PARAM_CURRENT_PROD_ID);

    // Unlike currPC, the product ID stays an untrimmed string and is passed on as null when
    // absent.
    if (tmp != null && tmp.trim().length() > 0) {
      currProd = tmp;
    }

    String op = request.getParameter("OP");
    request.getParameter(PROD_IN_PARAM_TAB);

    // loading related context url defined in properties
    String contentMgrUrl = LegacyPreferences.getProperty(
        "BusinessRule.ProductMgr.contentManagerURL");
    request.setAttribute(CONTENT_MGR_URL, contentMgrUrl);

    // The comparison is case-sensitive, and any other value, null included, falls through to the
    // view branch.
    if (op != null && op.equals("save")) {
      updateProduct(currProd);
    } else if (op != null && op.equals("delete")) {
      deleteAndForward(currProd);
    } else {
      // The category breadcrumbs need a product ID, but viewProduct still runs with a null ID.
      if(null != currProd) {
        addCategoryList(currProd);
      }
      viewProduct(currProd);
    }
  }

  private void deleteAndForward(String currProd) throws ICCException, IOException, 
      ControllerException {
    IBizProduct prod = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    prod.setProductID(currProd);
    prod.restoreAndReturnBoolean();

    String pcID = request.getParameter("pcID");
    // These attributes are set before the delete is tried, so both the forward and the redisplay
    // carry them.
    request.setAttribute("PMTab", "ProdMgrPCGen");
    request.setAttribute("refreshProd", "refresh");
    if(deleteProduct(prod)) {
      // The target is built from pcID exactly as received, e.g. pcID 42 gives
      // productMgr/dispatch?cmd=ProdMgrPCGen&PMSelectedPC=42&PMTab=ProdMgrPCGen&refreshProd=refresh;
      // a missing pcID is concatenated as the text null.
      SelnoliaDispatcher rd = request.getSelnoliaDispatcher("productMgr/dispatch?cmd=ProdMgrPCGen&"
                                + "PMSelectedPC" + "=" + pcID 
                                + "&" + "PMTab" + "=" 
                                + "ProdMgrPCGen" + "&refreshProd=refresh");
      rd.forward(request,
                 response);
    } else {
      if(null != currProd) {
        addCategoryList(currProd);
      }
      viewProduct(currProd);
    }
  }

  /**
   * The order matters: handlers are asked first, and only on unanimous consent is the product
   * detached from its parent and erased. On refusal the handler answers go to the page under
   * DeleteHandlersResponseMap, with deleteResponse flagging that a delete was attempted.
   */
  private boolean deleteProduct(IBizProduct currProd) throws ICCException {
    Map temp = invokeDeletionHandlersAndLog(currProd);
    if(checkResponse4Deletion(temp)) {
        checkAndRemoveAggFeaturesOnParent(currProd);
        delete(currProd); 
        return true;
    } else {
      request.setAttribute("DeleteHandlersResponseMap",temp);
      request.setAttribute("deleteResponse", "delete");
    }
    return false;
  }
  
  /**
   * Removes this product's ID from its parent's child ID list and saves the parent with
   * update(null). Nothing changes when there is no parent ID, or when the parent does not list
   * this child.
   */
  private void checkAndRemoveAggFeaturesOnParent(IBizProduct currProd) 
      throws ICCException {
      String parentProdID = currProd.getParentProductID();
      if(null != parentProdID){
          IBizProduct parentProd = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
          parentProd.setProductID(parentProdID);
          parentProd.restoreAndReturnBoolean();
          List childProdIDList = parentProd.getChildProductIDs();
          if(childProdIDList.contains(currProd.getProductID())) {
            childProdIDList.remove(currProd.getProductID());
            // The list returned by getChildProductIDs is edited in place and then handed back
            // through setChildProducts, so the parent's update sees the shortened list.
            parentProd.setChildProducts(childProdIDList);
            parentProd.update(null);
          } else {
              System.out.println(" =======================  HAS CHILDREN BUT NOT ME ======");
          }
      }
  }
  
  /**
   * The handlers manager takes a list, so the single product is wrapped in a one-element list. As
   * read by checkResponse4Deletion, the returned map is keyed by application name, and each value
   * maps a product bean to its IProductDeleteResponse.
   */
  private Map invokeDeletionHandlersAndLog(IBizProduct currProd) {
      List prod2Delete = new ArrayList(1);
      prod2Delete.add(currProd);
      ProductDeletionHandlersManager delMgr = ProductDeletionHandlersManager.getHandlersManager();
      Map handlerResMap = delMgr.invokeHandlers(prod2Delete);
      log.debug("HandlerResMap = " + handlerResMap);
      return handlerResMap;
  }
  
  /**
   * Walks every application and every bean response, returning false at the first response code of
   * 1; an empty map, or one with no code 1 anywhere, gives true. Example: app A answers 0 and app
   * B answers 1, so the result is false.
   */
  private boolean checkResponse4Deletion(Map handlersResponse) {
    Iterator appHandlersIterator = handlersResponse.keySet().iterator();
    while(appHandlersIterator.hasNext()) {
      String nextApp = (String)appHandlersIterator.next();
      Map nextAppResMap = (Map)handlersResponse.get(nextApp);
      
      Iterator beanListIterator = nextAppResMap.keySet().iterator();
      while(beanListIterator.hasNext()) {
          IBizProduct nextBean = (IBizProduct)beanListIterator.next();
          IProductDeleteResponse nextBeanResponse = 
                  (IProductDeleteResponse)nextAppResMap.get(nextBean);
          
          // response code 1 denies the deletion
          if(nextBeanResponse.getResponseCode() == 1) {
              return false;
          }
      }
    }
    return true;
  }
  
  /**
   * Deletion has two steps: a ProductDeleteBean erases and persists the record by product ID in
   * its own DataContext, then the business object deletes itself. Any exception from either step,
   * checked or not, reaches the caller wrapped in ICCException.
   */
  private void delete(IBizProduct currProd) throws ICCException {
      try {
          ProductDeleteBean p = new ProductDeleteBean();
          DataContext dc = new DataContext();
          dc.disableZeroRecordPersistCheck();
          p.setDataContext(dc);
          p.setProductID(currProd.getProductID());
          p.eraseWoRestore();
          p.persist();

          currProd.delete(false);
      } catch (Exception e) {
        throw new ICCException(e);
      }
  }

  /**
   * Copies the edit form onto the bean. Each checkbox counts as checked when its parameter is
   * present and non-empty, and is explicitly set false otherwise, so an unticked box clears the
   * stored flag.
   */
  private void setCommonProperties(IBizProduct aBean)
      throws ICCException {

    //////   PARENT AP  ////////////////////////
    String parentAP = request.getParameter("parentAP");

    // An empty or missing parentAP clears the parent link rather than leaving the old one.
    if (parentAP != null && parentAP.length() > 0) {
      aBean.setParentProductID(parentAP);
    } else {
      aBean.setParentProductID(null);
    }

    //////// UNIT OF MEASURE ////////////////////////////
    String unitOfMeasure = request.getParameter("unitOfMeasure");

    // A missing unit of measure leaves the current value alone; a non-numeric one throws
    // NumberFormatException unwrapped, since no catch covers this parse.
    if (unitOfMeasure != null && unitOfMeasure.length() > 0) {
      aBean.setUnitOfMeasureCode(new Long(unitOfMeasure));
    }

    //////// SEPARATELY SELLABLE
    String separatelySellabe = request.getParameter("SeparatelySellable");

    // Sellability is stored as a Long 1 or 0, while the flags below use Boolean.
    if (separatelySellabe != null && separatelySellabe.length() > 0) {
      aBean.setSellableFlag(new Long(1L));
    } else {
      aBean.setSellableFlag(new Long(0L));
    }

    //////// PICKUPABLE
    String pickupable = request.getParameter("PickupableFlag");

    if (pickupable != null && pickupable.length() > 0) {
      aBean.setPickupableFlag(Boolean.TRUE);
    } else {
      aBean.setPickupableFlag(Boolean.FALSE);
    }

    //////// SHIPPINGDISCOUNT ///////////////////////
    String shippingDiscount = request.getParameter("ShippingDiscountFlag");

    if (shippingDiscount != null && shippingDiscount.length() > 0) {
      aBean.setShippingDiscountFlag(Boolean.TRUE);
    } else {
      aBean.setShippingDiscountFlag(Boolean.FALSE);
    }

    //////// SHIPPABLE ///////////////////////
    String shippable = request.getParameter("ShippableFlag");

    if (shippable != null && shippable.length() > 0) {
      aBean.setShippableFlag(Boolean.TRUE);
    } else {
      aBean.setShippableFlag(Boolean.FALSE);
    }

    //////// QUANTITY PER UNIT ///////////////////
    String qtyPerUnit = request.getParameter("qtyPerUnit");
    // An absent quantity defaults to 1; "2.5" becomes 2.5, while "abc" becomes an ICCException.
    if (qtyPerUnit == null || qtyPerUnit.length() == 0) {
      qtyPerUnit = "1";
    }

    BigDecimal bd;
    try {
      bd = new BigDecimal(qtyPerUnit);
      aBean.setQtyPerUnit(bd);
    } catch (NumberFormatException e) {
      throw new ICCException(e);
    }

    ////// LEAD TIME ////
    Long aLeadTime;
    String leadTime = request.getParameter("leadTime");

    // Like minimum order quantity below, an absent value leaves the bean's current lead time
    // unchanged, and a non-numeric one is wrapped in ICCException.
    if (leadTime != null && leadTime.length() > 0) {
      try {
        aLeadTime = new Long(leadTime);
        aBean.setLeadTime(aLeadTime);
      } catch (NumberFormatException e) {
        throw new ICCException(e);
      }
    }

    ///// MINIMUM ORDER QUANTITY ////
    String minOrderQty = request.getParameter("minOrderQty");
    Long aMinOrderQty;

    if (minOrderQty != null && minOrderQty.length() > 0) {
      try {
        aMinOrderQty = new Long(minOrderQty);
        aBean.setMinimumOrderQuantity(aMinOrderQty);
      } catch (NumberFormatException e) {
        throw new ICCException(e);
      }
    }

    ////// IMAGE PATH ////////////////////
    String image = request.getParameter("image");
    // The four path fields are set without a check, so a missing parameter passes null straight to
    // the bean.
    aBean.setImage(image);

    ////// DATA SHEET PATH ////////////////
    String dataSheet = request.getParameter("dataSheet");
    aBean.setDataSheet(dataSheet);

    ////// LARGE IMAGE PATH ////////////////
    String largeImage = request.getParameter("largeImage");
    aBean.setLargeImage(largeImage);

    ////// KEY PRODUCT DATA PATH ////////////////
    String keyProductData = request.getParameter("keyProductData");
    aBean.setKeyProductData(keyProductData);
  }

  /**
   * Loads the product, exposes readOnly and permissions for the current user, fills the lookup
   * lists the form needs, and renders the page.
   */
  public void viewProduct(String aProductID)
      throws ControllerException, ICCException, IOException {
    IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    pb.setProductID(aProductID);
    pb.restoreAndReturnBoolean();
    User user = User.getCurrentUser();
    request.setAttribute("readOnly",PmMvcHelper.isReadOnly(user, pb));
    request.setAttribute("permissions", PmMvcHelper.definePermit(user, pb));
      
    // The default lead time is applied only to the bean being displayed; nothing here saves it.
    if (pb.getLeadTime() == null) {
      pb.setLeadTime(getDefaultLeadTime());
    }
    List li = ProdMgrUtils.getModels();
    request.setAttribute("models",li);
    request.setAttribute(PROD_OUT_PARAM_CURRENT_PROD, pb);
    setProductStatusList();
    setUnitOfMeasureList();
    setSupersededProdList(aProductID);
    callJSP();
  }

  /**
   * Builds one root-first name path for each parent category of the product and stores them as a
   * list of lists under catListArray. It also exposes the incoming pcID under both prodCategoryID
   * and pcID.
   */
  private void addCategoryList(String aProductID) 
      throws ControllerException, ICCException, IOException {
    IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    pb.setProductID(aProductID);
    pb.restoreAndReturnBoolean();
    pb.restoreParentCategories();

    List catList = new ArrayList();
    List parentCategories = pb.getParentCategorys();
    Iterator parentCatIterator = parentCategories.iterator();
    while (parentCatIterator.hasNext()) {
      IBizProductCategory next = (IBizProductCategory)parentCatIterator.next();
      List categoryTree = getCategoryTree(next);
      catList.add(categoryTree);
    }
    request.setAttribute("catListArray",catList);
    String pcID = request.getParameter("pcID");
    request.setAttribute("prodCategoryID", pcID);
    request.setAttribute("pcID", pcID);
  }
  
  /**
   * Climbs getParentCategory until it returns null, pushing each name, then pops the stack so the
   * root comes first. Example: Shoes under Apparel under Root gives [Root, Apparel, Shoes].
   */
  private List getCategoryTree(IBizProductCategory cat) {
      Stack temp = new Stack(); 
      IBizProductCategory next = cat;
      List catListArray = new ArrayList();
      while(null != cat) {
        temp.push(cat.getName());
        cat = cat.getParentCategory();
      }
      while(!temp.empty()) {
          catListArray.add(temp.pop());
      }
      return catListArray;
  }

  /**
   * Read-only state and permissions are worked out from the product as stored, before the form
   * edits are applied.
   */
  public void updateProduct(String aProductID)
      throws ControllerException, ICCException, IOException {
    IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    pb.setProductID(aProductID);
    pb.restoreAndReturnBoolean();

    User user = User.getCurrentUser();
    request.setAttribute("readOnly",PmMvcHelper.isReadOnly(user, pb));
    request.setAttribute("permissions", PmMvcHelper.definePermit(user, pb));
    setCommonProperties(pb);
    String partnerKey = request.getParameter("supplierKey");

    // An invalid supplier key aborts before update, so none of the form edits made on pb are
    // saved.
    if (!saveSupplier(pb, partnerKey)) {
      throw new ICCException("Error: partner key " + partnerKey
                             + " is invalid.");
    }
    pb.update(null);
    
    // Restoring again after update makes the page show the product as stored.
    pb.restoreAndReturnBoolean();

    // show the default lead time when none is set
    if (pb.getLeadTime() == null) {
      pb.setLeadTime(getDefaultLeadTime());
    }
    List li = ProdMgrUtils.getModels();
    request.setAttribute("models",li);
    request.setAttribute(PROD_OUT_PARAM_CURRENT_PROD, pb);
    request.setAttribute(PROD_PRODUCT_UPDATED, aProductID);
    setProductStatusList();
    setUnitOfMeasureList();
    setSupersededProdList(aProductID);
    callJSP();
  }

  private int getPermissionFlags(IBizProduct pb) {
    int permissions = pb.permissions(User.getCurrentUser());

    return permissions;
  }

  /**
   * A preference that is not a whole number falls back to 0; a null value does too, since new
   * Long(null) also throws NumberFormatException.
   */
  private Long getDefaultLeadTime() {
    String defaultLeadTime = LegacyPreferences.getString(
                                 "BusinessRule.ProductMgr.DataSyndication.defaultLeadTime");

    try {
      return new Long(defaultLeadTime);
    } catch (NumberFormatException e) {
      return new Long(0);
    }
  }

  public void deleteProduct(String aProductID)
      throws ControllerException, ICCException, IOException {
  }

  //////////////////////////////// COMMON FOR INPUT DATA/////////////////////
  // FORMS
  private void setUnitOfMeasureList() throws ICCException {
    // Each lookup array is placed under the attribute name the form reads for its drop-down.
    LookupResult[] result = AppsLookupHelper.getArrayOfUnitOfMeasureLookupResults();
    request.setAttribute("UnitOfMeasure", result);
  }

  private void setProductStatusList() throws ICCException {
    LookupResult[] result = AppsLookupHelper.getArrayOfProductStatusLookupResults();
    request.setAttribute("productStatus", result);
  }

  private void setSupersededProdList(String aProductID) throws ICCException {
    List l = getSupersededProducts(aProductID);
    request.setAttribute("supersededProducts", l);
  }

  /**
   * Returns the products found by restoreBySupersededProduct for the given ID, used for the
   * superseded products list on the page.
   */
  private List getSupersededProducts(String supProdID) throws ICCException {
    IBizProductList productList = (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
    productList.restoreBySupersededProduct(supProdID);
    return productList.getProducts();
  }

  ///////////////////////////// COMMON CODE ///////////////////////////////
  protected boolean saveSupplier(IBizProduct pb, String partnerKey)
      throws ICCException, IOException {
    Long sKey = null;

    // A null key means the current user's own partner; an empty string is not treated the same way
    // and fails in new Long with NumberFormatException.
    if (partnerKey == null) {
      // set to the partner key of this user
      sKey = User.getCurrentUser().getPartnerKey();
    } else {
      sKey = new Long(partnerKey);
    }

    // check partner key is valid else return to page
    IDataLightWeightPartner partner = (IDataLightWeightPartner)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
    partner.setPartnerKey(sKey);

    try {
      DataContext dc = new DataContext();
      dc.enableAccessCheck();

      partner.restore(dc, null);
    } catch (NoDataFoundException ex) {
      // partner key is not valid so return to the page with error
      return false;
    }

    // check if this is current supplier and then do not save
    List suppliers = pb.getSuppliers();

    if (suppliers.size() > 0) {
      IDataLightWeightPartner p = (IDataLightWeightPartner)suppliers.get(0);
      // Long.equals compares values, so an unchanged supplier returns early without any unassign
      // or assign. Example: suppliers [7] and key 9 unassign 7 and then assign 9.
      if (p.getPartnerKey().equals(sKey)) {
        return true;
      }
      ArrayList pKeys = new ArrayList(1);
      pKeys.add(p.getPartnerKey());
      pb.unassignSuppliers(pKeys);
    }
    ArrayList pKeys = new ArrayList(1);
    pKeys.add( sKey);

    //set to current user
    pb.assignSuppliers(pKeys,
                                           User.getCurrentUser().getUserKey());

    return true;
  }
}
