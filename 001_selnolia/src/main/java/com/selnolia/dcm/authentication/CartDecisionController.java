/*
 * Decides, after login, what happens to the anonymous cart stored in the session as AU_CartKey.
 * The operation parameter picks append, delete or move to wish list. Each of these calls
 * changeOwnerShip and, when that succeeds, makes the anonymous cart the user's default. When the
 * needed cart data is missing, the cookie and session data are cleared instead. execute() then
 * chooses a redirect from the url parameter, the pickup option, or the LoginData parameters, and
 * falls back to the JSP.
 */
package com.selnolia.dcm.authentication;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.impl.http.HttpServletHelper;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CartDecisionController extends LoginController {

 /**
  * These values match the case labels in execute().
  */
 protected   final int APPEND_ITEMS = 0;
 protected   final int DELETE_ITEMS = 1;
 protected   final int MOVE_ITEMS_TO_WISH_LIST = 2;
 private static final Logger LOGGER = LogManager.getLogger(CartDecisionController.class);
  
 
 public void execute() throws ControllerException, ICCException, IOException 
 {
    // A missing operation becomes -1, which falls to the default branch and appends. A non-numeric
    // value makes parseInt throw NumberFormatException out of execute().
    String defaulltValue = "-1";
  String operation =  request.getParameter("operation") != null ?  request.getParameter("operation").trim() : defaulltValue;
  int value = Integer.parseInt(operation);
  String url = request.getParameter("url");
  String messageType = request.getParameter("LoginData-messageType");
   

    // For example, operation=2 moves the items to the wish list, and operation=7 appends like
    // operation=0.
    switch(value)
  {
      case 0://FOR APPEND_ITEMS TO DEFAULT CART
     appendItems();
     break;
     
    case 1://FOR DELETE ITEMS IN CART
     deleteItems();
     break;

    case 2://FOR MOVE_ITEMS_TO_WISH_LIST
     moveItemsToWishlist();
     break;

    default:        
     appendItems();
    break;
  }

  // When url is given, the pickup option takes precedence, then a local url is redirected to. Any
  // other url is ignored and the JSP is shown.
  if (url != null && url.length() > 0) { 
   String hasPickupOption = request.getParameter("hasPickupOption");
   String isCopiedCart = request.getParameter("isCopiedCart");
   if (hasPickupOption != null && "true".equals(hasPickupOption)) {
    if ("true".equals(isCopiedCart)) {
     // isCopiedCart is only passed on along the pickup-option path.
     request.setAttribute("isCopiedCart", new Boolean(true));
    }
    response.localRedirect(request, "SavePickupOptions");
   } 
   else if (isLocalUrl(url)) {
    response.sendRedirect(response.encodeRedirectURL(url));
   }
   else {
    callJSP();
   }
  }
  else if (messageType != null && !messageType.trim().equals("")) {
   // With no url but a message type, the login data is rebuilt from the request. The user is then
   // redirected to its entry point, with the original LoginData- parameters appended.
   LoginData loginData = constructLoginData(request);
   setLoginData(loginData);

   String urlLogin = "";

   urlLogin = request.constructAppURL(getLoginData().getEntryPoint(), getDestinationMessageType());
   urlLogin += "&" + HttpServletHelper.getParamList(request, "LoginData-");
   response.sendRedirect(response.encodeRedirectURL(urlLogin));
  }
  else {
   callJSP();
  }

 }

 private static boolean isLocalUrl(String url) {
  StringBuilder sb = new StringBuilder();
  for (int i = 0; i < url.length(); i++) {
   char c = url.charAt(i);
   if (c <= ' ') {
    continue;
   }
   sb.append(c == '\\' ? '/' : c);
  }
  String u = sb.toString();
  // A leading "//" is protocol-relative and would point at another host.
  if (u.startsWith("//")) {
   return false;
  }
  // Only a colon before the first '/', '?' or '#' counts as a scheme; colons later in the path or
  // query are allowed.
  for (int i = 0; i < u.length(); i++) {
   char c = u.charAt(i);
   if (c == '/' || c == '?' || c == '#') {
    return true;
   }
   if (c == ':') {
    return false;
   }
  }
  return true;
 }

 /**
  * Merges the user's existing cart lines into the anonymous cart, which then becomes the default
  * cart. All exceptions are logged and swallowed, so execute() still goes on to redirect.
  */
 protected void appendItems() throws ICCException, IOException {
    boolean ownerShipChanged = false;
    try{
      Long cartKey = (Long)session.getAttribute("AU_CartKey");
      IOrderInquiryList oil = getOrderInquiryList(cartKey);
      OrderInquiryListBean orderBean = getOrderInquiryListBean(User.getCurrentUser().getUserKey());      
      if (cartKey != null && oil != null && orderBean != null)
      {   
    ownerShipChanged = changeOwnerShip(cartKey, User.getCurrentUser(), orderBean);
    if(ownerShipChanged)
    {
    // If moveItemsToCart throws, the catch below skips both deleteAndSetDefaultCart and the
    // session flush.
    moveItemsToCart(orderBean.getShoppingCartKey(), oil);  
    deleteAndSetDefaultCart(cartKey);        
    }else
    {
     removeFromSession();
    } 
   }
   else {
    // Without a cart key, inquiry list or order bean, nothing is merged; the anonymous cart's
    // cookie and session data are cleared.
    deleteCookie();
    removeFromSession();
   }    
   flushSessionDataAfterLogin();   
    }catch(Exception e)
    {
     LOGGER.error("Problem  while appending cart items: CartDecisonController:while calling appendItems() "+e);
    }
 }      


 /**
  * Same flow as appendItems but without copying lines, so the anonymous cart replaces the user's
  * default and the old default is deleted with its lines.
  */
 protected void deleteItems() throws ICCException, IOException {
     boolean ownerShipChanged = false;
     try{ 
    Long cartKey = (Long)session.getAttribute("AU_CartKey");
    OrderInquiryListBean orderBean = getOrderInquiryListBean(User.getCurrentUser().getUserKey());      
    if (cartKey != null  && orderBean != null)
    {
      ownerShipChanged = changeOwnerShip(cartKey, User.getCurrentUser(), orderBean);
      if(ownerShipChanged)
      {
       deleteAndSetDefaultCart(cartKey);        
      }else
      {
       removeFromSession();
      } 
    }
    else {
     deleteCookie();
     removeFromSession();
    }    
    flushSessionDataAfterLogin(); 
   }catch(Exception e)
   {
    LOGGER.error("Problem  while deleting cart : CartDecisonController:while calling deleteItems() "+e);
   }   
 } 
 
 /**
  * Like appendItems, except the user's current cart lines go into the wish list from ICartDefaults
  * instead of the anonymous cart.
  */
 protected void moveItemsToWishlist() throws ICCException, IOException {
   boolean ownerShipChanged = false;
    try{
      Long cartKey = (Long)session.getAttribute("AU_CartKey");
      IOrderInquiryList oil = getOrderInquiryList(cartKey);
      OrderInquiryListBean orderBean = getOrderInquiryListBean(User.getCurrentUser().getUserKey());      
      if (cartKey != null && oil != null && orderBean != null)
      { 
    ownerShipChanged = changeOwnerShip(cartKey, User.getCurrentUser(), orderBean);
    if(ownerShipChanged)
    {
     ICartDefaults  iCartDefaults = (ICartDefaults)OMWrapper.getObject(ICartDefaults.class);
              IInquiryList inquiryList = iCartDefaults.getInquiryListForWishList(User.getCurrentUser().getUserKey());
     IInquiryListFactory factory = CommerceAPI.getFactory(100);
     if(factory == null)
      throw new ICCException(" factory is null ");
     
                 IInquiryList  iList = factory.getInquiryList(orderBean.getShoppingCartKey(), false);
                 // When either list is missing, the copy is skipped but the anonymous cart still
                 // replaces the default cart.
                 if(iList != null && inquiryList != null)
                 {   
                  LineItemBean[] lineItems = iList.getLinesList();
                  // The wish list must be a ShoppingCart; a ClassCastException is caught below and
                  // only logged.
                  ShoppingCart sCart = (ShoppingCart)inquiryList;
                  sCart.addLineItems(lineItems);
                  inquiryList.save();    
                 }
        deleteAndSetDefaultCart(cartKey);        
    }else
    {
     removeFromSession();
    } 
   }
   else {
    deleteCookie();
    removeFromSession();
   }    
   flushSessionDataAfterLogin();   
    }catch(Exception e)
    {
     LOGGER.error("Problem  while moving items to default wish list : CartDecisonController:while calling moveItemsToWishlist() "+e);
    }
 }  

   
 /**
  * Makes anonCartKey the user's default cart. If a default already exists, its owner and cart keys
  * are read before eraseDefaultCart, so deleteCart can still remove the old cart after the new
  * default is set. Errors are logged and not rethrown.
  */
 protected void deleteAndSetDefaultCart(Long anonCartKey) throws IOException, ICCException 
 {
  Long ownerKey =null;
  Long cartKey = null;
  try{   
    ICartDefaults  iCartDefaults = (ICartDefaults)OMWrapper.getObject(ICartDefaults.class);
    IDataUserXCartDefaults iDataUserXCartDefaults = iCartDefaults.getDefaultCartInfo(User.getCurrentUser().getUserKey(),ICommerceConstants.CART_CODE);    
    if(iDataUserXCartDefaults != null)
    { 
     ownerKey = iDataUserXCartDefaults.getUserKey();
     cartKey = iDataUserXCartDefaults.getShoppingCartKey();
     iCartDefaults.eraseDefaultCart(ownerKey,ICommerceConstants.CART_CODE);
     iCartDefaults.setAsDefaultCart(ownerKey, ICommerceConstants.CART_CODE, anonCartKey);     
     deleteCart(iCartDefaults,cartKey);    
    }else
    {
     iCartDefaults.setAsDefaultCart(User.getCurrentUser().getUserKey(), ICommerceConstants.CART_CODE, anonCartKey);
    }
   
   }catch(Exception e)
   {
    LOGGER.error("Problem  while deleteing and to set default  cart : CartDecisonController:while calling deleteAndSetDefaultCart() "+e);
   }   
 }
 
 /**
  * Appends the lines of fromCartKey's cart onto oil and saves it. A cast failure or missing
  * factory is logged and thrown as an ICCException.
  */
 protected void moveItemsToCart(Long fromCartKey, IOrderInquiryList oil) throws IOException, ICCException
 {
  // Unlike the other cart methods this one rethrows, which lets appendItems skip replacing the
  // default cart when the copy fails.
  try{
    IInquiryListFactory factory = CommerceAPI.getFactory(100);
    if(factory == null)
     throw new ICCException(" factory is null ");
    
                IInquiryList  iList = factory.getInquiryList(fromCartKey, false);
                if(iList != null)
                {   
                 LineItemBean[] lineItems = iList.getLinesList();
                 ShoppingCart sCart = (ShoppingCart)oil;
                 sCart.addLineItems(lineItems);
                 oil.save();    
                }
   
    }catch(Exception e)
     {
    LOGGER.error("Problem  moving items from one cart to anonther : CartDecisonController:while calling moveItemsToCart() "+e);
    throw new ICCException("Problem moving items from one cart to another: " + e);
     }  
 }
}
