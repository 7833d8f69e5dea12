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
 * The base pricing rule class.
 * When evaluated, this pricing rule triggers the pricing action
 * if the condition evaluates to True.
 */
public class PricingRulePrimary extends AbstractPricingRule {
	private static final Logger LOG = LogManager.getLogger(PricingRulePrimary.class);

    /** a short description of this pricing rule */
    private static final String RULE_DESCRIPTION = "Primary Pricing Rule";

    /** pricing rule data */
	private PriceLineDataBean ruleData = null;
    
    /** creates a new instance of PricingRulePrimary */
    public PricingRulePrimary() {
    }
    
    /**
     * creates a new instance of PricingRulePrimary with the given data
     * @param _ruleData pricing rule data
     */
    public PricingRulePrimary(PriceLineOnlyBean _ruleData) {
		// If conversion throws, the error is logged and rethrown as an IllegalArgumentException.
		try{
			PricingMgrHelper pHelper = new PricingMgrHelper();
			this.ruleData = pHelper.convertPriceLineOnlyBeanToPriceLineDataBean(_ruleData);
		}catch(ICCException e){
			LOG.error("ICCException occurred in the constructor for PricingRulePrimary:");
			LOG.error(e.getMessage());		
			throw new IllegalArgumentException("Could not convert the rule data for PricingRulePrimary", e);
		}		    	
    }

    public PricingRulePrimary(PriceLineDataBean ruleData) {
		this.ruleData = ruleData;
    }
    
    /**
     * Sets the pricing rule data
     * @param _ruleData pricing rule data
     */
    public void setRuleData(PriceLineOnlyBean _ruleData) {
		try{
			PricingMgrHelper pHelper = new PricingMgrHelper();
			// Delegates to the PriceLineDataBean overload. If conversion throws, the previous rule
			// data is kept and the error is only logged.
			setRuleData(pHelper.convertPriceLineOnlyBeanToPriceLineDataBean(_ruleData));
		}catch(ICCException e){
			LOG.error("ICCException occurred while setting the rule data in PricingRulePrimary:");
			LOG.error(e.getMessage());		
		}		    	
    }

    public void setRuleData(PriceLineDataBean ruleData) {
        this.ruleData = ruleData;
    }
    
    /**
     * gets the pricing rule data
     * @return pricing rule data
     */
    public PriceLineOnlyBean getRuleData() {
		try{
			PricingMgrHelper pHelper = new PricingMgrHelper();
			// Returns the result of converting the stored bean on every call, or null when
			// conversion throws.
			return pHelper.convertPriceLineDataBeanToPriceLineOnlyBean(this.ruleData);
		}catch(ICCException e){
			LOG.error("ICCException occurred while getting the rule data in PricingRulePrimary:");
			LOG.error(e.getMessage());		
		}		    	
		return null;
    }
    
    
    /**
     * Returns the stored bean itself, with no conversion.
     */
    public PriceLineDataBean getRuleDataAsPriceLineDataBean() {
        return this.ruleData;
    }
    
    /** 
     * returns a type for this pricing rule
     * @return an integer representation of the rule type
     */
    public int getRuleType() {
        // Requires ruleData and its rule type to be non-null.
        return this.ruleData.getRuleType().intValue();
    }
    
    /** 
     * returns a string description of this pricing rule
     * @return a string representation of this rule
     */
    public String getDescription() {
        return RULE_DESCRIPTION;
    }
    
    /**
     * executes this pricing rule.
     * <p>
     * It runs the pricing condition evaluation and if successful, performs
     * the pricing action and updates the given session pricing state.
     * @param state a store object with the current session pricing state
     * @throws PricingEngineException if an error occurs in execution
     */
    public void execute(PricingLineItem state) throws PricingEngineException {
        // Condition and action are both looked up with the same rule type, data and context, so
        // they pair up. The action is only fetched and performed when the condition holds.
        IPricingCondition cond = getPricingCondition(getRuleType(), this.ruleData, getContext());
        if (cond.evaluate(state)) {
            IPricingAction action = getPricingAction(getRuleType(), this.ruleData, getContext());
            action.perform(state);
        }
    }
}
