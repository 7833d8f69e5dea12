package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.pricingMgr.IPriceCompare;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingRulesEngine;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.Logger;

/**
 * Price selector that runs the pricing rules for every rule region before comparing. Each
 * candidate is therefore judged on its rule-adjusted price, not on the raw price line.
 */
public class PriceSelectPostRunRules extends com.selnolia.apps.pricingMgr.pmSelnolia.core.AbstractPriceSelect implements 
com.selnolia.api.apps.pricingMgr.IPriceRetriever {

  private static final Logger LOG = org.apache.logging.log4j.LogManager.getLogger(PriceSelectPostRunRules.class);

  public PriceSelectPostRunRules() {

  }

  /**
   * Applies pricing rules and retrieves primary prices.  Calculates prices
   * for each line item.  Return a vector of output pricing line items.
   *
   * @param  lineItems 		Vector of pricing line items to retrieve prices for.
   * @param  date 		Date for standard and sale price lines.
   * @param  priceListContext	Includes effective price list ordered sets,
   * 				price list/supplier entitlement vectors for each package (SKU).
   * @throws PricingEngineInternalException
   *
   * @return 	vector of pricing line items.
   */
  @Override
  public Vector retrievePrimaryPrices(Vector lineItems, Timestamp date, PriceListContext priceListContext) 
    throws PricingEngineInternalException {

    // No copy is made. The caller's vector and its line items are updated in place, and the same
    // vector is returned, including on every early exit.
    Vector outLineItems = lineItems;

    // Records the best rule-adjusted line item for each line item and supplier during this call.
    // updateSupplierPrice reads and fills it.
    Map bestSupplierLineItems = new IdentityHashMap();


    if (LOG.isDebugEnabled()) {
      if (priceListContext == null) {
        LOG.debug("Calling retrievePrimaryPrices with a null priceListContext (i.e. no price lists");
      } else {
        LOG.debug("Calling retrievePrimaryPrices with a priceListContext as follows:");
        LOG.debug("Currency code is " + priceListContext.getCurrencyCode());
        LOG.debug("Price list keys are: ");
        ArrayList plKeys = priceListContext.getEffectivePriceListKeys(date);
        if (plKeys != null) {
          Iterator plKeysIter = plKeys.iterator();
          while (plKeysIter.hasNext()) {
            LOG.debug("    : " + (Long)plKeysIter.next());
          }
        }
      }
    }


    // Basic checks
    if ((null == outLineItems) || (0 == outLineItems.size()) || (priceListContext == null)) {
      return outLineItems;
    }

    ArrayList priceLists = priceListContext.getEffectivePriceLists(date);
    // Second basic check - are there any price lists in the input context?
    if (priceLists == null || priceLists.size() == 0) {
      return outLineItems;
    }

    // Retrieve price line data beans
    PriceLineDataListBean priceLines = getPriceLines(outLineItems, 
                                                     priceListContext.getEffectivePriceListKeys(date), date);
    if (LOG.isDebugEnabled()) {
      if (priceLines != null) {
        LOG.debug("PricingEngine: found " + priceLines.getCount() + 
                  " priceLines for comparison with the lineItems.");
        Iterator tempIter = priceLines.getIterator();
        while (tempIter.hasNext()) {
          LOG.debug("Next priceLine is " + tempIter.next());
        }
      } else {
        LOG.debug("No pricelines found.");
      }
    }


    // no prices to compare with - return items as-is
    if (priceLines == null) {
      return outLineItems;
    }

    priceLines = fillInInheritedInfo(priceLines, priceLists);

    HashMap auxPricesMap = null;
    // get aux prices map to quick access aux price by package(sku) and supplier
    if (com.selnolia.api.preferences.LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false)) {
      auxPricesMap = createAuxPricesMap(priceLines);
    }

    // put priceLines into structure for quick access
    // key of map on priceList, package (sku), supplier, and then 
    // effectivity
    HashMap priceListMap = createPriceListMap(priceLines);        


    // for each requested package perform necessary calculation
    Vector lineItemSuppliers = new Vector();       // store suppliers if specific ones requested
    // Requested suppliers are captured before the loops, so the check below uses the supplier each
    // item asked for on entry, whatever prices are copied into it later. A null entry means any
    // supplier may set the item's price.
    for (int i = 0; i < outLineItems.size(); i++) {
      lineItemSuppliers.add(((PricingLineItem)outLineItems.elementAt(i)).getSupplierID());
    }

    PricingContext context = getPricingContext(priceListContext.getPartnerKey());
    PricingRulesEngine rulesEngine = PricingRulesEngine.getInstance();
    PricingLineItem tempLineItem, lineItem;

    LOG.debug("1st loop");

    Iterator plIt = priceLists.iterator();
    while (plIt.hasNext()) { //---iteration over price lists
      PriceListContext.PriceList priceList = (PriceListContext.PriceList)plIt.next();

      HashMap skuMap = (HashMap)priceListMap.get(priceList.getPriceListKey());
      if (null == skuMap) {
        continue;
      }

      for (int j = 0; j < outLineItems.size(); j++) {//---iterate over line items
        lineItem = (PricingLineItem)outLineItems.elementAt(j);
        // Unentitled items keep their input prices and get no supplier prices.
        if (!lineItem.getEntitled()) {
          continue;
        }

        HashMap supplierMap = (HashMap)skuMap.get(lineItem.getSKU());
        if (supplierMap == null) {
          continue;       // no price info for this package (SKU)
        }

        // iterate over suppliers
        Iterator itSupplier = supplierMap.keySet().iterator();
        while (itSupplier.hasNext()) {//---iteration over suppliers
          Long supplierKey = (Long)itSupplier.next();
          HashMap effectivityMap = (HashMap)supplierMap.get(supplierKey);

          if (effectivityMap == null) {
            continue;       // no price info for this supplier
          }

          // Every rule region gets its own clone, so one region's rules never see another region's
          // results. The original line item changes only through copyPrices.
          Iterator it = effectivityMap.values().iterator();
          Vector ruleVector;
          while (it.hasNext()) { // iterate over rule regions
            ruleVector = (Vector)it.next();
            if (ruleVector == null) {continue;}
	    tempLineItem  = (PricingLineItem)lineItem.clone();

            //NOTE: RULE ENGINE HERE.
            try {
              // A rule failure aborts the whole call, and items already updated in place keep
              // their changes.
              rulesEngine.applyRules(tempLineItem, ruleVector, context);
            } catch (PricingEngineException pee) {
              throw new PricingEngineInternalException(pee);
            }
        
	    tempLineItem.setFilledFlag(true);
	    tempLineItem.setCurrency(priceListContext.getCurrencyCode());
	    tempLineItem.setVerticalMarket(priceListContext.getVerticalKey());
	    tempLineItem.setSupplierID(supplierKey);

            // populate auxPriceLines with prices related to tempLineItem
	    if(com.selnolia.api.preferences.LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false)){
              if(tempLineItem.getAuxPriceBeanList()== null) {
                AuxPriceLineListBean auxPrices = getAuxPricesFromMap(tempLineItem.getSKU(),tempLineItem.getSupplierID() ,tempLineItem.getStartDate(),tempLineItem.getEndDate(),auxPricesMap);
                tempLineItem.setAuxPriceLines(auxPrices);
              }
            }

            // tempLineItem has prices, as does lineItem if we've retrieved a price.
            // Pick out the best price
            if (( lineItemSuppliers.get(j) == null ) || 
                (((Long)lineItemSuppliers.get(j)).longValue() == supplierKey.longValue())){
              LOG.debug("Making a call to isLowerPrice");
              if(isLowerPrice (lineItem, tempLineItem)) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug("PricingEngine found a lower price while checking prices from pricelist " +
                            priceList.getPriceListKey() + " for sku " + lineItem.getSKU() + " and supplier " 
                            + supplierKey);
                }
                lineItem.copyPrices(tempLineItem);
              }
            }

            // store best line item for each supplier-skuID in order to
            // calc supplier prices for this line item
            updateSupplierPrice(lineItem, tempLineItem, supplierKey, null, priceList.getRemotePrices(), bestSupplierLineItems);
	  } // while(it.hasNext())
	} // iterate over suppliers
      }//--iterate over line items 
   }//--- iteration over price lists 
   return outLineItems;
  }

  /**
   * Keeps, per supplier, the lowest rule-adjusted price seen in this call. The first candidate
   * creates the SupplierPrice and stores a clone of itself. Later candidates are compared with
   * that stored clone, not with the SupplierPrice, so the comparison sees a full line item.
   */
  protected void updateSupplierPrice(PricingLineItem lineItem, PricingLineItem supplierLineItem, Long supplierID, String supplierName, Boolean supplierPricesRemote, Map bestSupplierLineItems) throws PricingEngineInternalException {
    SupplierPrice supplierPrice;
    supplierPrice = lineItem.getSupplierPrice(supplierID);
    if (supplierPrice == null){
      try {
        supplierPrice = (SupplierPrice)com.selnolia.api.objmgr.OMWrapper.getObject(com.selnolia.api.apps.pricingMgr.SupplierPrice.class);
      } catch (com.selnolia.api.exception.ICCException e) {
        throw new PricingEngineInternalException(e);
      }
      supplierPrice.setSupplierID(supplierID);
      supplierPrice.setSupplierName(supplierName);
      supplierPrice.setUnitPrice(supplierLineItem.getDecimalUnitPrice());
      supplierPrice.setAuxUnitPrices(supplierLineItem.getAuxDecimalTotalPricesPerQuantity());
      supplierPrice.setSupplierPricesRemote(supplierPricesRemote);

      lineItem.addSupplierPrice(supplierPrice);

      // Keyed by line item, so each line item has its own supplier-to-item map.
      Map suppliersToLineItems = (Map)bestSupplierLineItems.get(lineItem);
      if (suppliersToLineItems == null) {
        suppliersToLineItems = new HashMap();
        bestSupplierLineItems.put(lineItem, suppliersToLineItems);
      }
      // A clone is stored so the recorded best stays fixed when the candidate object is used
      // further.
      suppliersToLineItems.put(supplierID, supplierLineItem.clone());
    } else {
      // A SupplierPrice already on the item is expected to have its clone recorded in this map. If
      // it does not, the call fails with an exception.
      Map suppliersToLineItems = (Map)bestSupplierLineItems.get(lineItem);
      if (suppliersToLineItems == null) {
        throw new PricingEngineInternalException("Missing suppliersToLineItems in updateSupplierPrice");
      }

      PricingLineItem bestSupplierLineItem = (PricingLineItem)suppliersToLineItems.get(supplierID);
      if (bestSupplierLineItem == null) {
        throw new PricingEngineInternalException("Missing bestSupplierLineItem in updateSupplierPrice");
      }
     
      if(isLowerPrice (bestSupplierLineItem, supplierLineItem)) {
        supplierPrice.setUnitPrice(supplierLineItem.getDecimalUnitPrice());
        supplierPrice.setAuxUnitPrices(supplierLineItem.getAuxDecimalTotalPricesPerQuantity());
        supplierPrice.setSupplierPricesRemote(supplierPricesRemote);

        suppliersToLineItems.remove(supplierID);
        suppliersToLineItems.put(supplierID, supplierLineItem.clone());
      } 
    }
  }

  /**
   * Returns true only when the comparator returns exactly 1. Any other value, including other
   * positive numbers, keeps lineItem's price. A null candidate is never lower. A new comparator is
   * obtained from OMWrapper on each call.
   */
  protected boolean isLowerPrice (PricingLineItem lineItem ,PricingLineItem lineItem2 ) throws  PricingEngineInternalException{

    IPriceCompare comp = null;

    if (lineItem2 == null){
      return false;
    }

    try {
      comp = (com.selnolia.api.apps.pricingMgr.IPriceCompare)
        com.selnolia.api.objmgr.OMWrapper.getObject(com.selnolia.api.apps.pricingMgr.IPriceCompare.class);
      int result = comp.comparePricingLineItems(lineItem ,lineItem2);
      if (result != 1) {
        return false;
      } else {
        return true;   
      }
    } catch(com.selnolia.api.objmgr.ObjMgrException oe){
      throw new PricingEngineInternalException(oe);
    } catch (PricingEngineException pe){
      throw new PricingEngineInternalException(pe);
    }
  }
}
