package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IActiveTransaction;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;

import java.util.Enumeration;
import java.util.ListIterator;

/**
 * Transaction wrapping class.
 *
 * Implements the transaction protocol. For a sequence of inserts and
 * updates operations on an ActiveTransaction object, if an error occurs
 * "mid-stream" the ActiveTransaction object will:
 *<ul>
 * <li>perform a "rollback" on all enlisted beans implementing the
 *     transaction contract
 * <li>roll back and free all database connections used by the transaction
 *</ul>
 *<p><font color="red">
 *  Note that the construct really means one transaction per thread. 
 *  If you have an extended bean and server side transactions, assume
 *  that the bean is NOT THREAD SAFE.
 *</font>
 * @see DataBean
 */
public class ActiveTransaction extends Transaction implements IActiveTransaction
{

	/**
	 * ActiveTransaction constructor, calls method Transaction.init()
	 * which initializes the transaction's attributes.
	 */
	public ActiveTransaction()
	{
		init();
	}

	/**
	 * Perform the commit operation. All beans in the enlisted in the
	 * transaction are committed. If an error occurs during the
	 * commit process, the enlisted transactional beans and the
	 * database connections are rolled back. Exact
	 * semantics are:
	 *<ul>
	 * <li> each bean's "persist" is issued
	 * <li> abort all beans in the transaction if any of the
	 *            "persist" calls fail
	 * <li> iff all beans' "persist" commands have executed
	 *            then do a "commit"
	 *</ul>
	 */
	public void commit() throws DataServicesException
	{
		com.selnolia.dataservices.DataBean bean = null;
		com.selnolia.dataservices.DataService	updtSrvc = null;

		// Transactional beans persist first, each on its transaction connection. Non-transactional
		// beans persist afterwards with no connection, and only if every earlier persist
		// succeeded.
		try {
			ListIterator iter = m_beanList.listIterator();
			while ( iter.hasNext() ) {
				bean = (DataBean)iter.next();
				if ( bean.supportsTransactions() ) {
					updtSrvc = getConnection( bean );
					// A transactional bean that gets no connection is skipped rather than treated
					// as an error.
					if ( updtSrvc == null )
						continue;

					bean.persist( null, true, updtSrvc );
				}
			}

			// persist the beans that do not support transactions
			iter = m_beanList.listIterator();
			while ( iter.hasNext() ) {
				bean = (DataBean)iter.next();

				if ( !bean.supportsTransactions() )
					bean.persist( null, true, null );
			}
		}
		catch ( DataServicesException ex ) {
			// Only transactional beans are rolled back. Non-transactional beans already persisted
			// in the second pass stay written.
			ListIterator iter = m_beanList.listIterator();
			while ( iter.hasNext() ) {
				bean = (DataBean)iter.next();
				if ( bean.supportsTransactions() )
					bean.rollback();
			}

			//retrieve the database connections
			Enumeration srvc = m_srvcList.elements();
			// Each connection is rolled back and freed, and the list is then cleared so later
			// calls do not reuse them. The original exception is rethrown.
			while ( srvc.hasMoreElements() ) {
				rollbackAndFree( (DataService)srvc.nextElement() );
			}
			m_srvcList.clear();
			throw ex;
		}

		//retrieve the database connections
		Enumeration srvc = m_srvcList.elements();
		// The commit runs only after both persist passes have completed.
		updtSrvc = null;
		try {
			while ( srvc.hasMoreElements() ) {
				updtSrvc = (DataService)srvc.nextElement();
				updtSrvc.commit();
				updtSrvc.free();
				updtSrvc = null;
			}
		}
		finally {
			// A failed commit rolls back and frees that service and the ones not yet committed.
			if ( updtSrvc != null )
				rollbackAndFree( updtSrvc );
			while ( srvc.hasMoreElements() )
				rollbackAndFree( (DataService)srvc.nextElement() );
			m_srvcList.clear();
		}
	}

	/**
	 * Abort the transaction. All database connections are rolled
	 * back and freed, then restorable beans are restored.
	 */
	public void rollback() throws DataServicesException
	{
		com.selnolia.dataservices.DataService	updtSrvc = null;
		IData bean = null;

		//retrieve the database connections
		Enumeration srvc = m_srvcList.elements(); // get all the connections in this transaction
		// Connections are rolled back and released before any bean is restored. Every restorable
		// bean is restored, transactional or not.
		while ( srvc.hasMoreElements() ) {
			updtSrvc = (DataService)srvc.nextElement();
			updtSrvc.rollback(); // rollback the connection in the transaction
			updtSrvc.free(); // free the connection
		}
		m_srvcList.clear();

		ListIterator iter = m_beanList.listIterator();
		while ( iter.hasNext() ) {
			bean = (IData)iter.next();
			if ( bean.isRestorable() )
				bean.restore( null,null );
		}

	}


	/**
	 *
	 *  When the information embodied in the IData bean
	 *  needs to be inserted into the datastore.
	 *
	 * @param dbSubmittedUpdtBean
	 */
	public void persist( IData dbSubmittedUpdtBean ) throws DataServicesException
	{
		com.selnolia.dataservices.DataService	updtSrvc = null;
		DataObject dataObj = null;
		try {
			if( !(dbSubmittedUpdtBean instanceof DataBean) )
				throw new DataServicesException( "Cannot enlist class that does not impement databean: class="
						+dbSubmittedUpdtBean.getClass().getName() );
			DataBean dataBean = (DataBean)dbSubmittedUpdtBean;
			updtSrvc = getConnection( dataBean );
			// With no connection, the bean is not persisted and no error is raised.
			if ( updtSrvc == null )
				return;
			dataObj = dataBean.getDataObject();
			// Unlike commit, this writes straight away through the transaction's connection and
			// passes false as the third argument.
			dataObj.persist( dataBean.getDsContext(), dataBean.getRootElement(), false, updtSrvc );
		}
		catch ( ICCException ex ) {

			//retrieve the database connections
			Enumeration srvc = m_srvcList.elements();
			// On failure, every connection in the transaction is rolled back and freed, not only
			// this bean's. Enlisted beans are not restored.
			while ( srvc.hasMoreElements() ) {
				updtSrvc = (DataService)srvc.nextElement();
				updtSrvc.rollback();
				updtSrvc.free();
			}
			m_srvcList.clear();
			throw new DataServicesException ( ex );
		}
	}

} //- end class
