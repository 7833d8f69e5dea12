/*
 * Holds the business-object beans of one exchange in a Vector, in the order they were put,
 * alongside the session, request and query data that travel with them. Lookups scan from the
 * front, so the first match wins and duplicates are kept. The session, request and query fields
 * start null and change only through their setters.
 */
package com.selnolia.dcm.core;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.QueryData;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * BizObjTable kept in insertion order; beans are found by their business object name or class.
 */
public class BeanTableDefault implements BizObjTable {

  protected Vector m_beans = new Vector();

  protected SelnoliaSession m_session = null;

  protected SelnoliaRequest m_request = null;

  protected QueryData m_queryData = null;

  public Iterator beansIterator() {
    return m_beans.iterator();
  }

  public IData[] getAllBeans(String beanName) {
    Vector found = new Vector();
    for (Iterator it = m_beans.iterator(); it.hasNext(); ) {
      IData bean = (IData) it.next();
      // beanName.equals is called on the argument, so a bean whose name is null just does not
      // match.
      if (beanName.equals(bean.getBizobjName())) {
        found.add(bean);
      }
    }
    // The array is empty, never null, when no bean has that name.
    return (IData[]) found.toArray(new IData[found.size()]);
  }

  /**
   * The first bean that is an instance of the class, or null.
   */
  public IData getBean(Class beanClass) {
    for (Iterator it = m_beans.iterator(); it.hasNext(); ) {
      IData bean = (IData) it.next();
      // isInstance also matches subclasses, so a subclass bean put earlier is returned before an
      // exact-class bean put later.
      if (beanClass.isInstance(bean)) {
        return bean;
      }
    }
    return null;
  }

  /**
   * The first bean of that business object name, or null.
   */
  public IData getBean(String beanName) {
    for (Iterator it = m_beans.iterator(); it.hasNext(); ) {
      IData bean = (IData) it.next();
      if (beanName.equals(bean.getBizobjName())) {
        return bean;
      }
    }
    return null;
  }

  public void putBean(IData bo) {
    m_beans.add(bo);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("BeanTableDefault[");
    for (Iterator it = m_beans.iterator(); it.hasNext(); ) {
      buf.append(((IData) it.next()).getBizobjName());
      // The separator goes only between names: beans named A and B give BeanTableDefault[A, B].
      if (it.hasNext()) {
        buf.append(", ");
      }
    }
    return buf.append(']').toString();
  }

  /**
   * Only the beans are appended; session, request and query data stay as they are.
   */
  public void append(BizObjTable incomingTable) {
    if (incomingTable == null) {
      return;
    }
    for (Iterator it = incomingTable.beansIterator(); it.hasNext(); ) {
      // Incoming beans go after the existing ones, in the incoming table's order; a bean already
      // present is added again.
      m_beans.add(it.next());
    }
  }

  public Enumeration elements() {
    return m_beans.elements();
  }

  public int size() {
    return m_beans.size();
  }

  public boolean isEmpty() {
    return m_beans.isEmpty();
  }

  public SelnoliaSession getSession() {
    return m_session;
  }

  public void setSession(SelnoliaSession session) {
    m_session = session;
  }

  public SelnoliaRequest getRequest() {
    return m_request;
  }

  public void setRequest(SelnoliaRequest request) {
    m_request = request;
  }

  public void setQueryData(QueryData queryData) {
    m_queryData = queryData;
  }

  public QueryData getQueryData() {
    return m_queryData;
  }
}
