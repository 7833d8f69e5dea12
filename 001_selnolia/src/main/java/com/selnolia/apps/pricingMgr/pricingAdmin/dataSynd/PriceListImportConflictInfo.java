package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.bean.simple.IAccPriceListHeader;
import com.selnolia.bean.simple.PriceListAssignedListsBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a price list XML file to import has in common with the data: the price lists (by name)
 * and the referenced condition lists (by name) that exist already.
 */
public class PriceListImportConflictInfo implements Serializable {

  private ArrayList priceListConflicts = new ArrayList();
  private ArrayList listConflicts = new ArrayList();

  public PriceListImportConflictInfo() {
  }

  public boolean hasConflicts() {
    return priceListConflicts.size() > 0 || listConflicts.size() > 0;
  }

  public void addPriceListConflict(IAccPriceListHeader priceListHeader) {
    priceListConflicts.add(priceListHeader);
  }

  public void addListConflict(PriceListAssignedListsBean list) {
    listConflicts.add(list);
  }

  /** @return the existing price list headers the file also has */
  public ArrayList getPriceListConflicts() {
    return priceListConflicts;
  }

  /** @return the existing condition lists the file also has */
  public ArrayList getListConflicts() {
    return listConflicts;
  }
}
