/*
 * Reads and replaces the rows of one SKU in one price list. getPricesForPricelistAndSKU returns
 * the active lines sorted by start date, then by rule type. updatePrices erases the lines of one
 * effectivity and their auxiliary lines, stamps the new lines with that effectivity and persists
 * them. It then attaches the auxiliary prices to the rule type 0 line and raises a product pricing
 * modified event. Each query and persist gets its own context from newContext.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListImportExport;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IAccPriceLineOnlyList;
import com.selnolia.bean.simple.IRdPriceLineDataList;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and replaces the prices of a SKU in a price list for the catalog import/export: the
 * primary price line, its auxiliary prices and the quantity tiers of one effectivity (start date,
 * end date and supplier).
 */
public class PriceListImportExport implements IPriceListImportExport {

  private static final Logger LOG = LogManager.getLogger(PriceListImportExport.class);

  public PriceListImportExport() {
  }

  /**
   * Every query and persist here takes a fresh context built this way, with page size and result
   * limit both -1 and the access check turned off.
   */
  private static DataContext newContext() {
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    return dc;
  }

  public IRdPriceLineDataList getPricesForPricelistAndSKU(Long priceListKey, String sku) throws ICCException {
    PriceLineDataListBean priceLines = new PriceLineDataListBean();
    IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "PricingStatus", DsQueryOperators.EQUALS, PricingAdminConstants.PRICING_ACTIVE);
    // Ascending sorts put earlier start dates first and, within one start date, rule type 0 before
    // 1 and 2.
    priceLines.addSort("StartDate", true);
    priceLines.addSort("RuleType", true);
    priceLines.restore(newContext(), query);
    return priceLines;
  }

  public void updatePrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID,
      String supplierContract, String startingPoint, IAccPriceLineOnlyList newPrices, ArrayList auxPrices)
      throws ICCException {
    // the lines of the same effectivity are replaced, with the auxiliary prices of their primary line
    PriceLineOnlyListBean oldLines = new PriceLineOnlyListBean();
    IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
    // Matching is exact on StartDate, EndDate and SupplierID, so lines of the same SKU with
    // another effectivity stay untouched.
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, supplierID);
    oldLines.restore(newContext(), query);
    ArrayList oldKeys = new ArrayList();
    for (Iterator it = oldLines.getIterator(); it.hasNext();) {
      PriceLineOnlyBean line = (PriceLineOnlyBean) it.next();
      // Keys are gathered before erasing so that the auxiliary lines pointing at these lines
      // through ParentLineKey can still be found.
      oldKeys.add(line.getPriceListLineKey());
      line.erase();
    }
    oldLines.persist(newContext());
    // With no old lines the auxiliary lookup is skipped instead of being queried with an empty key
    // list.
    if (oldKeys.size() > 0) {
      AuxPriceLineListBean oldAux = new AuxPriceLineListBean();
      oldAux.restore(newContext(), QueryHelper.newWhereClause("ParentLineKey", DsQueryOperators.EQUALS, oldKeys));
      for (Iterator it = oldAux.getIterator(); it.hasNext();) {
        ((AuxPriceLineBean) it.next()).erase();
      }
      oldAux.persist(newContext());
    }

    Long primaryKey = null;
    // newPrices must actually be a PriceLineOnlyListBean; any other implementation of the
    // interface fails this cast.
    PriceLineOnlyListBean lines = (PriceLineOnlyListBean) newPrices;
    for (Iterator it = lines.getIterator(); it.hasNext();) {
      PriceLineOnlyBean line = (PriceLineOnlyBean) it.next();
      line.setPriceListKey(priceListKey);
      line.setSKU(sku);
      line.setStartDate(startDate);
      line.setEndDate(endDate);
      line.setSupplierID(supplierID);
      line.setSupplierContract(supplierContract);
      line.setStartingPoint(startingPoint);
      line.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
      // A line without a price type code gets the one time price type.
      if (line.getPTypeCode() == null) {
        line.setPTypeCode(IPriceType.ONE_TIME_PRICE_TYPE_CODE);
      }
      // Keys are generated first, so primaryKey holds the new key; if several lines have rule type
      // 0, the last one becomes the parent.
      line.generateKeys();
      if (line.getRuleType() != null && line.getRuleType().longValue() == 0L) {
        primaryKey = line.getPriceListLineKey();
      }
    }
    lines.persist(newContext());

    if (auxPrices != null && auxPrices.size() > 0) {
      // Without a rule type 0 line the auxiliary prices are only logged and not stored, and the
      // event is still raised.
      if (primaryKey == null) {
        LOG.warn("auxiliary prices of " + sku + " dropped: no primary price");
      } else {
        AuxPriceLineListBean aux = new AuxPriceLineListBean();
        for (int i = 0; i < auxPrices.size(); i++) {
          AuxPriceLineBean auxLine = (AuxPriceLineBean) auxPrices.get(i);
          auxLine.setParentLineKey(primaryKey);
          auxLine.setPriceListKey(priceListKey);
          auxLine.setSKU(sku);
          auxLine.setStartDate(startDate);
          auxLine.setEndDate(endDate);
          auxLine.setSupplierID(supplierID);
          auxLine.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
          auxLine.generateKeys();
          aux.add(auxLine);
        }
        aux.persist(newContext());
      }
    }

    // The event comes after all persists, so a failing persist throws before any event is created.
    IPricingEventProducer events = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
    events.createProductPricingModifiedEvent(sku, priceListKey);
  }
}
