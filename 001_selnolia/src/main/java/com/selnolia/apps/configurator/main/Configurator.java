/*
 * Runs product configuration against cached models: fetching a model with standard picks applied,
 * pricing it, applying picks, firing rules, expanding picks, totalling price and lead time, and
 * turning the result into a line item container (BOM). The usual order is getModel, retrievePrices
 * and applyEntitlementAndPrice, applyPicks, fireRules, expandPicks, computePrice, buildBom and
 * finally releaseModel, which resets the model and returns it to the cache. applyPicks records the
 * picks, the XML flag and the leftover picks on the instance, and fireRules hands them to its rule
 * walk; computePrice leaves lead time and prices on the instance for the getters. Every validate
 * overload funnels into the seven-argument internalValidate, which parses the XML or container,
 * runs the whole pipeline and, through its callers, releases the parsed model. Price caches are
 * kept in PricingCacheFactory and rebuilt when a model's last-modified time differs from the
 * cached one.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.configurator.BadCacheElementException;
import com.selnolia.api.apps.configurator.ConfigLog;
import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IPresModelBean;
import com.selnolia.api.apps.configurator.IPriceItem;
import com.selnolia.api.apps.configurator.IPricingCache;
import com.selnolia.api.apps.configurator.IRuleFirer;
import com.selnolia.api.apps.configurator.IXmlPickMapper;
import com.selnolia.api.apps.configurator.ItemNotFoundException;
import com.selnolia.api.apps.configurator.ModelNotFoundException;
import com.selnolia.api.apps.configurator.OptionClassControls;
import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IRuleFunctionHandler;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.modelloader.ModelManager;
import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configurator implements IConfigurator {


	private static final Logger log = LogManager.getLogger(Configurator.class); 

    /**
     * Set once in the constructor; getStatus and the clear methods skip it when null, but getModel
     * and releaseModel call it directly.
     */
    private ModelManager modelManager = null;
    /**
     * Lazily filled by getFunctionHandlers and then reused by this instance for its lifetime.
     */
    private HashMap m_functionHandlers = null;

    /**
     * Both stay -1 until computePrice runs, then hold the results of the most recent computePrice
     * call on this instance.
     */
    private double leadTime = -1, totalPrice = -1;
    private ArrayList m_totalAuxPrice = new ArrayList();
    /**
     * Until applyPicks runs, fireRules passes an empty map, false and null for these three fields.
     */
    private Map m_picks = new HashMap();
    private Map m_remainingPicks = null;
    private boolean m_usingXml = false;
    /**
     * Passed to every FireRules walk that fireRules creates; only the phase set before that call
     * is used.
     */
    private String m_rulePhase =  PHASES[0];

    // constructor.
    public Configurator() throws ConfiguratorException{
        // The manager is fetched once per Configurator; all model caching, status and clearing go
        // through it.
        modelManager = ModelManager.getModelManager();
    }

    @Override
    public void setFiringPhase(String phase) {
        m_rulePhase = phase;
    }

    public String getFiringPhase() {
        return m_rulePhase;
    }

    /***********************************************************************/
    /* validate and create a line item container using preprocessed input  */
    /***********************************************************************/
    @Override
    public ILineItemContainer validate(ILineItemContainer xmlConfiguraation , ArrayList log, ArrayList properties) {
        // A fresh state seeded with the user properties is used; the null currency and vertical
        // market are resolved inside internalValidate from the current price list attributes.
        IState state = createNewState();
	return internalValidate(state, xmlConfiguraation, log, properties,null,null);
    }

    /***********************************************************************/
    /* validate and create a line item container using preprocessed input  */
    /***********************************************************************/
    public ILineItemContainer validate(ILineItemContainer xmlConfiguraation , ArrayList log, ArrayList properties,
	                                   String currency, String verticalMkt) {
        // Same as the two-argument-shorter form, but with an explicit currency and vertical
        // market; if either is null, internalValidate resolves it.
        IState state = createNewState();
	return internalValidate(state, xmlConfiguraation, log, properties,currency,verticalMkt);
    }

    /***********************************************************************/
    /* validate and create a line item container using unprocessed xml     */
    /***********************************************************************/
    public ILineItemContainer validate(String xml, ArrayList log, ArrayList properties,
	                                   String currency, String verticalMkt) {
        // Raw XML is parsed by an IXmlPickMapper inside internalValidate, not here.
        IState state = createNewState();
	return internalValidate(state,  xml, log, properties, currency, verticalMkt);
    }



    @Override
    public ILineItemContainer validate(String xml , ArrayList log, ArrayList properties) {
        IState state = createNewState();
	return internalValidate(state, xml, log, properties,null,null);
    }


    /**********************************************************************************/
    /* retrieve a property list describing the status of the model cache              */
    /**********************************************************************************/
    public IPropertyList getStatus() {
        // Falls back to a one-entry property list when there is no manager or it reports no
        // status, so callers never get null.
        IPropertyList ret = null;
        if(modelManager != null) {
            ret = modelManager.getStatus();
        }

        if(ret == null) {
            ret = new ConfigProperties();
            ret.set("modelManager","no model manager");
        }
        return ret;
    }

    /**********************************************************************************/
    /* clear the model manager cache of all models                                    */
    /**********************************************************************************/
    public void clear() {
        if(modelManager != null) {
            modelManager.clear();
        }
    }


    /**********************************************************************************/
    /* clear all of the model manager caches                                          */
    /**********************************************************************************/
    public void clearAll() {
        if(modelManager != null) {
            modelManager.clearAll();
        }
    }

    /**********************************************************************************/
    /* clear the model manager cache of all models that = cacheId                     */
    /**********************************************************************************/
    @Override
    public void clear(String key) {
        // Failures are logged with their full stack trace and not rethrown, so a bad key only
        // leaves a log entry.
        try {
            if(modelManager != null) {
                modelManager.clear(key);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
        }
    }

    /**********************************************************************************/
    /* retrieve a model from the model cache                                          */
    /**********************************************************************************/
    @Override
    public IModelBean getModel(String modelName) throws SelnoliaException {

        try {
            IModelBean model = null;
            // Each model handed out has had the SetStandardPicks walk run on it; a null from the
            // manager is returned as null without a walk. Callers must pass the model to
            // releaseModel when done. Any failure becomes a ModelNotFoundException carrying the
            // cause.
            if ((model = modelManager.getModel(modelName)) != null) {
                SetStandardPicks setPicks = new SetStandardPicks(model);
                setPicks.doWalk();
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ModelNotFoundException(" Failed loading model " + modelName + "\n Reason: " + e.toString(), e);
        }


    }

    /**********************************************************************************/
    /* retrieve a model from the model cache                                          */
    /**********************************************************************************/
    public IModelBean getModel(String modelName, String locale) throws SelnoliaException{
        try {
            IModelBean model = null;
            // Locale-specific lookup; unlike the one-argument form, the wrapped exception does not
            // keep the original cause and no stack trace is printed.
            if ((model = modelManager.getModel(modelName, locale)) != null) {
                SetStandardPicks setPicks = new SetStandardPicks(model);
                setPicks.doWalk();
            }
            return model;
        } catch (Exception e) {
            throw new ModelNotFoundException(" Failed loading model " + modelName + "\n Reason: " + e.toString());
        }
    }

    // methods for working with models
    // release model back to the cache

    /**********************************************************************************/
    /* release a model back to the cache. (this must be done after getModel is called */
    /**********************************************************************************/
    @Override
    public void releaseModel(IModelBean model, String name) {
        // The name argument is ignored; the model's own cache key decides where it is returned.
        this.releaseModel(model);
    }
    @Override
    public void releaseModel(IModelBean model) {
        // The model must be non-null, since getCacheKey is called before any catch applies. The
        // ResetModel walk runs before the model goes back to the manager, so if the reset throws,
        // the model is not returned to the cache. BadTypeException is dropped without logging; the
        // other two failures are only logged.
        try {
            String name = model.getCacheKey();
	    ResetModel reset = new ResetModel(model);
	    reset.doWalk();
            modelManager.releaseModel(model, name);
        } catch(BadCacheElementException bcee) {
            log.error("An attempt to add a bad configurator model to the cache has been detected");
        } catch(BadTypeException e) {
        } catch(SelnoliaException ce) {
	    log.error("Unable to reset a model");
	}
    }

    /**********************************************************************************/
    /* compute price and availability for a model                                     */
    /* (this should be called after item state run through retrievePrices)            */
    /* and applyPicks                                                                 */
    /* if configurationID > -1 then that configuration will be preloaded into the     */
    /* price walk as the original line items                                          */
    /**********************************************************************************/
    @Override
    public void computePrice(IModelBean modelBean, long configurationID) throws com.selnolia.api.exception.SelnoliaException {
	PriceAndAvailabilityWalk pna = new PriceAndAvailabilityWalk(modelBean);
	ISelnoliaCache cache = CacheFactory.getMRUCache();
        if(configurationID >= 0) {
            // The restored original BOM is kept in the MRU cache, so later calls for the same id
            // skip the restore. Example: id 42 gives the key
            // "com.selnolia.apps.configurator.main.Configurator.lineItemContainer[42]".
            String cacheId = this.getClass().getName() + ".lineItemContainer["+configurationID+"]";
            ILineItemContainer originalBom = null;

            if((originalBom = (ILineItemContainer)cache.getAttribute(cacheId)) == null) {
                IConfiguredItem parser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
                originalBom = parser.restore(new Long(configurationID));
                cache.setAttribute(cacheId, originalBom);
            }
            pna.setOriginalLineItems(originalBom);
        }
	// The walk must finish before the totals are read; they overwrite whatever a previous
	// computePrice left on this instance.
	pna.doWalk();
	leadTime  = pna.getLeadTime();
	totalPrice  = pna.getTotalPrice();
	m_totalAuxPrice = pna.getTotalAuxPrice();
    }

    /**********************************************************************************/
    /* return the leadtime of the last model walked                                   */
    /**********************************************************************************/
    @Override
    public double getLeadTime() {
        return leadTime;
    }
    /**********************************************************************************/
    /* return the price of the last model walked                                      */
    /**********************************************************************************/
    @Override
    public double getTotalPrice() {
        return totalPrice;
    }

    /**********************************************************************************/
    /* fire the rules for a model.  rules are based upon model and state              */
    /**********************************************************************************/
    @Override
    public IRuleFirer fireRules(IModelBean model, IState state) throws com.selnolia.api.exception.SelnoliaException {
	// The walk receives the picks, XML flag and remaining picks stored by the last applyPicks
	// call, so applyPicks should come first for the same model.
	FireRules ruleFirer = new FireRules(model, state, getFunctionHandlers(), m_picks, m_usingXml, m_remainingPicks);
	if (m_rulePhase != null && m_rulePhase.length() > 0) {
	    log.debug(" Firing rules for phase "+m_rulePhase);
	} else {
	    log.debug(" Firing rules");
	}
	ruleFirer.setFiringPhase(m_rulePhase);
	ruleFirer.doWalk();
	return ruleFirer;
    }

    @Override
    public IState applyPicks(IModelBean item, Map picks, boolean usingXmlPicks) throws com.selnolia.api.exception.SelnoliaException{

	// The picks and XML flag are stored before the walk and the leftover picks after it, for the
	// following fireRules call.
	ApplyPicks applyPicks = new ApplyPicks(item, picks, usingXmlPicks);
        m_picks = picks;
        m_usingXml = usingXmlPicks;
	applyPicks.doWalk();
        m_remainingPicks = applyPicks.getRemainingPicks();
	return applyPicks.getState();
    }


    public void expandPicks(IModelBean item) throws com.selnolia.api.exception.SelnoliaException{
        // Expands the current picks on the model; it needs no state or pick map, only the model
        // already worked on by applyPicks and fireRules.
        ExpandPicks expandPicks = new ExpandPicks(item, null);
	expandPicks.doWalk();
    }

    @Override
    public void applyEntitlementAndPrice(IModelBean item, IPricingCache prices) throws com.selnolia.api.exception.SelnoliaException{
	// Uses apply() on a supplied price cache instead of the walk that buildEntitlementAndPrice
	// runs to build one.
	SetEntitlement applyEntitlement = new SetEntitlement(item);
	applyEntitlement.setPrices(prices);
	applyEntitlement.apply();
    }

    public void applyEntitlementAndPrice(IModelBean item, String partnerType, String currency) throws com.selnolia.api.exception.SelnoliaException{
	// An id of -1 means retrievePrices applies no overrides from a stored configuration.
	IPricingCache v = retrievePrices(item, partnerType, currency, -1);
	applyEntitlementAndPrice(item,v);
    }

    /** each line item in the passed in container that has the     */
    /** IS PRICE LOCKED flag set to true overrides its price in the */
    /** pricing cache, or is added to the cache if not yet there    */
    protected void applyOverridenPrices(IModelBean model, IPricingCache prices, ILineItemContainer container) throws  com.selnolia.api.exception.SelnoliaException{
	// Only price-locked items count. A locked item whose full name is already in the cache
	// overwrites that entry's price and auxiliary prices in place; otherwise a new price item is
	// built from its name, price, the flag Boolean.TRUE and its SKU, and added. The model argument
	// is not used.
	ArrayList items = container.getAllLineItems();

	for(int i = 0; i < items.size(); i++) {
	    ILineItem li = (ILineItem)items.get(i);
	    if(li.getIsPriceLocked()) {
		IPriceItem oldPrice = null;

		if((oldPrice = prices.get(li.getFullName())) != null) {
		    if (log.isDebugEnabled()) {
			log.debug("  Overriding price for "+li.getFullName()+" to "+li.getPrice()+" because it was passed in lock state in an xml punchin");
		    }
		    oldPrice.setPrice(li.getPrice());
		    oldPrice.setAuxillaryPrices(li.getAuxilaryPrices());
		} else {
		    IPriceItem pi = (IPriceItem)OMWrapper.getObject(IPriceItem.class, li.getFullName(), li.getPrice(), Boolean.TRUE, li.getSku());
		    prices.put(pi);
		    if (log.isDebugEnabled()) {
			log.debug("  Setting price for "+li.getFullName()+" to "+li.getPrice()+" because it was passed in lock state in an xml punchin");
		    }
		}
	    }
	}
    }

    /** attempt to retrieve an ILineItemContainer from the session   */
    /** if one can't be located attempt to restore it                */
    protected void overridePrices(IModelBean model, long id, IPricingCache prices) throws com.selnolia.api.exception.SelnoliaException{
	// The container is kept in the session cache under "lineItems:" plus the id, e.g.
	// "lineItems:7". On a miss it is restored, overrides are applied, and only then is it cached,
	// so a restore or override failure is logged, swallowed and leaves nothing cached.
	ISelnoliaCache cache = CacheFactory.getSessionCache();
	String key = "lineItems:"+id;
	ILineItemContainer items = null;
	if((items = (ILineItemContainer)cache.getAttribute(key)) == null) {
	    IConfiguredItem parser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
	    try {
		items = parser.restore(new Long(id));
		applyOverridenPrices(model, prices, items);
		cache.setAttribute(key, items);
	    } catch (Exception ex) {
		log.error("Could not restore configuration id "+id, ex);
	    }
	} else {
	    applyOverridenPrices(model, prices, items);
	}
    }


    protected IPricingCache buildEntitlementAndPrice(IModelBean item, String partnerType, String currency) throws com.selnolia.api.exception.SelnoliaException {
	IPricingCache ret = null;
	// Only DYNAMIC_PRICING or OVERRIDE_PRICING run the entitlement walk. Any other value,
	// including the STATIC_PRICING default, yields an empty cache. That cache still carries the
	// model's last-modified time and name, so the freshness check in retrievePrices accepts it,
	// and the partner, partner type and currency it is kept and invalidated under.
	String typeString = ConfigUtils.getProperty("pricingType", "STATIC_PRICING");

	// Missing currency and partner type are resolved through APIPriceListAttribute's current
	// codes, while retrievePrices uses CommerceUtils for the same lookup.
	if(currency == null) {
	    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
	    currency = APIPriceListAttribute.getCurrency(currencyKey);
	}

	if(partnerType == null) {
	    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
	    partnerType = APIPriceListAttribute.getVerticalMarket(verticalKey);
	}

	if (typeString.equals("DYNAMIC_PRICING") || typeString.equals("OVERRIDE_PRICING")) {
	    // In the dynamic and override modes the entitlement walk itself builds and fills the price
	    // cache for this partner, partner type and currency.
	    SetEntitlement applyEntitlement = new SetEntitlement(item,getPartner(),partnerType,currency);
	    applyEntitlement.doWalk();
	    ret = applyEntitlement.getPrices();
	} else {
	    ret = (IPricingCache )OMWrapper.getObject(IPricingCache.class);
	    ret.setLastModified(item.getLastModified());
	    ret.setModelName(item.getModelName());
	    ret.setPartner(getPartner());
	    ret.setPartnerType(partnerType);
	    ret.setCurrencylName(currency);
	}
	return ret;
    }

    /**
     * The effective partner of the current flow, when it has a key, wins over the current user's
     * partner key; a missing flow manager just means no flow is consulted.
     */
    private Long getPartner() throws com.selnolia.api.exception.SelnoliaException {
	IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
	IFlowContext flow = flowMgr == null ? null : flowMgr.getCurrentFlow();
	Long partner = CommerceUtils.getCurrentUsersPartnerKey();
	if(flow != null && flow.getEffectivePartner() != null && flow.getEffectivePartner().getPartnerKey() != null) {
	    partner = flow.getEffectivePartner().getPartnerKey();
	}

	// When neither source gives a key, the fixed key 100 is used, so every price cache is stored
	// under some partner.
	if (partner == null) {
	    partner = new Long(100);
	}
	return partner;
    }


    /** attempt to retrieve the pricing cache for the given model */
    /** and partner type from the price cache factory.  if one can't */
    /*  be found build it                                            */
    @Override
    public IPricingCache retrievePrices(IModelBean model, String partnerType, String currency, long id) throws com.selnolia.api.exception.SelnoliaException{
	// Partner, currency and partner type are resolved first because together with the model name
	// and id they make up the PricingCacheFactory lookup.
	IPricingCache ret = null;
	Long partner = getPartner();

	if(currency == null) {
	    Long currencyCode = CommerceUtils.getCurrentCurrencyCode();
	    currency = APIPriceListAttribute.getCurrency(currencyCode);
	}


        if (partnerType  == null) {
	    Long verticalKey = CommerceUtils.getCurrentCustomerType();
	    partnerType = APIPriceListAttribute.getVerticalMarket(verticalKey);
        }
	ret = PricingCacheFactory.get(model.getModelName(), partner, partnerType, currency, id);
	// A missing cache, or one whose last-modified time differs from the model's, is rebuilt,
	// tagged with the id when it is not negative, and stored back in the factory.
	if(ret == null || ret.getLastModified() != model.getLastModified()){
	    ret = buildEntitlementAndPrice(model,partnerType,currency);
	    if(id >= 0) {
		ret.setUniqueId(id);
	    }
	    PricingCacheFactory.put(ret);
	}
	// Stored-configuration overrides apply only for a non-negative id and a non-empty cache.
	// Example: under STATIC_PRICING the built cache is empty, so id 5 applies no overrides.
	if(ret != null && ret.size() > 0 && id >= 0) {
	    overridePrices(model, id, ret);
	}
	return ret;
    }

    /** return the pricing cache for the given model        */
    /** and partner type from the price cache factory.  if one can't */
    /** be found build it  applyPricingOverride prices from the passed in Item Container        */
    @Override
    public IPricingCache retrievePrices(IModelBean model, String partnerType, String currency, ILineItemContainer items) 
    throws com.selnolia.api.exception.SelnoliaException{
	// The cache is fetched with id -1, then locked prices from the given container are applied;
	// unlike the id path, this happens even when the cache is empty.
	IPricingCache ret = retrievePrices(model, partnerType, currency, -1);

	if (ret != null && items != null) {
	    applyOverridenPrices(model, ret, items);
	}
	return ret;
    }

    public void setUserEnteredValues(IItemBean model, HashMap uevMap) {
    }

    /**
     * Synchronized so concurrent callers on one instance load the handlers once. The map is shared
     * through an app variable whose key ends with the storefront partner key, e.g.
     * "...functionHandlers12" for key 12, so other Configurators in the same storefront reuse it.
     */
    private synchronized HashMap getFunctionHandlers() throws com.selnolia.api.exception.SelnoliaException{

        if(m_functionHandlers == null){
            Long SFPartnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();

            m_functionHandlers = (HashMap)SelnoliaAppEnv.getAppVariable("com.selnolia.apps.configurator.main.Configurator.functionHandlers" + SFPartnerKey);
            if(m_functionHandlers == null){
                IFunctionLoader handlerLoader = (IFunctionLoader)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader");
                // The loader is asked with a null name, and its result is published for the
                // storefront right after.
                m_functionHandlers = handlerLoader.getFunctionHandlers((String)null);
                SelnoliaAppEnv.setAppVariable("com.selnolia.apps.configurator.main.Configurator.functionHandlers" + SFPartnerKey, m_functionHandlers);
            }
        }
        return m_functionHandlers;
    }

    /**
     * Names come out in the HashMap's iteration order, which is unspecified.
     */
    public String [] getFunctionNames() throws com.selnolia.api.exception.SelnoliaException{
        HashMap handlers = getFunctionHandlers();
        Iterator i = handlers.keySet().iterator();
        String [] vals = new String [handlers.keySet().size()];
        int j = 0;
        while(i.hasNext()) {
            String key = (String)i.next();
            vals[j++] = key;
        }
        return vals;
    }

    /**
     * return the vector of function names that are allowed to be used in user created rules
     */
    @Override
    public Vector getPublicFunctionNames() throws com.selnolia.api.exception.SelnoliaException{
        // Only handlers that report themselves as public are listed; keys mapped to null are
        // skipped.
        HashMap handlers = getFunctionHandlers();
        Iterator i = handlers.keySet().iterator();
        Vector ret = new Vector();
        while(i.hasNext()) {
            String key = (String)i.next();
            IRuleFunctionHandler handler = (IRuleFunctionHandler)handlers.get(key);
            if(handler != null && handler.isPublicHandler()) {
                ret.add(key);
            }
        }
        return ret;
    }


    @Override
    public Vector getControlHandlers() {
	return OptionClassControls.getControlHandlers();
    }

    public ILineItemContainer buildBom(IModelBean model, IState state) throws com.selnolia.api.exception.SelnoliaException {
	// With -1 no original configuration is restored, so no commerce keys are copied.
	return buildBom(model, state, -1);
    }


    @Override
    public ILineItemContainer buildBom(IModelBean model, IState state, long originalId) throws com.selnolia.api.exception.SelnoliaException {
	// The BOM walk builds the line items from the model and state. For a non-negative id, the
	// original configuration is restored on every call (not cached as in computePrice), and each
	// new line item whose full name matches one in it takes that item's commerce item key when it
	// has one.
	IConfiguredItem parser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
	BuildBomMessage bomBuilder = null;
	ILineItemContainer ret = null;
	bomBuilder = new BuildBomMessage(model, model.getModelName(), state);
	bomBuilder.doWalk();
	ret = bomBuilder.getLineItems();

	if(originalId >= 0) {
	    ILineItemContainer originalBom = parser.restore(new Long(originalId));
	    Map pathMap = originalBom.getLineItemMap();
	    if (pathMap != null ){
		ArrayList lineItems = ret.getAllLineItems();
		for (int i = 0; i < lineItems.size();  i++) {
		    ILineItem target = (ILineItem)lineItems.get(i);
		    if (target != null) {
			ILineItem source = (ILineItem)pathMap.get(target.getFullName());
			if(source != null && source.getCommerceItemKey() != null) {
			    target.setCommerceItemKey(source.getCommerceItemKey());
			}
		    }
		}
	    }
	}
	return ret;
    }

    public void printModels() {
    }

    //methods for working with configuration states
    @Override
    public  IState createNewState(){
        // Each user property from ConfigUtils is added under the "root" path with a third argument
        // of 1, so every new state begins with them.
        IState ret = new ConfigState();
        ArrayList props = ConfigUtils.getUserProperties();
        for(int i = 0; i < props.size(); i++) {
            IProperty prop = (IProperty)props.get(i);
            ret.add("root",prop,1);
        }
        return ret;
    }

    @Override
    public ILineItemContainer validate(IState ioState , ILineItemContainer config, ArrayList log, 
                                       ArrayList retProps) {
	// The caller's state is rewritten: after validation its properties are cleared and replaced by
	// the output properties plus the per-item order pick properties.
	return internalValidate(ioState , config, log, retProps,null, null);
    }

    @Override
    public ILineItemContainer validate(IState ioState , ILineItemContainer config, ArrayList log, 
                                       ArrayList retProps,
				       String currency, String vertical) {
	return internalValidate(ioState , config, log, retProps,currency,vertical);
    }

    public ILineItemContainer validate(IState ioState , String configXml, ArrayList log, 
                                       ArrayList retProps) {
	// Same as the container form, with XML parsed by the pick mapper instead.
	return internalValidate(ioState , configXml, log, retProps,null,null);
    }

    public ILineItemContainer validate(IState ioState , String configXml, ArrayList log, 
                                       ArrayList retProps, String currency, String vertical) {
	return internalValidate(ioState , configXml, log, retProps,currency,vertical);
    }

    @Override
    public ILineItemContainer buildContainer(String modelName) {

	// A model with no picks is priced directly, without PricingCacheFactory, and turned into a
	// BOM. Any SelnoliaException yields null.
	IModelBean model = null;
	try {
	    // The model is always released in the finally block, including on success, after the BOM
	    // has been built from it. Exceptions that are not SelnoliaException propagate, but the
	    // release still happens.
	    model = this.getModel(modelName);
	    ConfigState state = (ConfigState)createNewState();
	    HashMap picks = new HashMap();
	    IPricingCache v = buildEntitlementAndPrice(model,null,null); 
	    this.applyEntitlementAndPrice(model,v);
	    // An empty pick map is applied as XML picks, so the BOM holds only what the standard picks
	    // and entitlement produce.
	    state = (ConfigState)applyPicks(model, picks, true);
	    return buildBom(model, state, -1);
	} catch (SelnoliaException e)  {
	    log.error("Configurator.buildContainer failed for model " + modelName, e);
	} finally {
	    if(model != null) {
		releaseModel(model);
	    }
	}

	return null;
    }

    @Override
    public void fillPricesClearFlags(ILineItemContainer order, ILineItemContainer maint) {
	// Each maintenance item loses its rule-picked flag, and its SKU's matching order items are
	// collected once per SKU into a copy list, so removing entries below does not touch the list
	// findLineItems returned.
	ArrayList allContainerItems = maint.getAllLineItems();

	HashMap skuMap = new HashMap();


	//build a mapping of skus to arrays of the same sku's


	for(int i = 0; i < allContainerItems.size(); i++) {
	    ILineItem item = (ILineItem)allContainerItems.get(i);
	    String sku = null;
	    if(item.getIsRulePicked()){
		item.setIsRulePicked(false);
	    }
	    if((sku = item.getSku()) != null && sku.trim().length() > 0) {
		if(!skuMap.containsKey(sku)){
		    ArrayList items = order.findLineItems(sku);
		    if(items != null && items.size() > 0) {
			ArrayList copy = new ArrayList(items);
			skuMap.put(sku,copy);
		    }
		}
	    }
	}

	// Order items are handed out in order, one per maintenance item with the same SKU. Example:
	// two order items with SKU X priced 10 and 20 and three maintenance items with SKU X give 10,
	// 20 and an unchanged price.
	for(int i = 0; i < allContainerItems.size(); i++) {
	    ILineItem item = (ILineItem)allContainerItems.get(i);
	    String sku = null;

	    if((sku = item.getSku()) != null && sku.trim().length() > 0 && skuMap.containsKey(sku)) {
		ArrayList items = (ArrayList)skuMap.get(sku);
		ILineItem orderItem = items.size() > 0 ? (ILineItem)items.remove(0) : null;
		if(orderItem != null) {
		    item.setPrice(orderItem.getPrice());
		    item.setAuxilaryPrices(orderItem.getAuxilaryPrices());
		}
	    }
	}
    }

    private ILineItemContainer internalValidate(IState startingProps, String xml , ArrayList log, ArrayList properties, String currency,
    String verticalMkt) {

	ILineItemContainer ret = null;
	IModelBean mBean = null;

	// A failed lookup is only logged and leaves the value null, which the inner internalValidate
	// then treats as "resolve later".
	if(currency == null) {
	    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
	    try {
		currency = APIPriceListAttribute.getCurrency(currencyKey);
	    } catch (Exception ex) {
		Configurator.log.error("Unable to retrive currency", ex);
	    }
	}

	if(verticalMkt == null) {
	    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
	    try {
		verticalMkt = APIPriceListAttribute.getVerticalMarket(verticalKey);
	    } catch (Exception ex) {
		Configurator.log.error("Unable to retrive partnerType", ex);
	    }
	}

	try {
	    IXmlPickMapper xmlPicks =  (IXmlPickMapper)OMWrapper.getObject(IXmlPickMapper.class);
	    // The parsed model bean is released in the finally block whatever happens; any exception
	    // is logged and the method returns null.
	    mBean = xmlPicks.parse(xml);
	    ret = internalValidate(xmlPicks, mBean, startingProps, log, properties, currency, verticalMkt);
	} catch (Exception e) {
	    Configurator.log.error("Configurator.validate threw an exception",e);
	} finally {
	    if(mBean != null) {
		releaseModel(mBean);
		mBean = null;
	    }
	}
	return ret;
    }


    private ILineItemContainer internalValidate(IState startingProps, ILineItemContainer config, 
						ArrayList log, ArrayList retProps, String currency, String verticalMkt) {

	ILineItemContainer ret = null;
	IModelBean mBean = null;


	// Same resolution and failure handling as the XML form.
	if(currency == null) {
	    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
	    try {
		currency = APIPriceListAttribute.getCurrency(currencyKey);
	    } catch (Exception ex) {
		Configurator.log.error("Unable to retrive currency", ex);
	    }
	}

	if(verticalMkt == null) {
	    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
	    try {
		verticalMkt = APIPriceListAttribute.getVerticalMarket(verticalKey);
	    } catch (Exception ex) {
		Configurator.log.error("Unable to retrive partnerType", ex);
	    }
	}

	try {
	    IXmlPickMapper xmlPicks =  (IXmlPickMapper)OMWrapper.getObject(IXmlPickMapper.class);
	    // The container is parsed into a model bean in place of XML; everything after this is
	    // shared with the XML path.
	    mBean = xmlPicks.parse(config);
	    ret = internalValidate(xmlPicks, mBean, startingProps, log, retProps, currency, verticalMkt);
	} catch (Exception e) {
	    Configurator.log.error("Configurator.validate threw an exception",e);
	} finally {
	    if(mBean != null) {
		releaseModel(mBean);
		mBean = null;
	    }
	}
	return ret;
    }

    /**
     * Walks the line item tree depth-first, giving each line the commerce key stored for its full
     * name; lines without an entry keep their current key.
     */
    private void preserveCommerceKeys(ILineItem line, Map keyMapper) {
	Long val = null;
	ArrayList children = line.getLineItems();

	if ((val = (Long)keyMapper.get(line.getFullName())) != null) {
	    line.setCommerceItemKey(val);
	}

	for (int i = 0; children != null && i < children.size(); i++) {
	    preserveCommerceKeys((ILineItem)children.get(i), keyMapper);
	}
    }

    /**
     * A line property missing from the matching model item is added as a transient copy; one with
     * the same type overwrites the item's value, and one with a different type is ignored. If the
     * item cannot be found, this line is skipped but its children are still processed.
     */
    private void preserveLineItemProperties(IModelBean model, ILineItem line) {
	Long val = null;
	ArrayList children = line.getLineItems();
	List props = line.getProperties();
	IItemBean item = null;
	try {
	    item = model.getObject(line.getFullName());
	} catch (SelnoliaException ex ) {
	    log.error("couldn't find item "+line.getFullName(), ex);
	}
	if (item != null  && props != null && props.size() > 0) {
	    for (int i = 0; i < props.size(); i++) {
		IProperty aProp = (IProperty)props.get(i);
		IProperty baseProp = null;
		if((baseProp = item.getProperties().get(aProp.getName())) == null) {
		    ConfigProperty newProp = new ConfigProperty(aProp.getName(),aProp.getValue(), aProp.getType());
		    newProp.setTransient();
		    item.set(newProp);
		} else if(baseProp.getType() == aProp.getType()) {
		    item.getProperties().set(aProp.getName(),aProp.getValue(), aProp.getType());
		}
	    }
	}

	for (int i = 0; children != null && i < children.size(); i++) {
	    preserveLineItemProperties(model, (ILineItem)children.get(i));
	}
    }

    private ILineItemContainer internalValidate(IXmlPickMapper xmlPicks, IModelBean mBean, IState startingProps, ArrayList log, 
						ArrayList retProps, String currency, String verticalMkt) {

	ILineItemContainer ret = null;
	// The line items parsed from the input; when null, the punch-in SKU and property preservation
	// steps are skipped.
	ILineItemContainer start = xmlPicks.getItems();

	try {
	    String modelName = xmlPicks.getModelName();
	    Map picks = xmlPicks.getPicks();
	    ConfigState state = null;
	    BuildBomMessage bom = null;
	    IConfiguredItem parser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
	    String bomXml = null;

	    if (start != null) {

		ILineItem root = start.getMajorLineItem();

		if(Configurator.log.isDebugEnabled()) { 
		    Configurator.log.debug("validate methods starting bom");
		    start.dumpBom();
		} 

	        if(root != null) {
		    String productId = root.getSku();
    		    if(productId != null && productId.trim().length() > 0) {
    		        // The root SKU is written as "CONFIG: PUNCHIN SKU"; it is marked transient
    		        // only when the model did not already have that property, so an existing one
    		        // keeps its status and just gets the new value.
    		        boolean propExists = mBean.exists("CONFIG: PUNCHIN SKU");
    		        ConfigProperty prop = null;
    		        mBean.set("CONFIG: PUNCHIN SKU", productId);
    		        if(!propExists && (prop = (ConfigProperty)mBean.getProperties().get("CONFIG: PUNCHIN SKU")) != null){
    			    prop.setTransient();
    		        }
    		    }
    		}
    		if(root != null) {
    		    preserveLineItemProperties(mBean, root);
    		}
	    }

	    // Both values are passed only when both are known; otherwise both go as null and
	    // retrievePrices resolves them again through CommerceUtils, discarding one that did
	    // resolve.
	    if(currency != null && verticalMkt != null) {
	        // Passing the parsed items makes their price-locked prices override the cache before
	        // entitlement is applied.
	        IPricingCache v = retrievePrices(mBean,verticalMkt, currency,xmlPicks.getItems());
	        applyEntitlementAndPrice(mBean,v);
	    } else {
	        IPricingCache v = retrievePrices(mBean,null,null,xmlPicks.getItems());
	        applyEntitlementAndPrice(mBean,v);
	    }

            // Picks from the input are applied as XML picks; the caller's starting properties are
            // added to the resulting state and the log is attached before any rules fire.
            state = (ConfigState)applyPicks(mBean, picks, true);
	    if(startingProps != null) {
		state.add(startingProps);
	    }	
	    if(log != null) {
		state.setLog(log);
	    }
	    // Order matters: rules fire on the picked state, then picks expand, then totals are
	    // computed with no original configuration, which also updates this instance's price and
	    // lead time.
	    fireRules(mBean,state);
	    expandPicks(mBean);
	    computePrice(mBean, -1);
	    bom = new BuildBomMessage(mBean, modelName, state);
	    bom.doWalk();
 	    ret = bom.getLineItems();
	    // Commerce keys from the input are copied onto the new BOM by full name, so rebuilt lines
	    // keep their order linkage.
	    preserveCommerceKeys(ret.getMajorLineItem(),xmlPicks.getCommerceKeyMap());
	    // The starting state's properties are replaced by the rule outputs, and every BOM line
	    // gets properties under an "order:itemId[...]" path. The code 0 is used with string
	    // values, 1 with the Double quantity and 3 with the Integer flags.
	    if(startingProps != null) {
		ArrayList outs = state.getOutputProperties();
		ArrayList allItems = ret.getAllLineItems();
		startingProps.getProperties().clear();
		startingProps.getProperties().addAll(outs);
		for(int i = 0; allItems != null && i < allItems.size(); i++) {
		    ILineItem anItem = (ILineItem)allItems.get(i); 
		    String rawpath = anItem.getFullName();
		    String path = null;
		    String pathAdd = "order:itemId["+anItem.getItemId()+"]";
		    String id = anItem.getSku() != null && anItem.getSku().trim().length() > 0 ? anItem.getSku() : anItem.getItemId();
		    int idx = 0;

		    // Example: raw path "Model.Options.Disk" with SKU "ABC" gives path "*.Options.Disk"
		    // and "order:itemId[ABC].Options.Disk"; a raw path with no dot gives "*" and keeps the
		    // item id even when a SKU exists.
		    if((idx = rawpath.indexOf('.')) >= 0) {
			path = "*"+rawpath.substring(idx);
			pathAdd = "order:itemId["+id+"]"+rawpath.substring(idx);
		    } else {
			path = "*";
		    }
		    startingProps.add(pathAdd,new ConfigProperty("_orderPickItem", anItem.getItemId(), 0), 1);
		    startingProps.add(pathAdd,new ConfigProperty("_orderPickPath", path, 0), 1);
		    startingProps.add(pathAdd,new ConfigProperty("_orderPickRawPath", rawpath, 0), 1);
		    startingProps.add(pathAdd,new ConfigProperty("_orderPickQuantity", new Double(anItem.getQuantity()), 1), 1);
		    if(anItem.getSku() != null && anItem.getSku().trim().length() > 0) {
			startingProps.add(pathAdd,new ConfigProperty("_orderPickSku", anItem.getSku(), 0), 1);
		    }
		    if(anItem.getValue() != null && anItem.getValue().trim().length() > 0) {
			startingProps.add(pathAdd,new ConfigProperty("_orderPickValue", anItem.getValue(), 0), 1);
		    }
		    if(anItem.getIsPriceLocked()) {
			startingProps.add(pathAdd,new ConfigProperty("_orderPriceLocked","yes", 0), 1);
		    } else {
			startingProps.add(pathAdd,new ConfigProperty("_orderPriceLocked","no", 0), 1);
		    }
		    if(anItem.getIsRulePicked()) {
	    		startingProps.add(pathAdd,new ConfigProperty("_rulePick", new Integer(1), 3), 1);
		    } else {
	    		startingProps.add(pathAdd,new ConfigProperty("_rulePick", new Integer(0), 3), 1);
		    }
		    if(anItem.getIsVisible()) {
	    		startingProps.add(pathAdd,new ConfigProperty("_isViewable", new Integer(1), 3), 1);
		    } else {
	    		startingProps.add(pathAdd,new ConfigProperty("_isViewable", new Integer(0), 3), 1);
		    }
                }
		// The return list is filled only when a starting state was given; the validate overloads
		// that create their own state always pass one.
		if(retProps != null) {
		    retProps.addAll(outs);
		}
	    }

	    if(Configurator.log.isDebugEnabled()) 
	    { 
		for(int i = 0; log != null && i < log.size(); i++) {
		    ConfigLog logEntry = (ConfigLog)log.get(i);
		    Configurator.log.debug(logEntry.getMessage());
		}
	    }
	    if(startingProps != null && log != null) {
		startingProps.setLog(log);
	    }
	} catch(Exception e) {
	    // Any failure is logged and whatever ret holds at that point, possibly null, is returned.
	    Configurator.log.error("Configurator.validate threw an exception", e);
	}

	if(Configurator.log.isDebugEnabled() && ret != null) { 
	    Configurator.log.debug("validate methods result bom");
	    ret.dumpBom();
	} 
	return ret;
    }    

    public void addPick(Map picks, IPresModelBean model,   String itemName, int qty) throws ItemNotFoundException{

        try {
            IItemBean item = model.getObject(itemName);
            if (item != null) {
                // The pick key is the item's numeric id as a string, so a second call for the same
                // item replaces its quantity; an item the model returns as null is silently
                // skipped.
                picks.put(Integer.toString(item.getId()),new Integer(qty));
            }
        } catch (SelnoliaException ex) {
            throw new ItemNotFoundException(ex);
        }
    }

    @Override
    public ArrayList getTotalAuxPrice() {
	// Holds the auxiliary totals from the last computePrice call, or an empty list before any.
	return m_totalAuxPrice;
    }


    @Override
    public ArrayList getFilteredProperties(IState state, Map propertyNames) {
	Iterator keyIter = (propertyNames != null) ? propertyNames.keySet().iterator() : null;
	ArrayList ret = new ArrayList();

	while(keyIter != null && keyIter.hasNext()) {
	    String key = (String)keyIter.next();
	    Integer propType = (Integer)propertyNames.get(key);

	    ArrayList stateEntries  = state.buildMatchingEntriesList(key);

	    for (int i = 0; i < stateEntries.size(); i++) {
		IStateEntry ipse = (IStateEntry)stateEntries.get(i);
		ConfigProperty prop = (ConfigProperty)ipse.getProperty();
		int type = prop.getType();
		if(type ==  propType.intValue()) {
		    ret.add(ipse);
		}
	    }
	}
	return ret.size() == 0 ? null : ret;
    }
}
