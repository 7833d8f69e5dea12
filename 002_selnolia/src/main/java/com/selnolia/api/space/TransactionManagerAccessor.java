/*
 * Finds a Jini TransactionManager by name through LookupAccessor.find, polling once a second until
 * one is found. The result is kept in a static field, so later calls return it at once.
 */
package com.selnolia.api.space;

import java.rmi.RemoteException;

import net.jini.core.transaction.server.TransactionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accessor object to look up transaction manager from the lookup service
 * <pre>
 *
 *  Usage:
 * TransactionManager mgr = TransactionManagerAccessor.getManager("mgr");
 * Transaction.Created create = null;
 * create = TransactionFactory.create(mgr, 60 * 1000);
 * Transaction txn = create.transaction;
 * </pre>
 */
 
public class TransactionManagerAccessor {
    private static final Logger log = LogManager.getLogger(TransactionManagerAccessor.class);
    /**
     * Once this field is set, getManager skips the loop and ignores its name argument.
     */
    private static TransactionManager manager = null;
    
    public static TransactionManager getManager(String name){
        
        while(manager == null){
            log.info("Trying to find the transaction server : '"+name+"'");
            manager = getManagerServer(name);
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace(System.err);
                Thread.currentThread().interrupt();
                return(manager);
            }
        }
        log.info("Transaction server found: "+manager);
        return(manager);
    }
    
    public static TransactionManager getManager(){
        return getManager("TransactionManager");
    }
    
    private static TransactionManager getManagerServer(String name){
        try{
            return (TransactionManager) LookupAccessor.find(name);
        } catch (RemoteException e){
            e.printStackTrace(System.err);
            // A failed lookup counts as not found, so getManager keeps polling.
            return null;
        }
    }
    
}
