/*
 * Prices a shopping cart by running pricing rules over a state built from that cart. The
 * constructor loads rule-engine function handlers, which a static table keeps under one fixed key
 * for every instance to share. It then looks up the rule engine, rule factory and state factory
 * through OMWrapper. Each priceCart call gets a state from the state factory, fetches rules with
 * or without shipping rules, runs them for the cart's effective pricing date and releases the
 * state, returning the cart object itself. A main method builds a five-item sample cart and times
 * 100 pricing runs.
 */
package com.selnolia.apps.pricingMgr.cartpricer.bizAPI;

import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingEngineBadItemException;
import com.selnolia.api.apps.pricingMgr.PricingEngineInvalidCurrencyException;
import com.selnolia.api.apps.pricingMgr.PricingEngineInvalidVerticalException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingRuleFactory;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingState;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingStateFactory;
import com.selnolia.api.appservices.rulesEngine.IRuleEngine;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CartPricer implements ICartPricer {
	private static final Logger log = LogManager.getLogger(CartPricer.class);
	
    //hashtable for the function handlers
    private final static Hashtable m_handlers = new Hashtable();
    /**
     * Per-instance copy of the handler map, filled from the static table or the loader on first
     * use.
     */
    protected HashMap m_functionHandlers = null;
    protected IRuleEngine m_ruleEngine = null;
    protected IPricingRuleFactory m_ruleFactory = null;
    protected IPricingStateFactory m_stateFactory = null;

    /**
     * constructor for Cart Pricer
    **/
    public CartPricer() throws Exception {
	/*get the function handlers for the rules engine*/
	HashMap functionHandlers = getFunctionHandlers();
	m_ruleEngine = (IRuleEngine) OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IRuleEngine");
	// Handlers are installed before any rules run, so every priceCart call finds them already set
	// on the engine.
	m_ruleEngine.setFunctionHandlers(functionHandlers);
	m_ruleFactory = (IPricingRuleFactory) OMWrapper.getObject(IPricingRuleFactory.class);
	m_stateFactory = (IPricingStateFactory) OMWrapper.getObject(IPricingStateFactory.class);
    }

    /**                                      
    * Gets the function handlers, if they are not already received, get them
    * from the IFunctionLoader object                               
    */                  
    private synchronized HashMap getFunctionHandlers() throws SelnoliaException {
	// The static table is checked before IFunctionLoader is asked, so once one instance has stored
	// its map, later instances reuse it.
	if (m_functionHandlers == null) {
	    m_functionHandlers = (HashMap) m_handlers.get("com.selnolia.apps.pricingMgr.cartpricer.functionHandlers");
	    if (m_functionHandlers == null) {
		IFunctionLoader handlerLoader = (IFunctionLoader) OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader");
		// Casting null to String makes the compiler choose the String-parameter overload of
		// getFunctionHandlers.
		m_functionHandlers = handlerLoader.getFunctionHandlers((String)null);
		m_handlers.put("com.selnolia.apps.pricingMgr.cartpricer.functionHandlers", m_functionHandlers);
	    }
	}
	return m_functionHandlers;
    }
    
     public PricingCart priceCart(PricingCart shoppingCart) throws Exception {                                     
        // Passes checkShipping as false, so the rule factory is not asked for free shipping rules.
        return priceCart(shoppingCart, false);
    }    
    

    public static void main(String[] args) throws Exception{
	String fileName = "/tools/jakarta-tomcat/webapps/Selnolia/WEB-INF/properties/ObjectMap.xml";
	CartPricer cartPricer = null;

	//setup a bunch of line items...
	PricingCart cart = new PricingCart();
	Vector lineItems = new Vector();
	PricingLineItem item = new PricingLineItem(); 
	item.setListPrice(7.0);
	item.setSKU("MX-Q1");
	item.setQuantity(3L);
	lineItems.add(item);

	item = new PricingLineItem();
	item.setListPrice(4.0);
	item.setSKU("MX-P1");
	item.setQuantity(2L);
	lineItems.add(item);

	item = new PricingLineItem();
	item.setListPrice(12.0);
	item.setSKU("MX-M1");
	item.setQuantity(2L);
	lineItems.add(item);

	item = new PricingLineItem();
	item.setListPrice(9.0);
	item.setSKU("MX-C1");
	item.setQuantity(3L);
	lineItems.add(item);

	item = new PricingLineItem();
	item.setListPrice(100.0);
	item.setSKU("MX-X1");
	item.setQuantity(10L);
	lineItems.add(item);	

	// the cart pricer prices filled items of one currency and vertical, from one supplier, on a date
	for (int i = 0; i < lineItems.size(); i++) {
	    item = (PricingLineItem) lineItems.get(i);
	    item.setCurrency("USD");
	    item.setVerticalMarket("Retail");
	    item.setFilledFlag(true);
	}
	HashMap suppliers = new HashMap();
	// One supplier entry, keyed 0, holding a default shipping bean.
	suppliers.put(new Long(0L), new com.selnolia.api.apps.pricingMgr.SupplierShippingInfoBean());
	cart.setSupplierXAddress(suppliers);
	cart.setEffectivePricingDate(new java.sql.Timestamp(System.currentTimeMillis()));
	cart.setLineItems(lineItems);
	cart.setVerticalMarket(new Long(0L));

	cartPricer = new CartPricer();

	long startTime = System.currentTimeMillis();
	// The same cart is priced 100 times; with 250 ms in total, avg is long-divided to 2 ms and
	// throughput prints 400.0 requests per second.
	for (int i = 0;i<100;i++) {
	    cartPricer.priceCart(cart);
	}
	long endTime = System.currentTimeMillis();
	System.out.println("100 pricing requests took "+(endTime-startTime)+"ms.");
	System.out.println("       avg="+(endTime-startTime)/100+"ms.");
	System.out.println("throughput="+(1000.0/((endTime-startTime)/100.0))+" pricing requests per second");	
    }

   
    /**                                   
    * This is the method used by Catalog to get the price of the shopping     
    * cart items.   
    * @param cart      PricingCart                       
	* @param checkShipping - true if free shipping rules sb considered; otherwise false 
    * @return PricingCart   The same object with newly updated prices.
    */                           
    @Override
    public PricingCart priceCart(PricingCart cart, boolean checkShipping) throws Exception {
        // Stays null unless a state was obtained and the rules ran. Callers get null when the
        // state factory returns null or one of the three caught exceptions occurs.
        PricingCart ret = null;
        
	try { 
	    ArrayList rules = new ArrayList();
	    IPricingState state = m_stateFactory.getState(this, cart);
        
	    if ( state != null ) {
		// Rules are fetched only once a state exists, and checkShipping is passed straight to the
		// rule factory.
		rules.addAll(m_ruleFactory.getRules(this, cart, checkShipping));

		if (log.isDebugEnabled()) {
		    log.debug("CartPricer::priceCart() running");
		    log.debug("Starting state:");
		    // The state is dumped only when debug is enabled, so the dump costs nothing otherwise.
		    state.dumpState();
		    log.debug("Running rules.");
		}
		
		m_ruleEngine.runRules(state, rules, cart.getEffectivePricingDate());

		if (log.isDebugEnabled()) {
		    log.debug("Ending state:");
		    state.dumpState();
		    log.debug("Done.");
		}
		
		// Reached only on the success path; if getRules or runRules throws, the state is not
		// released here.
		m_stateFactory.releaseState(state, this, cart);
		ret = cart;
	    }
	}
	catch (PricingEngineBadItemException pebie) {
	    log.debug("got a bad item");
	}
	catch (PricingEngineInvalidCurrencyException peice) {
	    log.debug("got a currency code mismatch between cart items");
	}
	catch (PricingEngineInvalidVerticalException peive) {
	    log.debug("got a vertical market mismatch between cart items");
	}

	return ret;
    }         
}
