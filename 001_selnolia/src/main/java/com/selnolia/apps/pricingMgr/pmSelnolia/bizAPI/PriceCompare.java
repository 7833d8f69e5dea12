package com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceCompare;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingEngineUnsupportedMethodException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import java.math.BigDecimal;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compares two portions of pricing data to determine
 * which has the best price (if they're frequired at the same time, determining
 * which has the best price for the specified quantity).
 *
 * @see IAuxiliaryPrice
 * @see SupplierPrice
**/
public class PriceCompare implements IPriceCompare {

	private static final Logger LOG = LogManager.getLogger(PriceCompare.class);
	
    //returns >0 if pli2 is cheaper, <0 if pli2 more expensive, or 0 if they're the same
    //pli1 should always be a complete pricingLineItem object, apart from knowing the quantity
    //that's being priced for.
    
    /*
     * returns an int indicating whether the best price is in the first (pli) or second (alp)
     * parameter or they're identical.
     * @param pli: PricingLineItem - an initialised PricingLineItem 
     * @param alp: PriceLineOnlyBean - a quantity break from another PriceList's line.  
     * @returns <0 if the best price is in pli, 0 if both prices are equal and >0 if alp is better than pli.
     */
    public int comparePrices(PricingLineItem pli, PriceLineOnlyBean alp) throws PricingEngineException
    {
		if ((null == alp) || (alp.getUnitListPrice() == null)) {
		    throw new PricingEngineInternalException("Invalid PricingLineItem passed to comparePrices method");
		} else {
		    // pli must be non-null. A pli with no decimal unit price, or one not filled, gives -1
		    // without any conversion.
		    if ((pli.getDecimalUnitPrice() == null) || (pli.isFilled() == false)) {
		    	return -1;
		    } else {
				PricingLineItem lineItem2 = null;
				PricingMgrHelper helper = null;
				
				try {
			        // Object manager and conversion failures are wrapped in
			        // PricingEngineException.
			        helper = (PricingMgrHelper) OMWrapper.getObject(PricingMgrHelper.class);
			        
			    	lineItem2 = helper.convertPriceLineOnlyBeanToPricingLineItem(
			    		alp, pli.getCurrency(), pli.getQuantity());
			    } catch (ObjMgrException oe) {
			    	throw new PricingEngineException( oe );
			    } catch (ICCException ie) {
			    	throw new PricingEngineException( ie );
			    }
		    
			    return comparePricingLineItems(pli, lineItem2);
		    }
		}
    }
       
    public int comparePrices(PricingLineItem pli, PriceLineDataBean dalp) throws PricingEngineException
    { 
        // Always throws; of the comparePrices overloads, only the one taking PriceLineOnlyBean is
        // implemented.
        throw new PricingEngineUnsupportedMethodException("PriorityCompare", "comparePrices(PricingLineItem, PriceLineOnlyBean");
    }
                                                                                
    /**
     * @params -  SupplierPrice and PriceLineDataBIean
     * 
     *@exception not implemented exception
     */
    public int comparePrices(SupplierPrice sp,  PriceLineDataBean plDataBean)
    throws PricingEngineException{
    	 throw new PricingEngineUnsupportedMethodException("PriorityCompare", "comparePrices(PricingLineItem, PriceLineOnlyBean");
    }
        
    /**
     *  Compares two prices; lineItem1 should be identical to lineItem2, but for price, discount or something else
     *  that varies depending on different PLs/quantity breaks/whatever.
     *  
     * @param lineItem1 - good PricingLineItem
     * @param lineItem2 - bad PricingLineItem

     * @returns <0 if lineItem2 is more expensive, 0 if they're the same and >0 if lineItem2 is cheaper
    **/
    public int comparePricingLineItems(PricingLineItem lineItem1, PricingLineItem lineItem2) throws PricingEngineException
    {
		if (lineItem1 == null) {
		    throw new PricingEngineInternalException("Invalid PricingLineItem passed to comparePrices method");
		} else {
		    if ((null == lineItem2) || (lineItem2.getDecimalUnitPrice() == null)) {
		    	LOG.debug("line item 2 is null or has null unit price - comparePricingLineItems returning -1");
		    	return -1;
		    } else if (lineItem1 == lineItem2) {
		    	LOG.debug("line items identical - comparePricingLineItems returning 0");
		    	return 0;
		    } else if (lineItem1.isFilled() == false) {
		    	LOG.debug("line item 1 is not filled - comparePricingLineItems returning 1");
		    	return 1;
		    } else {
		    	int comparisonResult;
		    		    	
		    	LOG.debug("comparePricingLineItems about to compare one-time prices");
		    	
		    	comparisonResult = compareOneTimePrices(lineItem1, lineItem2);
		    	
		    	if (comparisonResult != 0) {
		    		LOG.debug("comparePricingLineItems returning " + comparisonResult);
		    		
		    		return comparisonResult;
		    	}
		    	
		    	LOG.debug("one time price comparisonResult == 0 - comparePricingLineItems about to compare aux prices");
		    		    	
		    	List lineItemAuxPrices = lineItem1.getAuxDecimalListPrices();
		    	List lineItem2AuxPrices = lineItem2.getAuxDecimalListPrices();
		    	
		    	return compareAuxPrices(lineItemAuxPrices, lineItem2AuxPrices);
		    }
		}    	    	
    }

    /**
     * Helper method to compare the one-time prices of two pricingLineItems
     * @param lineItem1 - good PricingLineItem
     * @param lineItem2 - bad PricingLineItem
     * @return <0 if lineItem2 is more expensive, 0 if they're the same and >0 if lineItem2 is cheaper
     * @throws PricingEngineException
     */
    public int compareOneTimePrices(PricingLineItem lineItem1, PricingLineItem lineItem2) throws PricingEngineException {
    	// Unlike comparePricingLineItems, an invalid lineItem2 throws here instead of returning
    	// -1.
    	if ((lineItem1 == null) || (lineItem2 == null) || (lineItem2.getDecimalUnitPrice() == null) || 
		    !(lineItem2.isFilled())) {
			throw new PricingEngineException("Invalid PricingLineItem passed to comparePrices method");
		} else {	    	
		    if ((lineItem1.getDecimalUnitPrice() == null) || (lineItem1.isFilled() == false)) {
		    	return -1;
		    } else {
		        if (lineItem1 == lineItem2) {
		        	if (LOG.isDebugEnabled()) {
		        		LOG.debug("Line items 1 and 2 are identical, returning 0");
		        	}
		        	
		        	return 0;
		        } else if (lineItem2.getUnitPrice() < lineItem1.getUnitPrice()) {
		        	LOG.debug("Line item 2 unit price is less than line item 1 unit price, returning 1");
		        	
		            return 1;
		        } else {
		            if (lineItem2.getUnitPrice() == lineItem1.getUnitPrice()) {
		            	LOG.debug("Line item 2 unit price is equal to line item 1 unit price, returning 0");
		            	
		                return 0;
		            } else {
		            	LOG.debug("Line item 1 unit price is less than line item 2 unit price, returning -1");
		            	
			            return -1;
		            }
		        }
		    }
		}
    }
    
    /**
     * Walks both lists in step and relies on each being sorted by ascending price type code. The
     * first type missing from one list, or the first differing price, decides the result. Two
     * empty lists return 0.
     */
    public int compareAuxPrices(List auxPrices1, List auxPrices2) throws PricingEngineException
    {    		    			
    	if (auxPrices1 == null && auxPrices2 == null) {
    		LOG.debug("Comparing two null sets of auxiliary prices, compareAuxPrices returning 0");
    		
    		return 0;
    	}
    	
    	// A null list ranks below a non-null one: a null list 1 returns 1 and a null list 2
    	// returns -1.
    	if (auxPrices1 == null) {
    		LOG.debug("List 1 is null, returning 1");
    		
    		return 1;
    	}
    	
    	if (auxPrices2 == null) {
    		LOG.debug("List 2 is null, returning -1");
    		
    		return -1;
    	}
    	
    	if (LOG.isDebugEnabled()) {
    		LOG.debug("Comparing two pricelists, as follows:");
    		
    		ListIterator debugIter = auxPrices1.listIterator();
    		
    		while (debugIter.hasNext()) {
    			LOG.debug("From List1: " + debugIter.next());
    		}
    		
    		debugIter = auxPrices2.listIterator();
    		
    		while (debugIter.hasNext()) {
    			LOG.debug("From List2: " + debugIter.next());
    		}
    	}
    	
    	ListIterator auxPricesIter1 = auxPrices1.listIterator();
    	ListIterator auxPricesIter2 = auxPrices2.listIterator();
    	boolean done = false;
    	IAuxiliaryPrice auxPrice1 = null;
    	IAuxiliaryPrice auxPrice2 = null;
    	
    	// loop round until one or more of the list iterators runs out of elements, or
    	// until the comparison results in a difference
    	while (!done) {
    		if (auxPricesIter1.hasNext()) {
    			auxPrice1 = (IAuxiliaryPrice)auxPricesIter1.next();
    		}
    			
    		if (auxPricesIter2.hasNext()) {
    			auxPrice2 = (IAuxiliaryPrice)auxPricesIter2.next();
    		}
    		
    		// if we've run out of pricelistrecs, the price must be the same ..it can't be marginally better
    		if (auxPrice1 == null && auxPrice2 == null) {
    			LOG.debug("Ran out of prices without a difference, returning 0");
    			
    			return 0;
    		}
    		
    		// if pricelist 1 has run out, pricelist 2 could well have a better price but pricelist 1 won't have a price of that type
    		// -- whereas pricelist 2 will have at least one of the same price type
    		if (auxPrice1 == null) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("List 1 doesn't have a price of type " + auxPrice2.getPriceTypeCode() + ", returning 1");
    			}
    			
    			return 1;
    		}
    		
    		if (auxPrice2 == null) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("List 2 doesn't have a price of type " + auxPrice1.getPriceTypeCode() + ", returning -1");
    			}
    			
    			return -1;
    		}
    		
    		// ensure that the priceTypes are the same
    		Long auxPriceType1 = auxPrice1.getPriceTypeCode();
    		Long auxPriceType2 = auxPrice2.getPriceTypeCode();
    		
    		// E.g. list 1 types [1,3] and list 2 types [1,2]: type 1 ties on price, then 3 against
    		// 2 shows list 1 lacks type 2, giving 1.
    		if (auxPriceType1.compareTo(auxPriceType2) < 0) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("List 2 doesn't have a price of type " + auxPriceType1 + ", returning -1");
    			}
    			
    			return -1;
    		}
    		
    		if (auxPriceType2.compareTo(auxPriceType1) < 0) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("List 1 doesn't have a price of type " + auxPriceType2 + ", returning 1");
    			}
    			
    			return 1;
    		}
    		
    		// now we know that they are of the same price type, we can compare them
    		BigDecimal auxPriceVal1 = auxPrice1.getPrice();
    		BigDecimal auxPriceVal2 = auxPrice2.getPrice();
    		
    		// BigDecimal compareTo ignores scale, so 5.0 and 5.00 count as equal and the loop
    		// moves to the next pair.
    		if (auxPriceVal1.compareTo(auxPriceVal2) < 0) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("The price of type " + auxPriceType1 + " from list 1 is less than the same one from list 2, returning -1");
    			}
    			
    			return -1;
    		}
    		
    		if (auxPriceVal2.compareTo(auxPriceVal1) < 0) {
    			if ( LOG.isDebugEnabled() ) {
    				LOG.debug("The price of type " + auxPriceType2 + " from list 2 is less than the same one from list 1, returning 1");
    			}
    			
    			return 1;
    		}
    		
    		// clear auxprice vars, so we know where we are when this loop loops round
    		auxPrice1 = null;
    		auxPrice2 = null;
    	}
    	
    	// not reached: the loop only exits through one of the returns above
		return 0;
    }
}
