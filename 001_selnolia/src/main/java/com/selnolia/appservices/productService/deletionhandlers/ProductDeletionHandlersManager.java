/*
 * Keeps one shared registry of product deletion handlers and asks each of them whether a list of
 * products may be deleted. When the singleton is first built, HandlersLoader fills its table,
 * which maps an application name to a handler class name. invokeHandlers then builds a new handler
 * for each entry by reflection, names it after its key, runs its list check and collects each
 * result under that name, so the answer is a map of maps.
 */
package com.selnolia.appservices.productService.deletionhandlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductDeletionHandlersManager {
    
    private static final Logger log = 
        LogManager.getLogger((ProductDeletionHandlersManager.class));      
    
    
    private Map handlerTable;
    private static ProductDeletionHandlersManager self = null;
    
    private ProductDeletionHandlersManager(){
        handlerTable = new HashMap();
        loadHandlers();
    }
    /**
     * Synchronized so that only one instance is built, even when several threads make the first
     * call at the same time.
     */
    public static synchronized ProductDeletionHandlersManager getHandlersManager(){
        try {
            if(null == self){
                self = new ProductDeletionHandlersManager();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return self;
    }
    
    protected void loadHandlers() {
        try {
            synchronized(this) {
                HandlersLoader loader = new HandlersLoader(this);
                loader.loadHandlers();
                // The table is replaced only after loading succeeds; on failure the earlier table,
                // which is empty on the first load, stays in place and invocations return an empty
                // map.
                handlerTable = loader.getHandlersTable();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /* No Separate Process (Threading) allowed currently 
     *  default invocation method
     */
    public Map invokeHandlers(List prodBeanList) {
        return invokeHandlers(prodBeanList, false);
        
    }
    
    public Map invokeHandlers(List prodBeanList, boolean inSeparateProcess) {
        // separate-process invocation is not implemented; it yields an empty map
        Map temp = new HashMap(10);
        if(!inSeparateProcess) {
            Iterator handlerIterator = handlerTable.keySet().iterator();
            while(handlerIterator.hasNext()) {
                    String nextHandlerApp = (String) handlerIterator.next();
                    String nextHandlerClass = (String) handlerTable.get(nextHandlerApp);
                    IProductDeletionAppHandler nextDeletionHandler = null;
                    try {
                        // The handler class needs a public no-argument constructor, and a new
                        // instance on every call means no response map carries over between
                        // invocations.
                        nextDeletionHandler = (IProductDeletionAppHandler)Class.forName(nextHandlerClass).newInstance();
                        nextDeletionHandler.setHandlerAppName(nextHandlerApp);
                    }catch(Exception e) {
                        log.error(" ERROR loading handlers for App =" + nextHandlerApp);
                        e.printStackTrace();
                    }
                    
                    if(null != nextDeletionHandler) {
                        // Example: with one entry A and products p1 and p2, the result is {A ->
                        // {p1 -> r1, p2 -> r2}}.
                        Map nextHandlerResponse = nextDeletionHandler.isDeletable(prodBeanList);
                        
                        temp.put(nextHandlerApp,  nextHandlerResponse);
                        
                    } else {
                        log.error(" Unknown Error ");
                    }
                    
                }
        }
        return temp;
    }
    
   public static void main(String [] args) {
       ProductDeletionHandlersManager mgr = ProductDeletionHandlersManager.getHandlersManager();
       // This loads the table a second time, after the load the constructor already ran.
       mgr.loadHandlers();
   }
    
}
