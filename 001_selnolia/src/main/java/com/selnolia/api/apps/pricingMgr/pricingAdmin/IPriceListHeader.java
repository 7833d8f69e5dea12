/*
 * Holds a whole price list through setPriceListData and getPriceListData, with load and get pairs
 * for its price lines and assignment rules and a load for its partner assignments. The three price
 * list data methods declare no checked exception; the others and resetObjects can throw
 * ICCException.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataPriceList;
import com.selnolia.bean.simple.IRdPriceList;

import java.util.ArrayList;

/**
 * A whole price list (header, lines, partner assignments and assignment rules) for export and
 * import.
 */
public interface IPriceListHeader {

  public void setPriceListData(IDataPriceList priceList);

  public IDataPriceList getPriceListData();

  public IRdPriceList loadPriceList(String name);

  public ArrayList loadPriceLines() throws ICCException;

  public ArrayList getPriceLines() throws ICCException;

  public ArrayList loadPartnerAssignments() throws ICCException;

  public ArrayList loadPriceListAssignments() throws ICCException;

  public ArrayList getPriceListAssignments() throws ICCException;

  public void resetObjects() throws ICCException;
}
