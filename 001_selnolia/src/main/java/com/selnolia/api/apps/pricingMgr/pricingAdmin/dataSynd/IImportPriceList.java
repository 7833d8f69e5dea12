package com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd.PriceListImportConflictInfo;
import com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd.PriceListImportResult;

import org.w3c.dom.Document;

/**
 * Imports price lists from an uploaded XML file: first checks it for conflicts with the price
 * lists and condition lists that exist, then imports it.
 */
public interface IImportPriceList {

  public PriceListImportConflictInfo checkForConflicts(String uploadedFileId) throws ICCException, SelnoliaParserException;

  /** @return the document read by checkForConflicts */
  public Document getXMLDocument();

  public PriceListImportResult importXMLDocument(Document doc, boolean overrideConflicts);
}
