/*
 * Stores and reads customer reviews of one product (SKU) in one storefront (seller key), and
 * derives review counts and average ratings from them. Most reads get a DataContext with access
 * checks turned off from getDataContext, chain equality where-clauses joined by AND, and restore a
 * list or single bean from the result. restoreReviewList is the shared filter behind the count,
 * the SKU list and getProductReviewData. It keeps only reviews matching the SKU, the session
 * user's locale, the storefront, status 0 and visible flag Y. addProductReview gives each new
 * review status 0 and flag Y, the same values these read queries filter on.
 */
package com.selnolia.api.appservices.productReview;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductReview;
import com.selnolia.bean.simple.ProductAvgRevRatingBean;
import com.selnolia.bean.simple.ProductAvgRevRatingListBean;
import com.selnolia.bean.simple.ProductReviewBean;
import com.selnolia.bean.simple.ProductReviewListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductReview implements IProductReview
{
    private static final Logger log = LogManager.getLogger(ProductReview.class);
    
    /**
     * Add the review to the table.
     * @param productReviewbean
     * @param SKU
     * @param sellerKey
     * @throws ICCException
     */
    public void addProductReview(ProductReviewBean productReviewbean, String SKU, Long sellerKey) throws ICCException
    {
    	// The context is created before the key check but is only used by persist.
    	DataContext dC = getDataContext();
    	Long userKey = productReviewbean.getReviewUserID();
    	// The SKU, seller key and the reviewer ID already on the bean are all required; if any is
    	// null nothing is written, and an ICCException is thrown after the log line.
    	if (SKU!=null && sellerKey!=null && userKey!=null)
    	{
    		// The creator and the updater are both the current user, while the reviewer stays
    		// whatever ID the caller put on the bean.
    		productReviewbean.setUpdatedBy(User.getCurrentUser().getUserKey());
    		productReviewbean.setCreatedBy(User.getCurrentUser().getUserKey());
    		productReviewbean.setProductID(SKU);
    		productReviewbean.setStorefrontKey(sellerKey);
    		// A new review starts visible with status 0, which are the values the list, count and
    		// average queries require.
    		productReviewbean.setReviewVisibleFlag("Y");
    		productReviewbean.setReviewStatus(new Long(0));
    		productReviewbean.persist(dC);
    	}
    	else
    	{
    		log.info("SKU or SellerKey or UserKey is null in Product Review Add Function");
    		throw new ICCException ("Some Keys are missing");
    	}
    	return;
    }
    
    /**
     * @param SKU
     * @param sellerKey
     * @return
     * @throws ICCException
     */
    public int getProductReviewCount(String SKU, Long sellerKey) throws ICCException
    {
        // Stays 0 when restoreReviewList returns null; otherwise it counts the same
        // locale-filtered reviews that getProductReviewList returns.
        int reviewCount=0;
        ProductReviewListBean productReviewListBean = restoreReviewList(SKU,sellerKey,null);
        if(productReviewListBean != null) {
            reviewCount = productReviewListBean.getCount();
        }
    	return reviewCount;
    }
    
    /**
     * The given sort field goes to restoreReviewList, where null falls back to HelpfulCount; the
     * sort is always ascending.
     */
    public ProductReviewListBean getProductReviewList(String SKU, Long sellerKey, String defaultSortOrder) throws ICCException 
    {
        ProductReviewListBean productReviewListBean = restoreReviewList(SKU,sellerKey,defaultSortOrder);
         return productReviewListBean;
    }
	
    /**
     * Function returns product review List.
     * @param  sellerKey
     * @return
     * @throws ICCException
     */
    public ProductReviewListBean getAllProductsReviewList(Long sellerKey) throws ICCException
    {
        final String ascending = "true";
        String defaultsortByField ="HelpfulCount";
        ProductReviewListBean productReviewListBean = (ProductReviewListBean) OMWrapper.getObject(ProductReviewListBean.class);
        // Sorts by HelpfulCount ascending, since the second argument is true.
        productReviewListBean.addSort(defaultsortByField,true);
        DataContext dC = getDataContext();
        // Filters on the storefront alone, so reviews of every product, locale, status and
        // visibility are returned.
        IDsQuery dsQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, sellerKey);
    	productReviewListBean.restore(dC, dsQuery);
    	return productReviewListBean;
    }
    
    /**
     * Fuction that returns the review.
     * @param reviewID
     * @return
     * @throws ICCException
     */
    public IDataProductReview getReview(Long reviewID) throws ICCException 
    {
        ProductReviewBean productReviewBean = (ProductReviewBean) OMWrapper.getObject(ProductReviewBean.class);
        DataContext dC = getDataContext();
        // The key is set before restore, and no query is passed, so the review key on the bean is
        // the only selection input shown.
        productReviewBean.setReviewKey(reviewID);
        productReviewBean.restore(dC,null);
        return productReviewBean;
    }
    
    /**
     * This function fetches the list of reviews satisfying
     * the query param, with paginationSize results per page,
     * ordered by sortBy and then by review date.
     * @param query
     * @param maxResults
     * @param paginationSize
     * @param sortBy
     * @param bAscending
     * @return
     * @throws ICCException
     */
	public ProductReviewListBean getProductReviewList(IDsQuery query, int maxResults, int paginationSize, String sortBy, boolean bAscending)
		throws ICCException
	{
		ProductReviewListBean productReviewListBean = (ProductReviewListBean)OMWrapper.getObject(ProductReviewListBean.class);
		// A null or empty sort field becomes HelpfulCount and forces descending order, overriding
		// the caller's bAscending.
		if ((sortBy == null) || sortBy.equals(""))
		{
			sortBy = "HelpfulCount";
			bAscending = false;
		}
		productReviewListBean.addSort(sortBy, bAscending);
        // Newest ReviewDate is the tie-breaker, added only when ReviewDate is not already the
        // primary sort. For example, sortBy "Rating" with true sorts by Rating ascending, then by
        // ReviewDate descending.
        if(!sortBy.equals("ReviewDate")) {
            productReviewListBean.addSort("ReviewDate", false);
        }
        // Unlike getDataContext, this context keeps access checks on and carries the page size and
        // result cap.
        DataContext context = new DataContext();
                context.setNumPerPage(paginationSize);
		context.setMaxResults(maxResults);
		productReviewListBean.restore(context,query);

		return productReviewListBean;
	}
	
	/**
     * Crete a new DataContext object and disable access check.
     * 
     * @return DataContext
     */
    private DataContext getDataContext()
    {
        DataContext dataContext = new DataContext();
        // Every read and write that uses this helper skips access checks.
        dataContext.disableAccessCheck();
        return dataContext;
    }
        
    /**
     * Restore a product review list using the criteria
     * specified.
     *
     * @param SKU (product ID of the reviews)
     * @return ProductReviewListBean
     */
    protected ProductReviewListBean restoreReviewList(String SKU, Long sellerKey,String sortByField) throws ICCException
    {
        final String ascending = "true";
        // Only null falls back to HelpfulCount; an empty string is passed to addSort as it stands.
        if(sortByField == null) {
            sortByField ="HelpfulCount";
        }
        String locale = null;
        // The locale comes from the current session's user, so reviews written in other locales
        // are left out; en_US is used when the user has none.
        locale =SelnoliaSession.getCurrentSession().getUser().getLocaleName();
        if(locale == null) {//priority to the session variable
            locale = "en_US";
        }
        ProductReviewListBean productReviewListBean = (ProductReviewListBean) OMWrapper.getObject(ProductReviewListBean.class);
        productReviewListBean.addSort(sortByField,true);
        DataContext dC = getDataContext();
        
		// Each addWhereClause wraps the previous query, so the final query is the AND of five
		// equalities; status is compared here as the string "0".
		IDsQuery dsQueryID = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, SKU);
		IDsQuery queryLocale = QueryHelper.addWhereClause(dsQueryID, DsQueryOperators.AND, "ReviewLocale", DsQueryOperators.EQUALS, locale);
        IDsQuery querySellerKey = QueryHelper.addWhereClause(queryLocale, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, sellerKey);
        IDsQuery queryStatus = QueryHelper.addWhereClause(querySellerKey, DsQueryOperators.AND, "ReviewStatus", DsQueryOperators.EQUALS, "0");
        IDsQuery query = QueryHelper.addWhereClause(queryStatus, DsQueryOperators.AND, "ReviewVisibleFlag", DsQueryOperators.EQUALS, "Y");
        
    	productReviewListBean.restore(dC, query);
        return productReviewListBean;
    }
    
	 /**
     * getArrayOfProductReviewStatusLookupResults: Gets the product review status lookuptable of LookupResults.
     *
     * @return LookupResult[]
     */
    public LookupResult[] getArrayOfProductReviewStatusLookupResults() throws ICCException 
    {
        // Reads the lookup table named ProdReviewStatusType.
        LookupResult[] arrayOfReviewStatusLookupResults = AppsLookupHelper.getArrayOfLookupResults ("ProdReviewStatusType");
        return arrayOfReviewStatusLookupResults;
    }
    
    /**
     * Returns the average rating.
     * @param SKU
     * @param storefrontKey
     * @return
     * @throws ICCException
     */
    public Double getProductAverageRating(String SKU, Long storefrontKey) throws ICCException 
    {
        DataContext dc = getDataContext();
        ProductAvgRevRatingBean productAvgRevRatingBean = (ProductAvgRevRatingBean) OMWrapper.getObject(ProductAvgRevRatingBean.class);
        IDsQuery dsQueryID = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, SKU);
        // Status is compared as a Long 0 here, where restoreReviewList uses the string "0".
        IDsQuery queryStatus = QueryHelper.addWhereClause(dsQueryID, DsQueryOperators.AND, "ReviewStatus", DsQueryOperators.EQUALS, new Long("0"));
        IDsQuery queryStorefrontKey = QueryHelper.addWhereClause(queryStatus, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
        IDsQuery query = QueryHelper.addWhereClause(queryStorefrontKey, DsQueryOperators.AND, "ReviewVisibleFlag", DsQueryOperators.EQUALS, "Y");
        // A missing-data exception is only logged, so the method returns whatever average the
        // unrestored bean holds instead of failing.
        try {
        	productAvgRevRatingBean.restore(dc, query);
		} catch (NoDataFoundException ex) {
			log.info("No data was found for Product review function");
		}
		Double rating = null;
        rating = productAvgRevRatingBean.getAvgReviewRating();
        return rating;
    }
    /**
     * Returns the average rating per product ID.
     * @param SKUs
     * @param storefrontKey
     * @return
     * @throws ICCException
     */
    public HashMap getProductAverageRating(List SKUs, Long storefrontKey) throws ICCException 
    {
        // A null or empty SKU list returns null rather than an empty map.
        if(SKUs == null || SKUs.size() ==0) {
            return null;
        }
        DataContext dc = getDataContext();
        ProductAvgRevRatingListBean productAvgRevRatingListBean = (ProductAvgRevRatingListBean) OMWrapper.getObject(ProductAvgRevRatingListBean.class);
        // The whole SKU list is passed as the value of the EQUALS clause.
        IDsQuery dsQueryID = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, SKUs);
        IDsQuery queryStatus = QueryHelper.addWhereClause(dsQueryID, DsQueryOperators.AND, "ReviewStatus", DsQueryOperators.EQUALS, new Long("0"));
        IDsQuery queryStorefrontKey = QueryHelper.addWhereClause(queryStatus, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
        IDsQuery query = QueryHelper.addWhereClause(queryStorefrontKey, DsQueryOperators.AND, "ReviewVisibleFlag", DsQueryOperators.EQUALS, "Y");
        try {
        	productAvgRevRatingListBean.restore(dc, query);
		} catch (NoDataFoundException ex) {
			log.info("No data was found for Product review function");
		}
        // The map is sized to the number of rows restored; SKUs with no matching visible status-0
        // reviews get no entry.
        int size = productAvgRevRatingListBean.getCount();
        HashMap result = new HashMap(size);
        for(ListIterator li = productAvgRevRatingListBean.getIterator(); li.hasNext();)
        {
            ProductAvgRevRatingBean ratingBean = (ProductAvgRevRatingBean)li.next();
            // Each entry maps a product ID to that product's average rating.
            result.put(ratingBean.getProductID(), ratingBean.getAvgReviewRating());
        }
        return result;
    }

    public Object[] getProductReviewData(String SKU, Long sellerKey) throws ICCException
    {
        int reviewCount=0;
        // Uses the same filter as getProductReviewCount, with the default HelpfulCount sort.
        ProductReviewListBean productReviewListBean = restoreReviewList(SKU,sellerKey,null);
        long ratingSum = 0;
        for(ListIterator li = productReviewListBean.getIterator(); li.hasNext();)
        {
            ProductReviewBean review = (ProductReviewBean)li.next();
            reviewCount++;
            // Ratings are summed in a long; the loop counts rows instead of calling getCount.
            ratingSum += review.getReviewRating();
        }
        // Returns the count and the mean, or null for the mean when there are no reviews.
        // Multiplying by 1.0 forces floating-point division, so ratings 4 and 3 give 7/2 = 3.5
        // rather than 3.
        return new Object[] {new Integer(reviewCount), reviewCount == 0 ? null : new Double(ratingSum*1.0/reviewCount)};
    }
}
