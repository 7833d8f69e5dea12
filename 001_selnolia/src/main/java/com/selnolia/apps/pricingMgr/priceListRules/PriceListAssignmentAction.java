/*
 * Action that assigns a price list by its key and reports type 1, so
 * PriceListActions.getActions(1) selects it. The key is null until setPriceListKey is called, and
 * printData logs it as one debug line.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListAssignmentAction implements PriceListAction{
   private static final Logger LOG = LogManager.getLogger(PriceListAssignmentAction.class);
   private Long priceListKey = null;

   public Long getPriceListKey() {
     return this.priceListKey;
   }

   public void setPriceListKey(Long priceListKey) {
     this.priceListKey = priceListKey;
   }

   public int getType() {
     return 1;
   }

   public void printData() {
     if( LOG.isDebugEnabled() ){
       LOG.debug(" <PriceListAssignmentAction pricelistkey=\""+getPriceListKey()+"\"/>");
     }
   }
 }
