/*
 * Builds the product beans for one page of search results from a list of Lucene documents. process
 * sorts the whole list, reads each document's lowest index price when pricing is static, cuts out
 * the requested page and queries the data service for that page's product IDs. The restored beans
 * are then put back into page order, and products that are not effective are dropped or replaced.
 * Every helper reads index field names through indexSet, which process takes from the session
 * context first, so the helpers depend on being called from process.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.productReview.IProductReview;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.helper.SearchFieldComparator;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.search.query.PricingFieldComparator;
import com.selnolia.reference.appservices.productService.search.query.RatingComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;

public class ProductListBuilder extends SearchResultBuilder {
	/**
	 * Maps each product ID to its lowest price across the configured price lists. getProductPrices
	 * rebuilds it on every call, and it stays unset while dynamicPricing is true.
	 */
	protected HashMap mPrices;
	/**
	 * When true, prices are not taken from the index: getProductPrices does nothing, and a
	 * sortByPrice request leaves the documents in their incoming order.
	 */
	protected boolean dynamicPricing = false;
	
	public ProductListBuilder () {		
	}
	
	public ProductListBuilder (boolean aDynamicPricing) {
		this.dynamicPricing = aDynamicPricing;
	}
	
	/**
	 * Sorting and pricing run over every document before paging, so the page is cut from the
	 * sorted list. totalAfterStopCount records the size of that list before paging.
	 */
	public List process (List docs, int pageNum, SessionContext cntx) throws ICCException {
		SearchFieldConfiguration sconf;		
		indexSet = cntx.getIndexSet();
		setTotalAfterStopCount(docs.size());
		setCurPageNum(pageNum);
		
		long t1 = System.currentTimeMillis();		
		doSort(docs, getSortCriteria(), isSortAscending());
		
		long t2 = System.currentTimeMillis();
		getProductPrices(docs);
		
		long t3 = System.currentTimeMillis();
		//Trim off less relevant items
		List pageDocs = getPage(docs, pageNum, getPageSize());
		long t4 = System.currentTimeMillis();
		// Get full product ids for page
		sconf = indexSet.getSearchFieldConfiguration("prodID");
		List productIDs = getProductIDs(pageDocs, sconf.getKey());
		
		long t5 = System.currentTimeMillis();
		// An empty page gives a null query, and restoreProducts then returns the product list
		// without restoring anything.
		IDsQuery query = getProductQuery(productIDs);
		IBizProductList pl = restoreProducts(getDc(), query, isShowPromotions());

		long t6 = System.currentTimeMillis();
		List pList = pl.getProducts();
		 
		// The restore query does not fix the result order, so the beans are put back in the order
		// of the page's IDs. IDs that the query filtered out are dropped here.
		pList = reorderResults(productIDs, pList);
		
		pList = filterByEffectivity(pList);

		
		long t7 = System.currentTimeMillis();
		
		// Debug timings in milliseconds, in this order: sort, price, page, ID extraction, restore,
		// reorder plus effectivity filter.
		log.debug("********* build product = " + (t2-t1) + ", " + (t3-t2) + 
							", " + (t4-t3) + ", " + (t5-t4) + ", " + (t6-t5) + ", " + (t7-t6));
		return pList;
	}
	
	/**
	 * The result can be longer than the input, because one non-effective product may produce two
	 * entries.
	 */
	protected List filterByEffectivity(List data) throws ICCException {
		ArrayList result = new ArrayList(data.size());
		for (int i = 0; i < data.size(); i++){
			IBizProduct prodBean = (IBizProduct) data.get(i);
  		if (prodBean.isEffective()) {
  			result.add(prodBean);	
  		}  else {
  			// A non-effective product is kept only when superseded products are shown and its top
  			// superseding product exists and is available to the catalog. In that case the old
  			// product is added first and the top product right after it, linked back through
  			// setSupersededProduct.
  			if (isShowSupersededProduct()) {
  				IBizProduct top = prodBean.getTopSupersedingProduct();
  				if (top != null) {
  					if (top.availableToCatalog()) {
  						top.setSupersededProduct(prodBean);
	  					result.add(prodBean);
  						result.add(top);
  					}
  				}
  			}
  		}
  	}
  	
  	return result;
	}
	
	protected void setPrices(List data) {
		for (int i = 0; i < data.size(); i++) {
			IBizProduct prodBean = (IBizProduct) data.get(i);
			String productID = prodBean.getProductID(); 
			BigDecimal price = (BigDecimal) mPrices.get(productID);
			prodBean.setPrice(price);
			prodBean.setIsEntitled(Boolean.TRUE);
    }
	}
	
	/**
	 * Each document's price is the minimum of the price-list fields built from getPriceListKeys,
	 * evaluated at the current date. Documents that share a product ID overwrite one another's
	 * entry.
	 */
	protected void getProductPrices(List docs) {
	  SearchFieldConfiguration sconf;
		if (!dynamicPricing) {
			sconf = indexSet.getSearchFieldConfiguration("price");
			String priceString = sconf.getKey();
			mPrices = new HashMap(docs.size());
			List priceListFields = PricingFieldComparator.constructPricingFields(getPriceListKeys(), priceString);
			
			sconf = indexSet.getSearchFieldConfiguration("prodID");
			
			String prodIDField = sconf.getKey();
			Date currDate = new Date();
			for (int i = 0; i < docs.size(); i++) {
				Document doc = (Document) docs.get(i);
				String id = doc.get(prodIDField);
				mPrices.put(id, PricingFieldComparator.getMinPriceValue(doc, priceListFields, priceString, currDate));
			}
		}
	}
	
	
	/**
	 * A null criterion or sortByScore keeps the incoming score order. So does any unrecognised
	 * value, including the base class default of byName. Collections.sort is stable, so documents
	 * that compare equal keep their relative score order.
	 */
	protected void doSort(List docs, String sortCriteria, boolean sortAscending) {
		SearchFieldConfiguration sconf;
		Comparator comparator = null;
		
		if (sortCriteria == null)  
			sortCriteria = "sortByScore";
		//	Sort by the user chosen sort field, default is by score
		if (sortCriteria.equals("sortByScore"))
			return;
		if (sortCriteria.equals("sortByName")) {
			sconf = indexSet.getSearchFieldConfiguration("prodName");
			comparator = new SearchFieldComparator(sconf.getKey(), sortAscending);
		} else if (sortCriteria.equals("sortByID")) {
			sconf = indexSet.getSearchFieldConfiguration("prodID");
			comparator = new SearchFieldComparator(sconf.getKey(), sortAscending);
		} else if (sortCriteria.equals("sortByPrice") && !dynamicPricing) {
			sconf = indexSet.getSearchFieldConfiguration("price");
			comparator = new PricingFieldComparator (getPriceListKeys(), sconf.getKey(), sortAscending);
		} else if (sortCriteria.equals("sortByRating") )  {
			sconf = indexSet.getSearchFieldConfiguration("prodID");
			// Ratings are fetched for every document, not only the current page, before the
			// comparator is built.
			comparator = new RatingComparator(sconf.getKey(), sortAscending, getRatings(docs));
		} else {
			return;
		}		
		// sort the docs
		Collections.sort(docs, comparator);	
	}
	

	/**
	 * Looks up average ratings keyed by product ID for the current storefront. If anything fails,
	 * it logs the error and returns an empty map, so the rating sort still runs with no ratings.
	 */
	protected HashMap getRatings(List docs) {
		try {
			IProductReview iProductReview = (IProductReview) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productReview.ProductReview");
			SearchFieldConfiguration sconf = indexSet.getSearchFieldConfiguration("prodID");
			String prodIdField = sconf.getKey();
			Long storefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
			return iProductReview.getProductAverageRating(getProductIDs(docs, prodIdField), storefrontKey);
		} catch (Exception e) {
			log.error("error in getRatings");
			return new HashMap();
	  }		
	}
	/**
	 * Indexes the beans by product ID, then walks the order list. If two beans share an ID, the
	 * later one wins, and an ID with no bean is skipped.
	 */
	protected ArrayList reorderResults (List order, List data) {
		ArrayList result = new ArrayList(data.size());
		HashMap map = new HashMap(data.size());
		for (int i = 0; i < data.size(); i++) {
			IBizProduct prodBean = (IBizProduct) data.get(i);
			map.put(prodBean.getProductID(), prodBean);
		}
		
		for (int i = 0; i < order.size(); i++) {
			Object pID = order.get(i);
			Object pBean = map.get(pID);
			if (pBean != null)
				result.add(pBean);
		}
		return result;
	}
	
  /**
   * Returns one entry per document in document order. A document that lacks the field yields a
   * null entry, because Lucene's Document.get returns null for an absent field.
   */
  protected List getProductIDs(List docs, String fieldName) {
  	
  	ArrayList result = new ArrayList(docs.size());
  	for (int i = 0; i < docs.size(); i++) {
  			Document doc = (Document) docs.get(i);
  			String pID = doc.get(fieldName);
  			result.add(doc.get(fieldName));
  	}
  	return result;	
  }
  
  /**
   * Selects products whose ID is in the list, that are sellable separately, and whose status is
   * neither in creation nor blocked. An empty ID list returns null instead of a query.
   */
  protected IDsQuery getProductQuery(List productIDs) {
  	
  	if (productIDs.size() > 0) {
  		ArrayList newIDs = new ArrayList(productIDs.size());
  		newIDs.addAll(productIDs);
  		IDsQuery dq = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, newIDs);
  		IDsQuery q = QueryHelper.newWhereClause("SellableFlag", DsQueryOperators.EQUALS, IBizProduct.SEPARATELY_SELLABLE);
  		
  		dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q);
  		// exclude products that are still in creation or blocked
  		q = QueryHelper.newWhereClause("ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.IN_CREATION);
  		dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q);
  		q = QueryHelper.newWhereClause("ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.BLOCKED);
  		dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q);
  		return dq;
  	}
  	return null;
  }
  
  /**
   * The list bean is always created and returned. Restoring and loading promotions happen only for
   * a non-null query.
   */
  protected IBizProductList restoreProducts(DataContext dc, IDsQuery query, boolean showPromotions) throws ICCException {
    IBizProductList prodList = (IBizProductList)OMWrapper.getObject(IBizProductList.class);
  	if (query != null) {
	  	prodList.restore(dc, query);
	  	if (showPromotions)
	  		prodList.restorePromotions();
  	}
  	return prodList;
  }

  private static final Logger log = LogManager.getLogger(ProductListBuilder.class);	
}
