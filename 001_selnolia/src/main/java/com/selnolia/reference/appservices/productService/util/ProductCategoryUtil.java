package com.selnolia.reference.appservices.productService.util;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.appservices.productService.ProductInformationManager;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.searcher.ICmgtSearcher;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.appservices.productService.search.searcher.CatalogSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.Hits;

/**
 * Provide utility methods to simplify program development with
 * cached product category information.
 */
public class ProductCategoryUtil
{
  private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(ProductCategoryUtil.class);


  /*
   * Get product category key path for the current parent key observing product categories
   * per the current locale.
   */
  public static String getProductCategoryKeyPath(Long currentKey, String keyDelimiter)
      throws SelnoliaException
  { 
    // A null or empty delimiter falls back to "/". For example, keys 1, 5 and 9 give "1/5/9".
    if (keyDelimiter == null || keyDelimiter.length() == 0)
    {
      keyDelimiter = "/";
    }
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    Locale lc        = session.getLocale();
    
    // The key path is read from the category cache of the session locale, so the same key can
    // resolve differently per locale.
    List keys = ProductInformationManager.getCachedProductCategory(lc.toString()).getAllKeysInPath(currentKey);
    return getProductCategoryKeyPath(keys, keyDelimiter);
  }
                 

  /**
   * Joins the keys in list order with the delimiter between them. A null or empty list gives "",
   * and every element must be a Long.
   */
  public static String getProductCategoryKeyPath(List keys, String keyDelimiter)
  { 
    StringBuffer path = new StringBuffer("");

    for (int i = 0; keys != null && i < keys.size(); i++)
    {
      Long key = (Long) keys.get(i);
      if (i > 0) path.append(keyDelimiter);
      path.append(key);
    }
    return path.toString();
  }  

  public static long getNumProductsInCategory(Long categoryKey)  throws ICCException {

    ICmgtSearcher searcher = null;

    try {
      // Retrieve the locale and currency from the current session
      SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
      Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
      String currency = APIPriceListAttribute.getCurrency(currencyCode);
      Locale lc = session.getLocale();
      String locale = lc.toString();      
      // Get the standard selnolia search session context.      

      int stopCount = 500;
      String SearchStopCount = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchStopCount");
      try {
          // Integer.parseInt also throws NumberFormatException on null, so a missing or
          // non-numeric preference leaves the stop count at 500.
          stopCount = Integer.parseInt(SearchStopCount);
      }
      catch (NumberFormatException e) {}

          String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
          // Surrounding whitespace is trimmed from the index set name. A missing preference passes
          // null to the context.
          String catalogIndexsetName = (tmp != null) ? tmp.trim() : null;
          SessionContext cntx = new SessionContext(catalogIndexsetName);

          //must be set
          cntx.setLocale(locale);

          //must be set
          cntx.setCurrency(currency);
          cntx.setStopCount(new Long(stopCount));

          //may be set
          List prl = getPriceLists();
          cntx.setPriceListKeys(prl);      
    
          // Retrieve the searcher per the standard mechanism
          searcher = new CatalogSearcher(false);
          searcher.init(cntx);
          
    
          //search::::
          String keyPath = getProductCategoryKeyPath(categoryKey, null);
          String filterString = keyPath + " OR " + keyPath + "/*";
          // The index holds category key paths from the top, so key 12 below 1 gives
          // "1/12 OR 1/12/*": the category and those below it, not "1/120". The term is marked
          // for parsing, which leaves the wildcard to the query parser. Being required, the term
          // limits the hits to documents whose assigned category matches.
          SearchFieldConfiguration sconf = cntx.getIndexSet().getSearchFieldConfiguration("AssignedPC");
      
          SearchTerm st = new SearchTerm();
          st.setFieldName(sconf.getKey());
          st.setValue(filterString);
          st.setIsRequired(true);
          st.setNeedParsing(true);
          st.setType(3);
      
          searcher.addSearchTerm(st);

          long t1 = System.currentTimeMillis();
          Hits hits = searcher.search();
          // Note: perform the actual catalog search.  This will
          //       populate the hit length.      
          long t2 = System.currentTimeMillis();

          log.debug("Time spent to search for category " + filterString + " is " + (t2-t1));
          
          // get the number of hits.
          return hits.length();    
          
    }catch (SelnoliaException e) {
        throw new ICCException(e);
    }finally {
        // A failing close is absorbed so that it never replaces the returned count or the wrapped
        // exception.
        try { if (searcher != null) searcher.close(); } catch (Exception e) {}
    }
  }

  /** get the list of in-context price list keys, or an empty list if there are none.
   */
  protected static List getPriceLists() throws ICCException
  {
    PriceCheckAPI api = new PriceCheckAPI();
    List priceLists = api.getInContextPriceListKeys();
    // A null from the price API becomes an empty list, so the context always gets a list.
    if(priceLists == null)
      priceLists = new ArrayList(0);
    return priceLists;
  }

}
