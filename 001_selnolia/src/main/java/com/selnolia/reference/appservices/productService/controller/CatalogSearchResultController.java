/*
 * Handles a catalog search request: it gathers display, sort, paging and format choices from
 * request parameters, session attributes and preferences, runs the inherited searcher, and passes
 * the hits to a builder that yields either a ranked, paged product list or a category-grouped
 * list. execute fixes the order: the image and sort flags and the result format are read first,
 * then processParameters may override them for pagination, add, sort and showImage commands before
 * the search runs. Chosen values go back to the session for later requests and to the request for
 * the JSP that processResult calls. The promotion, pricing and assembly settings and the
 * DataContext are static, so each construction resets them for all instances.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.exception.ConfigurationException;
import com.selnolia.api.appservices.search.exception.IndexRepositoryException;
import com.selnolia.api.appservices.search.exception.ParsingException;
import com.selnolia.api.appservices.search.searcher.ICmgtSearcher;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProdSearchLogBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.Hits;

public class CatalogSearchResultController extends CatalogSearchGeneralController
{  
    public CatalogSearchResultController()
    {
        String showPromotions = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.advisorShowPromotions");
        // Only the exact value "on" enables promotions, and any other value sets the static flag
        // back to false for this and later instances.
        m_showPromotions = showPromotions != null && showPromotions.equals("on");
        
        // Only a default; processParameters replaces it on each request from the includeSuperseded
        // session attribute.
        m_showSupersededProd = false;
            
        // Default until processParameters reads isFromCategoryLink; execute's event logging and
        // processResult compare against the literal strings "false" and "true".
        this.m_isFromCategoryLink = "false";
    
        // Used when the preference is missing or is not an integer; Integer.parseInt throws
        // NumberFormatException for null as well, so both cases end in the empty catch and keep
        // 500.
        int maxCount = 500;
        String sMaxCount =
            LegacyPreferences
                .getProperty(
                    "BusinessRule.C3_Advisor.searchMaxRecordCount");
        try
        {
            maxCount = Integer.parseInt(sMaxCount);
        }
        catch(NumberFormatException e)
        {
            //do nothing, igore
        }
        // There is one static DataContext, so the limit and settings from the most recent
        // constructor are what every builder receives in getResultListBuilder.
        m_dc = new DataContext();
        m_dc.setMaxResults(maxCount);
        m_dc.setNumPerPage(-1);
        m_dc.enableAccessCheck();
        
        String sDynaPricing = LegacyPreferences
            .getProperty("BusinessRule.C3_Advisor.applyDynamicPricing");
        // Dynamic pricing defaults to on: a missing preference or "on" in any case enables it, and
        // any other value, such as "off", disables it.
        if(sDynaPricing == null || sDynaPricing.equalsIgnoreCase("on"))
        {
            CatalogSearchResultController.applyDynamicPricing = true;
        }
        else
        {
            CatalogSearchResultController.applyDynamicPricing = false;
        }
        
        
        String sAssemblyType = LegacyPreferences
            .getProperty("BusinessRule.C3_Advisor.assemblyType");
        // The match ignores case, so "parts_catalog" gives ASSEMBLY_TYPE_PARTS_ALL, while a
        // missing or unrecognised value falls through to the fixed-bundle type.
        if(sAssemblyType!=null&&sAssemblyType.equalsIgnoreCase("Parts_Catalog"))
        {
                this.assemblyType=ASSEMBLY_TYPE_PARTS_ALL;
        }else if(sAssemblyType!=null&&sAssemblyType.equalsIgnoreCase("Parts_Catalog_(Only_Parts_Sellable)"))
        {                
            this.assemblyType=ASSEMBLY_TYPE_PARTS_PARTS;
        }else
        {
            this.assemblyType=ASSEMBLY_TYPE_FIXED_BUNDLE;
        }
    }
    
    private static final Logger log = LogManager.getLogger(CatalogSearchResultController.class);
    
    
    /**
     * Session key that remembers the last result format ("byCategory" or "byRank") between
     * requests; getResultFormatFlag reads it and processParameters writes it.
     */
    private static final String resultFormatSessionKey = "ProdService.resultFormat";
    
    private static final String resultFormatReqKey = "resultFormat";
    
    /**
     * Request attribute set to TRUE only when applyDynamicPricing actually recomputed prices.
     */
    private static final String PARAM_OUT_DYNAMIC_PRICING = "applyDynamicPricing";

    /**
     * Assembly type codes, placed on the request as "assemblyType" in processResult for the result
     * JSP.
     */
    public static final Integer ASSEMBLY_TYPE_FIXED_BUNDLE=new Integer(0);
    public static final Integer ASSEMBLY_TYPE_PARTS_ALL=new Integer(1);
    public static final Integer ASSEMBLY_TYPE_PARTS_PARTS=new Integer(2);
    
    /**
     * Runs one search request end to end and maps the search exceptions to ICCExceptions with
     * localized messages.
     */
    public void execute() throws ControllerException, ICCException, IOException
    {   
        ICmgtSearcher searcher = null;
        try
        {
            // Called with false so the image flag is only refreshed from the request or session; a
            // showImage command toggles it later, inside processParameters.
            handleShowImageFlag(false);
            
            handleSortFlags(false);
            
            // Read before processParameters, which may still force the ranked format for
            // pagination, add, sort or showImage commands.
            this.m_bSearchResultByCategory = getResultFormatFlag();
            
            processParameters();
            
            searcher = super.getSearcher();
            
            Hits hits = null;
            
            // These timestamps bracket the search and the result processing for the debug timing
            // line below.
            long t1 = (new Date()).getTime();
            if(searcher != null)
                hits = searcher.search();
            long t2 = (new Date()).getTime();            
            
            SessionContext cntx = searcher.getSessionContext();
       
            log.debug("********* stop count = " + cntx.getStopCount());
            log.debug("********* hits length = " + hits.length());
            
            
            // Searches reached from a category link are not recorded; only form searches, which
            // processParameters normalises to "false", are logged.
            if (this.m_isFromCategoryLink != null && this.m_isFromCategoryLink
                            .equals("false"))
                recordSearchEvent(this.session, this.m_searchType, searcher
                        .getSearchTermText(), hits.length());
            
            
            processResult(hits, cntx);
                                    
            long t3 = (new Date()).getTime();

            log.debug("search time = " + (t2-t1) + "ms, result process time= " + (t3-t2) + "ms");
            
        } catch (ConfigurationException e)
        {
            // Configuration and parsing failures both map to the search-term format message; a
            // missing index gets its own message.
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.productService.ProductServiceResourceBundle");
            String err = bundle.getString("ERR_MSG_SEARCH_ERR_FORMAT_SEARCH_TERM");
            throw new ICCException(err, e);
        } catch (IndexRepositoryException e)
        {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.productService.ProductServiceResourceBundle");
            String err = bundle.getString("ERR_MSG_SEARCH_MISSING_INDEX");
            throw new ICCException(err, e);
        } catch (ParsingException e)
        {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.productService.ProductServiceResourceBundle");
            String err = bundle.getString("ERR_MSG_SEARCH_ERR_FORMAT_SEARCH_TERM");
            throw new ICCException(err, e);
        } catch (SelnoliaException e)
        {
            // Any other SelnoliaException is wrapped without a localized message.
            throw new ICCException(e);
        }
        finally
        {
            // Close failures are ignored so they cannot replace the result or the exception
            // already being thrown.
            try{searcher.close();}catch(Exception ignored){}
        }
    }
    
    /**
     * Picks the ranked layout when the category format is off or the search came from a category
     * link, builds the target page with the matching builder and forwards to the JSP. For example,
     * resultFormat byCategory with isFromCategoryLink true still gives the ranked list.
     */
    protected void processResult(Hits hits, SessionContext cntx) throws ControllerException, ICCException, IOException
    {
        boolean resultByRank = false;
        if(!m_bSearchResultByCategory || this.m_isFromCategoryLink.equals("true"))
        {
            resultByRank = true;
        }
              
        SearchResultBuilder builder = getResultListBuilder(resultByRank);
        List resultBeans = builder.process(hits, this.m_targetPageNum ,cntx);
        
        request.setAttribute("resultBuilder", builder);
        request.setAttribute("assemblyType",this.assemblyType);
        
        // Only the ranked list gets selections, pricing and scores; the category list goes to the
        // JSP as the builder returned it.
        if(resultByRank)
        {           
            // Checkbox and quantity state posted with the request is put back on the beans so the
            // redisplayed page keeps the user's choices.
            keepChecksAndQuantities(resultBeans);
            
            resultBeans = applyDynamicPricing(resultBeans);
            
            request.setAttribute("products",resultBeans);
            request.setAttribute("showScore",Boolean.TRUE);
        }
        else
        {
            request.setAttribute("presCatBeanList",resultBeans);
        }
        
        forwardToJSP(resultByRank);        
    }
    
    protected void forwardToJSP(boolean resultByRank) throws ControllerException, ICCException, IOException
    {
        if(resultByRank)
            callJSP("catSearchResultByRank");
        else
            callJSP("catSearchResultByCategory");
    }
    
    /**
     * The ranked builder pages with the controller's page size and the user's sort; the category
     * builder puts everything on one page, sorted by name ascending.
     */
    protected SearchResultBuilder getResultListBuilder(boolean resultByRank) throws ICCException
    {
        SearchResultBuilder builder = null;
        
        if(resultByRank)
        {
            builder = new ProductListBuilder();
            
            builder.setPageSize(super.getPageSize());
            builder.setSortCriteria(m_sortCriteria);
            builder.setSortAscending(m_sortAscending);
            builder.setShowPromotions(m_showPromotions);
               
        }else
        {
            builder = new CategoryListBuilder();
            builder.setPageSize(Integer.MAX_VALUE);
            builder.setSortCriteria("sortByName");
            builder.setSortAscending(true);
            builder.setShowPromotions(false);
        }
        
        builder.setDc(m_dc);
        
        // This runs after either branch, so it replaces the value set above for both builders,
        // including the false given to the category builder.
        builder.setShowPromotions(m_showPromotions);
        builder.setPriceListKeys(super.getPriceLists());
        builder.setCurrency(super.getCurrency());
        builder.setLocale(super.getLocale());
        builder.setSearchType(m_searchType);
        builder.setShowSupersededProduct(m_showSupersededProd);
        
        return builder;
    }
    
    /**
     * Re-applies posted selections to the product beans. lineItemsChecked is a comma list of IDs
     * such as "p1,p2", and lineItemsQuantity is a comma list of id=quantity pairs such as
     * "p1=3,p2=5", which sets p1 to 3 and p2 to 5.
     */
    protected void keepChecksAndQuantities(List prodList)
    {
        // store "checked" products
        HashMap prodPicked = null;
        HashMap prodQuantity = null;
        
        String lineItemsChecked = request.getParameter("lineItemsChecked");
        
        if (!(lineItemsChecked == null || lineItemsChecked.trim().length() == 0)) {
            prodPicked = new HashMap();
            StringTokenizer st = new StringTokenizer(lineItemsChecked,",");
            while (st.hasMoreElements()) {
                // Only the key matters; the value just makes get return non-null for a checked ID.
                prodPicked.put(st.nextElement(),"d");
            }
		}	

        // store product quantity
        String lineItemsQuantity = request.getParameter("lineItemsQuantity");
        if (!(lineItemsQuantity == null || lineItemsQuantity.trim().length() == 0)) {
			prodQuantity = new HashMap();
            StringTokenizer st = new StringTokenizer(lineItemsQuantity,","); 
            while (st.hasMoreElements()) {
                String tmp = (String) st.nextElement();
                // Each pair must contain "=" followed by a whole number, otherwise nextElement or
                // the Long constructor throws.
                StringTokenizer st1 = new StringTokenizer(tmp,"=");
                String pID = (String) st1.nextElement();
                tmp = (String) st1.nextElement();
                Long quantity = new Long(tmp);
                prodQuantity.put(pID, quantity);
            }
        }
        
        // When neither parameter is present the beans keep their own state; otherwise every bean's
        // selected flag is reset, and is true only if its ID was listed.
        if (prodPicked != null || prodQuantity != null)
        {
            IBizProduct pb = null;
            Long quantity = null;               
            for (int i = 0; i < prodList.size(); i++)
            {
                pb = (IBizProduct) prodList.get(i);
                
                if (prodPicked != null && 
                        prodPicked.get(pb.getProductID()) != null)
                {
                    pb.setSelected(new Boolean(true));
                }
                else
                {
                    pb.setSelected(new Boolean(false));
                }
                
                // Products without a posted quantity keep their existing quantity.
                if (prodQuantity != null &&
                        (quantity = (Long) prodQuantity.get(pb.getProductID()))
                        != null)
                {
					pb.setQuantity(quantity);
                }
            }
        }       
    }
    
    /**
     * When the static flag is off, the same list comes back and no pricing attribute is set;
     * otherwise the beans are priced together as one IBizProductList and that list's products are
     * returned.
     */
    protected List applyDynamicPricing(List prodBeans) throws ICCException
    {
        
        if(!CatalogSearchResultController.applyDynamicPricing)
            return prodBeans;
        
        IBizProductList prodList
            = (IBizProductList)
                OMWrapper.getObject(IBizProductList.class);  
    
        prodList.setProducts(prodBeans);
        prodList.computePrices();
        
        request.setAttribute(PARAM_OUT_DYNAMIC_PRICING, Boolean.TRUE);
        
        return prodList.getProducts();
        
    }
    
    /**
     * Normalises the navigation parameters into fields and into session and request attributes;
     * missing, empty and literal "null" values are treated alike.
     */
    protected void processParameters()
    {  
        // the search type differentiates a normal search from a search within a category
        this.m_searchType = (String) session.getAttribute("searchType");   
        
        // Defaults to "normal" and stores it, so later requests in the session read the same type.
        if (this.m_searchType == null || this.m_searchType.length() == 0
                || this.m_searchType.equalsIgnoreCase("null"))
        {
            this.m_searchType = "normal";
            this.session.setAttribute("searchType", this.m_searchType);
        }
        
        // determine whether this search result is triggered from a category link
        // as opposed to from search form
        
        this.m_isFromCategoryLink = request.getParameter("isFromCategoryLink");
          
        log.debug("***************** m_isFromCategoryLink = " + this.m_isFromCategoryLink);
        
        // Anything other than missing, empty, "null" in any case, or exactly "false" counts as a
        // category link, so "true", "yes" and even "FALSE" all take the else branch.
        if((this.m_isFromCategoryLink==null)
                || ((this.m_isFromCategoryLink!=null) && 
                        (this.m_isFromCategoryLink.length()==0) || 
                         this.m_isFromCategoryLink.equalsIgnoreCase("null")) ||
                         this.m_isFromCategoryLink.equals("false"))//handle not null empty "null" and false
        {
            this.m_isFromCategoryLink = "false";
            // A form search clears the category path and stop count that an earlier category link
            // left in the session.
            this.session.removeAttribute("catKeyPath");
            this.session.removeAttribute("stopCount");         
        }
        else // handle true only
        {
            this.m_isFromCategoryLink = "true";
            this.m_catKeyPath = request.getParameter("catKeyPath");
            
            // Only meaningful values overwrite the session; an empty or "null" catKeyPath keeps
            // whatever the session already holds, and stopCount below works the same way.
            if((this.m_catKeyPath!=null)&&
                    (this.m_catKeyPath.length()>0)&&
                    !this.m_catKeyPath.equalsIgnoreCase("null")){
                this.session.setAttribute("catKeyPath",this.m_catKeyPath);
            }
            
            this.m_stopCount = request.getParameter("stopCount");
           
            if((this.m_stopCount!=null)&&
                    (this.m_stopCount.length()>0)&&
                    !this.m_stopCount.equalsIgnoreCase("null")){
                this.session.setAttribute("stopCount",this.m_stopCount);
            }
        }
        
        this.m_OP = request.getParameter("OP");

        // A missing OP means a fresh search, which keeps the format chosen by getResultFormatFlag.
        if(m_OP == null || m_OP.length() == 0)
            this.m_OP = "search";

        // Pagination, add, sort and showImage all act on the ranked list, so each of them forces
        // the by-rank format.
        if (m_OP != null)
            if (m_OP.equals("pagination"))
            {
                this.m_bSearchResultByCategory = false;
            } else if (m_OP.equals("add"))
            {
                this.m_bSearchResultByCategory = false;
            } else if (m_OP.equals("sort"))
            {
               // Second call for this request; it now flips or resets the direction and replaces
               // the values set at the start of execute.
               handleSortFlags(true);
                this.m_targetPageNum = 0;
                this.m_bSearchResultByCategory = false;        
            }else if(m_OP.equals("showImage"))
            {
                // Toggles the stored flag: with no showImage parameter and FALSE in the session,
                // the first call in execute keeps FALSE, and this call turns it to TRUE and stores
                // it.
                handleShowImageFlag(true);
                this.m_bSearchResultByCategory = false;
            }
        
        String tmp = request.getParameter("currPageNum");
        // The category view always starts at page 0; otherwise currPageNum must be a whole number,
        // because new Long throws NumberFormatException on anything else.
        if(m_bSearchResultByCategory || tmp == null || tmp.trim().length() == 0)
            this.m_targetPageNum = 0;
        else
            this.m_targetPageNum = (new Long(tmp)).intValue();

        //
        //show superseded product according the preference set by user
        //
        Boolean includeSuperseded=(Boolean)this.session
            .getAttribute("includeSuperseded");
        // Superseded products are hidden unless the session holds TRUE.
        if(includeSuperseded==null)
            includeSuperseded=Boolean.FALSE;
        
        m_showSupersededProd=includeSuperseded.booleanValue();

        this.request.setAttribute("currPageNum", new Long(this.m_targetPageNum));
        
        String sResultFormat = (m_bSearchResultByCategory)?"byCategory":"byRank";
        
        this.request.setAttribute(resultFormatReqKey, sResultFormat);
        
        // Saved in the session so the next request without a resultFormat parameter reuses this
        // format.
        this.session.setAttribute(resultFormatSessionKey, sResultFormat);        
    }
    
    /**
     * Returns true for the category format. The lookup goes from the request parameter to the
     * session, then to the searchResultDefaultFormat preference, then to "byCategory"; only the
     * exact string "byCategory" yields true, so "bycategory" gives the ranked view.
     */
    protected boolean getResultFormatFlag()
    {
        boolean result = true;
        
        String sResultFormat = request.getParameter(resultFormatReqKey);

        if(sResultFormat == null || sResultFormat.length() == 0)
        {
            sResultFormat = (String) this.session.getAttribute(resultFormatSessionKey);
            
            if(sResultFormat == null)
            {
                sResultFormat = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchResultDefaultFormat");

                log.debug("************* result = " + sResultFormat);

                if(sResultFormat == null)
                    sResultFormat = "byCategory";
            }
        }

        if(sResultFormat.equals("byCategory"))
            result = true;
        else
            result = false;
            
        return result;
    }
    
    
    /**
     * Resolves the image flag from the request parameter (only "true" counts as true), else from
     * the session, else false. It inverts the flag on a showImage command, then stores it as a
     * Boolean in the session and as a "true"/"false" string on the request.
     */
    protected boolean handleShowImageFlag(boolean isShowImageCmd)
    {
        String showImgSessionKey = "ProdService.showProdImage";
        String showImageReqKey = "showImage";
                
        Boolean bShowImage = Boolean.FALSE;

        String sShowImage = request.getParameter(showImageReqKey);
    
        if(sShowImage == null || sShowImage.length() == 0)
        {
            bShowImage = (Boolean) this.session.getAttribute(showImgSessionKey);
            if(bShowImage == null)
                bShowImage = Boolean.FALSE;
        }
        else
        {
            if(sShowImage.equals("true"))
                bShowImage = Boolean.TRUE;
            else
                bShowImage = Boolean.FALSE;
        }

        if(isShowImageCmd)
            bShowImage = bShowImage.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
            
        sShowImage = bShowImage.booleanValue() ? "true" : "false";
         
        this.request.setAttribute(showImageReqKey, sShowImage);
        
        this.session.setAttribute(showImgSessionKey, bShowImage);
        
        return bShowImage.booleanValue();
    }
    
    /**
     * Derives the sort criterion and direction. With criterion sortByName, prevSortCriteria
     * sortByName and sortAscending true, a sort command gives descending, while a different
     * previous criterion gives ascending. Without a sort command the posted direction is kept,
     * which is ascending unless it is "false".
     */
    protected boolean handleSortFlags(boolean isSortCommand)
    {
        String sCrt = "sortCriteria";
        String sPrevCrt = "prevSortCriteria";
        String sAsc = "sortAscending";

        m_sortCriteria = request.getParameter(sCrt);
        if(m_sortCriteria == null || m_sortCriteria.length() == 0)
            m_sortCriteria = "sortByScore";

        String prevSortCriteria = request.getParameter(sPrevCrt);
        
        String ascending = request.getParameter(sAsc);
        
        m_sortAscending = false;
        if((ascending==null)||(!ascending.equalsIgnoreCase("false")))
        {
            m_sortAscending=true;
        }
            
        /**
         * If this is a Sort command, need to flip order.
         * If the criteria is the same as last time then flip order.
         * Else default to ascending.
         */
        if(isSortCommand)
        {
            if(prevSortCriteria != null && prevSortCriteria.equalsIgnoreCase(m_sortCriteria))
                m_sortAscending = !m_sortAscending;
            else
                m_sortAscending = true;
                
            // Recording the new criterion as the previous one lets the next sort on the same
            // criterion flip the direction again.
            prevSortCriteria = m_sortCriteria;    
        }

        // Score ordering is always forced descending, overriding the posted or flipped direction.
        if(m_sortCriteria.equals("sortByScore"))
            m_sortAscending = false;

        ascending = m_sortAscending?"true":"false";

        this.request.setAttribute(sCrt, m_sortCriteria);
        this.request.setAttribute(sPrevCrt, prevSortCriteria);
        this.request.setAttribute(sAsc, ascending);

        return m_sortAscending;
    }
        
    
    // search field tracking, only enabled when
    // the property is on
    private void recordSearchEvent(SelnoliaSession session, String field,
                                    String query, long count) throws ICCException
    {
       // Key logged when User.getCurrentUser returns null.
       long unknownUser =  -999;
       
       String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackProductSearch");
       
       // Tracking needs a session and the trackProductSearch preference set to exactly "on".
       if((session != null) && (logp != null) && (logp.equals("on")))
       {
            User user = User.getCurrentUser();
            Long userKey = new Long(unknownUser);
            
            if(user != null)
                userKey = user.getUserKey();
            
            String sessionID = session.getId();
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            persistProductSearchEvent(sessionID, userKey, field, query, count, curTime);  
        }
    }	
 
    private void persistProductSearchEvent(
        String sessionID,
        Long userKey,
        String searchField,
        String searchTerm,
        long count,
        Timestamp curTime)
        throws ICCException
    {
        // Terms are cut to their first 250 characters, so a 300-character query is stored as
        // characters 0 to 249.
        if(searchTerm.length() > 250)
            searchTerm = searchTerm.substring(0,250);
     
        ProdSearchLogBean logBean =
            (ProdSearchLogBean) OMWrapper.getObjectByName(
                   "com.selnolia.bean.simple.ProdSearchLogBean");
    
        logBean.setSessionID(sessionID);
        logBean.setUserKey(userKey);
        logBean.setSearchTerm(searchTerm);
        logBean.setSearchField(searchField);
        logBean.setNumResults(new Long(count));
        logBean.setTimestamp(curTime);
        logBean.persist(false);
    }
    
    /**
     * True selects the category-grouped view; getResultFormatFlag sets it, and paging, add, sort
     * and showImage commands clear it.
     */
    protected boolean m_bSearchResultByCategory = true;
    protected int m_targetPageNum = 0;
       
    protected boolean m_sortAscending = true;
    protected String m_sortCriteria = "";
    /**
     * Static, so the value read by the latest constructor applies to every instance.
     */
    protected static boolean m_showPromotions = false;
    protected boolean m_showSupersededProd;
    protected String m_stopCount;
    protected String m_catKeyPath;
    
    protected String m_isFromCategoryLink;
    protected String m_searchType;
      
    protected String m_OP;
    
    protected HashMap m_prodPicked;
    protected HashMap m_prodQuantity;
    
    /**
     * Static like the pricing and assembly settings below: shared by all instances and replaced on
     * each construction.
     */
    private static DataContext m_dc;
    
    protected static boolean applyDynamicPricing;
    
    protected static Integer assemblyType;
}
