/*
 * Handles requests for the product general tab and the new-product tab. execute reads the category
 * key, product ID, OP and tab name from the request and sends the request to update, delete, view
 * or create. Each path restores an IBizProduct, copies form fields onto it through
 * setCommonProperties, and persists it. It then stores the product and its lookup data (status
 * list, superseded products, manufacturer, creating and updating users, category paths) as request
 * attributes, before callJSP renders the page or a dispatcher forwards. Deletion first asks the
 * registered deletion handlers, and any objection cancels the delete and sends their responses
 * back to the page.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IBizProductSupplier;
import com.selnolia.api.appservices.productService.IBizUser;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.ISKUGenerator;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.productService.deletionhandlers.IProductDeleteResponse;
import com.selnolia.appservices.productService.deletionhandlers.ProductDeletionHandlersManager;
import com.selnolia.bean.simple.ManufacturerBean;
import com.selnolia.bean.simple.ManufacturerListBean;
import com.selnolia.bean.simple.ProductDeleteBean;
import com.selnolia.bean.simple.ProductValidatorBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.Parameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the Product General Tab screen.  
 * 
 */
public class ProdMgrProdGenController extends ForwardController {

  private static final Logger log  = LogManager.getLogger(ProdMgrProdGenController.class);

  
  	/**
  	 * Request parameter names and request attribute keys. Each value must match the name that the
  	 * form posts or the page reads.
  	 */
  	public final static String PROD_IN_PARAM_CURRENT_PC_ID   = "currPC";
	public final static String PROD_IN_PARAM_CURRENT_PROD_ID = "productID";
	public final static String PROD_IN_PARAM_TAB = "PMTab";
	public final static String PROD_OUT_PARAM_CURRENT_PROD   = "product";
	public final static String PROD_CONFLICT_PRODUCT_ID      = "conflictProductID";
	public final static String PROD_PRODUCT_UPDATED          = "productUpdated";
    public final static String PROD_PRODUCT_NEW				 = "newProduct";
	public final static String PROD_UPDATED_BY = "updatedBy";    
	public final static String PROD_CREATED_BY = "createdBy";
	public final static String PROD_PROD_KEY = "prodKey";
	
	/**
	 * Form field names for the six date parts read in setCommonProperties. All six must be present
	 * and numeric, or the save fails.
	 */
	public final static String PROD_IN_PARAM_START_DAY = "StartDate";
	public final static String PROD_IN_PARAM_START_MONTH = "StartMonth";
	public final static String PROD_IN_PARAM_START_YEAR = "StartYear";
	public final static String PROD_IN_PARAM_END_DAY = "EndDate";
	public final static String PROD_IN_PARAM_END_MONTH = "EndMonth";
	public final static String PROD_IN_PARAM_END_YEAR = "EndYear";
	public final static String PRODUCT_INACTIVE = "inactiveProduct";
	public final static String LAST_UPDATED_BY = "LastUpdatedBy";
	public final static String CREATED_BY = "CreatedBy";
	private static String DELIMITER = "/";
	/**
	 * Request attribute that holds the ID of another product that already uses the submitted
	 * manufacturer key and SKU pair.
	 */
	public static final String MFG_NAME_SKU_CONFLICT  = "mfgNameSKUConflict";

/**
 * Execute the controller.   
 */
@Override
public void execute() throws ControllerException,  ICCException, IOException
  {
    // currPC stays null when the parameter is missing or blank. Non-numeric text makes new Long
    // throw NumberFormatException before anything else runs.
    Long currPC = null;
    String currProd = null;
    IBizProduct prod = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    String tmp = request.getParameter(PROD_IN_PARAM_CURRENT_PC_ID);


    if (tmp != null && (tmp.trim().length() > 0)) {
      currPC = new Long(tmp);
    }

    tmp = request.getParameter(PROD_IN_PARAM_CURRENT_PROD_ID);

    if (tmp != null && (tmp.trim().length() > 0)) {
      currProd = tmp;
    }

    // OP picks the action within a tab: "save", "delete", or anything else for viewing.
    String OP = request.getParameter("OP");
    
    String tabName = request.getParameter(PROD_IN_PARAM_TAB);

    // On the general tab, save updates, delete tries deletion, and any other OP views the product.
    // Category paths are added only when a product ID was given. On the new-product tab only save
    // does anything, and any other tab or OP produces no response here.
    if ((tabName != null) && (tabName.equals("ProdMgrProdGen"))) 
    { // 1st tab clicked on
      if (OP != null && OP.equals("save"))
      {	
        updateProduct(currProd);
        }
      else if (OP != null && OP.equals("delete"))
      {
          deleteAndForward(currProd);
      }
      else 
      {
          if (null != currProd)
          {
              addCategoryList(currProd);
          }
          viewProduct( currProd );
      }
    } 
    else if ((tabName != null) && (tabName.compareTo("ProdMgrProdNewProd") == 0))
    {
      if (OP != null && OP.equals("save")) 
      {
        newProduct(currPC, currProd );
      }
    } 
  }

  /**
   * Restores the product, then tries the delete. On success it forwards to the delete dispatch
   * command with the submitted pcID. Otherwise it re-renders the general tab, where deleteProduct
   * has already stored the handler responses for the page.
   */
  private void deleteAndForward(String currProd) throws ICCException, IOException, ControllerException {
    IBizProduct prod = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    prod.setProductID(currProd);
    prod.restoreAndReturnBoolean();
    String pcID = request.getParameter("pcID");
    // These attributes are set before the attempt, so both the forward and the re-rendered page
    // see the category tab and refresh flags.
    request.setAttribute("PMTab", "ProdMgrPCGen");
    request.setAttribute("refreshProd", "refresh");
    if(deleteProduct(prod)){
      SelnoliaDispatcher rd = request.getSelnoliaDispatcher("productMgr/dispatch?cmd=ProdMgrProdDelete&subCmd=ProdMgrPCGen&PMSelectedPC=" + pcID + "&PMTab=ProdMgrPCGen&refreshProd=refresh");
      rd.forward(request,response);
    }
    else
    {
      if (null != currProd)
      {
        addCategoryList(currProd);
      }
      viewProduct(currProd);
    }
  }  // end deleteAndForward method

  /**
   * Two steps decide the outcome: the handlers are asked first, and the physical delete happens
   * only if none answered with code 1. On refusal the full response map goes to the page under
   * DeleteHandlersResponseMap, and false tells the caller to redisplay.
   */
  private boolean deleteProduct(IBizProduct currProd) throws ICCException {
    // invoke the delete handlers; 
    Map temp = invokeDeletionHandlersAndLog(currProd);
    // the boolean reponse parameter has to be false;
    // in this case we just shoot them out ..
    if (checkResponse4Deletion(temp)) {
      // no handler objected: delete it physically
      checkAndRemoveAggFeaturesOnParent(currProd);
      // The parent's child list is cleaned before this step, so the parent no longer lists this
      // product's ID once its rows are gone.
      delete(currProd);
      return true;
    }
    else {
    // send them back to the JSP!!!
      request.setAttribute("DeleteHandlersResponseMap", temp);
      request.setAttribute("deleteResponse", "delete");
      return false;
    }
  }   // end deleteProduct method

  /**
   * Applies only when the product has a parent. The parent is restored, this product's ID is
   * removed from its child ID list, and the parent is updated. Nothing is written when the ID is
   * not in the list.
   */
  private void checkAndRemoveAggFeaturesOnParent(IBizProduct currProd) throws ICCException {
    String parentProdID = currProd.getParentProductID();
    if(null != parentProdID) {
      IBizProduct parentProd = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
      parentProd.setProductID(parentProdID);
      parentProd.restoreAndReturnBoolean();
      List childProdIDList = parentProd.getChildProductIDs();
      //remove this product from the parent's child list, if it is in there
      if (childProdIDList.contains(currProd.getProductID())) {
        childProdIDList.remove(currProd.getProductID());
        parentProd.setChildProducts(childProdIDList);
        parentProd.update(null);
      }
      else {
        System.out.println(" =======================  HAS CHILDREN BUT NOT ME ======");
      }
    }

  }  
  
  // Runs the registered deletion handlers for the product and logs their responses
  private Map invokeDeletionHandlersAndLog(IBizProduct currProd) {
    // the handlers take a list of products
    List prod2Delete = new ArrayList(1);
    prod2Delete.add(currProd);
    // The handlers manager receives a one-element list and returns a map keyed by application
    // name, as checkResponse4Deletion reads it.
    ProductDeletionHandlersManager delMgr = ProductDeletionHandlersManager.getHandlersManager();
    Map handlerResMap = delMgr.invokeHandlers(prod2Delete);
    log.debug("HandlerResMap = " + handlerResMap);
    return handlerResMap;
  }  // end invokeDeletionHandlersAndLog method

  /**
   * Walks a map of application name to a map of product to IProductDeleteResponse, and stops at
   * the first response code of 1. An empty map, or one where no code is 1, returns true. Example:
   * two applications where only the second returns 1 for the product gives false.
   */
  private boolean checkResponse4Deletion(Map handlersResponse) {
    // iterate the whole structure!!!
    Iterator appHandlersIterator  = handlersResponse.keySet().iterator();
    Iterator beanListIterator = null;
    IBizProduct nextBean = null;
    IProductDeleteResponse nextBeanResponse = null;
    Map nextAppResMap = null;
    String nextApp = null;
    while (appHandlersIterator.hasNext()) {
      nextApp = (String)appHandlersIterator.next();
      nextAppResMap = (Map)handlersResponse.get(nextApp);
      beanListIterator = nextAppResMap.keySet().iterator();
      while (beanListIterator.hasNext()) {
        nextBean = (IBizProduct)beanListIterator.next();
        nextBeanResponse = (IProductDeleteResponse)nextAppResMap.get(nextBean);
        // a response code of 1 means the product must not be deleted
          if (nextBeanResponse.getResponseCode() == 1 ) {
            return false;
          }
        }
      }
      return true;
  } 

  /**
   * Erases the product's data through ProductDeleteBean in its own data context, with the
   * zero-record persist check disabled. It then flags the product as locally updated, persists it
   * in a fresh context, and calls delete(false). Any exception is printed and rethrown wrapped in
   * ICCException.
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
      DataContext ctx = new DataContext();
      currProd.setLocalUpdateFlag("Y");
      currProd.updateWoRestore();
      currProd.persist(ctx);
    
      currProd.delete(false);
    }  
    catch (Exception e) {
      e.printStackTrace();
      throw new ICCException(e);
    }
 
  } 

  /**
   * Returns true only when the validator bean restores and its active flag, after trimming, equals
   * "N". Example: " N " gives true and "Y" gives false. Any exception during the restore or the
   * flag check is logged and treated as not deleted.
   */
  private boolean isDeletedProduct(String productID) {
    try {
      ProductValidatorBean bean = new ProductValidatorBean("ProductValidatorAll");
      bean.setProductID(productID);
      bean.restore();
      if (!(bean.getProdActiveFlag().trim().equals("N"))){
        return false;
      }
      else 
      {
      return true;
      }
    }
    catch(Exception e) {
       log.error(" ERROR in checking the existance of a an inactive product" );
    }
    return false;
  }


  /**
   * Copies the shared form fields onto the bean without persisting. The caller inserts or updates
   * afterwards. componentType must be numeric; a missing value makes new Long throw.
   */
  private void setCommonProperties(IBizProduct aBean) throws ICCException {

    String name = request.getParameter("productName");
    // A blank or missing name keeps the bean's current name. A missing description, however, is
    // set as null.
    if (name != null && name.trim().length() > 0) aBean.setName(name);
    
    String description = request.getParameter("description");
    aBean.setDescription(description);
    
    String componentType = request.getParameter("componentType");
    Long lType = new Long(componentType);
    // Both checks compare the old type with the new one, so they must run before setComponentType.
    // Leaving AGGREGATED empties the child list, and leaving ASSEMBLY removes the assembly items.
    if (aBean.getComponentType().equals(IBizProduct.AGGREGATED) &&
      !(lType.equals(IBizProduct.AGGREGATED))) {
      ArrayList list = new ArrayList(0);
      aBean.setChildProducts(list);
    }
    if (aBean.getComponentType().equals(IBizProduct.ASSEMBLY) &&
      !(lType.equals(IBizProduct.ASSEMBLY))) {
      aBean.removeAssemblyItems();
    }
    aBean.setComponentType(lType);
    
    Long lSubType = null;
    String componentSubType = request.getParameter("componentSubType");
    // A subtype is kept only for assembly products. Every other type, or a blank field, sets it to
    // null and clears any earlier subtype.
    if (aBean.getComponentType().equals(IBizProduct.ASSEMBLY) && componentSubType != null &&
      componentSubType.length() > 0) {
      lSubType = new Long(componentSubType);
    }
    aBean.setComponentSubType(lSubType);
    
    String parentAP = request.getParameter("parentAP");
    // A blank or missing parentAP clears the parent link rather than keeping the old one.
    if (parentAP != null && parentAP.length() > 0){
      aBean.setParentProductID(parentAP);
    } else {
       aBean.setParentProductID(null);
    }       
    
    String productStatus = request.getParameter("productStatus");
    if (productStatus != null) {
      aBean.setProductStatusCode(new Long(productStatus));
    }

    // Only configurable products take a selling model, looked up by name. Example: a
    // pre-configured product with model key 5, saved with a name that resolves to key 7 or
    // resolves to nothing, loses its configuration and then gets the new key.
    if (lType.equals(IBizProduct.CONFIGURABLE)) {
      String sellingModelName = request.getParameter("SellingModelName");
      if (sellingModelName != null && sellingModelName.length() > 0) {
        Long sellingModelKey = ProdMgrUtils.getModelKeyFromName(sellingModelName);
        boolean pconfigured = aBean.getPreConfigFlag().equals(IBizProduct.TRUE);
        // if pre-configured AND different from current selling model, then remove the configuration (UI did not change)
        if (pconfigured && (sellingModelKey == null || !sellingModelKey.equals(aBean.getModelKey())) ){
            aBean.removeConfiguration();
            }            
        aBean.setModelKey(sellingModelKey);
      }
    }

    // Checkbox fields count as checked when the parameter is present at all, whatever its value.
    aBean.setServiceFlag( ((request.getParameter("ServiceItem") != null) ? IBizProduct.TRUE : IBizProduct.FALSE));

    String serviceModelName = request.getParameter("ServiceModelName");
    Long serviceModelKey = ProdMgrUtils.getModelKeyFromName(serviceModelName);
    aBean.setServiceMaintenanceModelKey(serviceModelKey);

    aBean.setIncludeInModelFlag(((request.getParameter("IncludeInModelFlag") != null) ? IBizProduct.TRUE : IBizProduct.FALSE) );
    String seq = request.getParameter("SequenceNumber");
    if (seq != null) {
      seq = seq.trim();
    }
    // A missing or blank sequence number is stored as 0. Non-numeric text throws from new Long.
    if ((seq != null) && (seq.length() >0))
    {
      aBean.setSequenceNumber(new Long(seq));
    }
    else 
    {
      aBean.setSequenceNumber(new Long(0));
    }
    
    User updatedBy = User.getCurrentUser();
    // With no current user, -1 is recorded as the updater.
    if (updatedBy == null) {
      aBean.setUpdatedBy(new Long(-1));
    }else {
      aBean.setUpdatedBy(updatedBy.getUserKey());
    }

    Integer startDay = null;
    Integer startMonth = null;
    Integer startYear = null;
    Integer endDay = null;
    Integer endMonth = null;
    Integer endYear = null;

    // All six parts are parsed before any date is set. A missing or non-numeric part is wrapped in
    // ICCException, and the bean keeps the properties already set above.
    try
    {
      startDay = new Integer(request.getParameter(PROD_IN_PARAM_START_DAY));
      startMonth = new Integer(request.getParameter(PROD_IN_PARAM_START_MONTH));
      startYear = new Integer(request.getParameter(PROD_IN_PARAM_START_YEAR));
      endDay = new Integer(request.getParameter(PROD_IN_PARAM_END_DAY));
      endMonth = new Integer(request.getParameter(PROD_IN_PARAM_END_MONTH));
      endYear = new Integer(request.getParameter(PROD_IN_PARAM_END_YEAR));
    }
    catch (Exception e)
    {
          throw new ICCException(e);
    }

    Locale loc = SelnoliaI18N.getSelnoliaLocale();
    Calendar c = Calendar.getInstance(loc);
    // Calendar months are zero-based, so StartMonth 0 with StartDate 15 means 15 January. The
    // start is taken at 00:00:00 and the end at 23:59:59 of its day, so a one-day range covers the
    // whole day.
    c.set(startYear.intValue(), startMonth.intValue(), startDay.intValue(), 0, 0, 0);
    aBean.setStartDate(new Timestamp(c.getTime().getTime()));
    c.set(endYear.intValue(), endMonth.intValue(), endDay.intValue(), 23, 59, 59);
    aBean.setEndDate(new Timestamp(c.getTime().getTime()));
  }
  
  /**
   * Sales defaults used only when creating a product: the first unit-of-measure lookup code,
   * separately sellable, quantity per unit 1, lead time 0 and minimum order quantity 1.
   */
  private void setSalesProperties(IBizProduct aBean) throws ICCException {

  // Defaults for UI !!!

    LookupResult[] result = AppsLookupHelper.getArrayOfUnitOfMeasureLookupResults();
    if (result != null  && result.length > 0) {
      // The first lookup entry's code must be numeric. When the lookup is empty, the unit of
      // measure is left unset.
      Long unitOfMeasure = new Long(result[0].getCode());
      aBean.setUnitOfMeasureCode(unitOfMeasure);
    }
    aBean.setSellableFlag(IBizProduct.SEPARATELY_SELLABLE);
    
    BigDecimal bd = new BigDecimal(1);
    aBean.setQtyPerUnit(bd);

    Long aLeadTime = getDefaultLeadTime();
    aBean.setLeadTime(aLeadTime);
    
    Long aMinOrderQty = new Long(1);
    aBean.setMinimumOrderQuantity(aMinOrderQty);


  }

  /** 
  Creates a new product.  A forward to the parent product in a AP-child relationship is also here.
  If the function is called from a parent_product_child screen then the controlling parameter
  will be the local parameter parentAP.  Else, the logic is based purely on currPC.
  * This method creates a NEW product and also decides from where it is called (a.i. the
  * parent-child screen or a product category.)!!!
  * 
  */
  
  public void newProduct(Long currPC, String aProductID) throws ControllerException,  ICCException, IOException
  {
    // bConflict collects every reason not to insert: a manufacturer and SKU pair already in use,
    // an inactive product with this ID, or an existing product with this ID. Any conflict sends
    // the form back instead of saving.
    IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    boolean bConflict = false;
    
    String mfgID = request.getParameter("mfgID");
    String mfgSKU = request.getParameter("mfgSKU");
    // When both manufacturer fields are filled in, the product ID comes from the SKU generator and
    // replaces the ID passed in. Otherwise the passed ID is used unchanged.
    if ((mfgID != null) && (mfgID.length() > 0) && (mfgSKU != null) && (mfgSKU.length() > 0)) {
      Long mfgKey = new Long(mfgID);
		try {
			ISKUGenerator skuGenerator = (ISKUGenerator)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.util.ISKUGenerator");
			aProductID = skuGenerator.generateSKU(mfgKey,mfgSKU);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ICCException(e);
		}
      
      // Any exception from the lookup counts as no product found, so only a successful restore can
      // flag a conflict.
      try {
        // make sure mfgKey and mfgSKU are not already in use
        IBizProduct bBean = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
        
        IDsQuery qry = QueryHelper.newWhereClause("MfgKey", DsQueryOperators.EQUALS, mfgKey); 
        qry = QueryHelper.addWhereClause(qry, DsQueryOperators.AND, "MfgSKU", DsQueryOperators.EQUALS, mfgSKU);
        bBean.restore(new DataContext(), qry);
        // The pair counts as a conflict only when it belongs to a product whose ID differs from
        // the generated one.
        if (bBean != null && !(aProductID.equals(bBean.getProductID()))) {          
          bConflict = true;
          request.setAttribute(MFG_NAME_SKU_CONFLICT, bBean.getProductID());                    
        }
      } catch(Exception e){
        // nothing in here if fails, meaning that no product found
      }
      
      pb.setMfgKey(mfgKey);
      pb.setMfgSKU(mfgSKU);
      setManufacturerNameAndList(pb.getMfgKey());
    }
  
    pb.setProductID(aProductID);
    
    pb.setLocalUpdateFlag("Y");

    // The inactive check runs first, so an inactive product is reported as inactive rather than as
    // an ID conflict. A restore that throws is also treated as an ID conflict.
    try {
      if(isDeletedProduct(aProductID)){
        // check if this product is inactive. 
        bConflict = true;
        request.setAttribute(PRODUCT_INACTIVE, "true");
      } else if (pb.restoreAndReturnBoolean()) {
        bConflict = true;
        request.setAttribute(PROD_CONFLICT_PRODUCT_ID, aProductID);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      bConflict = true;
      request.setAttribute(PROD_CONFLICT_PRODUCT_ID, aProductID);
    }

    // Applied in both cases, so the bean placed on the request holds the submitted values even
    // when nothing is saved.
    setCommonProperties(pb);
    setSalesProperties(pb);
    String parentAP = null;
    if (!bConflict) {
      pb.setProductID(aProductID);
      parentAP = request.getParameter("parentAP");
      User user = User.getCurrentUser();
      // The new product gets the role's default access key, and the current user is recorded as
      // owner, creator and updater.
      Long aclkey = PmMvcHelper.getDefaultACLKeyForUserRole(user);
      pb.setAccessKey(aclkey);
      pb.setOwnedBy(user.getUserKey());
      pb.setUpdatedBy(user.getUserKey());
      pb.setCreatedBy(user.getUserKey());             
      
      pb.insert(null);
      
      // A link to the current category is made only when the product is not being created as a
      // child of a parent AP and currPC is 0 or more. The link's sequence is 0.
      if ((parentAP == null || parentAP.length() ==0) && (currPC != null && currPC.longValue() >= 0))
      { 
        IBizProductCategoryXProduct pcxpb = (IBizProductCategoryXProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryXProduct");
        pcxpb.setProductCategoryKey(currPC);
        pcxpb.setProductID(aProductID);
        pcxpb.setSequenceId(new Long(0));
        pcxpb.insert(null); 
      }

      // Re-read after the insert so the page shows the stored values.
      pb.restoreAndReturnBoolean();
      

    }
    request.setAttribute(PROD_OUT_PARAM_CURRENT_PROD, pb);
    request.setAttribute(PROD_PRODUCT_NEW, aProductID);
    request.setAttribute("readOnly", "no");

    // Status list and user attributes are set for both the saved path and the conflict path,
    // because both render a page.
    setProductStatusList();
	setLastUpdatedByUser(pb.getUpdatedBy());
	setCreatedByUser(pb.getCreatedBy());
    if (!bConflict) {
      // After a successful insert, a supplier row ties the product to the current user's partner.
      IBizProductSupplier ps = (IBizProductSupplier) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductSupplier");
      ps.setProductID(pb.getProductID());
      ps.setPartnerKey(User.getCurrentUser().getPartnerKey());
      ps.setCreatedBy(User.getCurrentUser().getUserKey());
      ps.setUpdatedBy(User.getCurrentUser().getUserKey());
      ps.insert(null);	

      // forwardTo chooses the next screen. With no value or an unknown value the default page
      // renders. PCProdAssignment forwards to category assignment, and ProdMgrProdAPChild
      // redirects to the parent's child screen.
      String forwardTo = request.getParameter("forwardTo"); 

      if (forwardTo == null) {
        callJSP();
      }
      else if (forwardTo.equals("PCProdAssignment")) {
        SelnoliaDispatcher rd = request.getSelnoliaDispatcher("productMgr/dispatch?cmd=ProdMgrPCProdAssignment&PMSelectedPC=" + currPC.toString());
        rd.forward(request,response);
      }
      else if (forwardTo.equals("ProdMgrProdAPChild")) {

        Parameters params = new Parameters();

        params.setParameter("PMSelectedPC", currPC.toString());
        // The redirect's productID is the parent AP, not the new product, so the parent's child
        // screen opens.
        params.setParameter("productID", parentAP);
        params.setParameter("refresh_on_change", "true");
        response.localRedirect(request, "ProdMgrProdAPChild", params);

      }
      else {
        callJSP();
      }
    }
    else {
      // On conflict, the new-product page is shown again with the attributes that explain the
      // conflict.
      setManufacturerNameAndList(pb.getMfgKey());
      callJSP("ProdMgrProdNewProd");
    }
  } // end newProduct method

  /**
   * This is a method for searching and displaying an existing product.
   */

  public void viewProduct( String aProductID) throws ControllerException,  ICCException, IOException
  {
    // Restores the product and fills the request for display. Read-only and permission flags are
    // computed for the current user before the page uses them.
    IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    pb.setProductID(aProductID);
    pb.restoreAndReturnBoolean();
    // permission code
    User user = User.getCurrentUser();
    request.setAttribute("readOnly", PmMvcHelper.isReadOnly(user, pb));
    request.setAttribute("permissions", PmMvcHelper.definePermit(user, pb));
    // A missing lead time is shown as the default 0. It is only set on the bean for display and is
    // not saved.
    if (pb.getLeadTime() == null) {
      pb.setLeadTime(getDefaultLeadTime()); 
    }
    
    request.setAttribute(PROD_OUT_PARAM_CURRENT_PROD, pb);
    
    request.setAttribute("serviceMaintModelName", pb.getServiceMaintenanceModelName());
    request.setAttribute("sellingModelName", pb.getSellingModelName());
    // set combo box list of product status
    setProductStatusList();
    // set the supersededProdList for viewing
    setSupersededProdList(aProductID);
    setLastUpdatedByUser(pb.getUpdatedBy());
    setCreatedByUser(pb.getCreatedBy());
    setManufacturerNameAndList(pb.getMfgKey());
    callJSP();

  }
 
	/**
	 * Stores one path of category names for each parent category, root first, under catListArray.
	 * The submitted pcID is copied into both prodCategoryID and pcID.
	 */
	private void addCategoryList( String aProductID) throws ControllerException, ICCException, IOException
	{
	  IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
	  pb.setProductID(aProductID);
	  pb.restoreAndReturnBoolean();
	  pb.restoreParentCategories();
	  //this holds the list of paths to parent(s)
	  List catList = new ArrayList();
	  List parentCategories = pb.getParentCategorys();
	  Iterator parentCatIterator = parentCategories.iterator();

	  while (parentCatIterator.hasNext()) {
	  	IBizProductCategory next = (IBizProductCategory)parentCatIterator.next();
	    List categoryTree = getCategoryTree(next);
	    catList.add(categoryTree);
	  }

	  request.setAttribute("catListArray", catList);
	  String pcID = request.getParameter("pcID");
	  request.setAttribute ("prodCategoryID", pcID);
	  request.setAttribute("pcID", pcID);
	}

	/**
	 * Walks up from the category through getParentCategory until the parent is null, pushing each
	 * name. Popping the stack reverses the order. Example: Laptops under Computers under Root
	 * gives [Root, Computers, Laptops].
	 */
	private List getCategoryTree(IBizProductCategory cat) {
	  Stack temp = new Stack();
	  IBizProductCategory next = cat;
	  IBizProductCategory parentCat = null;
	  List catListArray = new ArrayList();

	  while (cat != null) {
	  	temp.push(cat.getName());
	    parentCat = cat.getParentCategory();
	    cat = parentCat;
	  }
	  
	  while (!(temp.empty())) {
		catListArray.add(temp.pop());
	  }
	  return catListArray;
	}

  /**
   *   This method updates parameters for product and set it.
   */
  public void updateProduct( String aProductID) throws ControllerException,  ICCException, IOException
  {
    // Updates an existing product. Unlike newProduct, it applies no sales defaults and runs no
    // conflict checks.
    IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    pb.setProductID(aProductID);
    pb.restoreAndReturnBoolean();
    
    // readOnly and permissions must be re-set
    User user = User.getCurrentUser();
    request.setAttribute("readOnly", PmMvcHelper.isReadOnly(user, pb));
    request.setAttribute("permissions", PmMvcHelper.definePermit(user, pb));
    
    String mfgID = request.getParameter("mfgID");
    String mfgSKU = request.getParameter("mfgSKU");
    // Blank manufacturer fields keep the stored key and SKU, and each field is applied on its own.
    if (mfgID != null && mfgID.length() > 0) {
      pb.setMfgKey(new Long(mfgID));
    }
    if (mfgSKU != null && mfgSKU.length() > 0) {
      pb.setMfgSKU(mfgSKU);
    }
    setManufacturerNameAndList(pb.getMfgKey());

    setCommonProperties(pb);
    
    // set product state to modified = local
	pb.setLocalUpdateFlag("Y");
	// udpate the data to the database
    pb.update(null);
    // Restored again after the update, so the page shows what was stored rather than the form
    // input.
    pb.restoreAndReturnBoolean();
    if (pb.getLeadTime() == null) {
      pb.setLeadTime(getDefaultLeadTime()); 
    }
    request.setAttribute("product", pb);
    request.setAttribute("productUpdated", aProductID);
    request.setAttribute("serviceMaintModelName", pb.getServiceMaintenanceModelName());
    request.setAttribute("sellingModelName", pb.getSellingModelName());
    setProductStatusList();
    setSupersededProdList(aProductID);
    if(null != aProductID) {
      addCategoryList(aProductID);
    }
    setLastUpdatedByUser(pb.getUpdatedBy());
    setCreatedByUser(pb.getCreatedBy());
	callJSP();
  }

  private int getPermissionFlags(IBizProduct pb) {
    int permissions = pb.permissions(User.getCurrentUser());
    return permissions;
  }
  
  /**
   * Default lead time of 0, used for new products and for display when none is stored.
   */
  private Long getDefaultLeadTime() {
    return new Long(0);
  }
  /**
   *   Does nothing.
   */
  public void deleteProduct( String aProductID) throws ControllerException,  ICCException, IOException
  {
  }

  private void setUnitOfMeasureList() throws ICCException
  {
  	    // Puts the full unit-of-measure lookup list on the request under UnitOfMeasure.
  	    LookupResult[] result = AppsLookupHelper.getArrayOfUnitOfMeasureLookupResults();
		request.setAttribute ("UnitOfMeasure", result);
  }

  private void setProductStatusList() throws ICCException
  {
  	    LookupResult[] result = AppsLookupHelper.getArrayOfProductStatusLookupResults();
		request.setAttribute ("productStatus", result);
  }

  /**
  It's kind of inefficient to get the manufacturer's name from the manufacturer list,
  but it works and the list is not very long.
  */
  private void setManufacturerNameAndList(Long id) throws ICCException
  {
	// Manufacturer data is shown only when the catalog type preference equals "Multi-Manufacturer
	// Catalog". The displayMfgInfo flag is set on every call either way.
	String mfgCatType = LegacyPreferences.getString("BusinessRule.ProductMgr.manufacturerCatalogType");
	Boolean bDisplayMfgInfo = new Boolean(false);
	if (mfgCatType != null && mfgCatType.equals("Multi-Manufacturer Catalog")) {
		bDisplayMfgInfo = Boolean.TRUE;
	}
    request.setAttribute("displayMfgInfo", bDisplayMfgInfo);

	// The identity comparison holds because the flag is Boolean.TRUE only when that exact constant
	// was assigned. The default is a separate false object.
	if (bDisplayMfgInfo == Boolean.TRUE) {
                DataContext dc = new DataContext();
                // Access checks are disabled on this context, so the whole manufacturer list is
                // restored regardless of the user.
                dc.disableAccessCheck();
		ManufacturerListBean mlb = (ManufacturerListBean)OMWrapper.getObject( ManufacturerListBean.class );
		mlb.restore(dc, null);
		if (mlb != null) {
			ListIterator li = mlb.getIterator();
			while (li.hasNext()) {
				ManufacturerBean mb = (ManufacturerBean)li.next();
				// The name comes from the manufacturer whose key equals id, and if several match,
				// the last one wins. A null id matches none, so no name attribute is set.
				if (mb != null && mb.getMfgKey().equals(id))
					request.setAttribute("manufacturerName", mb.getMfgName());
			}
			request.setAttribute("manufacturerList", mlb);
		}
	}
  }//end setManufacture method

  /**
   * Generate the product ID and return it.
   */
  private String generateProductID(Long mfgKey, String mfgSKU) throws ICCException{
    // Builds the ID as the manufacturer's SKU prefix, "-", and the SKU, or the SKU alone when
    // there is no prefix. Example: prefix "AC" with SKU "100" gives "AC-100".
    String retval = null;
    // Product ID is the manufacturer's SKU prefix + "-" + MfgSKU
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    ManufacturerBean mb = (ManufacturerBean)OMWrapper.getObject(ManufacturerBean.class);
    mb.setMfgKey(mfgKey);
    mb.restore(dc, null);
    if (mb != null) {
      String prefix = mb.getMfgSKUPrefix();
      if (prefix != null && prefix.length() > 0) {
        retval = prefix + "-" + mfgSKU;
      } else {
          retval = mfgSKU;
      }
    }
    return retval;
  }//end of generateProductID method

  private void setSupersededProdList(String aProductID) throws ICCException {
    List l = getSupersededProducts(aProductID);
    request.setAttribute("supersededProducts", l);
  }

  /**
   * Loads the products recorded as superseding or superseded by this ID and returns them for the
   * supersededProducts attribute.
   */
  private List getSupersededProducts(String supProdID) throws ICCException {
        IBizProductList productList = (IBizProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
    productList.restoreBySupersededProduct(supProdID);
        return productList.getProducts();
  }

  private void setLastUpdatedByUser(Long userKey) throws ICCException {
    IBizUser user = getUser(userKey);
    request.setAttribute(LAST_UPDATED_BY, user);
  }

  private void setCreatedByUser(Long userKey) throws ICCException {
    IBizUser user = getUser(userKey);
    request.setAttribute(CREATED_BY, user);
  }

  /**
   * The result of the restore is ignored, so the caller always gets a bean back. For an unknown or
   * null key, that bean only carries the key.
   */
  private IBizUser getUser(Long userKey) throws ICCException {
    IBizUser user = (IBizUser) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizUser");
    user.setUserKey(userKey);
    user.restoreAndReturnBoolean();
    return user;
  }
}
