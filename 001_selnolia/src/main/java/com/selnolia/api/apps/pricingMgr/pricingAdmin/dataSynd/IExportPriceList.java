package com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.util.List;

/**
 * Exports price lists to XML, written to the response as a file.
 */
public interface IExportPriceList {

  public boolean processExport(SelnoliaResponse response, int exportTypeFlag, String fileName, List priceListIDList)
      throws ICCException;
}
