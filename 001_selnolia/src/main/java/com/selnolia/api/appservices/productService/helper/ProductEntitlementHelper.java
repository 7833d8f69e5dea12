package com.selnolia.api.appservices.productService.helper;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.productService.entitlement.ProductEntitlementContext;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ProductEntitlementHelper.java
 * <p/>
 * This class is a service API to encapulate and provide APIs to set up and
 * build Product Entitlement Services objects into queries.
 */

public class ProductEntitlementHelper {

  /** The log4j Logger object */
  private static final Logger LOG = LogManager.getLogger (ProductEntitlementHelper.class);

  /**
   * getProductEntitlementContext - This method encapsulates all the get
   * context parameters. This method retrieives the parnterKey from the curretn
   * flow context; no storeFrontKey is set. The current checkDate is set to the
   * the current system time
   */

  public static IProductEntitlementContext getProductEntitlementContext () throws SelnoliaException {
    // The store-front key stays null, so the overload below leaves store-front filtering off.
    Long partnerKey = null;
    Long storeFrontKey = null;

    /** Retrieve the current partnerKey */
    IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject (IFlowManager.class);
    IFlowContext currentFlow = flowMgr.getCurrentFlow ();
    // The partner comes from the effective user of the current flow. If that user has no partner
    // key, the overload throws SelnoliaException.
    partnerKey = currentFlow.getEffectiveUser ().getPartnerKey ();

    // setting availability check date
    return getProductEntitlementContext (partnerKey, storeFrontKey,
        new Timestamp (System.currentTimeMillis ()));
  }

  /**
   * getProductEntitlementContext - This method returns an
   * IProductEntitlementContext object that is configured with the ProductFilter
   * paramters specified. This method creates an IProductEntitlemntContext
   * object.
   * 
   * @param partnerKey
   *          The Partner Key
   * @param storeFrontKey
   *          The storeFrontKey to filter by
   * @param checkDate
   *          The CheckDate
   */

  public static IProductEntitlementContext getProductEntitlementContext (Long partnerKey, Long storeFrontKey,
      Timestamp checkDate) throws SelnoliaException {

    // Both partnerKey and checkDate are required, while storeFrontKey is optional.
    if (partnerKey == null || checkDate == null) throw new SelnoliaException ("Incorrect parameters passed in. The partnerKey "
        + "and checkDate cannot be null");

    /** Declare the context object */
    IProductEntitlementContext context = null;

    /**
     * We create an IProductEntitlementContex object
     */
    context = (IProductEntitlementContext) OMWrapper.getObject (ProductEntitlementContext.class);

    /** Set the checkDate */
    if (checkDate != null) {
      // The date is only formatted when debug logging is on, so normal calls skip the formatting
      // cost.
      if (LOG.isDebugEnabled ()) {
        String checkDateStr = FormattingUtils.formatDate (checkDate);
        LOG.debug ("Running getProductEntitlementContext with a checkDate of " + checkDateStr);
      }
      context.setCheckDate (checkDate);
    }

    /** Set the partnerKey */
    context.setPartnerKey (partnerKey);

    // Store-front filtering is switched on only when a key is given. Otherwise the context is left
    // as the object manager built it.
    if (storeFrontKey != null) {
      context.setStoreFrontKey (storeFrontKey);
      context.setFilterByStoreFront (true);
    }

    /** Return the context object */
    return context;
  }

  /** Creating IDsQuery object using producy filter parameters */
  public static IDsQuery getProductEntitlementQuery (Timestamp now) throws ICCException {
    IDsQuery query = null;
    try {
      IProductEntitlementContext entContext = ProductEntitlementHelper.getProductEntitlementContext ();
      query = ProductEntitlement.getProductEntitlementQuery (entContext);
    } catch (Exception e) {
      // Every failure, runtime exceptions included, reaches callers wrapped in ICCException.
      throw new ICCException (e);
    }
    return query;
  }

} // end ProductEntitlementHelper Class
