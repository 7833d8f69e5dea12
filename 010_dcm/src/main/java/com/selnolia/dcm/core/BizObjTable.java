package com.selnolia.dcm.core;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.QueryData;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Table of IData beans, carried together with the session, request and query data of the call it
 * serves.
 */
public interface BizObjTable {

    public Iterator beansIterator();

	/**
	 * A single name may map to several beans, so this returns them all. getBean returns only one.
	 */
	public IData[] getAllBeans( String beanName );

	public IData getBean( Class beanClass );

	public IData getBean( String beanName );

    public void putBean( IData bo );

    public String toString();

    /**
     * Append the beans contained in the incoming table to this BizObjectTable.
     * 
     * @param incomingTable the table to be appended to <i>this</i> table
     */

    public void append(BizObjTable incomingTable);

    /**
     * Returns an enumeration of the BizObjects in this object.
     * 
     * @return java.util.Enumeration
     */
    public Enumeration elements();

    /**
     * Returns the number of BizObjects in this object.
     * 
     * @return int
     */
    public int size();

    /**
     * Tests if this object has no BizObjects.
     * 
     * @return boolean
     */
    public boolean isEmpty();

    /**
     * These context accessors are independent of the bean contents. Each setter replaces the
     * previous value.
     */
    public SelnoliaSession getSession();
    
    public void setSession( SelnoliaSession session );

    public SelnoliaRequest getRequest();
    
    public void setRequest( SelnoliaRequest request );

    public void setQueryData( QueryData queryData );

    public QueryData getQueryData();
}
