/*
 * Gives product deletion handlers a common base that walks a list of products, runs the
 * single-product isDeletable check on each one, and records each answer in a map keyed by that
 * product. The map is created once per instance, filled by the list check and then returned, so
 * run() and getResponseMap() see the same object. run() needs setProductsToDelete() to be called
 * first.
 */
package com.selnolia.appservices.productService.deletionhandlers;

import com.selnolia.api.appservices.productService.IBizProduct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractProductDeletionAppHandler 
        implements IProductDeletionAppHandler, 
                    IRdProductDeletionAppHandler{

    private static final Logger log = 
        LogManager.getLogger((AbstractProductDeletionAppHandler.class));
    
    
    /**
     * This map is never cleared, so repeated list checks on one instance add to it, and a product
     * equal to an earlier key replaces that entry.
     */
    private Map responseMap;
    private List productsToDelete;
    
    private String handlerAppName;
    
    public AbstractProductDeletionAppHandler() {
        responseMap = new HashMap();
        productsToDelete = null;
        // This name is used until the manager sets the handler's name from its table key.
        handlerAppName = "No Name";
    }
    
    public Map getResponseMap(){
        return responseMap;
    }
    
    public void setProductsToDelete(List productsToDelete) {
        this.productsToDelete = productsToDelete;
    }
    
    public List getProductsToDelete(){
        return productsToDelete;
    }
    
    public void run() {
        try {
         // A null list throws here; the exception is printed and responseMap keeps its previous
         // contents.
         responseMap = isDeletable(getProductsToDelete());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public Map isDeletable(List productBeanList) {
        Iterator prodBeanIterator = productBeanList.iterator();
        log.debug("    CHECKIGN DELETION FOR PRODUCTS LIST SIZE = " + productBeanList.size());
        while(prodBeanIterator.hasNext()) {
            IBizProduct next = (IBizProduct) prodBeanIterator.next();
            IProductDeleteResponse nextResponse = isDeletable(next);
            log.debug(" Response:: Code  =" + nextResponse.getResponseCode() + " Message =" + nextResponse.getResponseMessage());
            // Each answer is also logged above, using its code and message.
            responseMap.put(next,nextResponse);
        }
        return responseMap;
    }
   
    /**
     * 
     * Abstract Impl for now should be overriden
     */
    public IProductDeleteResponse isDeletable(IBizProduct productBean) {       
        return new ProductDeleteResponse();
    }
    
    public void setHandlerAppName(String name){
        handlerAppName = name;
    }
    
    public String getHandlerAppName() {
        return handlerAppName;
    }
}
