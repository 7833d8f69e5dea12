package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.commerce.bean.CommerceListDisplayUtils;

import java.io.IOException;

/**
 * The configurator's add to cart (message type ConfiguratorPunchIn): the return URL that
 * CommerceListDisplayUtils.getConfigAddToCartURL gives the configurator, called back with the
 * configurationKey the configurator saved the configuration under. The configuration is added to
 * the list of ShoppingCartKey and InquiryListType (else the session's current list) with Quantity
 * (1 when missing), the list is saved and shown (ListDisplayURL, else its data display).
 */
public class ConfiguratorPunchInController extends ForwardController {

  public void execute() throws ControllerException, ICCException, IOException {
    String szListKey = request.getParameter("ShoppingCartKey");
    Long listKey = szListKey == null ? CommerceUtils.getCurrentListKey() : new Long(szListKey);
    int listType = szListKey == null ? CommerceUtils.getCurrentListType()
        : Integer.parseInt(request.getParameter("InquiryListType"));
    String szQuantity = request.getParameter("Quantity");
    Long quantity = szQuantity == null || szQuantity.trim().length() == 0 ? new Long(1L) : new Long(szQuantity.trim());

    IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
    ShoppingCart list = (ShoppingCart) CommerceAPI.getFactory(listType).getInquiryList(listKey, false);
    list.reconfigure(null, quantity, configuredItem.restore(new Long(request.getParameter("configurationKey"))));
    list.save();

    String url = request.getParameter("ListDisplayURL");
    if (url == null || url.length() == 0) {
      url = CommerceListDisplayUtils.getListDataDisplayURL(listKey, listType);
    }
    response.sendRedirect(response.encodeRedirectURL(url));
  }
}
