/*
 * Base class for pricing conditions. It holds the PricingContext and the condition data supplied
 * to it, converting PriceLineOnlyBean input to PriceLineDataBean. It also provides number, string
 * and inclusive-range matching helpers for subclasses' evaluate methods.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPricingCondition implements IPricingCondition
{

    private static final Logger LOG = LogManager.getLogger(AbstractPricingCondition.class);

    private PricingContext context;
    
    private PriceLineDataBean conditionData;

    public AbstractPricingCondition()
    {
    }
    
    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingCondition#setContext(com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext)
     */
    @Override
    public void setContext(PricingContext context)
    {
	this.context = context;
    }

    public PricingContext getContext()
    {
	return context;
    }

    /**
     * Converts the bean, then calls the PriceLineDataBean overload, so a subclass that overrides
     * that overload receives the converted bean. On a conversion failure it only logs, and any
     * previously stored data stays.
     */
    public void setConditionData( PriceLineOnlyBean conditionData )
    {
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setConditionData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( conditionData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred in the constructor for AbstractPricingCondition:");
	    LOG.error( e.getMessage() );
	}
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingCondition#setConditionData(com.selnolia.bean.simple.PriceLineDataBean)
     */
    @Override
    public void setConditionData(PriceLineDataBean conditionData)
    {
	this.conditionData = conditionData;
    }
    
    /**
     * Treats two doubles as equal when they differ by less than 1E-10. For example, 0.1 + 0.2
     * matches 0.3 even though the two are not exactly equal.
     */
    public boolean matchDiscreteNumber(double num1, double num2)
    {
        boolean c = false;
        if (Math.abs( num1 - num2 ) < 1E-10) c = true; 
        return c;
    }
    
    /**
     * The match ignores case. str1 must be non-null, while a null str2 simply gives false.
     */
    public boolean matchDiscreteString( String str1, String str2)
    {
        return str1.equalsIgnoreCase( str2 );
    }
    
    /**
     * Both ends are inclusive, so 5 matches 5..10 and 10 matches too. When lowVal > hiVal, nothing
     * matches.
     */
    public boolean matchNumberRange(double num, double lowVal, double hiVal)
    {
        boolean c = false;
        if (num >= lowVal && num <= hiVal) c = true;
        return c;
    }

    public boolean matchNumberRange(long num, long lowVal, long hiVal)
    {
        boolean c = false;
        if (num >= lowVal && num <= hiVal) c = true;
        return c;
    }    
}
