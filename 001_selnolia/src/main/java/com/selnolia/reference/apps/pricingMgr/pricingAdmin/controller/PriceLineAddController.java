package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminInvalidCategoryException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.ProductXPriceLineBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLineSearchBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for searching products and adding them as lines to a price list.
 */
public class PriceLineAddController extends ForwardController {
    private static final Logger log = LogManager.getLogger( PriceLineAddController.class );
    
    
    ////////////////////////////////////////////////////////////////////////////
    // constants
    ////////////////////////////////////////////////////////////////////////////
    protected final static String OPERATION_GET                         = "get";
    protected final static String OPERATION_SEARCH                      = "search";
    protected final static String OPERATION_INSERT                      = "insert";
    protected final static String OPERATION_SORT                        = "sort";

    /**
     * "pgno" is the page being requested, while "currentPage" is the page that was on screen when
     * an insert was submitted.
     */
    protected final static String PAGE_NUMBER                           = "pgno";
    protected final static String MORE_RESULTS                          = "moreResults";
    protected final static String CURRENT_PAGE                          = "currentPage";
    protected final static String PRICE_LIST_KEY                        = "priceListKey";
    protected final static String SCHEMA_NAME                           = "schemaName";
    /**
     * Pages are numbered from 1 on the request side and from 0 in the cache.
     */
    protected final static int STARTING_PAGE                            = 1;

    protected final static String CACHE_QUERY_DATA_KEY                  = "LAST_QUERY_DATA";
    
    // search parameters
    protected final static String SEARCH_TYPE                           = "searchType";
    protected final static String SEARCH_BYID                           = "byID";
    protected final static String SEARCH_BYCATEGORY                     = "byCategory";
    protected final static String SEARCH_STRING                         = "searchString";
    protected final static String SELECTED_CATEGORY                     = "selectedCategory";
    
    /** view all or unassigned view */
    protected final static String VIEW_TYPE                             = "viewType"; 
    protected final static String VIEW_UNASSIGNED                       = "viewUnassigned";
    protected final static String VIEW_ALL                              = "viewAll";
    
    /** sort order parameters */
    protected final static String SORT_BY                               = "sortBy";
    protected final static String SORT_ORDER                            = "sortOrder";
    protected final static String SORT_ORDER_ASCENDING                  = "ascending";
    protected final static String SORT_ORDER_DESCENDING                 = "descending";
    protected final static String DEF_SORT_BY                           = "ProductID";
    protected final static String DEF_SORT_ORDER                        = "ascending";
    
    /** stores search criteria in user session */
    protected final static String SEARCH_CRITERIA                       = "searchCriteria";
    protected final static String WARNING_MSG                           = "warningMessage";
    
    protected final static String PRICE_LIST_HEADERBEAN                 = "PriceListHeaderBean";

    ////////////////////////////////////////////////////////////////////////////
    // fields
    ////////////////////////////////////////////////////////////////////////////
    /** the current page number */
    protected int currentPage                                           = 1; 
    
    /** the simple bean list name of the paginated list */
    protected String schemaName                                         = null;
    
    /** true if no query was run for the list */
    protected boolean noQuery                                           = false; 

    /** the field to sort by */
    protected String sortBy                                             = null; 
    
    /** the sort order -- ascending or descending */
    protected String sortOrder                                          = null; 
    
    /** short hand for the resource bundle */
    protected ResourceBundle rb                                         = SelnoliaI18N.getBundle(
            "com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle" );
    
    ////////////////////////////////////////////////////////////////////////////
    // methods
    ////////////////////////////////////////////////////////////////////////////
    /**
     * gets an exception indicating an error happend while creating the bean list
     */
    protected ICCException getListCreateException() {
        ResourceBundle rb = SelnoliaI18N.getBundle(
            "com.selnolia.api.apps.appUtils.CommonResourceBundle" );
        
        // use the default list display error message
        return new ICCException( rb.getString( "CMGT_E_LIST_DISPLAY_ERROR" ) );
    }
    
    /**
     * gets the page number reqested by the user
     */
    protected int getPageNumber() {
        int pageNum = STARTING_PAGE;
        try {
            String pageNumber = request.getParameter( PAGE_NUMBER );
            if( pageNumber != null && pageNumber.compareTo( "" ) != 0 ){
                // Any parse failure, for example pgno=abc, falls back to page 1 instead of
                // failing.
                pageNum = new Integer( pageNumber ).intValue();
            }
        } catch( Exception e ) {
            // if there is an exception for any reason we just start from the beginning
            pageNum = STARTING_PAGE;
        }
        return pageNum;
    }
    
    /**
     * gets the current page number
     */
    protected int getCurrentPageNumber() {
        // Unlike getPageNumber, a non-numeric value here is not caught and throws
        // NumberFormatException. A missing or empty value gives -1, which getListFromCache treats
        // as "no page".
        String pageNumber = request.getParameter( CURRENT_PAGE );
        if( pageNumber != null && pageNumber.compareTo( "" ) != 0 ){
            return new Integer( pageNumber ).intValue();
        }
        return -1;
    }
    
    /**
     * gets the priceListKey
     */
    protected Long getPriceListKey(){
        String priceListKey = request.getParameter( PRICE_LIST_KEY );

        // A non-numeric key throws NumberFormatException. Only a missing or empty value yields
        // null.
        if( priceListKey != null && priceListKey.compareTo( "" ) != 0 ){
            return new Long( priceListKey );
        }
        
        return null;
    }
    
    /**
     * converts the given category id string to a Long
     */
    protected Long getCategoryID( String categoryID ){
        if( categoryID != null && categoryID.compareTo( "" ) != 0 ){
            return new Long( categoryID );
        }
        
        return null;
    }
    
    /**
     * Gets the list given the page number from cache.
     */
    protected PriceLinesBean getListFromCache( int pageNum ) throws ICCException {
        // Page 0 and negative pages return null, which getPaginatedPrices turns into the list
        // display error.
        if( pageNum < 1 ){
            return null;
        }
        
        // Retrieve the IPriceListLines API object
        IPriceListLines api = (IPriceListLines)OMWrapper.getObject(
                IPriceListLines.class );
        api.setSchemaName( schemaName );
        // The cache pages are zero-based while request pages start at 1, so pgno=3 fetches cache
        // page 2. The lookup uses schemaName, which must already be read from the request or set
        // by a search.
        PriceLinesBean list = api.getPagedPrimaryPrices( pageNum - 1 );
        
        return list;
    }



    /**
     * Gets the paginated list assumes pageNum is the 1st page is 1.
     */
    protected PriceLinesBean getPaginatedPrices( int pageNum ) throws ICCException {
        // Retrieve list bean from cache
        PriceLinesBean listBean = getListFromCache( pageNum );
        if( listBean == null ){
            ICCException e = getListCreateException();
            
            throw e;
        }
        
        // Record the current page for the pagination bar
        currentPage = pageNum;
        
        return listBean;
    }

    /**
     * executes the requested operation and forwards the results to the jsp
     */
    @Override
    public void execute() throws IOException, ICCException, 
            ControllerException {
        PriceLinesBean plb = null;
        String operation = request.getParameter( "operation" );
        if( operation == null || operation.length() == 0 ) {
            operation = OPERATION_GET;
        }

        // The schema name is read before dispatch because the paging paths need it to find the
        // cached list. Search and the initial get overwrite it with the schema name of the new
        // list.
        schemaName = request.getParameter( SCHEMA_NAME );
        if( OPERATION_GET.equalsIgnoreCase( operation ) ) {
            // get the list of price list lines
            plb = getPriceListLines();
        } else if( OPERATION_SEARCH.equalsIgnoreCase( operation ) ) {
            // perform a search of the product catalog by SKU or by category
            currentPage = STARTING_PAGE;
            try {
                plb = searchPriceListLines();
            } catch( PricingAdminInvalidCategoryException ice ) {
                // create an empty PriceLinesBean instead of failing
                plb = getEmptyPriceLinesBean();
                
                // pass the exception message on to the jsp
                String msg = ice.getUserMessage();
                request.setAttribute( WARNING_MSG, msg );
            }
        } else if( OPERATION_INSERT.equalsIgnoreCase( operation ) ) {
            plb = insertPriceListLines();
        } else if( OPERATION_SORT.equalsIgnoreCase( operation ) ) {
            plb = sortPriceListLines(); 
        } else {
            // unknown error, can't recover
            throw new PricingAdminException( 
                rb.getString( "CMGT_E_UNKNOWN_OPERATION" ) );
        }
        
        // check to see if there are more pages
        boolean bMoreResults = false;
        // When noQuery is set, or when plb is null (a sort with no saved criteria), moreResults
        // stays false.
        if( !noQuery && plb != null ) bMoreResults = plb.morePages();
        
        // get the price list identifier and header information
        Long priceListKey = getPriceListKey();
        // The header is loaded after the operation has run, so a failure in the operation means no
        // header lookup happens.
        PriceListHeaderBean plh = getPriceListHeader();
        
        /*============================================================
            set up request attributes for the jsp page
        ============================================================*/
        request.setAttribute( PRICE_LIST_HEADERBEAN, plh );
        
        // make the list of products available on the jsp
        request.setAttribute( "PriceLinesBean", plb );
        
        // set up and make available the page number 
        request.setAttribute( PAGE_NUMBER, new Integer( currentPage ) );
        
        // make the moreResults flag available on the jsp
        request.setAttribute( MORE_RESULTS, new Boolean( bMoreResults ) );
        
        // make the schema name available to the jsp
        request.setAttribute( SCHEMA_NAME, schemaName );
        
        // keep track of the price list identifier
        if( priceListKey != null ){
            request.setAttribute( PRICE_LIST_KEY, priceListKey );
        }
        
        // keep track of the sort by field name
         if( sortBy != null ){
             request.setAttribute( SORT_BY, sortBy );
         }
         
         // keep track of the sort order
         if( SORT_ORDER != null ){
             request.setAttribute( SORT_ORDER, sortOrder );
         }
         
         // add the supplier names and the supplier edit permission to the
         // request object for use in the jsp
         ArrayList supplierIds = 
             PriceListUtils.getProductXPriceLineSupplierIdList( plb );
         HashMap supplierIDMap = 
             PriceListUtils.getSupplierIDtoNameMap( supplierIds );
         request.setAttribute( "PriceLinesSupplierIDs", supplierIDMap );
         Boolean bCanEditSupplier = 
             PriceListUtils.canCurrentUserEditSupplier();
         request.setAttribute( "CanEditSupplier", 
                 bCanEditSupplier );
        
        // execute the jsp
        callJSP();
    }
    
    
    /**
     * get a list of price list lines
     */
    protected PriceLinesBean getPriceListLines() throws ICCException{
        PriceLinesBean plb = null;
        
        int pageNum = getPageNumber();
        
        // if a page number was requested, get the paginated list from cache
        String pageNumber = request.getParameter( PAGE_NUMBER );
        // This tests the raw parameter, not the parsed number, so pgno=abc still takes the cached
        // branch and loads page 1.
        if( pageNumber != null && pageNumber.compareTo( "" ) != 0 ){
            plb = getPaginatedPrices( pageNum );
        } else {
            // on the initial page, send the list class name to the JSP
            schemaName = PriceLineListBean.class.getName();

            plb = new PriceLinesBean( schemaName );
            plb.getListBean();
            // noQuery stops execute from asking an unqueried list whether it has more pages, so
            // moreResults stays false.
            noQuery = true;
        }    
        return plb;
    }
    
    
    /**
     * searches for items in the product catalog given the search type and 
     * the search string.
     * 
     * @return PriceLinesBean the list of products
     * @throws ICCException
     * @throws PricingAdminInvalidCategoryException
     */
    protected PriceLinesBean searchPriceListLines() throws ICCException {
        PriceLinesBean plb = null;
        
        // get the search criteria
        String searchType = request.getParameter( SEARCH_TYPE );
        String searchString = request.getParameter( SEARCH_STRING );
        
        // Both parameters must be present, but an empty search string is accepted once trimmed.
        // Only a missing parameter throws.
        if( searchType != null && searchString != null ) {
            searchString = searchString.trim();
            
        } else {
            throw new PricingAdminException( 
                rb.getString( "CMGT_E_EMPTY_SEARCH_STRING" ) );
        }
        
        // get the price list identifier
        Long priceListKey = getPriceListKey();
        if( priceListKey == null ) {
            throw new PricingAdminException( 
                rb.getString( "CMGT_E_MISSING_PRICELIST_KEY" ) );
        }
            
        // get the products based on the appropriate search type
        if( SEARCH_BYID.equalsIgnoreCase(searchType)) {
            plb = searchByProductID( priceListKey, searchString, getSortBy(), getIsAscending() );
        } else if( SEARCH_BYCATEGORY.equalsIgnoreCase( searchType ) ) {
            plb = searchByCategory( priceListKey, searchString, getSortBy(), getIsAscending() );
        } else {
            throw new PricingAdminException( rb.getString( "CMGT_E_UNKNOWN_SEARCH_TYPE" ) );
        }
        
        // Criteria are stored only after a search succeeds, so a failed search leaves the previous
        // criteria in session for later sorts. The raw request values are stored untrimmed, and
        // sortPriceListLines trims them again.
        saveSearchCriteria();
        
        return plb;
    }   

    /**
     * searches for a product given the product id string.  It can return one 
     * or more products.
     * 
     * @return PriceLinesBean
     */
    protected PriceLinesBean searchByProductID( Long priceListKey, 
        String productID, String sortBy, boolean ascending ) throws ICCException{
        
        PriceLinesBean plb = null;
        
        // Retrieve the IPriceListLines API object
        IPriceListLines api = (IPriceListLines)OMWrapper.getObject( 
            IPriceListLines.class );
        
        plb = api.getInsertablePriceListLinesBySKU( priceListKey, productID, 
            isViewAll(), sortBy, ascending );
        
        // after this call, we get the schema name back from the search
        schemaName = plb.getSchemaName();
        
        return plb;
    }
    
    
    /**
     * searches for products belonging to a category, given either the selected 
     * category id or the category name.
     * 
     * @return PriceLinesBean
     */
    protected PriceLinesBean searchByCategory( Long priceListKey,  
        String category, String sortBy, boolean ascending ) throws ICCException{
        
        PriceLinesBean plb = null;
        // Retrieve the IPriceListLines API object
        IPriceListLines api = (IPriceListLines)OMWrapper.getObject( 
            IPriceListLines.class );
        
        Long categoryID = null;
        String strData = request.getParameter( SELECTED_CATEGORY );
        
        // An explicitly selected category id takes precedence over the typed category name. A
        // non-numeric id throws NumberFormatException rather than the invalid-category exception.
        if( strData != null && strData.length() > 0 ){
            categoryID = new Long( strData );
            
        } else {
            categoryID = api.getCategoryIdFromName( category );
        }
        
        // This exception becomes a warning with an empty list only on the search path. On the sort
        // path it is not caught and leaves execute.
        if( categoryID == null ){
            throw new PricingAdminInvalidCategoryException(
                rb.getString( "CMGT_E_INVALID_PRODUCT_CATEGORY" ) );
        }
        
        plb = api.getInsertablePriceListLinesByCategory( priceListKey, 
            categoryID, isViewAll(), sortBy, ascending );
        
        // get the list name from the newly returned list for use in pagination
        schemaName = plb.getSchemaName();
        return plb;
    }
    
    
    /**
     * insert the product creation data in to the database
     * @throws ICCException
     */
    protected PriceLinesBean insertPriceListLines() throws ICCException {
        PriceLinesBean plb = null;
        int pageNum = getCurrentPageNumber();
        // Insert acts on the page that was displayed when the form was submitted, taken from
        // "currentPage" rather than "pgno". If that parameter is missing, the page number is -1
        // and getPaginatedPrices throws the list display error.
        plb = getPaginatedPrices( pageNum );   
        
        plb = insertData( plb );
        return plb;
    }
    
    /**
     * takes each name/value pairs and inserts it to the appropriate bean
     * 
     * @return PriceLinesBean the PriceLinesBean that the data was inserted in to.
     * @throws ICCException
     */
    protected PriceLinesBean insertData( PriceLinesBean priceLines ) 
        throws ICCException {
        
        int index = -1;
        String strData = null;
        BigDecimal bdData = null;
        Long longData = null;
        String SKU = null;
        
        // get the price list identifier
        Long priceListKey = getPriceListKey();
        // Every checked row is stamped with this key. The request must therefore name the list
        // being edited.
        if( priceListKey == null ) {
            throw new ICCException( 
                rb.getString( "CMGT_E_MISSING_PRICELIST_KEY" ) );
        }
        
        // Get a listbean to insert the whole list at once
        PriceLineListBean persistList = (PriceLineListBean)OMWrapper.getObject(
                PriceLineListBean.class );
        
        //get iterator over ProductXPriceLineBeans
        ListIterator lineIterator = priceLines.getListIterator();
        
        // loop through the listIterator to set values in each ProductXPriceLineBean
        while( lineIterator.hasNext() ){
            ProductXPriceLineBean plBean = (ProductXPriceLineBean)lineIterator.next();
            // The index advances for every line, checked or not, before the checkbox test, so
            // "CheckBox_3", "linePrice3" and the other fields always address the fourth row of the
            // page. Moving the increment below the continue would shift every later row onto the
            // wrong fields.
            index++;
            
            // get the CheckBox_index parameter value, skip rest of processing if it's not checked
            strData = request.getParameter( "CheckBox_" + index );
            // Only the exact value "1" selects a row. A missing parameter, "true" or "on" all skip
            // it, and skipped rows are neither persisted nor given an event.
            if( strData == null || !strData.equals( "1" ) ) continue;
            // get the product for this price list line
            SKU = plBean.getProductID();
            plBean.setSKU( SKU );
           
            // Retrieve the object using OMWrapper
            PriceLineBean persistBean  = (PriceLineBean)OMWrapper.getObject(
                    PriceLineBean.class );
            persistBean.setSKU( SKU );
            
            // set the price list identifier
            plBean.setPriceListKey( priceListKey );
            persistBean.setPriceListKey( priceListKey );
            
            // get the start date
            Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
            DateFormat df = DateFormat.getDateInstance( DateFormat.SHORT, currentLocale );
            strData = request.getParameter( "lineStartDate" + index );
            
            // Timestamp for date fields
            Timestamp date = null;
            
            if( strData != null && strData.length() > 0 ){
                try {
                    // The date is parsed with the SHORT date format of the session locale, so
                    // "03/04/2024" reads as March 4 in a US locale and April 3 in a UK locale. An
                    // unparsable value aborts the whole insert before anything is persisted.
                    Date dt = df.parse( strData );
                    Calendar cal = new GregorianCalendar();
                    cal.setTime( dt );
                    // set the time to 0
                    cal.set( Calendar.HOUR_OF_DAY, 0 );
                    cal.set( Calendar.MINUTE, 0 );
                    cal.set( Calendar.SECOND, 0 );
                    cal.set( Calendar.MILLISECOND, 0 );
                    date = new Timestamp( cal.getTimeInMillis() );
                    
                } catch( ParseException e ){
                    throw new ICCException( e );
                }
            }
            
            plBean.setStartDate( date );
            persistBean.setStartDate( date );
            
            // get the end date
            strData = request.getParameter( "lineEndDate" + index );
            date = null;
            
            if( strData != null && strData.length() > 0 ){
               try {
                   Date dt = df.parse( strData );
                   Calendar cal = new GregorianCalendar();
                   cal.setTime( dt );
                   // set the time to the end of that day
                   cal.set( Calendar.HOUR_OF_DAY, 23 );
                   cal.set( Calendar.MINUTE, 59 );
                   cal.set( Calendar.SECOND, 59 );
                   cal.set( Calendar.MILLISECOND, 0 );
                   date = new Timestamp( cal.getTimeInMillis() );
                  
               } catch(ParseException e){
                   throw new ICCException( e );
               }
            }
            
            plBean.setEndDate( date );
            persistBean.setEndDate( date );
            
            // get the supplier identifier
            strData = request.getParameter( "lineSupplierKey" + index );
            if( strData != null && strData.length() > 0 ){
                // A non-numeric supplier key, price, discount, difference or priority throws
                // NumberFormatException, which is not caught here. Persistence happens only after
                // the loop, so nothing from this request is saved.
                Long supplierID = new Long( strData );
                plBean.setSupplierID( supplierID );
                persistBean.setSupplierID( supplierID );
            } else {
                plBean.setSupplierID( null );
                persistBean.setSupplierID( null );
            }
            
            // get the list price
            strData = request.getParameter( "linePrice" + index );
            if( strData != null && strData.length() > 0 ){
                bdData = new BigDecimal( strData );
                plBean.setUnitListPrice( bdData );
                persistBean.setUnitListPrice( bdData );
            } else {
                plBean.setUnitListPrice( null );
                persistBean.setUnitListPrice( null );
            }
            
            // get the discount
            strData = request.getParameter( "discount" + index );
            if( strData != null && strData.length() > 0 ){
                bdData = new BigDecimal( strData );
                plBean.setDiscount( bdData );
                persistBean.setDiscount( bdData );
            } else {
                plBean.setDiscount( null );
                persistBean.setDiscount( null );
            }
            
            // get the price difference
            strData = request.getParameter( "difference" + index );
            if( strData != null && strData.length() > 0 ){
                bdData = new BigDecimal( strData );
                plBean.setPriceDifference( bdData );
                persistBean.setPriceDifference( bdData );
            } else {
                plBean.setPriceDifference( null );
                persistBean.setPriceDifference( null );
            }
            
            // get the priority value
            strData = request.getParameter( "priority" + index );
            if( strData != null && strData.length() > 0 ){
                longData = new Long( strData );
                plBean.setPricePriority( longData );
                persistBean.setPricePriority( longData );
            } else {
                plBean.setPricePriority( null );
                persistBean.setPricePriority( null );
            }
            
            // set the rule type to list
            plBean.setRuleType( new Long( 0 ) );
            
            // set pricing status to published
            plBean.setPricingStatus( new Long( 1 ) );
            
            // setting the created by, owned by and updated by fields to
            // the current user.
            plBean.setCreatedBy( getCurrentUserKey() );
            plBean.setOwnedBy( getCurrentUserKey() );
            plBean.setUpdatedBy( getCurrentUserKey() );
            
            // set the same values on the PriceLineBean that gets persisted
            persistBean.setRuleType( new Long( 0 ) );
            persistBean.setPricingStatus( new Long( 1 ) );
            persistBean.setCreatedBy( getCurrentUserKey() );
            persistBean.setOwnedBy( getCurrentUserKey() );
            persistBean.setUpdatedBy( getCurrentUserKey() );
            persistBean.setActiveFlag( "Y" );
            
            // push the persistBean to a list, the whole list is inserted afterwards
            persistList.add( persistBean );
            
            // request a pricing modified event for this product
            log.debug( "createProductModifiedEvent about to request event creation" );
            
            IPricingEventProducer eventProd = (IPricingEventProducer)OMWrapper.getObject(
                    IPricingEventProducer.class );
            // The event is requested inside the loop, before the list is persisted. If persist
            // later throws, the events for every checked row have already been requested.
            eventProd.createProductPricingModifiedEvent( SKU, plBean.getPriceListKey() );
        } // while loop
       
        // persist the whole list at once
        persistList.persist( false );
        
        // the list is now persisted and has the price list line keys generated
        // for each new record; set the key on each of the price list lines 
        // returned to the GUI.
        ListIterator persistedIterator = persistList.getIterator();
        while( persistedIterator.hasNext() ){
            PriceLineBean persistBean = (PriceLineBean)persistedIterator.next();
            // find the corresponding bean in the ProductXPriceLineBean list passed in
            lineIterator = priceLines.getListIterator();
            while( lineIterator.hasNext() ){
                ProductXPriceLineBean plBean = (ProductXPriceLineBean)lineIterator.next();
                // Lines are matched to persisted beans by SKU alone. If the page holds several
                // lines with the same SKU, every one of them receives the key of the last
                // persisted bean carrying that SKU.
                if( persistBean.getSKU().equals( plBean.getSKU() ) ){
                    plBean.setPriceListLineKey( persistBean.getPriceListLineKey() );
                }
            }
        }
        
        // Return the plb, but now it is updated with the keys.
        return priceLines;
    }
        
    
    /**
     * sorts the product list on a particular field and redisplays the 
     * current page
     * @throws ICCException
     */
    protected PriceLinesBean sortPriceListLines() throws ICCException {
        PriceLinesBean plb = null;
        
        PriceLineSearchBean searchBean = (PriceLineSearchBean)session.getAttribute(
				PriceLineAddController.SEARCH_CRITERIA );
        // With no saved criteria, or a saved search type that is neither byID nor byCategory, this
        // returns null and the JSP receives no list.
        if( searchBean != null ) {
            String searchString = searchBean.getSearchString();
            
            // take the sort field and sort order from the request
            sortBy = request.getParameter( SORT_BY );
            sortOrder = request.getParameter( SORT_ORDER );
             
            if( searchString != null ){
                searchString = searchString.trim();
            }
			if ( SEARCH_BYID.equalsIgnoreCase( searchBean.getSearchType() ) ) {
				// The sort reruns the whole saved search and takes viewType from this request, not
				// from the original search.
				plb = searchByProductID( getPriceListKey(), searchString, getSortBy(), getIsAscending() );
			}
			else if ( SEARCH_BYCATEGORY.equalsIgnoreCase( searchBean.getSearchType() ) ) {
				plb = searchByCategory( getPriceListKey(), searchString, getSortBy(), getIsAscending() );
			}
        }
        return plb;
    }
    
    
    /**
     * save the search criteria in session for used in sorting
     */
    protected void saveSearchCriteria(){
        PriceLineSearchBean searchBean = new PriceLineSearchBean();
        searchBean.setSearchType( request.getParameter( SEARCH_TYPE ) );
        searchBean.setSearchString( request.getParameter( SEARCH_STRING ) );
        session.setAttribute( SEARCH_CRITERIA, searchBean );
    }
    
    
    /**
     * checks the request to see if the viewType parameter was set to determine
     * what value the "viewAllProducts" parameter should be passed to the API.  
     * the API call is used in both search and sort so this check must be made 
     * each place
     * 
     * @return boolean true is the parameter is set to "viewAll" 
     */
    protected boolean isViewAll(){
        String viewType = request.getParameter( VIEW_TYPE );
        
        // A missing or unrecognised viewType counts as the unassigned view.
        if( VIEW_ALL.equalsIgnoreCase( viewType ) ){
            return true;
        }
        return false;
    }
    
    
    /**
     * creates a default instance of the PriceLinesBean containing 
     * PriceLineListBeans.
     * 
     * @return PriceLinesBean
     * @throws ICCException
     */
    protected PriceLinesBean getEmptyPriceLinesBean() throws ICCException {
        
        // The schema name is reset so the JSP gets a consistent name for this empty list. noQuery
        // then keeps moreResults false.
        schemaName = PriceLineListBean.class.getName();
        PriceLinesBean plb = new PriceLinesBean( schemaName );
        
        // no query is performed for this list
        noQuery = true;
        
        return plb;
    }
    
    private Long getCurrentUserKey() {
        return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    }

    ////////////////////////////////////////////////////////////////////////////
    // getters and setters
    ////////////////////////////////////////////////////////////////////////////
    /**
     * gets the field to sort on
     */
    protected String getSortBy(){
        // The default is written back into the field, so the sortBy request attribute set in
        // execute also carries "ProductID".
        if( sortBy == null || sortBy.length() == 0 ){
            sortBy = DEF_SORT_BY;
        }
        
        return sortBy;
    }
    
    /**
     * gets the sort order, either ascending or descending.  defaults to 
     * ascending
     */
    protected boolean getIsAscending(){
        // set the default sort order to ascending
        if( sortOrder == null || sortOrder.length() == 0 ){
            sortOrder = DEF_SORT_ORDER;
        }
        
        // any sort order other than ascending sorts in descending order
        if( SORT_ORDER_ASCENDING.equalsIgnoreCase( sortOrder ) ){
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the price list header information
     * @return PriceListHeaderBean price list information
     */
    protected PriceListHeaderBean getPriceListHeader() throws ICCException {
        PriceListHeaderBean plh = null;
        
        // get the price list identifier
        Long priceListKey = getPriceListKey();
        // Without a price list key, a new header bean from the object manager is passed to the JSP
        // instead of a lookup.
        if( priceListKey == null ){            
            plh = (PriceListHeaderBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.PriceListHeaderBean" );
        } else {
            // Obtain the price list header information
            IPriceList api = (IPriceList)OMWrapper.getObject( IPriceList.class );
            plh = api.getPriceListHeader( priceListKey );
        }
        
        return plh;
    }
}
