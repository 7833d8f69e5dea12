/*
 * Keeps serializable objects as rows in a database table, one per string id, holding the
 * serialized bytes and a lease end in milliseconds. Every public store or cache call ends in
 * write, which erases any old row for the id, serializes the object through a temp file and
 * persists a new row. contains, get and remove go through read, which restores the row and
 * deserializes its value. Overloads without an id draw one from generateID and return it, or null
 * when the write fails. gc restores rows through a query on the lease end and erases them.
 */
package com.selnolia.dcm.cache.impl.db;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.bean.simple.GlobalCacheBean;
import com.selnolia.bean.simple.GlobalCacheListBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.dgc.VMID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBCache implements GlobalCache {

  private static final Logger log = LogManager.getLogger(DBCache.class);

  
  /**
   * Each call builds a new VMID, whose string form is meant to be unique across Java virtual
   * machines, so generated ids do not repeat.
   */
  public static String generateID() {
    return new VMID().toString();
  }

  public DBCache() throws CacheInitializationException {
    // Do nothing
  }

  public String store(Serializable entry){
    String id = generateID();
    if (store (id, entry)) {
      return id;
    } else {
      return null;
    }
  }

  public boolean store (String id, Serializable entry) {
    // A lease of Long.MAX_VALUE makes write clamp the lease end to Long.MAX_VALUE rather than
    // overflow.
    return write (id, entry, Long.MAX_VALUE);
  }
  
  public String cache(Serializable entry) {
    String id = generateID();
    if (cache (id, entry)) {
      return id;
    } else {
      return null;
    }
  }
  
  public String cache (Serializable entry, long lease) {
    String id = generateID();
    if (cache (id, entry, lease)) {
      return id;
    } else {
      return null;
    }
  }
    
  public boolean cache (String id, Serializable entry) {
    // Default lease is 360000 ms, which is six minutes.
    return write (id, entry, 360000L);
  }
  
  public boolean cache (String id, Serializable entry, long lease) {
    return write (id, entry, lease);
  }
  
  /**
   * read returns null both for a missing row and for any read or deserialization error, so both
   * cases give false here.
   */
  public boolean contains(String id) {
    Object entry = read (id);
    if (entry != null) {
      return true;
    } else {
      return false;
    }
  }

  public Object get (String id) {
    System.err.println ("get id: " + id);
    return read (id);
  }

  /**
   * The row is erased only when read found a value; the value read beforehand is what the caller
   * gets back.
   */
  public Object remove (String id) {
  	log.debug ("Remove id: " + id);
    try {
      Object obj = read(id);
      if(obj == null) {
        return null;
      }

      GlobalCacheBean cb = new GlobalCacheBean();
      cb.setCacheID(id);
      cb.eraseWoRestore();
      cb.persist(new DataContext());
      return obj;
    }
    catch(ICCException e) {
      log.error (e,e);
      return null;
    }
  }



  protected Object read (String id) {
    log.debug ("Reading from Database (id:" + id + ")");
    try {
      GlobalCacheBean cb = new GlobalCacheBean();
      cb.setCacheID(id);
      cb.restore(new DataContext(),null);

      log.debug ("Data read from Database (" + cb + ")");

      InputStream istream = cb.getCacheValue();
      try {
        ObjectInputStream objectIn = new ObjectInputStream(istream);
        Object value = objectIn.readObject();
        return value;
      } finally {
        istream.close();
      }
    } catch (Exception ex) {
      return null;
    }
  }


  protected boolean write (String id, Serializable entry, long lease) {
    // A null entry throws here, inside the try, so write returns false.
    log.debug ("Storing to Database (id:" + id + " || data : " + entry.toString() + " || lease :" + lease + ")");
    try {
      long now = System.currentTimeMillis();
      // Clamps the end time against overflow: with now = 1000 and lease = Long.MAX_VALUE, lease
      // exceeds Long.MAX_VALUE - 1000, so leaseEnd = Long.MAX_VALUE; with lease = 360000 it is
      // 361000.
      Long leaseEnd = new Long (lease > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + lease);

      // remove any previous entry stored under this id
      GlobalCacheBean cb = new GlobalCacheBean();
      cb.setCacheID(id);
      // A failed erase, such as when no earlier row exists, is ignored so the new row is still
      // written.
      try{
        cb.eraseWoRestore();
        cb.persist(new DataContext());
      } catch (DataServicesException ex){

      }


      cb = new GlobalCacheBean();
      cb.setCacheID(id);

      // setCacheValue takes a File, so the object is serialized to a temporary file first.
      File tempFile = File.createTempFile ("idsdfdsf", "blob");
      log.debug ("Creating tmpfile: " + tempFile.getAbsolutePath());
      
      ObjectOutputStream ostream = new ObjectOutputStream (
          new FileOutputStream (tempFile));

      try {
        try {
          ostream.writeObject (entry);
        } finally {
          ostream.close();
        }
      } catch (Exception e) {
        // On a serialization error the temp file is deleted and the error rethrown to the outer
        // catch, which returns false.
        tempFile.delete();
        throw e;
      }

      cb.setCacheValue (tempFile);

      cb.setCacheLeaseEnd (leaseEnd);
      cb.persist(new DataContext());
      // The temp file is removed only after persist succeeds. On a persist failure it stays on disk.
      tempFile.delete();
      return true;
    } catch (Exception ex) {
    	log.error (ex,ex);
      return false;
    }

  }

  public boolean gc(){
  	log.debug ("DBCache Cleaning called");
    boolean returnValue = false;
    try {
      GlobalCacheListBean listBean = new GlobalCacheListBean();
      DataContext dc = new DataContext();

      // Selects rows by comparing CacheLeaseEnd with the current time. Errors are logged and
      // the method returns false in every case.
      IDsQuery q = QueryHelper.newWhereClause("CacheLeaseEnd",DsQueryOperators.GT,new Long(System.currentTimeMillis()));
      listBean.restore(dc,q);
      listBean.erase();
      listBean.persist(new DataContext());
    } catch (Exception e) {
      log.error (e,e);
    }


    return returnValue;
  }
}
