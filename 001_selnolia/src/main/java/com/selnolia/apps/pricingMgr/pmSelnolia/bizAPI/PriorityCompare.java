/*
 * Orders prices for the pricing engine by priority rather than by amount. Each supported
 * comparison rejects null arguments, then compares the two objects' own price priorities. Only on
 * a tie does it fall back to the priorities of their price lists. All comparisons go through
 * comparePriorities, which returns -1 when the second priority is missing and 1 when only the
 * first is missing. The overloads taking a PriceLineOnlyBean or aux-price lists are not supported
 * and always throw.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI;

import com.selnolia.api.apps.pricingMgr.IPriceCompare;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingEngineUnsupportedMethodException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriorityCompare
    implements IPriceCompare
{
    private static final Logger LOG = LogManager.getLogger(PriorityCompare.class);
    /**
     * Supplies the localized message for the null-argument error thrown by each supported
     * comparison.
     */
    private static final ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

    public PriorityCompare()
    {}

    public int comparePrices(PricingLineItem lineItem, PriceLineOnlyBean priceLine)
        throws PricingEngineException
    {
        // This overload always throws, unlike the PriceLineDataBean overload, which does the
        // actual priority comparison.
        throw new PricingEngineUnsupportedMethodException("PriorityCompare", "comparePrices(PricingLineItem, PriceLineOnlyBean");
    }

    public int comparePrices(PricingLineItem lineItem, PriceLineDataBean priceLine)
        throws PricingEngineException
    {
        if ( lineItem == null ||
             priceLine == null )
        {
            throw new PricingEngineException( rb.getString("CMGT_E_NULL_PARAM_TO_COMPAREPRICES") );
        }

        // The line item takes the existing role in comparePriorities, so a positive result means
        // its priority value is the larger one.
        int result = comparePriorities( lineItem.getPricePriority(),
                                        priceLine.getPricePriority() ) ;

        // Only a tie on the lines' own priorities consults the price-list priorities; for example,
        // priorities 2 and 2 with list priorities 1 and 4 yield a negative result.
        if ( result == 0 ) // same price priority
        {
           result = comparePriorities( lineItem.getPriceListPricePriority(),
                                       priceLine.getPriceListPricePriority() );
        }

        return result;
    }

    public int comparePrices(SupplierPrice supplierPrice, PriceLineDataBean priceLine)
        throws PricingEngineException
    {
        if ( supplierPrice == null ||
             priceLine == null )
        {
            throw new PricingEngineException( rb.getString("CMGT_E_NULL_PARAM_TO_COMPAREPRICES") );
        }

        // Supplier prices are ordered against a price line by the same two-step rule as line
        // items.
        int result = comparePriorities( supplierPrice.getPricePriority(),
                                        priceLine.getPricePriority() ) ;

        if ( result == 0 ) // same price priority
        {
           result = comparePriorities( supplierPrice.getPriceListPricePriority(),
                                       priceLine.getPriceListPricePriority() );

        }

        return result;
    }

    public int comparePricingLineItems(PricingLineItem lineItem1, PricingLineItem lineItem2)
        throws PricingEngineException
    {
        if ( lineItem1 == null ||
             lineItem2 == null )
        {
            throw new PricingEngineException( rb.getString("CMGT_E_NULL_PARAM_TO_COMPAREPRICES") );
        }

        // The first item fills the existing role and the second the new role, so swapping the
        // arguments flips the sign except when priorities are missing.
        int result = comparePriorities( lineItem1.getPricePriority(),
                                        lineItem2.getPricePriority() ) ;

        if ( result == 0 ) // same price priority
        {
           result = comparePriorities( lineItem1.getPriceListPricePriority(),
                                       lineItem2.getPriceListPricePriority() );

        }

        return result;
    }

    public int compareOneTimePrices(PricingLineItem item1, PricingLineItem item2)
        throws PricingEngineException
    {
        if ( item1 == null ||
             item2 == null )
        {
            throw new PricingEngineException( rb.getString("CMGT_E_NULL_PARAM_TO_COMPAREPRICES") );
        }

        // One-time prices use the identical priority rule, and no price amounts are looked at.
        int result = comparePriorities( item1.getPricePriority(),
                                        item2.getPricePriority() ) ;

        if ( result == 0 ) // same price priority
        {
           result = comparePriorities( item1.getPriceListPricePriority(),
                                       item2.getPriceListPricePriority() );
        }

        return result;

    }

    public int compareAuxPrices(List auxPrices1, List auxPrices2)
        throws PricingEngineException
    {
        // Aux-price lists cannot be ordered by priority here, so this method always throws.
        throw new PricingEngineUnsupportedMethodException( "PriorityCompare", "comparePrices(PricingLineItem, PriceLineOnlyBean" );
    }

    private int comparePriorities(Long existingPriority, Long newPriority)
    {
        // Both null gives -1 because newPriority is checked first. With both present, the result
        // is Long.compareTo, so existing 5 and new 3 give a positive value. Equal values give 0,
        // which sends the callers to the price-list tiebreak.
        if ( newPriority == null )
        {
            return -1;
        }
        if ( existingPriority == null )
        {
            // there's a priority and no existingPriority. New priority wins
            return 1;
        }
        return existingPriority.compareTo(newPriority);
    }

}
