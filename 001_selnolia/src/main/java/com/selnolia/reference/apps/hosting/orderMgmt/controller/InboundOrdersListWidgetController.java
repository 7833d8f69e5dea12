package com.selnolia.reference.apps.hosting.orderMgmt.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.hosting.orderMgmt.StorefrontOrderAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderFactory;
import com.selnolia.bean.simple.IAccLightWeightOrdersList;
import com.selnolia.dcm.caf.controller.WidgetController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This widget displays a list of all inbound orders for a storefront. Assumes
 * that the user logged in is a storefront Admin. 
 *
 */
public class InboundOrdersListWidgetController extends WidgetController {

  private static final Logger log = LogManager.getLogger(InboundOrdersListWidgetController.class);
  
  public void execute() throws ControllerException, ICCException, IOException {
    log.debug("InboundOrdersListWidgetController: entry");
    displayAllStorefrontOrders(); 
    log.debug("InboundOrdersListWidgetController: exit");
  }
  
  /**
   * Fetches all orders of the current user's storefront, without any
   * filter criteria, and sets the resulting <code>IAccLightWeightOrdersList</code>
   * as a request attribute. It invokes the widget JSP.
   *
   * @exception StorefrontOrderAPIException if the current partner has no storefronts.
   */
  protected void displayAllStorefrontOrders() throws ControllerException, ICCException, IOException {
    Long lStorefrontKey = CommerceUtils.getCurrentUser().getPartnerKey();
    boolean isStorefront  = StorefrontContext.getStorefrontContext().getHasStorefronts(lStorefrontKey);
    if (!isStorefront) {
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle"); 
      throw new StorefrontOrderAPIException(rb.getString("CMGT_E_NOT_A_STOREFRONT"));
    }
    String szCustomerPartnerName = null; 
    String szUserFirstName = null;
    String szUserLastName = null;
    Long lOwnedByUserKey = null;
    String szProductID = null;
    String szPONumber = null;
    Long lOrderStatus = null;
    String szSalesOrderNumber = null;
    int iMaxResults = -1; 
    int iPaginationSize = -1;
    IAccLightWeightOrdersList ordersList = null; // list of light weight order beans
    StorefrontOrderFactory factory = (StorefrontOrderFactory)getListFactory();
    ordersList = factory.getStorefrontOrdersForStorefront(lStorefrontKey, szCustomerPartnerName, szUserFirstName, szUserLastName, lOrderStatus, szProductID, szPONumber, szSalesOrderNumber,null,false,iMaxResults,iPaginationSize);
    request.setAttribute("orderedCarts", ordersList);
    callJSP();
  }
  
  /**
   * Returns the factory that is used to get the ordered carts list.
   *
   * @return <code>IInquiryListFactory</code> that is used to get the carts list.
   */
  protected IInquiryListFactory getListFactory() {
    return CommerceAPI.getFactory(110);
  }

}
