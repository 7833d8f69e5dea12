package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.pricingMgr.IPriceCompare;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingRulesEngine;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.Logger;

/**
 * Price selector that compares each rule region's first price line with the current bests before
 * running any rules. Rules run only for regions that can improve the line item's price or a
 * supplier's price.
 */
public class PriceSelectPreRunRules extends com.selnolia.apps.pricingMgr.pmSelnolia.core.AbstractPriceSelect implements 
com.selnolia.api.apps.pricingMgr.IPriceRetriever {

  private static final Logger LOG = org.apache.logging.log4j.LogManager.getLogger(PriceSelectPreRunRules.class);

  public PriceSelectPreRunRules() {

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
    PriceLineDataListBean priceLines = getPriceLines(outLineItems, priceListContext.getEffectivePriceListKeys(date), date);
    if (LOG.isDebugEnabled()) {
      if (priceLines != null) {
        LOG.debug("PricingEngine: found " + priceLines.getCount() + " priceLines" + " for comparison with the lineItems.");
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
    // item asked for on entry. A null entry means any supplier may set the item's price.
    for (int i = 0; i < outLineItems.size(); i++) {
      lineItemSuppliers.add(((PricingLineItem)outLineItems.elementAt(i)).getSupplierID());
    }

    PricingContext context = getPricingContext(priceListContext.getPartnerKey());

    PricingRulesEngine rulesEngine = PricingRulesEngine.getInstance();          
    PricingLineItem tempLineItem, lineItem;
    LOG.debug("1st loop");
    
    //Below Array List will maintain if line item has current best or not..    
    ArrayList lineItemHasCurrentBestArr = new ArrayList();
    //Intially populate with false
    for(int i = 0 ; i < outLineItems.size() ; i++){
      // One flag per line item index, set once a price has been copied into that item during this
      // call. While it is false, the first eligible region sets the price without a comparison, so
      // prices present on input never compete.
      lineItemHasCurrentBestArr.add(new Boolean(false));
    }
    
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

          Iterator it = effectivityMap.values().iterator();


          // Reset for each supplier. It starts true when the item has no SupplierPrice for this
          // supplier, so the first rule region always records one.
          boolean rulesBeatSupplierBest = false;

          // no supplier price yet, so the first rule region sets it
          SupplierPrice sPrice = lineItem.getSupplierPrice(supplierKey);
          if(sPrice == null) {
            rulesBeatSupplierBest = true;
          }
                    
          Vector ruleVector;

          while (it.hasNext()) { // iterate over rule regions
            boolean rulesBeatCurrentBest = false;
            ruleVector = (Vector)it.next();
            // Empty regions are skipped because the first entry is read unconditionally below.
            if ( ruleVector == null || ruleVector.size() < 1) {continue;} 

            if (LOG.isDebugEnabled()) {
              LOG.debug("Next ruleVector from effectivityMap for pricelist " +
                        priceList.getPriceListKey() + " and supplier " + supplierKey + 
                        " contains the following:");
              for (int k = 0; k < ruleVector.size(); k++) {
                PriceLineDataBean bean = (PriceLineDataBean)ruleVector.get(k);
                LOG.debug(bean);
              }
              LOG.debug("First priceline in rule vector is " + (PriceLineDataBean)ruleVector.get(0));
            }

            // get the effective price for this rule region & priceList - 
            // first part in the vector
            PriceLineDataBean newLineBean = (PriceLineDataBean)ruleVector.get(0);
            //set the price list priority for easy comparison, later used in compare
            try{
              // Set before the comparisons, so comparePrices can rank by price list priority as
              // well as the line's own priority.
              newLineBean.setPriceListPricePriority(priceList.getPricePriority());
            } catch(ICCException icce){
              throw new PricingEngineInternalException(icce);
            }

            // rulesBeatCurrentBest is new for each region, so this comparison always runs.
            if (rulesBeatCurrentBest == false){
              rulesBeatCurrentBest = isPreferredPrice(lineItem, newLineBean);
            }

            if (rulesBeatSupplierBest == false){
              // Re-read for each region, since an earlier region may have created or updated this
              // supplier's price.
              SupplierPrice currentBestSuppPrice = lineItem.getSupplierPrice(supplierKey);
              if(currentBestSuppPrice != null){
                rulesBeatSupplierBest = isPreferredPrice(currentBestSuppPrice, newLineBean);
              }
            }
            
            boolean lineItemHasCurrentBest = ((Boolean)lineItemHasCurrentBestArr.get(j)).booleanValue();
            // Rules run only when this region can set the item's price (it beats the current one,
            // or none is set yet) or can improve this supplier's price. Otherwise the region is
            // skipped without running rules.
            if ((rulesBeatCurrentBest || !lineItemHasCurrentBest) || rulesBeatSupplierBest) {
    
              tempLineItem  =(PricingLineItem)lineItem.clone();
              
              // saves off the context information for later use
              tempLineItem.setLineItemContext(priceList.getPriceListKey(), ruleVector, context);
              // A rule failure aborts the whole call, and items already updated in place keep
              // their changes.
              try {
                  rulesEngine.applyRules(tempLineItem, ruleVector, context);
              } catch (PricingEngineException pee) {
                  throw new PricingEngineInternalException(pee);
              }

              tempLineItem.setFilledFlag(true);
              tempLineItem.setCurrency(priceListContext.getCurrencyCode());
              tempLineItem.setVerticalMarket(priceListContext.getVerticalKey());
              tempLineItem.setSupplierID(supplierKey);
              
              // Priorities are set after applyRules, so the candidate carries the price line's
              // values into the SupplierPrice recorded below.
              tempLineItem.setPricePriority(newLineBean.getPricePriority());
              tempLineItem.setPriceListPricePriority(newLineBean.getPriceListPricePriority());
              
              // populate auxPriceLines with prices related to tempLineItem
              if(com.selnolia.api.preferences.LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false)){
                if(tempLineItem.getAuxPriceBeanList()== null) {
                  AuxPriceLineListBean auxPrices = getAuxPricesFromMap(tempLineItem.getSKU(),tempLineItem.getSupplierID() ,tempLineItem.getStartDate(),tempLineItem.getEndDate(),auxPricesMap);
                  tempLineItem.setAuxPriceLines(auxPrices);
                }
              }

              // tempLineItem has prices, as does lineItem if we've retrieved a price.
              // Pick out the best price
              if (( (lineItemSuppliers.get(j) == null ) || 
                    (((Long)lineItemSuppliers.get(j)).longValue() == supplierKey.longValue()  ) )&&( lineItemHasCurrentBest == false || rulesBeatCurrentBest)){
                if (LOG.isDebugEnabled()) {
                  LOG.debug("PricingEngine found a preferable priceline while checking prices from pricelist " +
                            priceList.getPriceListKey() + " for sku " + lineItem.getSKU() +  " and supplier " +
                            supplierKey);
                }
                // Reached only for the requested supplier, or any supplier when none was
                // requested, and only when no best is set yet or this region's first line beat it.
                lineItem.copyPrices(tempLineItem);
                if(lineItemHasCurrentBest == false) {
                   //set the entry for this index to true 
                   lineItemHasCurrentBestArr.remove(j);
                   lineItemHasCurrentBestArr.add(j,new Boolean(true));
                  
                }
              } 
              rulesBeatCurrentBest = false;

              // store best line item for each supplier-skuID in order to
              // calc supplier prices for this line item
              if (rulesBeatSupplierBest == true) {
                // Reset after recording, so the next region must beat the stored SupplierPrice
                // through isPreferredPrice before it is recorded.
                updateSupplierPrice(lineItem, tempLineItem, supplierKey,  null, priceList.getRemotePrices());
                rulesBeatSupplierBest = false;
              }
            }
	  } // while(it.hasNext())
	} // iterate over suppliers
      }//--iterate over line items 
   }//--- iteration over price lists 
   return outLineItems;
  }

  /**
   * Overwrites the supplier's price unconditionally; the caller has already decided that the
   * candidate wins. Supplier name and remote flag are set only when the SupplierPrice is created.
   * Priorities are stored so later isPreferredPrice calls can compare against them.
   */
  protected void updateSupplierPrice(PricingLineItem lineItem, PricingLineItem supplierLineItem, Long supplierID, String supplierName, Boolean supplierPricesRemote) throws PricingEngineInternalException {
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
      supplierPrice.setSupplierPricesRemote(supplierPricesRemote);
      lineItem.addSupplierPrice(supplierPrice);
    }
    supplierPrice.setUnitPrice(supplierLineItem.getDecimalUnitPrice());
    supplierPrice.setAuxUnitPrices(supplierLineItem.getAuxDecimalTotalPricesPerQuantity());
    supplierPrice.setPricePriority(supplierLineItem.getPricePriority());
    supplierPrice.setPriceListPricePriority(supplierLineItem.getPriceListPricePriority());
    
  }

  /**
   * Returns true only for a positive comparison result. A tie (0) keeps the price the item already
   * holds. A new comparator is obtained from OMWrapper on each call.
   */
  protected boolean isPreferredPrice(PricingLineItem lineItem , PriceLineDataBean bean) throws PricingEngineInternalException{

    try {
      IPriceCompare comp = (com.selnolia.api.apps.pricingMgr.IPriceCompare)
        com.selnolia.api.objmgr.OMWrapper.getObject(com.selnolia.api.apps.pricingMgr.IPriceCompare.class);
      int compResult = comp.comparePrices(lineItem, bean);
      if (compResult <= 0) {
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


  /**
   * Same rule as the line item overload, applied to the supplier's recorded price: only a positive
   * result counts, and a tie keeps the stored price.
   */
  protected boolean isPreferredPrice(SupplierPrice supplierPrice , PriceLineDataBean bean) throws PricingEngineInternalException{

    try {
      IPriceCompare comp = (com.selnolia.api.apps.pricingMgr.IPriceCompare)
        com.selnolia.api.objmgr.OMWrapper.getObject(com.selnolia.api.apps.pricingMgr.IPriceCompare.class);
      int compResult = comp.comparePrices(supplierPrice, bean);
      if (compResult <= 0) {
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
