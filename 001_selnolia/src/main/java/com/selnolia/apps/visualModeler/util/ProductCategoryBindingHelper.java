package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.ConfigListBean;
import com.selnolia.bean.simple.FeatureTypeBean;
import com.selnolia.bean.simple.FeatureTypeListBean;
import com.selnolia.bean.simple.IRdProdAttAssign;
import com.selnolia.bean.simple.IRdPropertyValue;
import com.selnolia.bean.simple.ItemCategoryBean;
import com.selnolia.bean.simple.ItemCategoryListBean;
import com.selnolia.bean.simple.ItemRuleBean;
import com.selnolia.bean.simple.ItemRuleListBean;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttAssignListBean;
import com.selnolia.bean.simple.ProductRuleAssignmentBean;
import com.selnolia.bean.simple.ProductRuleAssignmentListBean;
import com.selnolia.bean.simple.ProductRuleItemBean;
import com.selnolia.bean.simple.ProductRuleItemListBean;
import com.selnolia.bean.simple.ProductRuleSetBean;
import com.selnolia.bean.simple.ProductRuleSetListBean;
import com.selnolia.bean.simple.ProductXFeatureInfoBean;
import com.selnolia.bean.simple.ProductXFeatureInfoListBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business Processes for Product Category Binding. 
 */
public class ProductCategoryBindingHelper
{
  private static final Logger log = LogManager.getLogger (ProductCategoryBindingHelper.class);
  public ProductCategoryBindingHelper()
  {
  }

  /**
   * Set the root model group bean. This should only be used 
   * when a new submodel is being created. In other cases, 
   * the helper determines the root model group on it's own. 
   * @param root the new root model group. 
   */  
  public void setRootModelGroup (IBizModelGroup root)
  {
    // Replaces the cached root group that every property and list lookup in this helper uses.
    m_rootModelGroup = root;  
  }
  
  /**
   * Check if product category binding is enabled. 
   */  
  public boolean isBindingEnabled () 
  {
    // Always returns false as written.
    return false;
  }


  /**
   * Expand the product category binding option class'es category items into 
   * generated option items for each product attached to the bound categories, 
   * then regenerate the product related properties and rules of all SKUed items 
   * in the model. This happens during generate model.
   */
  public void expandProductCategoryBindings(Long modelId)
  {
    log.debug("expandProductCategoryBindings start");

  // find all option classes with bound categories or generated child items
  	ArrayList boundOCs = getBoundOptionClasses(modelId);

   	// for each OC:
    for (int i = 0; i < boundOCs.size(); i++) {
      
      IBizItem oc = (IBizItem)boundOCs.get(i);

  // find out the products to be included in the model: get bound categories, call PM APIs 
	    ArrayList products = getProducts(oc);

  // find generated items under the OC (parentID)
    	ArrayList items = getGeneratedOptionItems(oc); 
  	      	
      	// add or update items
     	int j;
    	// Products are matched to existing generated items by item name, which
    	// updateItemBeanFields sets to the product ID. A product with no such item gets a new
    	// item.
    	for (j = 0; j < products.size(); j++) {
    	  IBizProduct p = (IBizProduct)products.get(j);
    	  IBizItem item = findItem(items, p);
    	  if (item != null) {
    	  	updateItem(item, p); // update the PV's in item
    	  } else {
    	  	createItem(p, oc);  // set the PV's in item
    	  }
    	}  
    	
    	// find items to delete
    	ArrayList deletedItems = new ArrayList();
    	// Items are checked against the list read before the creations above, so items created in
    	// this pass are never candidates for deletion.
    	for (j = 0; j < items.size(); j++) {
    	  IBizItem item = (IBizItem)items.get(j);
	      if (findProduct(products, item) == null) {
    	    deletedItems.add(item);
    	  }
    	}
    	
    	// delete items
    	for (j = 0; j < deletedItems.size(); j++) {
    	  IBizItem item = (IBizItem)deletedItems.get(j);
    	  // A failed delete is logged and the remaining items are still processed.
    	  try {
			item.delete();
		  } catch (ICCException ex) {
	        log.error("expandProductCategoryBindings - could not delete item. [Item ID = " + item.getId() + "]", ex);
		  }
    	}
    }
	
  // get items with a SKU in the model
		ArrayList skuedItems = getSKUedItems(modelId);

    // get the products from SKUs
		HashMap products = getProductsUsedInModel(skuedItems);
     
	// for each SKUed item, regenerate the product related data
  	for (int i  = 0; i < skuedItems.size(); i++) {
  	  IBizItem item = (IBizItem)skuedItems.get(i);
		IBizProduct product = (IBizProduct)products.get(item.getSKU());
  	  if (product == null) {
  	  	try {
  	  	  product = (IBizProduct)OMWrapper.getObject (IBizProduct.class);
  	  	  product.setProductID(item.getSKU());
  	  	  DataContext dc = new DataContext();
  	  	  product.restore(dc, null);
  	  	} catch (DataServicesException ex1) {
  	  		log.error ("Did not find product [" + item.getSKU() + "] for item [" + item.getId() + "]");
  	  		product = null;
  	  	} catch (ObjMgrException ex) {
			  log.error(ex.getMessage(), ex);
  	  	}  	  		
  	  	
  	  	if (product != null) {
  	  	  	  // Cached under the product ID, so later items with the same SKU reuse this product
  	  	  	  // instead of restoring it again.
  	  	  	  products.put(product.getProductID(), product);
  	  	}
  	  } 
  	  // The order of the generators matters. Property values run first and skip "CATALOG:" and
  	  // "FT:" values, which the category and feature steps then maintain.
  	  if (product != null) {
  	  	generateProductPropertyValues(item, product);
  	  	generateCategoryProperties(item, product);
  	  	generateFeatureProperties(item, product);
  	    generateProductItemRules(item, product);
  	  }
  	}
    log.debug("expandProductCategoryBindings end");
  } 
  
  /**
  	Clear out product category binding artifacts from the model 
  	by deleting all generated items of the model version.         
  */
  public void clearProductCategoryBindings(Long modelId) {
  	
  	try {
		IBizItem rootItem = (IBizItem)OMWrapper.getObject (IBizItem.class);
		rootItem.load (modelId);
  	
  		Long versionId = rootItem.getVersionId();
  		ItemsListBean items = (ItemsListBean)OMWrapper.getObject (ItemsListBean.class);
  		// Covers every generated item in the root item's version, not only those under one option
  		// class.
  		IDsQuery query = QueryHelper.newWhereClause ("VersionKey", DsQueryOperators.EQUALS, versionId);
  	query = QueryHelper.addWhereClause (query, DsQueryOperators.AND, "GeneratedFlag", DsQueryOperators.EQUALS, "Y");
  	  	DataContext dc = new DataContext();
  	  	items.restore(dc, query);
  	  	// Removes the restored generated items from the list. The change is written by the persist
  	  	// that follows.
  	  	items.erase();
  		
  	  	items.persist(dc);
  	  	
	} catch (ObjMgrException ex) {
		log.error (ex.getMessage(), ex);
	} catch (ICCException ex) {
		log.error (ex.getMessage(), ex);
	}
  }
 
  /*
   * Return true if the option class has bindings. This happens when 
   * the option class has categories bound, or has generated child option items.
   */
  protected boolean hasProductCategoryBinding (IBizItem oc) {
  			// An option class also counts as bound when it has no categories left but still has
  			// generated children. An unbound class therefore still gets processed, and because it
  			// has no products, all its generated items are deleted.
  			ArrayList categories = getBoundProductCategories(oc);
		if (categories != null && categories.size() > 0) return true;

  		try {
  			// loop thru children of this OC to see if any generated items exist. 
	  		ArrayList children = oc.getChildOptionItems();
  			if (children != null) {
  				for (int i = 0; i < children.size(); i++) {
  					IBizItem child = (IBizItem)children.get(i);
  					String generated = child.getGeneratedFlag();
  					if (generated != null && generated.equals("Y")) return true;
  				}
  			}
  			
  			return false;
  		} catch (ICCException ex) {
  			log.error (ex.getMessage(), ex);
  			// A failure reading the children treats the class as unbound, so its generated items
  			// are left in place.
  			return false;
  		}
  }

  /*
   * Get all option classes with bound categories in the model. 
   */
  protected ArrayList getBoundOptionClasses (Long rootItemId) {
  	ArrayList result = new ArrayList();
	
  	IBizModel model = null;
  	try {
  		// find all items in the model that are option classes. 
  		// for each OC, find if categories are bound to the OC. 
  		// if yes, add them to the resultset, else try the next one. 
	IBizItem rootItem = (IBizItem)OMWrapper.getObject (IBizItem.class);
	rootItem.load (rootItemId);
  	
  		Long versionId = rootItem.getVersionId();
  		ItemsListBean items = (ItemsListBean)OMWrapper.getObject (ItemsListBean.class);
  		IDsQuery query = QueryHelper.newWhereClause ("VersionKey", DsQueryOperators.EQUALS, versionId);
  		query = QueryHelper.addWhereClause (query, DsQueryOperators.AND, "ItemType", DsQueryOperators.EQUALS, new Long(3));
  	DataContext dc = new DataContext();
  		items.restore(dc, query);
  	
  		// The ItemType filter above restricts this scan to option classes. Errors end the scan and
  		// return the classes found so far.
  		ListIterator i = items.getIterator();
  		while (i.hasNext()) {
  			ItemsBean bean = (ItemsBean)i.next();
			IBizItem oc = (IBizItem)OMWrapper.getObject (IBizItem.class);
			oc.setItemBean(bean);
			if (hasProductCategoryBinding(oc)) {
				result.add(oc);
			}
  		}
	} catch (ObjMgrException ex) {
		log.error (ex.getMessage(), ex);
	} catch (ICCException ex) {
		log.error (ex.getMessage(), ex);
	}

	
  	return result;
  }
  
  public ArrayList getBoundProductCategories (IBizItem oc) {
  	ArrayList result = new ArrayList();

  	try {
  		ItemCategoryListBean categoryList = (ItemCategoryListBean)OMWrapper.getObject(ItemCategoryListBean.class);
  		DataContext dc = new DataContext();
  		IDsQuery query = QueryHelper.newWhereClause ("ItemKey", DsQueryOperators.EQUALS, oc.getId());
  		categoryList.restore(dc, query);
  		
  		ListIterator i = categoryList.getIterator();
  		while (i.hasNext()) {
  			ItemCategoryBean bean = (ItemCategoryBean)i.next();
  			// Holds category keys, not category objects. The list is empty when nothing is bound
  			// or a lookup fails.
  			result.add(bean.getProductCategoryKey());
  		}
  	} catch (ObjMgrException ex) {
  		log.error (ex.getMessage(), ex);
  	} catch (DataServicesException ex) {
  		log.error (ex.getMessage(), ex);
  	}
  	return result;
  }

  /**
     * Retrieve the released products of the categories bound to the given option class.
     * @param oc option class
     * @return ArrayList of IBizProduct objects to include in the model
  */   
  protected ArrayList getProducts (IBizItem oc) {
  	ArrayList result = new ArrayList();

  	ArrayList categories = getBoundProductCategories(oc);
  	IBizProductList products = null;
  	DataContext dc = new DataContext();
  	ArrayList inModelCategories = new ArrayList();
  	
  	try {
  	  	if (categories != null && categories.size() > 0) {
	  		// get the bound categoreies with inModelFlag = 1
	  		IBizProductCategoryList catList = (IBizProductCategoryList)OMWrapper.getObject(IBizProductCategoryList.class);
	  		IDsQuery query = QueryHelper.newWhereClause ("ProductCategoryKey", DsQueryOperators.EQUALS, categories);
    	  	catList.restore(dc, query);
  	  		ListIterator i = catList.getIterator();
  	  		while (i.hasNext()) {
  	  			IBizProductCategory cat = (IBizProductCategory)i.next();
  	  			// A null include-in-model flag counts as not included. With bound categories A
  	  			// (flag 1) and B (flag 0), only the products of A are read.
  	  			if (cat.getIncludeInModelFlag() != null && cat.getIncludeInModelFlag().longValue() == 1)
  				  inModelCategories.add (cat.getProductCategoryKey());
  	  		}
  	  	}
  	} catch (ObjMgrException ex) {
  		log.error (ex.getMessage(), ex);
  	} catch (DataServicesException ex) {
  		log.error (ex.getMessage(), ex);
  	}
  	try {
	  	if (inModelCategories != null && inModelCategories.size() > 0) {
  			products = (IBizProductList)OMWrapper.getObject (IBizProductList.class);
  			// Products come back in SequenceNumber order, which is the order new items are created
  			// in.
  			products.addSort ("SequenceNumber", true);
  			PmMvcHelper.restoreProdsByParentCategoryKey(products, inModelCategories, dc);
  		}
  	} catch (ObjMgrException ex) {
  		log.error (ex.getMessage(), ex);
  	} catch (ICCException ex) {
  		log.error (ex.getMessage(), ex);
  	}
  	
  	if (products != null) {
  		ListIterator iterator = products.getIterator();
  		while (iterator.hasNext()) {
  			IBizProduct p = (IBizProduct)iterator.next();
  			// filter only products that satisfy the include in model flag.
  			if (p.getIncludeInModelFlag() != null && p.getIncludeInModelFlag().longValue() == 1
  				&& p.getProductStatusCode().equals(IBizProduct.RELEASED)) {
  				result.add(p);
  			}
  		}
  	}
 	return result;
  }


  public ArrayList getSKUedItems (Long rootItemId) {
  	ArrayList result = new ArrayList();

  	IBizItem rootItem = null;
  	try {
  		rootItem = (IBizItem)OMWrapper.getObject(IBizItem.class);
  		rootItem.load(rootItemId);
  	} catch (ObjMgrException ex) {
  		log.error(ex.getMessage(), ex);
  	} catch (ICCException ex) {
  		log.error(ex.getMessage(), ex);
  	}
  	
  	if (rootItem != null) {
  		Long versionId = rootItem.getVersionId();
  		try {
  			ItemsListBean itemsList = (ItemsListBean)OMWrapper.getObject (ItemsListBean.class);
  			IDsQuery query = QueryHelper.newWhereClause ("VersionKey", DsQueryOperators.EQUALS, versionId);
  	  	  	itemsList.restore(null, query);
  	  	  	
  	  	  	ListIterator li = itemsList.getIterator();
  	  	  	while (li.hasNext()) {
  	  	  		ItemsBean iBean = (ItemsBean)li.next();
  	  	  		IBizItem item = (IBizItem)OMWrapper.getObject (IBizItem.class);
  	  	  		item.setItemBean(iBean);
  	  	  		String sku = item.getSKU();
  	  	  		// Items with a null or empty SKU are skipped. Generated items are included, since
  	  	  		// their SKU is the product ID.
  	  	  		if (sku != null && sku.length() > 0) {
  	  	  			result.add(item);
  	  	  		}
  	  	  	}
 	  	} catch (ObjMgrException ex) {
  	  		log.error (ex.getMessage(), ex);
  	  	} catch (DataServicesException ex) {
  	  	  	log.error (ex.getMessage(), ex);
  	  	}	
  	}
  	
  	return result;
  }

  public HashMap getProductsUsedInModel (ArrayList skuedItems) {
  	HashMap productMap = new HashMap();
  	// An empty or null input returns an empty map without running a query.
  	if (skuedItems != null && skuedItems.size() > 0) {
  		ArrayList productIds = new ArrayList();
  		for (int i = 0; i < skuedItems.size(); i++) {
  			IBizItem item = (IBizItem)skuedItems.get(i);
  			productIds.add(item.getSKU());
  		}

  		IDsQuery qry = QueryHelper.newWhereClause ("ProductID", DsQueryOperators.EQUALS, productIds);
  		IBizProductList products = null;
  		try {
  			products = (IBizProductList)OMWrapper.getObject (IBizProductList.class);
  			PmMvcHelper.restoreProdsByQuery(products, qry);
	  	} catch (ObjMgrException ex) {
	  		log.error (ex.getMessage(), ex);
	  	} catch (ICCException ex) {
	  	  	log.error (ex.getMessage(), ex);
	  	}	
  		if (products != null) {
  			Iterator i = products.getIterator();
  			while (i.hasNext()) {
  				IBizProduct p = (IBizProduct)i.next();
  				// Keyed by product ID. A SKU with no matching product is simply absent, and the
  				// caller falls back to restoring it on its own.
  				productMap.put(p.getProductID(), p);
  			}
  		}
  	}
  	
  	return productMap;
  }
  
  /**
  * retrieve list of currently generated option items. 
  * @param oc parent option class 
  * @return ArrayList of option items (GeneratedFlag = Y)
  */
  public ArrayList getGeneratedOptionItems (IBizItem oc)
  {
	// get the option items parentID = oc and generated flag = Y
  	ArrayList result = new ArrayList();
  	try {
  		ItemsListBean generatedItems = (ItemsListBean)OMWrapper.getObject (ItemsListBean.class);
  		// Only direct children of the option class with GeneratedFlag "Y" are returned. On a data
  		// services error the list is empty, and the caller then treats every product as new.
  		IDsQuery query = QueryHelper.newWhereClause ("ParentKey", DsQueryOperators.EQUALS, oc.getId());
  		query = QueryHelper.addWhereClause (query, DsQueryOperators.AND, "GeneratedFlag", DsQueryOperators.EQUALS, "Y");
		DataContext dc = new DataContext();
		generatedItems.restore (dc, query);
  		Iterator i = generatedItems.getIterator();
  		while (i.hasNext()) {
  			ItemsBean bean = (ItemsBean)i.next();
  			IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class);
  			item.setItemBean (bean);
  			result.add (item);
  		}
  	} catch (ObjMgrException ex) {
 	  	log.error ("getGeneratedItems", ex);
   } catch (DataServicesException e) {}

  	return result;
  }

  /**
  * create an option item for a product. 
  * @param product product details
  * @param parent parent option class
  */
  protected void createItem (IBizProduct product, IBizItem parent) {
  	// create itembean with Generated = Y
  	// set the item properties (PVs as required)
    ItemsBean bean = null;
  	
    try {
  	  bean = (ItemsBean)OMWrapper.getObject(ItemsBean.class);
  	  // The bean is filled and persisted before any property value is written, because those
  	  // values reference this item's key and version.
  	  updateItemBeanFields (bean, product);
  	  bean.setGeneratedFlag("Y");
  	  bean.setItemType(new Long(4));
	  bean.setParentKey(parent.getId());
	  bean.setVersionKey(parent.getVersionId());
  	  DataContext dc = new DataContext();
	  bean.persist(dc);
  
   	 // create the submodel binding ... If product.getModelKey() is not null, 
  	  // then set prop CONFIG: SUBMODEL NAME = model's xmlfilepath
	  IBizItem item = (IBizItem)OMWrapper.getObject (IBizItem.class);
	  item.setItemBean(bean);
	  generateSubmodelProperties(item, product);
	  generateRequiredItemProperties(item, product);
    } catch (ObjMgrException ex) {
    	log.error (ex.getMessage(), ex);
  	} catch (DataServicesException ex) {
  		log.error (ex.getMessage(), ex);
	}
  	
  }

  /**
  * update an option item for a product. 
  * @param item option item to update
  * @param product product details
  */
  protected void updateItem (IBizItem item, IBizProduct product) {
  	// update itembean fields 
  	// set the item properties
  	  	DataContext dc = new DataContext();
  	  	ItemsBean bean = (ItemsBean)item.getItemBean();
  	  	
  	  	updateItemBeanFields(bean, product);
	try {
  	  	bean.persist (dc);
	} catch (DataServicesException ex) {
		log.error ("updateItem - could not update the item [item ID = " + bean.getItemKey() + "]", ex);
	}

  	  	// update the submodel binding ... If product.getModelKey() is not null, and 
  	  	// CONFIG: SUBMODEL NAME does not exist, then create it with value 
  	  	// set to model's xmlfilepath. If prop exists, update it. 
  	  	// If product.getModelKey() is null, then delete the CONFIG: SUBMODEL PROPERTY.
  	  	generateSubmodelProperties(item, product);
  	  	generateRequiredItemProperties(item, product);
  }

  private void updateItemBeanFields (ItemsBean bean, IBizProduct product) {
	try {
	  // Item name and SKU both carry the product ID. findItem and findProduct rely on the item
	  // name.
	  bean.setItemName(product.getProductID());
	  bean.setItemDescription(product.getName());
	  bean.setStartDate(product.getStartDate());
	  bean.setEndDate(product.getEndDate());
	  bean.setSKU(product.getProductID());
	  bean.setSequenceNumber(product.getSequenceNumber());
	} catch (DataServicesException e) {}
  }

  protected void generateSubmodelProperties (IBizItem item, IBizProduct product) {
  	IBizPropValue submodelProp = null;
  	IBizPropValue submodelReturn = null;

	// if product.getModelKey() is not null, and 
	// CONFIG: SUBMODEL NAME does not exist, then create it with value 
	// set to model's xmlfilepath. If prop exists, update it. 

	// If product.getModelKey() is null, then delete the CONFIG: SUBMODEL PROPERTY.
	// also delete CONFIG: SUBMODEL RETURN

  	try { 
  		submodelProp = (IBizPropValue)item.getPropValue("CONFIG: SUBMODEL NAME");
  		submodelReturn = (IBizPropValue)item.getPropValue("CONFIG: SUBMODEL RETURN");
	} catch (ICCException ex1) {
		log.error (ex1.getMessage(), ex1);
	}
  	// A product with a model gets SUBMODEL NAME set to the model's XML file path and SUBMODEL
  	// RETURN set to "true". A product without one loses both.
  	if (product.getModelKey() != null) {
  	  try {
  		IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class);
  		model.load(product.getModelKey());
  		String submodelName = model.getXMLFilePath();
  		if (submodelProp != null) {
  	  	  // Writes happen only when the stored value differs, so unchanged items are not updated.
  	  	  if (submodelProp.getValue().compareTo(submodelName) != 0) {
  	  	    submodelProp.setValue(submodelName);
  	  		submodelProp.update();
  	  	  }
  		} else {
  		  createPropValue (item, "CONFIG: SUBMODEL NAME", 1, 
  		  	submodelName, false, false);
	    }
  	    if (submodelReturn != null) {
  	  	  if (submodelReturn.getValue().compareTo("true") != 0) {
  	  	    submodelReturn.setValue("true");
  	  	    submodelReturn.update();
  	      }
  		} else {
  		  	  createPropValue (item, "CONFIG: SUBMODEL RETURN", 1, 
  		  	    "true", false, false);
		}
   	 } catch (ICCException ex) {
		log.error (ex.getMessage(), ex);
  	 }
	} else { // delete the props ...
	  try {
  	    if (submodelProp != null) submodelProp.delete();
  	    if (submodelReturn != null) submodelReturn.delete();
	  } catch (ICCException ex) {
	  	log.error (ex.getMessage(), ex);
	  }
	}
  }
  
  protected void generateRequiredItemProperties (IBizItem item, IBizProduct product) {
  	IBizPropValue propval = null;
  	try {
		// description
  	    propval = (IBizPropValue)item.getPropValue("_description");
  		if (propval != null) {
  		  // The description is localized, so it is compared through getVal and written with
  		  // setLocalizedValue. The other values use the plain value.
  		  if (propval.getVal().compareTo(product.getName()) != 0) {
  		  	propval.setLocalizedValue(product.getName());
			propval.update();
  		  }
  		} else {
  		  	createPropValue(item, "_description", 1,
  		  	product.getName(), true, false);
  		}
		// sku
  	    propval = (IBizPropValue)item.getPropValue("_sku");
  		if (propval != null) {
  		  if (propval.getValue().compareTo(product.getProductID()) != 0) {
	  		propval.setValue(product.getProductID());
	  		propval.update();
  		  }
  		} else {
  		  	createPropValue(item, "_sku", 1,
  		  		product.getProductID(), false, false);
  		}
		// startdate
  	  	propval = (IBizPropValue)item.getPropValue("_startdate");
		Timestamp date = product.getStartDate();
		Long time = new Long(date.getTime());
		// Dates are stored as epoch milliseconds in decimal text. A timestamp 1500 ms after the
		// epoch is stored as "1500".
		String value = time.toString();
  		if (propval != null) {
  			if (propval.getValue().compareTo(value) != 0) {
  		  		propval.setValue(value);
  		  		propval.update();
  			}
  		} else {
  		  	createPropValue(item, "_startdate", 3, 
  		  	  value, false, false);
  		}
		// enddate
  	  	propval = (IBizPropValue)item.getPropValue("_enddate");
		date = product.getEndDate();
		if (date != null) {
		time = new Long(date.getTime());
		value = time.toString();
  		if (propval != null) {
  			if (propval.getValue().compareTo(value) != 0) {
	  			propval.setValue(value);
	  			propval.update();
  			}
  		} else {
  		  	createPropValue (item, "_enddate", 3, 
  		  		value, false, false);
  		}
		}
	} catch (ICCException e) {
	}
  }
  
  /**
  * Generate catalog product property values for an option item. 
  * If product attributes exist, update the name/values. Remove property values for 
  * removed attributes. 
  */
  public void generateProductPropertyValues (IBizItem item, IBizProduct product)
  {
	// get the product attributes
	// get the product related CATALOG property values for item
	// compare the two lists. 
	// 	If propval not in current list, delete it	
	// 	Else if attribute not in propval list, add it
	// Else if value has changed, update value
  	
	ArrayList attributes = getAttachedAttributes(product);
 	
 	// find out the assigned attributes for the product 
 	// and match them with the property definitions
 	int i;
 	for (i = 0; i < attributes.size(); i++) {
 	  ProdAttAssignBean att = (ProdAttAssignBean)attributes.get(i);
 	  String value = null;
 	  boolean localized = att.getLocalizable();
 	  if (localized)
 	    value = att.getAttAssignLocalValue();
 	  else
 	    value = att.getAttAssignValue();
 	  // An attribute whose property id has no definition in the root group's scope produces no
 	  // value.
 	  IBizProperty propdef = findPropertyDefinition (att.getAttAssignPropId());
 	  IBizPropValue propval = null;
 	  if (propdef != null) {
		try {
		  propval = (IBizPropValue)item.getPropValue(propdef.getName());
		} catch (ICCException e) {}
		try {
 		  if (propval != null) {
		    // A null stored value always counts as changed.
		    if (propval.getVal() == null || propval.getVal().compareTo(value) != 0) {
		      if (localized)
 			propval.setLocalizedValue(value);
 		      else
 			propval.setValue(value);
 		      // An existing value is rewritten and flagged as generated. From then on it is also a
 		      // candidate for removal below once its attribute disappears.
 		      propval.setGeneratedFlag("Y");
 		      propval.update();
 	        }
 	      } else {
 	      	createPropValue(item, propdef.getName(), propdef.getPropertyType().intValue(), value, localized, true);
 	      }
 		} catch (ICCException ex) {
 			log.error (ex.getMessage(), ex);
	    } 
 	  }
 	} 	// handle deletions
 	
 	// get current generated prop vals
 	ArrayList generatedProps = getGeneratedPropertyValues(item);
 	ArrayList deletePropVal = new ArrayList();
 	
	// find out if prop vals exists in attributes
	// if not, then delete them, except catalog and feature properties
	// for each current generated PV, loop thru attributes 
	for (i = 0; i < generatedProps.size(); i++) {
	  IBizPropValue pv = (IBizPropValue)generatedProps.get(i);
	  if (findProductAttribute (attributes, pv.getPropertyKey()) == null) {
	    String propName = pv.getPropertyName();
	    // Only generated values whose property is no longer among the product attributes are
	    // removed. "CATALOG:" and "FT:" values are exempt because generateCategoryProperties and
	    // generateFeatureProperties own them. Submodel and required properties are created with
	    // the generated flag off, so they never reach this list.
	    boolean genpv = propName.startsWith("CATALOG:") || propName.startsWith("FT:"); 
	    if (!genpv) {
	      deletePropVal.add(pv);
	    }
	  }
	}

	for (int j = 0; j < deletePropVal.size(); j++) {
	  IBizPropValue pv = (IBizPropValue)deletePropVal.get(j);
	  try {
		pv.delete();
	  } catch (ICCException ex) {
		log.error ("generateProductPropertyValues - could not delete property value. [ID = " + pv.getId() + "]", ex);
	  }
	}
  }
  
/**
  * Replace the generated item rules of an option item with the 
  * currently effective rules of the rulesets attached to the product. 
  * @param item option item
  * @param product product the rulesets are attached to
  */
  public void generateProductItemRules (IBizItem item, IBizProduct product)
  {
  	try {
  	  // Delete all the rules on this item that were generated. 
  	  ItemRuleListBean generatedRules = (ItemRuleListBean)OMWrapper.getObject(ItemRuleListBean.class);
  	  IDsQuery query = QueryHelper.newWhereClause ("ItemKey", DsQueryOperators.EQUALS, item.getId());
  	  query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "GeneratedFlag", DsQueryOperators.EQUALS, "Y");
  	  DataContext dc = new DataContext();
  	  generatedRules.restore(dc, query);
  	  // Only generated rules are replaced. Rules added by hand stay on the item. Creation below
  	  // runs even if this delete fails.
  	  generatedRules.erase();
  	  generatedRules.persist(new DataContext());
  	} catch (ObjMgrException ex) {
  		log.error (ex.getMessage(), ex);
  	} catch (DataServicesException ex) {
  		log.error (ex.getMessage(), ex);
  	}
  	
  	// generate the  rules for the item. 
  	ArrayList attachedRulesets = getAttachedRuleSets (product);
  	ArrayList attachedRules = null;
  	if (attachedRulesets != null && attachedRulesets.size() > 0) {
  		attachedRules = getRulesFromRuleSets(attachedRulesets);
  	}
  	if (attachedRules != null) {
  		for (int i = 0; i < attachedRules.size(); i++) {
  			ProductRuleItemBean ruleItemBean = (ProductRuleItemBean)attachedRules.get(i);
  			// Sequence numbers start at 1 and follow the order returned by getRulesFromRuleSets.
  			createItemRule(item, ruleItemBean, i + 1);
  		}
  	}
  }

  /**
   * Generate the feature properties.
   */
  public void generateFeatureProperties (IBizItem item,
                                        IBizProduct product)
  {
    ProductXFeatureInfoListBean featureList = null;
	try {
	  featureList = (ProductXFeatureInfoListBean)OMWrapper.getObject (ProductXFeatureInfoListBean.class);
	  DataContext dc = new DataContext();
  	  IDsQuery query = QueryHelper.newWhereClause ("ProductID", DsQueryOperators.EQUALS, product.getProductID());
  	  dc.setMaxResults(-1);
  	  featureList.restore(dc, query);
	} catch (ObjMgrException ex) {
  	  log.error (ex.getMessage(), ex);
    } catch (DataServicesException e) {}
  	
    // Get all features associated with this product, grouped by feature type.
    if (m_FTFeatures != null) m_FTFeatures.clear();
    m_FTFeatures = new HashMap ();
    
    if (featureList != null) {
      Iterator i = featureList.getIterator();
      while (i.hasNext()) {
      	ProductXFeatureInfoBean bean = (ProductXFeatureInfoBean)i.next();
      	// Groups feature names by feature type key. The rows (7, "Red"), (7, "Blue") and (9,
      	// "Large") give {7: [Red, Blue], 9: [Large]}.
      	ArrayList features = (ArrayList)m_FTFeatures.get(bean.getFeatureTypeKey());
      	if (features == null) {
      		features = new ArrayList();
      	  m_FTFeatures.put(bean.getFeatureTypeKey(), features);
      	}
      	features.add (bean.getName());
      }
    }

    // Retrieve feature type names and use it as the main attribute name. 
    Set keySet = m_FTFeatures.keySet();
  	  
    Iterator k = keySet.iterator();
  	ArrayList FTids = new ArrayList();
  	while (k.hasNext()) {
  	  Long ftID = (Long)k.next();
  	  FTids.add(ftID);
  	}
  	  
  	FeatureTypeListBean ftList = null;
  	
  	if (FTids != null && FTids.size() > 0) {
      try {
  	    ftList = (FeatureTypeListBean)OMWrapper.getObject(FeatureTypeListBean.class);
  	    DataContext dc = new DataContext();
  	    IDsQuery query = QueryHelper.newWhereClause ("FeatureTypeKey", DsQueryOperators.EQUALS, FTids);
  	    dc.setMaxResults(-1);
  	    ftList.restore(dc, query);
      } catch (ObjMgrException ex) {
  	    log.error (ex.getMessage(), ex);
      } catch (DataServicesException ex) {
  		log.error (ex.getMessage(), ex);
      }
    }
  	
    // Order matters here. The "FT: " property definitions must exist before createPropValue looks
    // them up by name. The lists must exist before values naming them are written.
    createFeaturePropertyDefinitions (ftList);
  	createFeatureListDefinitions (product, ftList);
  	createFeaturePropertyValues (item, product, ftList);
  }

  /**
   * Generate the catalog category property, if this product
   * has parent categories. The property value refers to a list 
   * holding the names of the parent categories. 
   */
  public void generateCategoryProperties (IBizItem item,
                                          IBizProduct product)
  {
	String propertyName = "CATALOG: CATEGORY";
    IBizModelGroup root = getRootModelGroup();
    IBizProperty prop = null;
    
    try {
      prop = (IBizProperty)root.findProperty(propertyName);
    } catch (ICCException e) {}
    
    if (prop == null) {
      try {
        prop = (IBizProperty)OMWrapper.getObject (IBizProperty.class);
        prop.setName (propertyName);
        prop.setParentId (root.getId());
        prop.setType (new Long (2));
        prop.setLocalizable(Boolean.FALSE);
        prop.create();
        root.addPropertyToCache(prop);
      } catch (ICCException ex) {
  	    log.error (ex.getMessage(), ex);
      }
    }
  	  	  
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    try {
      product.restoreParentCategories();
    } catch (ICCException ex) {
  	  log.error (ex.getMessage(), ex);
    }
    ArrayList categoryList = (ArrayList)product.getParentCategorys();
    ArrayList catNames = new ArrayList();
    Iterator i = categoryList.iterator();
    while (i.hasNext()) {
      IBizProductCategory cat = (IBizProductCategory)i.next();
      catNames.add (cat.getName());
    }
  	  	  
    // The list is named per product. For product "P100" it is "P100: CATEGORY".
    String listName = product.getProductID() + ": CATEGORY";
    IBizConfigList listDef = null;
    try {
      listDef = (IBizConfigList)root.findList (listName);
    } catch (ICCException e) {}

    try {
      if (listDef == null) {      
        if (catNames != null && catNames.size() > 0) {
          listDef = (IBizConfigList)OMWrapper.getObject (IBizConfigList.class);
          listDef.setName(listName);
          listDef.setParentKey(root.getId());
          listDef.setDescription(listName);
          listDef.create();
          root.addListToCache(listDef);
        }
      } else {
        // When the product no longer has parent categories, every property value using the list is
        // removed before the list itself.
        if (catNames.size() == 0) {
          ArrayList propvals = listDef.getListUsage();
        	for (int j = 0; j < propvals.size(); j++) {
        	  IBizPropValue pv = (IBizPropValue)propvals.get(j);
        	  pv.delete();
        	}
          listDef.delete();
          listDef = null;
        }
      }
  	} catch (ObjMgrException ex) {
  		log.error (ex.getMessage(), ex);
  	} catch (ICCException ex) {
  		log.error (ex.getMessage(), ex);
  	}
  	// List values are rebuilt from scratch on every run, not merged with the old ones.
  	if (catNames != null && catNames.size() > 0) {
	  try {
		listDef.removeListVals();
	  } catch (ICCException ex) {
		log.error (ex.getMessage(), ex);
  	  }
      ArrayList listValues = new ArrayList();
      for (int v = 0; v < catNames.size(); v++) {
      	String val = (String)catNames.get(v);
      	try {
		  IBizConfigListValue fValue = (IBizConfigListValue)OMWrapper.getObject (IBizConfigListValue.class);
		  fValue.setValue(val);
		  fValue.setListKey(listDef.getId());
		  listValues.add(fValue);
		} catch (ObjMgrException ex) {
  		  log.error (ex.getMessage(), ex);
  		} catch (ICCException ex) {
  		  log.error (ex.getMessage(), ex);
  		  }
      }
	  listDef.setValues(listValues);
	}
    if (listDef != null) {
      try {
   		listDef.update();
      } catch (ICCException ex) {
   	    log.error (ex.getMessage(), ex);
      }
      IBizPropValue propval = null;
      try {
      	propval = (IBizPropValue)item.getPropValue(propertyName);
      } catch (ICCException e){}
      // The category property value points to the list by its name.
      if (propval == null) {
        createPropValue (item, propertyName, 2, listName, false, true);
      } else {
        if (propval.getVal().compareTo(listName) != 0) {
          try {
            propval.setValue(listName);
            propval.setGeneratedFlag("Y");
            propval.update();
          } catch (ICCException ex) {
     	      log.error (ex.getMessage(), ex);
          }
        }
      }
    } 
  }
    
  /**
   * Create the feature property definitions.
   */
  protected void createFeaturePropertyDefinitions (FeatureTypeListBean ftList)
  {
    if (ftList != null) {
      Iterator i = ftList.getIterator();
      while (i.hasNext()) {
      	FeatureTypeBean ft = (FeatureTypeBean)i.next();
  	    String propertyName = "FT: " + ft.getName();
  	    IBizModelGroup root = getRootModelGroup();
  	    IBizProperty prop = null;
  	 
  	    try {
  		  prop = (IBizProperty)root.findProperty(propertyName);
  	    } catch (ICCException e) {}
  	  
  	    // Property definitions live on the root model group and are shared by all products, so
  	    // each one is created only on first use and then cached.
  	    if (prop == null) {
      	  try {
          	prop = (IBizProperty)OMWrapper.getObject (IBizProperty.class);
          	prop.setName (propertyName);
          	prop.setParentId (root.getId());
          	prop.setType (new Long (2));
          	prop.setLocalizable(Boolean.FALSE);
          	prop.create();
          	root.addPropertyToCache(prop);
      	  } catch (ICCException ex) {
  	    	log.error (ex.getMessage(), ex);
      	  }
      	}
      }
    }
  }
  
   /**
    * Create the feature configuration list definitions.
    */
   protected void createFeatureListDefinitions (IBizProduct product,
                                                FeatureTypeListBean ftList)
   {
     if (ftList != null) {
       Iterator i = ftList.getIterator();
       while (i.hasNext()) {
       	FeatureTypeBean bean = (FeatureTypeBean)i.next();
  	    String listName = product.getProductID() + ": " + bean.getName();
  	    IBizModelGroup root = getRootModelGroup();
  	    IBizConfigList listDef = null;
  		ConfigListBean clb = null;
        try {
  		  clb = (ConfigListBean)OMWrapper.getObject(ConfigListBean.class);
  		  // The list is looked up by its exact name through a ConfigListBean query rather than
  		  // through the root group's list cache.
  		  IDsQuery query = QueryHelper.newWhereClause ("Name", DsQueryOperators.EQUALS, listName);
  		  DataContext dc = new DataContext();
  		  clb.restore (dc, query);
  		  listDef = (IBizConfigList)OMWrapper.getObject (IBizConfigList.class);
  		  listDef.setListBean (clb);
  		} catch (ObjMgrException ex) {
  	    	log.error (ex.getMessage(), ex);
  		} catch (DataServicesException ex) {
  	    	log.error (ex.getMessage(), ex);
        }
        try {
      	  if (listDef == null) {
      	  	listDef = (IBizConfigList)OMWrapper.getObject (IBizConfigList.class);
      	  	listDef.setName(listName);
      	  	listDef.setParentKey(root.getId());
      	  	listDef.setDescription(listName);
      	  	listDef.create();
      	    root.addListToCache(listDef);
          }
  	    } catch (ObjMgrException ex) {
  	  	  log.error (ex.getMessage(), ex);
  	    } catch (ICCException ex) {
  	  	  log.error (ex.getMessage(), ex);
  	    }
  	    try {
  		  // Old list values are cleared before the current feature names are written.
  		  listDef.removeListVals();
  		} catch (ICCException ex) {
  		  log.error (ex.getMessage(), ex);
  	    }

  	    ArrayList features = (ArrayList)m_FTFeatures.get (bean.getFeatureTypeKey());
  	    if (features != null && features.size() > 0) {
          ArrayList listValues = new ArrayList();
          for (int v = 0; v < features.size(); v++) {
          	String val = (String)features.get(v);
          	try {
  			  IBizConfigListValue fValue = (IBizConfigListValue)OMWrapper.getObject (IBizConfigListValue.class);
  			  fValue.setValue(val);
  			  fValue.setListKey(listDef.getId());
  			  listValues.add(fValue);
  			} catch (ObjMgrException ex) {
  	    	  log.error (ex.getMessage(), ex);
  	  		} catch (ICCException ex) {
  	    	  log.error (ex.getMessage(), ex);
  	    	} 
          }
          listDef.setValues (listValues);
   	      try {
         	listDef.update();
   		  } catch (ICCException ex) {
  		    log.error (ex.getMessage(), ex);
            }
        }
       }
    }
  }
  
  /**
   * Create or update the feature property values of an item and 
   * delete generated feature property values no longer in use.
   */
  protected void createFeaturePropertyValues (IBizItem item,
                                              IBizProduct product,
                                              FeatureTypeListBean ftList)
  {
    // Used as a set of the "FT: " property names that are current for this product.
    HashMap ftPropMap = new HashMap(); 
  	if (ftList != null) {
      Iterator i = ftList.getIterator();
      while (i.hasNext()) {
      	FeatureTypeBean bean = (FeatureTypeBean)i.next();
  	    String propName = "FT: " + bean.getName();
  	    ftPropMap.put(propName, propName);
  	    // This string must equal the list name built in createFeatureListDefinitions. For product
  	    // "P100" and feature type "Color", the property "FT: Color" holds "P100: Color".
  	    String value = product.getProductID() + ": " + bean.getName();
  	    IBizPropValue propval = null;
  	    try {
  		  propval = (IBizPropValue)item.getPropValue(propName);
  	    } catch (ICCException e) {}
  	  
  	    if (propval == null) {
  		  createPropValue (item, propName, 2, value, false, true);
  	    } else {
  		  if (propval.getVal().compareTo(value) != 0) {
  		    try {
  		  	  propval.setValue(value);
  		  	  propval.setGeneratedFlag("Y");
  		  	  propval.update();
  		    } catch (ICCException ex1) {
  		  	  log.error (ex1.getMessage(), ex1);
  		    }
  		  }
  	    }
      }
  	}

    ArrayList generatedPropVals = getGeneratedPropertyValues(item);
    for (int index = 0; index < generatedPropVals.size(); index++) {
  	  IBizPropValue pv = (IBizPropValue)generatedPropVals.get(index);
  	  String propName = pv.getPropertyName();
  	  // Only generated "FT:" values whose type the product no longer has are deleted. Values
  	  // entered by hand are kept.
  	  if (propName.startsWith("FT:")) {
  		if (ftPropMap.get(propName) == null) {
  		  try {
  		    pv.delete();
  		  } catch (ICCException ex) {
  			log.error (ex.getMessage(), ex);
  		  }
  		}
  	  }
  	}
  }
  
  /**
  * create an item rule. 
  * @param item parent item
  * @param productRule ProductRuleitem bean containing rule info to use
  * @param sequence value to use for the new ItemRuleBean
  */
  protected void createItemRule (IBizItem item, ProductRuleItemBean productRule, int sequence) 
  {
	// create itemrule bean with all the fields and generate flag = Y
	// persist the bean     
  	try {
  		ItemRuleBean itemRule = (ItemRuleBean)OMWrapper.getObject(ItemRuleBean.class);
  		itemRule.setItemKey(item.getId());
  		// The rule's dates come from the rule item, not from its ruleset.
  		itemRule.setVersionKey(item.getVersionId());
  		itemRule.setRuleKey(productRule.getRuleId());
  		itemRule.setStartDate(productRule.getRuleItemStartDate());
  		itemRule.setEndDate(productRule.getRuleItemEndDate());
  		itemRule.setSequenceNumber(new Long (sequence)); 
  		itemRule.setCheckPoint(new Long(0));
  		itemRule.setRulePriority(productRule.getPriority());
  		itemRule.setGeneratedFlag("Y");
  		itemRule.persist(new DataContext());
  	} catch (ObjMgrException ex) {
  		log.error(ex.getMessage(), ex);
  	} catch (DataServicesException ex) {
  		log.error(ex.getMessage(), ex);
  	}
  }

  /**
   * create property value using the input parameters. 
   * @param item item bean for which property value is generated
   * @param propName name of the property
   * @param type type of the property
   * @param value value of the property
   * @param localized localized property value
   * @param generated whether the property value is marked as generated
   */
  protected void createPropValue (IBizItem item, String propName, int type, String value, boolean localized, boolean generated)
  {
	// get the prop def given name and type
	// create the propvalue from item and propID and set generated flag to input param
	// persist the propvalue
  	try {
  		IBizModelGroup root = getRootModelGroup();
  		// The property must already exist under this name with the type text at index type of
  		// PROPERTY_TYPE_TEXT. Creating the definitions first is what guarantees this for the "FT:
  		// " and "CATALOG:" properties.
  		IBizProperty prop = (IBizProperty)root.findProperty(propName, VMConstants.PROPERTY_TYPE_TEXT[type]);

  		PropertyValueBean propval = (PropertyValueBean)OMWrapper.getObject(PropertyValueBean.class);
    	propval.setItemKey(item.getItemId());
  		propval.setPropertyKey(prop.getId());
  		propval.setVersionKey(item.getVersionId());
  		// The generated flag decides whether later runs may update or delete this value. Only
  		// values flagged "Y" are ever removed.
  		if (generated) 
		  propval.setGeneratedFlag("Y");
		else
  		  propval.setGeneratedFlag("N");
  		if (localized) {
  		  propval.setLocalizedDefaultValue(value);
  		  propval.setLocalizable(new Boolean (localized));
  		} else {
  		  propval.setValue(value);
  		  propval.setLocalizable(new Boolean (localized));
  		}
  		propval.persist(new DataContext());
  	} catch (ICCException ex) {
  		log.error ("createPropValue - could not create property value [" + propName + "]", ex);
  	}
  	
  }

  /** 
   	Get product attribute assignments. 
   	@param product product to query for. 
   	@return ArrayList the list of assignments as ProdAttAssignBean instances. 
  */
  protected ArrayList getAttachedAttributes (IBizProduct product) {
  	ArrayList result = new ArrayList();
  	// A null product yields an empty list.
  	if (product != null) {
  		try {
   			ProdAttAssignListBean attList = (ProdAttAssignListBean)OMWrapper.getObject(ProdAttAssignListBean.class);
  			IDsQuery query = QueryHelper.newWhereClause ("AttAssignProdId", DsQueryOperators.EQUALS, product.getProductID());
  			DataContext dc = new DataContext();
  			dc.setMaxResults(-1);
  			attList.restore (dc, query);
  			Iterator i = attList.getIterator();
  			while (i.hasNext()) {
  			  ProdAttAssignBean att = (ProdAttAssignBean)i.next();
  			  result.add (att);
  			}
  		} catch (ObjMgrException ex) {
  			log.error (ex.getMessage(), ex);
  		} catch (DataServicesException ex) {}
  	}
  	return result;
  }

  /** 
	 get actual configured ruleset assignments for the product. 
   	@param product product to query for. 
   	@return ArrayList the list of rulesetassignments as ProductRuleAssignmentBean instances 
	 ordered by position. 
  */
  protected ArrayList getAttachedRuleSets (IBizProduct product) {
  	ArrayList result = new ArrayList();
  	try {
	  	ProductRuleAssignmentListBean ruleList = (ProductRuleAssignmentListBean)OMWrapper.getObject(ProductRuleAssignmentListBean.class);
		IDsQuery query = QueryHelper.newWhereClause ("ProductId", DsQueryOperators.EQUALS, product.getProductID());
		// Assignments come back in ascending Position order.
		ruleList.addSort ("Position", true);
	  	DataContext dc = new DataContext();
		dc.setMaxResults(-1);
	  	ruleList.restore(dc, query);
	  	Iterator i = ruleList.getIterator();
	  	while (i.hasNext()) {
	  		ProductRuleAssignmentBean ruleset = (ProductRuleAssignmentBean)i.next();
	  		result.add(ruleset);
	  	}
    	} catch (ObjMgrException ex) {
  		  log.error (ex.getMessage(), ex);
      } catch (DataServicesException ex) {}
      return result;
  }

  /** 
	Get the rules in each of these rulesets. 
	@param rulesetAssignments ProductRuleAssignmentBean representing assignments of rulesets
   	@return ArrayList containing rules (often called rule details) for prod categories. 
			The list of rules is ordered by sequence number.  
  */
  protected ArrayList getRulesFromRuleSets (ArrayList rulesetAssignments) {
    	// One timestamp is used for every date check in this call.
    	Date today = new Date ();
	Timestamp currentTime = new Timestamp (today.getTime());
  	ArrayList result = new ArrayList();
  	HashMap ruleSetMap = new HashMap();
  	
  	// Both the ruleset and each rule item must be effective at the single time captured above,
  	// with both ends inclusive. A null start or end date excludes it. For example, a ruleset
  	// running from 1000 to 2000 ms is effective at 2000 but not at 2001.
  	if (rulesetAssignments != null) {
	  	ArrayList rulesetIds = new ArrayList();
	  	int i;
	  	for (i = 0; i < rulesetAssignments.size(); i++) {
	  	  ProductRuleAssignmentBean bean = (ProductRuleAssignmentBean)rulesetAssignments.get (i);
	  	  rulesetIds.add (bean.getRuleSetKey());
	  	}
	  	ProductRuleSetListBean rulesetList = null;
	  	try {
	  	  rulesetList = (ProductRuleSetListBean)OMWrapper.getObject(ProductRuleSetListBean.class);
	  	  IDsQuery query = QueryHelper.newWhereClause ("ProductRuleSetKey", DsQueryOperators.EQUALS, rulesetIds);
	  	  DataContext dc = new DataContext();
	  	  dc.setMaxResults(-1);
	  	  rulesetList.restore(dc, query);
		} catch (ObjMgrException ex) {
  		  log.error (ex.getMessage(), ex);
  		} catch (DataServicesException ex) {
  		  log.error (ex.getMessage(), ex);
 	    }
	  	  
	  	// get the active rulesets based on their start date and end date. 
	  	ArrayList effectiveIds = new ArrayList();
	  	Iterator li = rulesetList.getIterator();
	  	while (li.hasNext()) {
	  	  	ProductRuleSetBean bean = (ProductRuleSetBean)li.next();
	  	  	Timestamp startdate = bean.getRuleSetStartDate();
	  	  	Timestamp enddate = bean.getRuleSetEndDate();
	  	  	if (startdate != null && startdate.compareTo(currentTime) <= 0 &&
	  	  		enddate != null && enddate.compareTo(currentTime) >= 0) {
	  	  		effectiveIds.add (bean.getProductRuleSetKey());
	 	  	}
	    }
	  	  	
	  	// get the corresponding rules from the active rulesets. 
	  	try { 
	  	  	ProductRuleItemListBean itemList = (ProductRuleItemListBean)OMWrapper.getObject(ProductRuleItemListBean.class);
	  	  	IDsQuery query = QueryHelper.newWhereClause ("RuleSetId", DsQueryOperators.EQUALS, effectiveIds);
	  	  	itemList.addSort ("SequenceNumber", true);
	  	  	DataContext dc = new DataContext();
	  	  	dc.setMaxResults(-1);
	  	  	itemList.restore(dc, query);
	  	  	Iterator iter = itemList.getIterator();
  	  	
  	  	// filter only the rules with start and end date between currentTime
    		while (iter.hasNext()) {
  	  		ProductRuleItemBean bean = (ProductRuleItemBean)iter.next();
  	  		Timestamp startdate = bean.getRuleItemStartDate();
  	  		Timestamp enddate = bean.getRuleItemEndDate();
  	  		if (startdate != null && startdate.compareTo(currentTime) <= 0 &&
  	  		    enddate != null && enddate.compareTo(currentTime) >= 0) {
	  			// The item list is sorted by SequenceNumber before it is split per ruleset, so
	  			// each per-ruleset list stays in sequence order.
	  			ArrayList ruleList = (ArrayList)ruleSetMap.get (bean.getRuleSetId());
	  			if (ruleList == null) {
	  				ruleList = new ArrayList();
	  				ruleSetMap.put(bean.getRuleSetId(), ruleList);
	  			}
	  			ruleList.add (bean);
  	  		}
  	  	}
  	  	
	  	// maintain the sequenence order for rules based on input list it also uses the actual
	  	// order of the rules. e.g. rulesets 1) ruleset1 --- 5 rules, 2) ruleset2 -- 10 rules
	  	// it will set the rules in exactly same order as input
  	  	for (i = 0; i < rulesetIds.size(); i++) {
  	  		ArrayList rules = (ArrayList)ruleSetMap.get (rulesetIds.get(i));
  	  		// An effective ruleset with no effective rules contributes nothing.
  	  		if (rules == null) continue;
	  		for (int j = 0; j < rules.size(); j++) {
	  	  		ProductRuleItemBean bean = (ProductRuleItemBean)rules.get(j);
	  	  		result.add(bean);
	  		}
  	  	}
  		} catch (ObjMgrException ex) {
 	  	  log.error (ex.getMessage(), ex);
 	  	} catch (DataServicesException ex) {
  		  log.error (ex.getMessage(), ex);
  		}
  	}
  	return result;	
  }
  
  /**
  * retrieve list of currently generated property values. 
  * @param item item the property values belong to 
  * @return ArrayList of IBizPropValue objects
  */
  protected ArrayList getGeneratedPropertyValues (IBizItem item)
  {
  	ArrayList result = new ArrayList();
  	try {
	  IRdPropertyValue pv = null;
  	  PropertyValueListBean generated = (PropertyValueListBean)OMWrapper.getObject (PropertyValueListBean.class);
  	  IDsQuery query = QueryHelper.newWhereClause ("ItemKey", DsQueryOperators.EQUALS, item.getId());
  	  // Only values flagged as generated are returned. On a data services error the list is empty,
  	  // so no deletions happen.
  	  query = QueryHelper.addWhereClause (query, DsQueryOperators.AND, "GeneratedFlag", DsQueryOperators.EQUALS, "Y");
  	  DataContext dc = new DataContext();
  	  generated.restore (dc, query);
  	  Iterator i = generated.getIterator();
  	  while (i.hasNext()) {
  	  	PropertyValueBean bean = (PropertyValueBean)i.next();
  	  	IBizPropValue bizobj = (IBizPropValue)OMWrapper.getObject (IBizPropValue.class);
  	  	bizobj.setPropertyValueBean(bean);
  	  	result.add(bizobj);
  	  }
  	} catch (ObjMgrException ex) {
 	  	log.error (ex.getMessage(), ex);
 	  } catch (DataServicesException e) {}
  	return result;
  }

  /**
   * Get the root model group, looking it up on first use.
   */
  private IBizModelGroup getRootModelGroup ()
  {
    // The root group is looked up once and cached. setRootModelGroup sets it ahead of time for a
    // new submodel.
    if (m_rootModelGroup == null) {
      try {
        m_rootModelGroup = (IBizModelGroup)OMWrapper.getObject (IBizModelGroup.class);
        m_rootModelGroup = (IBizModelGroup)m_rootModelGroup.getRootModelGroup();
      } catch (ObjMgrException ex) {
        log.error (ex.getMessage(), ex);
      } catch (ICCException ex) {
        log.error (ex.getMessage(), ex);
      }
    }
    return m_rootModelGroup;
  }


  private IBizItem findItem (ArrayList items, IBizProduct p) 
  { 
    String productId = p.getProductID(); 
    for (int i = 0; i < items.size(); i++) {
      IBizItem curItem = (IBizItem)items.get(i);
      String sku = curItem.getItemName();
      // The first item whose name equals the product ID wins.
      if (sku.equals(productId)) {
        return curItem;
      }
    }
    return null;      
  } 

  private IBizProduct findProduct (ArrayList products, IBizItem item) 
  { 
    String sku = item.getItemName();
    for (int i = 0; i < products.size(); i++) {
      IBizProduct p = (IBizProduct)products.get(i);
      String productId = p.getProductID();
      if (sku.equals(productId)) {
        return p;
      }
    }
    return null;      
  } 

  private IBizProperty findPropertyDefinition (Long id) {
	IBizModelGroup root = getRootModelGroup();
  	try {
      ArrayList props = root.getPropertiesInScope();
  	  for (int i = 0; i < props.size(); i++) {
  	    IBizProperty p = (IBizProperty)props.get(i);
  	    if (p.getId().equals(id)) return p;
  	  }
  	  return null;
  	} catch (ICCException ex) {
  	  log.error (ex.getMessage(), ex);
  	  return null;
  	}
  }
 
 private IBizPropValue findPropValue (ArrayList propvals, Long propertyId) 
  { 
  
  	if (propvals != null) {
  		for (int i = 0; i < propvals.size(); i++) {
  			IBizPropValue pv = (IBizPropValue)propvals.get(i);
  			if (pv.getPropertyId().equals(propertyId)) return pv;
  		}
  	}
	return null; 
  } 

  public IRdProdAttAssign findProductAttribute (ArrayList attributes, Long propertyId) 
  { 
  
  	for (int i = 0; i < attributes.size(); i++) {
  		IRdProdAttAssign bean = (IRdProdAttAssign)attributes.get (i);
  		// Attributes are matched on their property definition id.
  		if (bean.getAttAssignPropId().equals(propertyId)) return bean;
  	}
	return null; 
  } 
  
  
  public static final String CATEGORY_BINDING_PROP = "CONFIG: PRODUCT CATEGORY";
  public static final String INDENT_STRING = "    ";
  /**
   * The same prefix that the feature methods build inline as "FT: ".
   */
  public static final String FEATURE_TYPE_PREFIX = "FT: ";

  private IBizModelGroup m_rootModelGroup = null;
  private HashMap m_categoryFTs = null;
  private HashMap m_FTFeatures = null;
}
