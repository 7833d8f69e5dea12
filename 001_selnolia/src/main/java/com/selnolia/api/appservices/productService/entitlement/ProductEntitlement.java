/*
 * Static entry point to one shared product entitlement engine; each public method forwards its
 * arguments to the engine returned by instance(). instance() is synchronized. On first use it
 * loads the engine by class name through OMWrapper. On later calls it first asks the engine to
 * refresh itself, without forcing, when the engine's last update time is later than its init time.
 * refreshProductEntitlement forces a refresh instead. The constants give the numeric codes for
 * entitlement source types and for inclusion or exclusion.
 */
package com.selnolia.api.appservices.productService.entitlement;

import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductEntitlement
{
    
    private static final Logger LOG = LogManager.getLogger(ProductEntitlement.class);

    public ProductEntitlement() {}


    public static List entitleProducts(List aProductIDs, IProductEntitlementContext aContext) throws SelnoliaException
    {
        return instance().entitleProducts(aProductIDs, aContext);
    }

    public static List entitleProductIDs(List aProductIDs, IProductEntitlementContext aContext) throws SelnoliaException
    {
        return instance().entitleProductIDs(aProductIDs, aContext);
    }

    public static IDsQuery getProductEntitlementQuery(IProductEntitlementContext aContext) throws SelnoliaException 
    {
        return instance().getProductEntitlementQuery(aContext);
    }

    public static IDsQuery getProductEntitlementQuery(Map productEntitlementItems) throws SelnoliaException
    {
        // The check date defaults to the current time.
        return getProductEntitlementQuery(productEntitlementItems, new Timestamp(System.currentTimeMillis()));
    }

    public static IDsQuery getProductEntitlementQuery(Map productEntitlementItems, Timestamp checkDate) throws SelnoliaException
    {
        return instance().getProductEntitlementQuery(productEntitlementItems, checkDate); 
    }

    public static Map getProductEntitlementItems(IProductEntitlementContext aContext) throws SelnoliaException
    { 
        return instance().getProductEntitlementItems(aContext);
    }

    public static IProductEntitlementEngine getProductEntitlementEngine() throws SelnoliaException
    {
        return instance();
    }

    public static Map getProductEntitlementAssignments(IProductEntitlementContext aContext) throws SelnoliaException
    {
        return instance().getProductEntitlementAssignments(aContext);
    }
    
    /**
     *  refreshProductEntitlement() - forces a refresh of product entitlement
     */
    public static void refreshProductEntitlement() throws SelnoliaException
    {
        // Passes true to force a refresh, whereas the staleness check in instance() passes false.
        instance().refreshProductEntitlement(true);
    }
    
    protected static synchronized IProductEntitlementEngine instance() 
    throws SelnoliaException
    {
        if (myInstance != null) {
            Date lastUpdateTime = myInstance.getLastUpdateTime();
            // A null last update time never triggers a refresh; a refresh happens only when the
            // update is strictly newer than the engine's init time.
            if (lastUpdateTime != null && lastUpdateTime.getTime() > myInstance.getInitTime().getTime()) {
                // entitlement data changed after the engine was initialized, so refresh it
                myInstance.refreshProductEntitlement(false);
            }
        }
        
        // Creation happens inside the same synchronized method as the check, so concurrent first
        // calls create only one engine.
        if (myInstance == null) {
            // The engine class is found by name at run time; the cast throws ClassCastException if
            // the object does not implement IProductEntitlementEngine.
            myInstance = (IProductEntitlementEngine) OMWrapper.getObjectByName("com.selnolia.appservices.productService.entitlement.ProductEntitlementEngine");
        }

        return myInstance;
    }

    /**
     * Holds the one engine shared by all callers; it is read and assigned only inside the
     * synchronized instance().
     */
    private static IProductEntitlementEngine myInstance = null;
    /********************************************************************************/
    /* PRODUCT_ENTITLEMENT_SOURCE_TYPE CONSTANTS  
    /********************************************************************************/
    public static final Long PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRICE_LIST  = new Long(0);
    /**
     * Source types are coded 0 for price list, 1 for product, 2 for product category and 3 for
     * feature.
     */
    public static final Long PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT    = new Long(1);
    public static final Long PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT_CATEGORY  = new Long(2);
    public static final Long PRODUCT_ENTITLEMENT_SOURCE_TYPE_FEATURE  = new Long(3);
    
    /********************************************************************************/
    /* PRODUCT_ENTITLEMENT INCLUSION TYPE CONSTANTS  
    /********************************************************************************/
    public static final Long PRODUCT_ENTITLEMENT_INCLUSION  = new Long(1);
    /**
     * Inclusion is coded 1 and exclusion 0.
     */
    public static final Long PRODUCT_ENTITLEMENT_EXCLUSION = new Long(0);
    
}
