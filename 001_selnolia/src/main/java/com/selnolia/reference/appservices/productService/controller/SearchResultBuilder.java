/*
 * Holds the search settings, such as locale, currency, price lists, sort options and page size,
 * and turns raw search hits into a trimmed document list for a subclass to finish. process(Hits)
 * records the hit count, preprocess keeps hits up to the stop count and the minimum score, and the
 * abstract process(List) produces the page of beans. While trimming, each kept product ID is
 * recorded in scoreMap and rankMap, and the first and last kept scores become maxScore and
 * minScore. preprocess also sets indexSet, which the trimming code and subclasses use to resolve
 * field names.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.search.IndexSet;
import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.reference.appservices.search.resultBuilder.ISearchResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

public abstract class SearchResultBuilder implements ISearchResultBuilder
{
	
  private static final Logger log =
      LogManager.getLogger(SearchResultBuilder.class);

	protected IndexSet indexSet = null;
	private String locale 				= "en_US";
	private String Currency 			= "USD";
	/**
	 * An empty list until setPriceListKeys replaces it. The setter stores the caller's list
	 * itself.
	 */
	private List priceListKeys 			= new ArrayList(0);
	private boolean showPromotions 		= false;
	private boolean setShowSupersededProduct = false;
	private DataContext Dc 		= null;
	
  private boolean sortAscending 	= true;
  /**
   * doSort in ProductListBuilder recognises none of its criteria under this default value, so
   * results stay in score order until setSortCriteria is called.
   */
  private String sortCriteria 		= "byName";
  	
  /**
   * A negative value or Integer.MAX_VALUE makes getPage return every document.
   */
  private int pageSize 				= 20;
  /**
   * Hits scoring below this value end trimming. At 0, a hit is only dropped if its score is
   * negative.
   */
  protected double minScoreAllowed	= 0;
  
  private String searchType 		= "normal";

  /**
   * Both maps are keyed by the product ID field value and replaced on each trim. A repeated ID
   * keeps the score and rank of its later hit.
   */
  protected HashMap scoreMap = new HashMap();
  protected HashMap rankMap = new HashMap();
  private int totalAfterStopCount;
  private int totalBeforeStopCount;
  
  private int curPageNum = 0;
  protected float maxScore = 0;
  protected float minScore = 0;	
	public SearchResultBuilder () {
				
	}
	
	/**
	*	returns a list of primary bean (or top level object) for the page 
	* of search hits
	*/
			
	public List process (Hits hits, int pageNum, SessionContext cntx) 
				throws ICCException, java.io.IOException {
		// preprocess sets the same count again, so calling preprocess directly also records it.
		setTotalBeforeStopCount(hits.length());
		List docs = preprocess(hits, cntx);
		return process(docs, pageNum, cntx);
  }
	
	public abstract List process (List docs, int pageNum, SessionContext cntx) throws ICCException;

	public List preprocess (Hits hits, SessionContext cntx) 
				throws java.io.IOException {
		indexSet = cntx.getIndexSet();
		setTotalBeforeStopCount(hits.length());
		// The stop count caps how many hits are examined, and it is read as a long from the
		// session context.
		return getProdScoresAndTrim (hits, cntx.getStopCount().longValue());		
  }
  
	public List preprocess (SearchResult hits, SessionContext cntx) 
			throws java.io.IOException {
		// A null result returns an empty list without setting indexSet or the hit count.
		if (hits == null) 
			return new ArrayList();
		indexSet = cntx.getIndexSet();
		setTotalBeforeStopCount(hits.getHitSize());
		return getProdScoresAndTrim (hits, cntx.getStopCount().longValue());		
  }
  
  public String getSearchType() {
  	if (null == searchType ) 
			return "normal";
  	return searchType;
  }
  public void setSearchType(String type) {
  	this.searchType = type;
  }
  	/**
  	*	return the current page number
  	*
  	*/
  public int getCurPageNum() {
  	return curPageNum;
  }
  
  public void setCurPageNum( int propValue) {
    int temp = this.curPageNum;
    this.curPageNum = propValue;
  }
  /**
  	*	return the number of hits left after dropping those below the 
  	* minimum score allowed and those beyond the stop count
  	*/
  	
   public int totalAfterStopCount() {
  	return this.totalAfterStopCount;
  }
  
  public void setTotalAfterStopCount(int count) {
  	this.totalAfterStopCount = count;
  }
    /**
  	*	return the total number of hits can be found
  	*/  	
   public int totalBeforeStopCount() {
  	return this.totalBeforeStopCount;
  }
  
  public void setTotalBeforeStopCount(int count) {
  	this.totalBeforeStopCount = count;
  }
  
  /**
  	*	return the relevance score of the prime bean document
  	*/
  	
  public float score(Object key) {
  	Float f = (Float) scoreMap.get(key);
  	if (f != null) 
  		return f.floatValue(); 		
  	return (float)0;  	
  }
  
  
  /**
  	* return the rank of the prime bean document
  	*/
  public long rank (Object key) {
  	Long l =  (Long) rankMap.get(key);
  	if (l != null) 
  		return l.longValue();  	
  	return (long) 0;  	
  }
	/**
	*	return a string indicating a currency
	* the price for products will be returned for that currency
	*/
	
  public String getCurrency() {
    return this.Currency;
  }
  
  public void setCurrency( String propValue) {
    String temp = this.Currency;
    this.Currency = propValue;
  }
	public List getPriceListKeys() {
		return this.priceListKeys;
	}
  
  public void setPriceListKeys( List propValue) {
    List temp = this.priceListKeys;
    this.priceListKeys = propValue;
  }	
  	/**
  	*	return a string indicating a locale
  	*
  	*/
  public String getLocale() {
    return this.locale;
  }
  
  public void setLocale( String locale) {
    this.locale = locale;
  }

	
	public boolean isShowSupersededProduct() {
    return this.setShowSupersededProduct;
	}
	
	public void setShowSupersededProduct( boolean propValue) {
	  this.setShowSupersededProduct = propValue;
	}
	
	public boolean isShowPromotions() {
    return this.showPromotions;
  }
  
  public void setShowPromotions( boolean propValue) {
    boolean temp = this.showPromotions;
    this.showPromotions = propValue;
  }
  
	public DataContext getDc() {
    return Dc;
  }
  
  public void setDc( DataContext propValue) {
    DataContext temp = this.Dc;
    this.Dc = propValue;
  }		
	
  public boolean isSortAscending() {
    return this.sortAscending;
  }
  
  public void setSortAscending( boolean propValue) {
    boolean temp = this.sortAscending;
    this.sortAscending = propValue;
  }  
	
  public String getSortCriteria() {
    return this.sortCriteria;
  }
  
  public void setSortCriteria( String propValue) {
    String temp = this.sortCriteria;
    this.sortCriteria = propValue;
  }
	
   public int getPageSize() {
    return this.pageSize;
  }
  
  public void setPageSize( int propValue) {
    int temp = this.pageSize;
    this.pageSize = propValue;
  }
  
  
  public float getMaxScore () {
  	return maxScore;
  }
  
  public float getMinScore () {
  	return minScore;
  }

	/**
	 * pageNum counts from zero, and a negative pageNum gives an empty list. Example: 45 documents
	 * with a page size of 20 and page 2 give documents 40 to 44. Page 3 starts at 60 and comes
	 * back empty.
	 */
	protected List getPage(List docs, int pageNum, int pageSize) {
		if (pageSize == Integer.MAX_VALUE || pageSize < 0) {
			return docs;
		} else {
			ArrayList result = new ArrayList(pageSize);
			if (pageNum < 0) 
				return result;
		
			// pageSize * (pageNum + 1) is int arithmetic, so very large page numbers can wrap
			// around.
			for (int i = pageSize * pageNum; i < pageSize * (pageNum + 1) && i < docs.size(); 
						i++) {
				result.add(docs.get(i));
			}
			return result;
		}
	}

	
	/**
	 * Walks hits in order until the stop count is reached or a hit falls below minScoreAllowed.
	 * The loop breaks at the first low score, so any later hit is dropped even if it scores
	 * higher.
	 */
	protected List getProdScoresAndTrim(Hits hits, long stopCount) throws java.io.IOException {
    
    	if (hits == null || hits.length() == 0) 
    		return new ArrayList(0);
    	// Get the scores for each product
    scoreMap = new HashMap(hits.length());
    rankMap = new HashMap(hits.length());
    ArrayList result = new ArrayList(hits.length());
    // get the product IDs
     log.debug("Total # of hits =" + hits.length());
    SearchFieldConfiguration sconf = indexSet.getSearchFieldConfiguration("prodID");

    for (int i = 0; i < hits.length() && i < stopCount; i++) {
      Document doc = hits.doc(i);
      String id = doc.get(sconf.getKey());
        log.debug(" Score = " + hits.score(i));
      float f = hits.score(i);

      if (f >= minScoreAllowed) { // filter out products with low scores here
	      result.add(doc);
	      scoreMap.put(id, new Float(f));
	      rankMap.put(id, new Long(i));
			} else
				break;
    }
    if (result.size()>0) {
      // maxScore is the first hit's score and minScore is the score of the last kept hit. Both
      // keep their previous values when nothing is kept.
      maxScore = hits.score(0);
      minScore = hits.score(result.size() - 1);
    }
    return result;
  }

  /**
   * Same trimming as the Hits version, applied to a SearchResult through getHitSize, getDoc and
   * getScore.
   */
  protected List getProdScoresAndTrim(SearchResult hits, long stopCount) throws java.io.IOException {
    
    if (hits == null || hits.getHitSize() == 0) 
    	return new ArrayList(0);
  	// Get the scores for each product
     scoreMap = new HashMap(hits.getHitSize());
     rankMap = new HashMap(hits.getHitSize());
    ArrayList result = new ArrayList(hits.getHitSize());
    // get the product IDs
    log.debug("Total # of hits =" + hits.getHitSize());
    SearchFieldConfiguration sconf = indexSet.getSearchFieldConfiguration("prodID");

    // Example: with a stop count of 100, 250 hits and all scores at or above the minimum, hits 0
    // to 99 are kept, ranked 0 to 99.
    for (int i = 0; i < hits.getHitSize() && i < stopCount; i++) {
      Document doc = hits.getDoc(i);
      String id = doc.get(sconf.getKey());
        log.debug(" Score = " + hits.getScore(i));
      float f = hits.getScore(i);

      if (f >= minScoreAllowed) { // filter out products with low scores here
	      result.add(doc);
	      scoreMap.put(id, new Float(f));
	      rankMap.put(id, new Long(i)); 
			} else
				break;
    }
    if (result.size()>0) {
      maxScore = hits.getScore(0);
      minScore = hits.getScore(result.size() - 1);
    }
    return result;
  }
}
