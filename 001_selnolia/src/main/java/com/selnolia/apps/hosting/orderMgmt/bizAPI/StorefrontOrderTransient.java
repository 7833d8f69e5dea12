/*
 * A storefront order variant whose state lives in the user session: save does nothing, and
 * setDirty stores the cart bean in the current session when dirty and removes it when clean. Each
 * add or reconfigure call runs the parent's logic first and then reprices the cart. Some of these
 * calls also refresh SKU mappings. New lines get a start status from the storefront order state
 * machine and, for product lines, temporary product details read from the product service.
 */
package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.StorefrontAPI;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccProduct;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderLineItemAuxOrderListPriceBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class StorefrontOrderTransient extends StorefrontOrder 
{
   private static final Logger log = LogManager.getLogger(StorefrontOrderTransient.class);
   
    public StorefrontOrderTransient(OrderInquiryListBean bean) throws OrderInquiryListAPIException {
        super(bean);
    }

    public StorefrontOrderTransient(OrderBean bean) throws OrderInquiryListAPIException {
        super(bean);
    }
   
    /**
     * Runs the parent's mandatory-field setup first, then overrides the line status and fills the
     * temporary product fields. The bean must be an OrderLineItemBean, or the cast fails.
     */
    protected void setMandatoryLineItemFields(Hashtable params, LineItemBean lineBean) throws ICCException {
        super.setMandatoryLineItemFields(params, lineBean);
        
        Long lOrderStatus = getOrderStatus();
        OrderLineItemBean liBean = (OrderLineItemBean)lineBean;
        // The line's status is derived from the order's current status, so a line added later
        // starts at whatever line start state the state machine gives for that order status.
        liBean.setOrderLineStatus(StorefrontAPI.getFactory().getStorefrontOrderStateMachine().getStartStateForLine(lOrderStatus));
        liBean.getLineKey();
        String sku = liBean.getSKU();
        // ??? if the user calls the addLineItem(OrderLineItemBean) method directly
        // ??? rather taken this object from the OrderLineItemBeanIterator, we could get a
        // ??? ClassCastException here
        StorefrontOrderLineItem oli = (StorefrontOrderLineItem) OMWrapper.getObject(StorefrontOrderLineItem.class, this, liBean);
       
       // Only cache SKU information if isProduct property on StorefrontOrderLineItem is true 
       if (sku != null && oli.isProduct()){
           // Any ICCException from the product lookup is swallowed, so the line is still added,
           // just without the temporary name, description, unit of measure and flags.
           try {
              // temp caching of sku specific info on the line bean
              Object o = OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
              IBizProduct skuBean = (IBizProduct)o;
              skuBean.setProductID(sku);
              skuBean.restoreAndReturnBoolean();
              IAccProduct iAccProduct = skuBean.getIAccProduct();
              liBean.setTempName(iAccProduct.getName());
              liBean.setTempCatalogDescription(iAccProduct.getDescription());
              liBean.setTempServiceFlag(skuBean.getServiceFlag());
              liBean.setTempServiceMaintenanceModelKey(skuBean.getServiceMaintenanceModelKey());
              liBean.setTempUnitOfMeasureCode(skuBean.getUnitOfMeasureCode());
              liBean.setTempPickupableFlag(skuBean.getPickupableFlag());
              liBean.setTempShippableFlag(skuBean.getShippableFlag());
           } catch (ICCException e){
           }    
       }
    }
    
    /**
     * The Hashtable variant refreshes both prices and SKU mappings after the parent adds the
     * lines, while the SKU-array and single-line variants below only reprice. The returned vector
     * is whatever the parent reported as bad SKUs.
     */
    public Vector addLineItems(Hashtable params) throws InquiryListAPIException {
        Vector badSKUs = super.addLineItems(params);
        fillCartWithPrices();
        fillCartWithSKUMappings();
        return badSKUs;
    }

    public com.selnolia.api.apps.commerce.IInquiryListLineItem addLineItem(Hashtable params) throws InquiryListAPIException {
        com.selnolia.api.apps.commerce.IInquiryListLineItem addedLine = super.addLineItem(params);
        fillCartWithPrices();
        return addedLine;
    }
    
    public Vector addLineItems(String[] sku, Long[] quantity) throws InquiryListAPIException {
        Vector badSKUs = super.addLineItems(sku, quantity);
        fillCartWithPrices();
        return badSKUs;
    }    
    
    public com.selnolia.api.apps.commerce.IInquiryListLineItem addLineItem(String sku, Long quantity) throws InquiryListAPIException {
        com.selnolia.api.apps.commerce.IInquiryListLineItem addedLine = super.addLineItem(sku, quantity);
        fillCartWithPrices();
        return addedLine;
    }

    /**
     * Repricing and SKU mapping happen before the placed-order step, so the line's order list
     * price is cleared after repricing. Auxiliary list prices are then copied only when the
     * preference is on, and it defaults to false.
     */
    public void reconfigure(Long lLineKey, Long lQuantity, Document doc) throws InquiryListAPIException {
         super.reconfigure(lLineKey,lQuantity,doc);
         fillCartWithPrices();  
         fillCartWithSKUMappings();   
         try {
            if (isPlacedOrder()) {
                OrderLineItemBean oliBean = (OrderLineItemBean)getLineItemBean(lLineKey);
                //Clear previous values of listprice fields
                oliBean.setOrderListPrice(null);
                // Auxiliary list prices are copied only when C3 auxiliary pricing is enabled
                if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false)) {
                   copyLineItemAuxPrices(oliBean.getOrderLineItemAuxOrderListPriceIterator(), OrderLineItemAuxOrderListPriceBean.class, null, false);
                }
            }                
        } catch (ICCException e) {
            // A failure in the placed-order step is only logged at debug level; the
            // reconfiguration and repricing above stay in effect.
            log.debug(e.toString());
        }        
    }

    /**
     * Nothing is persisted here; the order is kept in the session through setDirty.
     */
    public void save(){
       //Intentionally does nothing.
    }
   
    /**
     * The session key is "OrderNumber" followed by the cart key, e.g. key 1234 gives
     * "OrderNumber1234". The session is updated before the parent records the flag.
     */
    public void setDirty(boolean bDirty) throws InquiryListAPIException {   
       if (bDirty) {
           SelnoliaAppEnv.getCurrentSession().setAttribute("OrderNumber"+cartBean.getShoppingCartKey(),cartBean);
       } else {
           SelnoliaAppEnv.getCurrentSession().removeAttribute("OrderNumber"+cartBean.getShoppingCartKey());   
       }
       super.setDirty(bDirty);       
    }    
   
}
