package com.selnolia.api.apps.profileMgr.userMgr;

/**
 * The fields of an address, to compare addresses field by field (equals): 0 Address1,
 * 1 Address2, 2 Address3, 3 MailStop, 4 City, 5 State, 6 PostalCode, 7 County, 8 Country.
 */
public interface IAddressInfo {

  public void setField(int index, String value);

  public String getField(int index);

  /**
   * Clears all fields.
   */
  public void reset();
}
