package com.selnolia.appservices;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * A class that implements the Map interface around a Cache
 */
public class CacheMap 
   implements    java.util.Map 
{
// Fields
    /** Cache the Map is mapping. */
    protected Cache                           cache                         = null;
    protected String                          cacheName                     = null;
    

// Constructors

    public CacheMap(Cache cache) 
       throws InstantiationException {

        // Fails construction on a null cache, so every later getCache() call can assume a non-null
        // cache.
        this.cache = cache;
        if(this.cache == null) {
            throw new InstantiationException("Cannot find the cache definition");
        }

        // The name is read once here and not refreshed from the cache afterwards.
        this.cacheName = cache.getName();

    }


// Public methods

    /**
     * Return the number of Elements of the map.
     */
    public int size() {
        // keySet() and values() use the expiry-checked key list, so this count can differ from
        // theirs while expired entries are still held.
        return getCache().getSize();
    } 


    /**
     * Return true if the map is empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    } 


    /**
     * Return true if the key exists in the map.
     */
    public boolean containsKey(Object key) {

        Element elem = null;
        try {
            // Keys must be Serializable. A non-serializable key's ClassCastException is caught and
            // rethrown wrapped in a RuntimeException.
            elem = getCache().get((java.io.Serializable) key);
            return elem != null;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }

    } 


    /**
     * This method is not supported.
     */
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("The operation is not supported in class: " 
                                                + CacheMap.class);
    }


    /**
     * Fetches an object from the Cache.
     */
    public Object get(Object key) {

        Element elem = null;
        try {
            elem = getCache().get((java.io.Serializable) key);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
        // A missing key and an element holding a null value both return null.
        return elem == null ? null : elem.getValue();

    } 


    /**
     * Puts an object into the cache.
     */
    public Object put(Object key, Object value) {

        // Get an old value and then put an object into the cache
        Element e = getCache().get((java.io.Serializable) key);
        // Both key and value must be Serializable. Here a failed cast is thrown as a plain
        // ClassCastException, not wrapped.
        Element elem = new Element((java.io.Serializable) key, (java.io.Serializable) value);
        getCache().put(elem);
        // The previous value was read in a separate call before the put, so it reflects the cache
        // as it was at that read.
        return e == null ? null : e.getValue();

    } 


    /**
     * Removes a Java object from the cache.
     */
    public Object remove(Object key) {

        // Get an object and then remove it from the cache
        Element e = getCache().get((java.io.Serializable) key);
        // Remove goes ahead even when the key was absent; null is then returned.
        getCache().remove((java.io.Serializable) key);
        return e == null ? null : e.getValue();

    } 


    /**
     * This method is not supported.
     */
    public void putAll(Map t) {
        throw new UnsupportedOperationException("The operation is not supported in class: " 
                                                + CacheMap.class);
    }


    /**
     * Clear all data from the cache.
     */
    public void clear() {
        getCache().removeAll();
    } 


    /**
     * Get a set of Cache keys.
     */
    public java.util.Set keySet() {
        // The key list skips expired elements. The returned set is a new HashSet, so changing it
        // does not change the cache.
        java.util.List l = getCache().getKeysWithExpiryCheck();
        Set s = new java.util.HashSet();
        s.addAll(l);
        return s;
    }


    /**
     * Get a collection of Java objects from the cache.
     */
    public java.util.Collection values() {

        // The result is a new list built from the keys as they were at this call, not a live view.
        java.util.List l = new java.util.ArrayList();
        java.util.List k = getCache().getKeysWithExpiryCheck();
        for(int i = 0; i < k.size(); i++) {
            java.io.Serializable key = (java.io.Serializable) k.get(i);
            Element elem = getCache().get(key);
            if(elem != null) {
                l.add(elem.getValue());
            }
        }
        return l;

    } 


    /**
     * This method is not supported.
     */
    public java.util.Set entrySet() {
        // Copying this map into another Map through a constructor or putAll usually iterates
        // entrySet, so that fails. Use keySet() with get() instead.
        throw new UnsupportedOperationException("The operation is not supported in class: " 
                                                + CacheMap.class);
    }


    /**
     * Compares the underlying cache with the given object.
     */
    public boolean equals(Object o) {
        // Equality and hashCode both defer to the cache, so the two stay consistent with each
        // other.
        if(o instanceof CacheMap) {
            return getCache().equals(((CacheMap) o).getCache());
        }
        return getCache().equals(o);
    }


    /**
     * Get the underlying cache.
     */
    public Cache getCache() {
        // This returns the live cache, not a copy.
        return cache;
    }

    /**
     * Gets the cacheName attribute.
     */
    public String getCacheName() {
        return cacheName;
    }

    
    /**
     * Returns a hashcode.
     */
    public int hashCode() {
        return getCache().hashCode();
    }
    
    /**
     * Get the cache manager.
     */
    public CacheManager getCacheManager() {
        return getCache().getCacheManager();
    }
    
    /**
     * Prints each value on its own line without labels, in the order listed here.
     */
    public void printStatistics() {
        System.out.println(getCache().getName());
        System.out.println(getCache().getStatus());
        System.out.println(getCache().getMaxElementsInMemory());
        System.out.println(getCache().isDiskPersistent());
        System.out.println(getCache().getSize());
        System.out.println(getCache().isOverflowToDisk());
        System.out.println(getCache().getMemoryStoreSize());
        System.out.println(getCache().getDiskStoreSize());
        System.out.println(getCache().getHitCount());
        System.out.println(getCache().getMemoryStoreHitCount());
        System.out.println(getCache().getDiskStoreHitCount());
        System.out.println(getCache().getMissCountExpired());
        System.out.println(getCache().getMissCountNotFound());
        System.out.println(getCache().getMemoryStoreEvictionPolicy());
        System.out.println(getCache().isDiskPersistent());
    }
    
    


/*
 * The code below just tests the CacheMap class.
 */
    public static void main(String[] args) {

        java.util.Map m = null;

        try {
            PrintStream ps = System.out;
            CacheManager.getInstance().addCache("CacheMap");
            m = new CacheMap(CacheManager.getInstance().getCache("CacheMap"));
            System.setOut(ps);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        System.out.println("Here 0");
        System.gc();

        // Insert a bunch of values into the map.
        for(int i = 0; i < 10000; i++) {
            String entry = "Entry " + i;
            m.put(new Integer(i), entry);
        }

        System.out.println("Here 1");
        System.gc();

        for(Iterator it = m.keySet().iterator(); it.hasNext(); ) {
            Integer k = (Integer) it.next();
            System.out.println("Item " + k + ": " + (((CacheMap) m).getCache().isElementInMemory(k) 
                                                     ? "Memory" : "Disk"));
        }

        System.out.println("Here 2");
        System.gc();

        // Shutdown the underlying cache manager.
        ((CacheMap) m).getCacheManager().shutdown();

        System.out.println("Here 3");
        System.gc();

    } // main

} // CacheMap
