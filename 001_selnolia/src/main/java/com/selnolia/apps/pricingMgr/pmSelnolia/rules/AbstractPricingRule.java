/*
 * Base class for pricing rules that holds the context and rule data given to the rule. It provides
 * helpers that fetch actions and conditions from the PricingRuleFactory singleton and attach price
 * line data to them. Concrete rules supply the rule type, description and execute. Within execute
 * they can use matchSKU and these helpers to build a condition and an action for a given rule
 * type.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>AbstractPricingRule.java</p>
 * 
 *
 * This class provides much of the implementation required for any defined pricing rule. Concrete implementations are required to
 * implement getRuleType, getDescription and execute.
 *
 */
public abstract class AbstractPricingRule implements IPricingRule
{
    private static final Logger LOG = LogManager.getLogger(AbstractPricingRule.class);
    
    /**
     * These fields are package-private, so classes in this package can read them directly. They
     * stay null until setContext or setRuleData is called.
     */
    PricingContext context = null;

    PriceLineDataBean ruleData = null;

    public AbstractPricingRule()
    {
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingRule#setContext(com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext)
     */
    public void setContext(PricingContext context)
    {
	this.context = context;
    }
    
    /**
     * Converts the bean and delegates to the PriceLineDataBean overload. On a conversion failure
     * it only logs, and ruleData keeps its previous value.
     */
    public void setRuleData( PriceLineOnlyBean ruleData )
    {
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setRuleData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( ruleData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred in AbstractPricingRule:");
	    LOG.error( e.getMessage() );
	}
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingRule#setRuleData(com.selnolia.bean.simple.PriceLineDataBean)
     */
    public void setRuleData(PriceLineDataBean ruleData)
    {
	this.ruleData = ruleData;
    }

    protected PricingContext getContext()
    {
	return context;
    }

    public abstract int getRuleType();

    public abstract String getDescription();

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingRule#execute(com.selnolia.api.apps.pricingMgr.PricingLineItem)
     */
    public abstract void execute( PricingLineItem state) throws PricingEngineException;

    /**
     * Matches case-insensitively, so "ab12" matches "AB12". A null SKU on the rule data never
     * matches.
     */
    protected boolean matchSKU( PriceLineDataBean ruleData, PricingLineItem state )
    {
	String sku = ruleData.getSKU();
	if ( sku != null && sku.equalsIgnoreCase( state.getSKU() ) )
	    return true;
	else
	    return false;
    }

    /**
     * Only the action data is set on the returned action; no context is set on it. Factory
     * failures propagate as PricingEngineException.
     */
    protected IPricingAction getPricingAction( int ruleType, PriceLineDataBean actionData, PricingContext context ) throws PricingEngineException
    {
	PricingRuleFactory ruleFactory = PricingRuleFactory.getInstance();
	IPricingAction action = ruleFactory.getPricingAction( ruleType );
	action.setActionData( actionData );
	return action;
    }

    /**
     * The context is passed to the factory and then set again on the condition before the
     * condition data, so the condition has both before evaluate runs.
     */
    protected IPricingCondition getPricingCondition( int ruleType, PriceLineDataBean conditionData, PricingContext context ) throws PricingEngineException
    {
	PricingRuleFactory ruleFactory = PricingRuleFactory.getInstance();
	IPricingCondition condition = ruleFactory.getPricingCondition( ruleType, context );
	condition.setContext( context );
	condition.setConditionData( conditionData );
	return condition;
    }
}
