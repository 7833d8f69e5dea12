package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleConstantUndefinedException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleVariableUndefinedException;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The pricing rules engine class
 * <p>
 * The pricing rule engine
 *   determines, constructs, and initializes
 *   the right pricing rule and invokes it
 */
public class PricingRulesEngine {
	private static final Logger log = LogManager.getLogger(PricingRulesEngine.class);

    /**
     * Created once at class load. The shared instance holds no pricing state; state and context
     * are passed in on every call.
     */
    private static PricingRulesEngine ruleEngine = new PricingRulesEngine();
    
    /**
     * creates a new instance of PricingRulesEngine
     */
    private PricingRulesEngine() {
    }
    
    /***
     * Retrieves the shared instance of PricingRulesEngine
     * @return An intance of PricingRulesEngine.
     */
    public static PricingRulesEngine getInstance() {
        return ruleEngine;
    }
    
    /***
     * applies the list of pricing rules to register with
     * the same pricing context and store.
     *<p>
     * Iterates over each pricing rule and invokes applyRule to execute
     * the pricing rule.
     * @param state store a bean carrying pricing state
     * @param rules list of pricing rules
     * @param context current pricing context
     * @throws PricingEngineException is thrown if an error happens loading or executing the pricing rules
     */
    public void applyRules(PricingLineItem state, Vector rules, PricingContext context) throws PricingEngineException {
        // Rules run in vector order against the same state, so later rules may see what earlier
        // ones changed. Every element must be a PriceLineDataBean, or the cast throws.
        for (int i = 0; i < rules.size(); i++)
            applyRule(state, (PriceLineDataBean)rules.get(i), context);
    }
    
    /***
     * applies the given pricing rule to register with
     * the given pricing context and store.
     *<p>
     * First, it converts the given pricing rule data into a pricing rule data bean.
     * <p>
     * Second, it calls getPricingRule with the pricing rule data bean to load/construct/instantiate
     * a new pricing rule object of the right type.
     * <p>
     * Third, it invokes execute with the pricing context and store to perform the pricing rule.
     * @param state a store bean carrying pricing state
     * @param ruleData the pricing rule data
     * @param context current pricing context
     * @throws PricingEngineException is thrown if an error happens loading or executing the pricing rule
     */
    public void applyRule(PricingLineItem state, PriceLineOnlyBean ruleData, PricingContext context) throws PricingEngineException {
		try{
			PricingMgrHelper pHelper = new PricingMgrHelper();
			// A conversion failure is only logged, and this rule is skipped without throwing.
			applyRule(state, pHelper.convertPriceLineOnlyBeanToPriceLineDataBean(ruleData), context);
		}catch(ICCException e){
			log.error("ICCException occurred in PricingRulesEngine applyRule:");
			log.error(e.getMessage());		
		}		    	
        
    }
    
    public void applyRule(PricingLineItem state, PriceLineDataBean ruleData, PricingContext context) throws PricingEngineException {
    	
    	// An undefined rule variable or constant is logged and this rule is skipped, so applyRules
    	// goes on with the remaining rules. Any other PricingEngineException reaches the caller.
    	try {
    		IPricingRule rule = getPricingRule(ruleData, context);
	        rule.execute(state);

		} catch (PricingRuleVariableUndefinedException e) {
			// getPriceListLineKey() must be non-null here, or building the log message throws.
			log.error("Unknown PricingRuleVariable - SKU=" + ruleData.getSKU() + "; LineKey=" + ruleData.getPriceListLineKey().toString() + "; RuleVariable=" + e.getVariable());
			
		} catch (PricingRuleConstantUndefinedException e) {
			log.error("Unknown PricingRuleConstant - SKU=" + ruleData.getSKU() + "; LineKey=" + ruleData.getPriceListLineKey().toString() + "; RuleConstant=" + e.getConstant());
		}

    }
    
    /***
     * returns an instance of IPricingRule
     * given the passed-in pricing rule data
     * @param ruleData pricing rule data
     * @param context current pricing context
     * @return instance of IPricingRule
     * @throws PricingEngineException is thrown if an error happens loading or executing the pricing rule
     */
    protected IPricingRule getPricingRule(PriceLineDataBean ruleData, PricingContext context) throws PricingEngineException {
        PricingRuleFactory ruleFactory = PricingRuleFactory.getInstance();
        // Context and data are set before the rule is returned, because execute reads both.
        IPricingRule rule = ruleFactory.getPricingRule(ruleData.getRuleType().intValue());
        rule.setContext(context);
        rule.setRuleData(ruleData);

        return rule;
    }
    
}
