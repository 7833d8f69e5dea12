/*
 * Finds which products belong to a product category and all its descendant categories, and uses
 * that set to filter SKU strings or price-line beans. The category tree is built once per session
 * by recursive lookups from root key -1 and cached in the session as a map from each category key
 * to the keys of all its descendants. Each public filter or check first calls getAllProducts,
 * which clears and refills the shared products map for the requested category or for the
 * unassigned products. The filter then keeps only the inputs whose SKU is a key of that map, so
 * each call replaces the previous category's products.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.PriceLineExtBean;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingMgrProductCategory {

  private static final Logger log = LogManager.getLogger(PricingMgrProductCategory.class);

  Vector             SKUs          = new Vector();
  Hashtable          products      = new Hashtable();
  Long               categoryKey   = new Long("-1");
  Hashtable          Categories    = new Hashtable();
  /**
   * Read once when the object is built, so the category cache is read from and written to the
   * session current at construction, not the one current at each call.
   */
  SelnoliaSession   session       = SelnoliaAppEnv.getCurrentSession();

  /**
   * Returns the instance's own map, not a copy, so a later call for another key clears and refills
   * the same object the caller already holds.
   */
  public Hashtable getAllProducts(Long key) throws ICCException {
    setAllProducts(key);
    return products;
  }
  /**
   * An empty input is returned as the same Vector without loading products; otherwise a new Vector
   * holds, in input order, each SKU string found among the category's product IDs, and duplicates
   * in the input are kept.
   */
  public Vector filterSKUVector(Vector inV, Long key) throws ICCException {
    Vector v = new Vector();
    if (inV.size() > 0) {
      getAllProducts(key);
      String sku = null;
      for (Enumeration ve = inV.elements(); ve.hasMoreElements(); ) {
        sku = (String) ve.nextElement();
        if (products.containsKey(sku)) {
          v.add(sku);
        }
      }
    } else {
      v = inV;
    }
    return v;
  }
  
  /**
   * Returns the matching PriceLineExtBean objects themselves.
   */
  public Vector filter(Vector inV, Long key) throws ICCException {
    return filterSKU(inV, key, false);
  }
  /**
   * Returns, for each matching bean, the product object stored under its SKU instead of the bean.
   */
  public Vector filterGetProductSKU(Vector inV, Long key) throws ICCException {
    return filterSKU(inV, key, true);
  }
  /**
   * Unlike filterSKU, this loads the unassigned products even when the input is empty; with
   * outputSKUBean true it adds the mapped product object rather than the bean.
   */
  public Vector filterUnassignedSKU(Vector inV, boolean outputSKUBean) throws ICCException {
    Vector v = new Vector();
    getAllProducts(PricingEngineConstants.UNASSIGNED);
    String sku = null;
    for (Enumeration ve = inV.elements(); ve.hasMoreElements(); ) {
      PriceLineExtBean p = (PriceLineExtBean) ve.nextElement();
      sku = p.getSKU();
      if (products.containsKey(sku)) {
        if (outputSKUBean) {
          v.add(products.get(sku));
        } else {
          v.add(p);
        }
      }
    }
    return v;
  }
  /**
   * Has no empty-input shortcut, so an empty input gives a new empty Vector after the unassigned
   * products are loaded.
   */
  public Vector filterUnassignedSKUVector(Vector inV) throws ICCException {
    getAllProducts(PricingEngineConstants.UNASSIGNED);
    Vector v = new Vector();
    String sku = null;
    for (Enumeration ve = inV.elements(); ve.hasMoreElements(); ) {
      sku = (String) ve.nextElement();
      if (products.containsKey(sku)) {
        v.add(sku);
      }
    }
    return v;
  }
  
  public Vector filterUnassignedSKU(Vector inV) throws ICCException {
    return filterUnassignedSKU(inV, false);
  }
  public Vector filterUnassignedProductSKU(Vector inV) throws ICCException {
    return filterUnassignedSKU(inV, true);
  }

  /**
   * Returns false for a null SKU without loading anything; otherwise it reloads the products and
   * scans every value, comparing each product ID to the SKU with equals instead of using
   * containsKey.
   */
  public boolean isUnderProductCategory(String sku, Long key) throws ICCException {
    boolean under = false;

    if (sku == null) {
      return under;
    }

    getAllProducts(key);

    // the map's values are the products; its keys are the product IDs
    for (Enumeration ee = products.elements(); ee.hasMoreElements();) {
      IBizProduct pb = (IBizProduct) ee.nextElement();
      if (pb.getProductID().equals(sku)) {
        under = true;
        break;
      }
    }

    return under;
  }

  // LOAD ALL PRODUCTS;
  private void setAllProducts(Long key) throws ICCException {
    // For a real category, the products of the key and of every descendant are fetched in one
    // request by parent category key.
    if (!key.equals(PricingEngineConstants.UNASSIGNED)) {
      setAllCategories(); // make sure the categories are loaded
      Vector children = getAllChildren(key);

      // getAllChildren gives null when the key has no entry in the cached tree; the list then
      // holds only the key itself.
      if (children == null) {
        children = new Vector();
      }

      // The key is added because the tree lists only descendants: with -1 → {A, B} and A → {C},
      // key A queries [C, A].
      children.add(key);
      products.clear();
      IBizProductList plBean = (IBizProductList)
                               OMWrapper.getObjectByName(IBizProductList.class.getName());
      User.getCurrentUser();
      DataContext dc = new DataContext();
      dc.setNumPerPage( -1);
      PmMvcHelper.restoreProdsByParentCategoryKey(plBean, children, dc);
      List productList = plBean.getProducts();
      // The list returned here is what gets indexed, which is why it is null-checked below.
      productList = ProdMgrUtils.addAggregatedProductChildren(productList);
      if (productList != null) {
        for (int j = 0; j < productList.size(); j++) {
          IBizProduct p = (IBizProduct) productList.get(j);
          // The first product seen for an ID is kept, and entries are stored under the ID's string
          // form, which the String SKU lookups in the filters compare against.
          if (!products.containsKey(p.getProductID())) {
            products.put(p.getProductID().toString(), p);
          }
        }
      }

    // UNASSIGNED  Products
    } else if (key.equals(PricingEngineConstants.UNASSIGNED)) {

      IBizProductList plb = (IBizProductList) OMWrapper.getObjectByName(IBizProductList.
                                                                        class.getName());
      // Unassigned products are restored directly, without the category tree, and stored under
      // getProductID() exactly as returned.
      plb.restoreUnassigned();
      products.clear();
      List pl = plb.getProducts();
      if (pl != null) {
        for (int i = 0; i < pl.size(); i++) {
          IBizProduct p = (IBizProduct) pl.get(i);
          if (!products.containsKey(p.getProductID())) {
            products.put(p.getProductID(), p);
          }
        }
      }
    }
  }

  // LOAD ALL CATEGORIES
  private void setAllChildren(Long parentKey)throws ICCException {
        // Builds descendant lists depth first: each parent's list starts with its immediate
        // children and is stored before recursing, then each child's own full list is appended
        // after that child is processed. For root -1 with children A and B, where A has child C,
        // the map ends as -1 → [A, B, C], A → [C], B → [] and C → []. Each category costs one
        // restore call.
        IBizProductCategoryList pclBean = (IBizProductCategoryList)
                 OMWrapper.getObjectByName(IBizProductCategoryList.class.getName());
        pclBean.restoreByParentCategoryKey(parentKey);
        List pl = pclBean.getProductCategories();
        // get the children and add them to the all list
        LinkedList immediateChildren = new LinkedList();
        for (int i = 0; i < pl.size(); i++) {
          IBizProductCategory pc = (IBizProductCategory) pl.get(i);
          immediateChildren.add(pc.getProductCategoryKey());
        }
        
        // A separate copy is needed because myChildren grows while immediateChildren is iterated;
        // adding to the iterated LinkedList would make its iterator throw
        // ConcurrentModificationException.
        LinkedList myChildren = new LinkedList(immediateChildren);
        Categories.put(parentKey,myChildren);
        for (ListIterator li = immediateChildren.listIterator(); li.hasNext();) {
          Long categoryKey=(Long)li.next();
          setAllChildren(categoryKey);
          LinkedList list = (LinkedList)Categories.get(categoryKey);
          if(list!=null) myChildren.addAll(list);
        }
    }
  
  /**
   * Returns a new Vector, so setAllProducts can add the key to it without changing the cached
   * list; returns null when the key is absent.
   */
  private Vector getAllChildren(Long parentKey) throws ICCException {
    Vector children = null;

    // CHECK TO SEE IF WE HAVE LOADED THE CATEGORIES
    if (Categories == null) {
      setAllCategories();
    }
    LinkedList list = (LinkedList)Categories.get(parentKey);
    if(list!=null) {
      children = new Vector(list);
    }
    return children;
  }

  private void setAllCategories() throws ICCException {
    // If the session returns a map under this name, it is used as is and no category lookups are
    // made; the tree is built from root -1 and cached only when none is found.
    Categories = (Hashtable)session.retrieve("C3PricingCategory");
    if (Categories == null) {
      Categories = new Hashtable();
      setAllChildren(new Long("-1"));
      session.cache("C3PricingCategory", Categories);
    }
  }

  /**
   * Logs one line per category in the current map, with its descendants' names. The map starts
   * empty, so nothing is logged until products have been loaded for some category. Each category
   * and each descendant is restored separately.
   */
  public void OutputCategories() throws ICCException {
    for (Enumeration ee = Categories.keys(); ee.hasMoreElements(); ) {
      IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(
                               IBizProductCategory.class.getName());

      pc.setProductCategoryKey( (Long) ee.nextElement());
      pc.restoreAndReturnBoolean();
      log.info("############### Category = " + pc.getName() + " Children = " +
           Naming( (LinkedList) Categories.get(pc.getProductCategoryKey())));
    }
  }

  // NAMING
  private LinkedList Naming(LinkedList list) throws ICCException {
    // Turns each key into "&name&/key", so key 42 named Shoes gives "&Shoes&/42"; the output keeps
    // the input order.
    LinkedList v = new LinkedList();
    for (ListIterator li = list.listIterator(); li.hasNext();) {
      IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(
                               IBizProductCategory.class.getName());
      Long key = (Long) li.next();
      pc.setProductCategoryKey(key);
      pc.restoreAndReturnBoolean();
      String value = "&" + pc.getName() + "&/" + key.toString();
      v.add(value);
    }
    return v;
  }
  // Simplified Filter
  private Vector filterSKU(Vector inV, Long key, boolean outputSKUBean) throws ICCException {
    // Unlike filterSKUVector, an empty input gives a new empty Vector rather than the input
    // itself, and no products are loaded.
    Vector v = new Vector();
    if (inV.size() > 0) {
      getAllProducts(key);
      String sku = null;
      for (Enumeration ve = inV.elements(); ve.hasMoreElements(); ) {
        PriceLineExtBean p = (PriceLineExtBean) ve.nextElement();
        sku = p.getSKU();
        if (products.containsKey(sku)) {
          if (outputSKUBean) {
            v.add(products.get(sku));
          } else {
            v.add(p);
          }
        }
      }
    }

    return v;
  }
}
