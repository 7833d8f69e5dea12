package com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean;

import java.io.Serializable;

/**
 * The last search of the price line screens (search type and text), kept to repeat it.
 */
public class PriceLineSearchBean implements Serializable {

  private String searchType;
  private String searchString;

  public PriceLineSearchBean() {
  }

  public String getSearchType() {
    return searchType;
  }

  public void setSearchType(String searchType) {
    this.searchType = searchType;
  }

  public String getSearchString() {
    return searchString;
  }

  public void setSearchString(String searchString) {
    this.searchString = searchString;
  }
}
