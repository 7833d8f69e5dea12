package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingRuleEngine;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleException;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>PricingConditionLegacy.java</p>
 *
 * PricingConditionLegacy is an IPricingCondition implementation providing the same functionality as the
 * legacy rules engine. The evaluate method calls the PricingRuleEngine.isRuleMatched method methode to perform
 * the evaluation method.  The condition data instance should be a an instance of PriceLineDataBean.
 *
 */
public class PricingConditionLegacy extends AbstractPricingCondition
{
    private static final Logger LOG = LogManager.getLogger(PricingConditionLegacy.class);
    
    /**
     * Holds the data that evaluate reads. setConditionData stores it here rather than in the
     * parent's field.
     */
    PriceLineDataBean conditionData = null;

    public PricingConditionLegacy()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.selnolia.apps.pricingMgr.pmSelnolia.rules.AbstractPricingCondition#setConditionData(com.selnolia
     * .bean.simple.PriceLineOnlyBean)
     */
    @Override
    public void setConditionData( PriceLineOnlyBean conditionData )
    {
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setConditionData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( conditionData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred while setting the condition data in PricingConditionLegacy:");
	    LOG.error( e.getMessage() );
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingCondition#setConditionData(com.selnolia
     * .bean.simple.PriceLineDataBean)
     */
    @Override
    public void setConditionData( PriceLineDataBean conditionData )
    {
	this.conditionData = conditionData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingCondition#evaluate(com.selnolia.api
     * .apps.pricingMgr.PricingLineItem)
     */
    @Override
    public boolean evaluate( PricingLineItem state ) throws PricingEngineException
    {
	PricingRuleEngine ruleEngine;
	try
	{
	    ruleEngine = PricingRuleEngine.getInstance();
	}
	catch ( PricingRuleException e )
	{
	    throw new PricingEngineException( e );
	}
	return ruleEngine.isRuleMatched( state, conditionData, getContext().getPartner() );
    }

}
