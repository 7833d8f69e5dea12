package com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.dataservices.DataListBean;

import java.io.Serializable;
import java.util.ListIterator;

/**
 * Price lines of the price list administration. The lines are held by a list bean whose class is
 * named by the schema name (such as com.selnolia.bean.simple.PriceLineListBean), so that each
 * screen can read the view of the price lines it shows.
 */
public class PriceLinesBean implements Serializable {

  private String schemaName = null;

  private IDataList listBean = null;

  public PriceLinesBean() {
  }

  public PriceLinesBean(String schemaName) throws ICCException {
    setSchemaName(schemaName);
  }

  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Makes a new, empty list bean of the class named.
   */
  public void setSchemaName(String schemaName) throws ObjMgrException {
    this.schemaName = schemaName;
    this.listBean = (IDataList) OMWrapper.getObjectByName(schemaName);
  }

  /** @return the list bean holding the lines */
  public IDataList getListBean() {
    return listBean;
  }

  /** @return the lines (data beans of the schema's object) of the current page */
  public ListIterator getListIterator() {
    return ((DataListBean) listBean).getIterator();
  }

  /** @return the number of lines of the current page */
  public int getCount() {
    int count = 0;
    for (ListIterator it = getListIterator(); it.hasNext(); it.next()) {
      count++;
    }
    return count;
  }

  public boolean morePages() throws DataServicesException {
    return listBean.morePages();
  }

  /** Stores the changes made to the lines. */
  public void persist() throws DataServicesException {
    listBean.persist();
  }
}
