/*
 * Manages auxiliary price lines that belong to parent price lines: deleting them by price line
 * keys, optionally limited to some price type codes, reading them for price lines or one parent
 * line, cloning them for another parent and period, adding missing price types, updating,
 * collecting state and saving. Most methods report failure as PricingAdminException; only the two
 * clone overloads throw ICCException.
 */
package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IRdAuxPriceLineList;
import com.selnolia.bean.simple.IRdPriceListLineList;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads, updates and deletes the auxiliary price lines of price lines.
 */
public interface IAuxiliaryPrices {

  /**
   * All three delete methods take a raw ArrayList of price line keys; the second overload adds a
   * list of price type codes to limit what is removed.
   */
  public void deleteAuxiliaryPrices(ArrayList priceLineKeys) throws PricingAdminException;

  public void deleteAuxiliaryPrices(ArrayList priceLineKeys, ArrayList priceTypeCodes) throws PricingAdminException;

  public void deleteAuxPricesWithKeys(ArrayList pricelineKeys) throws PricingAdminException;

  public IRdAuxPriceLineList getAuxPricelinesForPrices(PriceLinesBean priceLines) throws PricingAdminException;

  public AuxPriceLineListBean getAuxiliaryPricesByParentPriceLine(Long parentLineKey) throws PricingAdminException;

  public AuxPriceLineListBean cloneAuxPriceLineListBean(AuxPriceLineListBean auxListBean) throws ICCException;

  /**
   * A copy of the aux price lines for another price line and period.
   */
  public AuxPriceLineListBean cloneAuxPriceLineListBean(AuxPriceLineListBean auxListBean, Long parentLineKey,
      java.sql.Timestamp startDate, java.sql.Timestamp endDate, Long supplierID) throws ICCException;

  public AuxPriceLineListBean addMissingPriceTypes(AuxPriceLineListBean currentPrices) throws PricingAdminException;

  /**
   * updateInfo is a raw ArrayList; oneTimePrice is the primary price line, passed alongside the
   * existing aux lines.
   */
  public void updateAuxPricesFromList(AuxPriceLineListBean existingAuxPricelines, ArrayList updateInfo,
      PriceLineBean oneTimePrice) throws PricingAdminException;

  /**
   * Returns a raw HashMap built from a price list line list.
   */
  public HashMap collectAuxPricesState(IRdPriceListLineList priceListLineList) throws PricingAdminException;

  public void saveAuxPrices(AuxPriceLineListBean auxPrices) throws PricingAdminException;
}
