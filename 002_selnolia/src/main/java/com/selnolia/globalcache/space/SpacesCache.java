package com.selnolia.globalcache.space;

import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.space.SpaceAccessor;
import com.selnolia.api.space.SpaceNotFoundException;
import com.selnolia.api.space.TransactionManagerAccessor;
import com.selnolia.globalcache.GlobalCacheHelper;

import java.io.Serializable;
import java.rmi.dgc.VMID;

import net.jini.core.entry.Entry;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpacesCache implements GlobalCache {
    private static final Logger log = LogManager.getLogger(SpacesCache.class);

    /**
     * A VMID is meant to be unique across JVMs, so ids from different cache nodes should not
     * collide.
     */
    public static String generateID(){
        return new VMID().toString();
    }

    JavaSpace space = null;
    TransactionManager transMgr = null;

    public SpacesCache() throws CacheInitializationException{
    }

    /** Method to get the Javaspaces Hook */
    public JavaSpace spaces() {
        // The proxy is cached once found. A failed lookup leaves it null, so the next call tries
        // again.
        JavaSpace found = space;
        if(found != null)
            return found;
        try {
            found =
            SpaceAccessor.getSpace(
                                   GlobalCacheHelper.getParameter("javaspacesname")
                                   );
            space = found;
            log.info("Found JavaSpaces : " + found);
        }
        catch(SpaceNotFoundException e) {
            e.printStackTrace(System.err);
            space = null;
        }
        return found;
    }

    /** Method to get the  transaction manager - may be null */
    public TransactionManager transMgr() {
		if(transMgr != null)
		    return transMgr;
		String tnxName = GlobalCacheHelper.getParameter("transactionservername");
		// An unset or empty parameter means operations run without a transaction.
		if(tnxName == null || tnxName.equals(""))
			transMgr = null;
		else {
	        
	        transMgr =
	        TransactionManagerAccessor.getManager(
	                                              tnxName
	                                              );
	        log.info("Found transaction manager: " + transMgr);
		}
        // Only a non-null manager is kept, so the parameter is read again on every call while none
        // is configured.
        return transMgr;

    }

    /**Method for store to Javaspaces -
        lease never expires
    */
    public String store(Serializable entry){
                             
        String id = generateID();
		if(store(id,entry))
			return id;
		else
			return null;
    }

    /**Stores data in Jspaces - id is specified -
        returns true on success
        lease never expires
    */
    public boolean store(String id, Serializable entry){
		// Long.MAX_VALUE is the Jini value for a lease that never expires.
		return write(id,entry,Long.MAX_VALUE);
    }

    /**Method for caching to Javaspaces -
        lease is 6 minutes
    */
    public String cache(Serializable entry){
                             
        String id = generateID();
		if(cache(id,entry))
			return id;
		else
			return null;
    }

    /**Method for caching to Javaspaces -
        lease time specified
    */
    public String cache(Serializable entry, long lease){

        String id = generateID();
		if(cache(id,entry,lease))
			return id;
		else
			return null;
    }

    /** Lease is 6 minutes */
    public boolean cache(String id, Serializable entry){
        // 360000 ms = 6 minutes.
        return write(id,entry,360000L);
    }

    public boolean cache(String id, Serializable entry, long lease){
        return write(id,entry,lease);
    }

    /**Checks if element is in jspaces - returns true if found*/
    public boolean contains(String id){
        // The timeout only bounds waiting on an entry held by another transaction. When no entry
        // matches, readIfExists returns null at once.
        CacheEntry entry = (CacheEntry) read(id,360000L,false);
        if(entry != null)
            return true;
        return false;
    }

    /** Gets the element stored in the cache - null if does not exist*/
    public Object get(String id){
        CacheEntry entry = (CacheEntry) read(id,360000L,false);
        if(entry != null)
            return entry.contentData;
        return null;
    }

    /** Gets the object stored in the cache - removes the entry - null if does not exist*/
    public Object remove(String id){
        // The take may wait without limit while a matching entry is locked by another transaction.
        CacheEntry entry = (CacheEntry) read(id,Long.MAX_VALUE,true);
        if(entry != null)
            return entry.contentData;
        return null;
    }

    /**
     * Any failure, including a space that could not be found, returns null, the same as a missing
     * entry.
     */
    protected Entry read(String id, long timeOut, boolean take){
        if(log.isDebugEnabled()){
            log.debug("Reading from JavaSpaces (id:"+id+" || time out :"+timeOut+")");
		}
		Transaction txn = null;
        try{
            JavaSpace js = spaces();
	   		txn  = newTransaction();
            Entry entry;
            if(take)
                entry = js.takeIfExists(new CacheEntry(id), txn, timeOut );
            else
                entry = js.readIfExists(new CacheEntry(id), txn, timeOut );
	   		if(txn != null)
				txn.commit();
            if(log.isDebugEnabled()){
                log.debug("Data red from JavaSpaces ("+entry+")");
            }
            return entry;
        }catch(Exception ex){
			ex.printStackTrace();
            try{
				// The cached proxy is dropped and looked up again, so the next call does not reuse
				// one that just failed.
				space = null;
				spaces();
		   		if(txn != null)
	                txn.abort();
            }catch (Exception exx){
				exx.printStackTrace();
			}
        }
        return null;
    }


	/** Private method for storing to jpaces */
    protected boolean write(String id, Serializable entry, long lease){
		if(log.isDebugEnabled()){
			log.debug("Storing to JavaSpaces (id:"+id+" || data : "+entry.toString()+" || lease :"+lease+")");
		}
		Transaction txn = null;
		try{
			// A null space only surfaces as a NullPointerException on the write call, which the
			// catch turns into false.
			JavaSpace js = spaces();
	   		txn  = newTransaction();
	   		CacheEntry e = new CacheEntry(id,entry);
			js.write(e, txn, lease);
	   		if(txn != null)
				txn.commit();
	   		return true;
		}catch (Exception ex){
			ex.printStackTrace();
			try{
				space = null;
				spaces();
		   		if(txn != null)
					txn.abort();
		   	}catch (Exception exx){
				exx.printStackTrace();
			}
		}
		return false;
	}

	/** Method to get a new transaction from the manager - time out is 30 seconds*/
	protected Transaction newTransaction() {
		Transaction.Created trc = null;
        try{
        	transMgr();
        	if(transMgr == null){
        		if(log.isDebugEnabled())
			        log.debug(" not using transaction server");
    			return null;
        	}
			// The transaction lease is 1000 * 30 = 30000 ms. An operation still open when it
			// expires cannot commit.
			trc = TransactionFactory.create(transMgr, 1000L*30) ;
        }catch(Exception e){
            log.error("GlobalCache"+e);
			// Creation failure resets the manager and looks it up again. The caller then proceeds
			// without a transaction.
			transMgr = null;
			transMgr();
			return null;
        }

        Transaction txn = trc.transaction;
        if(log.isDebugEnabled()){
			log.debug("---------------------------------------");
			log.debug("---- current time :"+System.currentTimeMillis());
			log.debug("---- transaction expiration :"+trc.lease.getExpiration());
			log.debug("---------------------------------------");
		}
        return txn;
	}
    /**Does no clean up - only logs the call; always returns false*/
    public boolean gc(){
        if(log.isDebugEnabled()){
            log.debug("SpacesCache Cleaning called");
        }
        return false;
    }


 
}
