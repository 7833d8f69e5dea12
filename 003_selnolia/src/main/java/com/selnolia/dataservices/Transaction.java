package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.ITransactionSupport;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an in-memory transaction. Updates in one or more
 * beans are persisted consecutively and are backed out if persisting fails.
 */
public class Transaction implements Externalizable, ITransaction {

  //**************************************************************************
  //* Members
  //**************************************************************************
  protected ArrayList m_beanList = new ArrayList(2);
  /**
   * Holds at most one data service per data source while commit runs. Both the success and failure
   * paths empty it, so every commit starts without cached services.
   */
  protected Hashtable m_srvcList = new Hashtable(5);  // DataServices keyed by DataSourceInfo
  Locale m_locale;

  //**************************************************************************
  //* External Interface
  //**************************************************************************
  /**
   * Constructor. Initializes an empty transaction.
   */
  public Transaction() {
      init();
  }

  // *************************************************************************
  // Reset values. Using this call will allow you to instantiate a 
  // transaction object once and reuse it by reinitializing its values.
  // *************************************************************************
  public void init() {
    // The locale is reset and the bean list is emptied; its beans leave the transaction.
    m_locale = null;
    ListIterator iter = m_beanList.listIterator();
    while (iter.hasNext()) {
      ((DataBean) iter.next()).setInTransaction(null);
    }
    m_beanList.clear();
  }


  // ************************************************************************
  // Add the bean behind transBean to the transaction, unless it is
  // already enlisted.
  // ************************************************************************
  public void enlist(ITransactionSupport transBean) throws DataServicesException {
    DataBean bean = (DataBean) transBean.getTransactionBean();
    // A bean enlisted twice stays in the list once, so commit persists it only once.
    if (m_beanList.contains(bean) == true) {
      return;  // Already in the transaction.
    }
    m_beanList.add(bean);
    bean.setInTransaction(this);
  }


  // ************************************************************************
  // Commit enlisted beans.
  // - Beans that support transactions are persisted through a data service
  //   shared per data source, which is committed at the end.
  // - Beans that do not support transactions are persisted separately.
  // - On failure, transactional beans and all data services are rolled back.
  // ************************************************************************
  public void commit() throws DataServicesException {

    DataService updtSrvc = null;
    DataBean bean = null;
    DsElement root = null;

    try {
      // First pass: transactional beans write through the shared service with commit off. Nothing
      // from this pass is committed until both passes finish.
      ListIterator iter = m_beanList.listIterator();
      while (iter.hasNext()) {
        bean = (DataBean) iter.next();
        if (bean.supportsTransactions()) {
          updtSrvc = getConnection(bean);
          // A bean without a data object, connection info or update service is skipped. It is
          // neither persisted here nor rolled back through a service.
          if (updtSrvc == null) 
            continue;
          bean.persist(null, false, updtSrvc);
        }
      }
      // Second pass: non-transactional beans persist themselves with commit on and no shared
      // service. If one of them fails, the first-pass work is still uncommitted and gets rolled
      // back below.
      iter = m_beanList.listIterator();
      while (iter.hasNext()) {
        bean = (DataBean) iter.next();
        if (bean.supportsTransactions() == false) {
          bean.persist(null, true, null);
        }
      }
    } catch (DataServicesException ex) {
      // Beans are rolled back before their services. Services are freed and the cache is emptied
      // before the exception is rethrown.
      ListIterator iter = m_beanList.listIterator();
      while (iter.hasNext()) {
        bean = (DataBean) iter.next();
        if (bean.supportsTransactions()) 
          bean.rollback();
      }
      Enumeration enumSrvc = m_srvcList.elements();
      while (enumSrvc.hasMoreElements()) {
        rollbackAndFree((DataService) enumSrvc.nextElement());
      }
      m_srvcList.clear();
      throw ex;
    } 

    // The beans have been persisted successfully; commit and release the
    // data services.
    Enumeration enumSrvc = m_srvcList.elements();
    // Services are committed only after every bean in both passes persisted without an exception.
    updtSrvc = null;
    try {
      while (enumSrvc.hasMoreElements()) {
        updtSrvc = (DataService) enumSrvc.nextElement();
        updtSrvc.commit(); 
        updtSrvc.free(); 
        updtSrvc = null;
      }
    } finally {
      // If a commit throws, that service and the ones not yet committed are rolled back before
      // they go back to the pool, so no later user commits their work.
      if (updtSrvc != null) {
        rollbackAndFree(updtSrvc);
      }
      while (enumSrvc.hasMoreElements()) {
        rollbackAndFree((DataService) enumSrvc.nextElement());
      }
      m_srvcList.clear();
    }

    // Reset the element state of the transactional beans.
    ListIterator iter = m_beanList.listIterator();
    // Element state is reset only after all services have committed.
    while (iter.hasNext()) {
      bean = (DataBean) iter.next();
      if (bean.supportsTransactions()) {
        root = bean.getRootElement();
        if (root != null) {
          root.resetState(true);
        }
      }
    }
  } // End of commit()


  // ************************************************************************
  // Restore every enlisted bean that is restorable.
  // ************************************************************************
  public void rollback() throws DataServicesException {

    // Only the beans are restored. Data services are left alone, and the bean list is kept.
    IData bean = null;
    ListIterator iter = m_beanList.listIterator();
    while (iter.hasNext()) {
      bean = (IData) iter.next();
      if (bean.isRestorable()) {
        bean.restore(null, null);
      }
    }
  }

  // ************************************************************************
  // Roll back and free a data service; a failing rollback is ignored so that
  // the exception that led here is the one the caller sees.
  // ************************************************************************
  void rollbackAndFree(DataService updtSrvc) {
    try {
      updtSrvc.rollback();
    } catch (Exception rbEx) {
      // The original exception is the one that goes on.
    } finally {
      updtSrvc.free(); 
    }
  }

  public Locale setLocale(Locale locale) {
    m_locale = locale;
    return m_locale;
  }

  // ************************************************************************
  // Returns the data service for the bean's data source, creating and
  // caching it on first use. Returns null if none is available.
  // ************************************************************************
  protected DataService getConnection(DataBean bean) 
                      throws DataServicesException {

    DataObject dataObj = null;
    DataSourceInfo connInfo = null;
    DataService connection = null;

    dataObj = bean.getDataObject();
    if (dataObj == null) 
      return null;

    connInfo = dataObj.getConnInfo();
    if (connInfo == null) 
      return null;

    // The lookup uses DataSourceInfo equality, so beans on the same source share one service and
    // one commit.
    connection = (DataService) m_srvcList.get(connInfo);
    if (connection == null) {
      connection = connInfo.getUpdtSrvc(bean.getDsContext());
      // A null service is not cached because a Hashtable rejects null values. The next bean on
      // that source asks for a service again.
      if (connection != null) 
        m_srvcList.put(connInfo, connection); 
    }
    return connection;
  }

  // ************************************************************************
  // Externalizable
  // ************************************************************************
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {

    Document xmlDoc = null; 
    DataBean bean = null; 

    try {
      // The stream must hold a single String containing the whole XML document.
      String xmlString = (String) in.readObject();
      StringReader inputReader = new StringReader(xmlString);
      xmlDoc = (new XMLParser()).parse(inputReader);
      Element root = xmlDoc.getDocumentElement();
      DataManager.getDataManager().initBeanFromXML(bean, root);

    } catch (SelnoliaParserException cpe) {

      cpe.printStackTrace();
      DataServicesException ie = 
        new DataServicesException(DsUtil.getRBundle()
                .getString("CMGT_E_DESERIALIZATION_ERROR"));
      // readExternal may only throw IOException or ClassNotFoundException, so the localized
      // message is carried in an IOException.
      throw new IOException(ie.getMessage());

    } catch (DataServicesException e) {

      DataServicesException ie = 
        new DataServicesException(DsUtil.getRBundle()
                .getString("CMGT_E_DESERIALIZATION_ERROR") );
      throw new IOException(ie.getMessage());
    }
  }


  public void writeExternal( ObjectOutput out ) throws IOException {

  }
}
