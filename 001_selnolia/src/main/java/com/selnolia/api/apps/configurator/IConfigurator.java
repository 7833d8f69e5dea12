/*
 * Declares the configurator service that callers drive through a model's life. getModel hands out
 * a model, and applyPicks turns a map of picks into an IState. fireRules runs the rules on that
 * state and reports through IRuleFirer, the pricing methods attach prices and entitlement, and
 * buildBom turns model and state into a line item container. A model taken here goes back through
 * releaseModel, the step IXmlPickMapper.parse leaves to its caller.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * The configurator: loads models, applies picks, fires rules, prices and builds bills of
 * material.
 */
public interface IConfigurator {

    /**
     * Firing phases; the first, empty one fires the rules of every phase.
     */
    String[] PHASES = { "", "ordering", "serviceContractCreate" };

    void setFiringPhase(String phase);

    IModelBean getModel(String modelName) throws SelnoliaException;

    void releaseModel(IModelBean model, String name);

    void releaseModel(IModelBean model);

    void clear(String key);

    IState createNewState();

    IState applyPicks(IModelBean item, Map picks, boolean usingXmlPicks) throws SelnoliaException;

    IRuleFirer fireRules(IModelBean model, IState state) throws SelnoliaException;

    void applyEntitlementAndPrice(IModelBean item, IPricingCache prices) throws SelnoliaException;

    /**
     * Both overloads answer with an IPricingCache for the model, partner type and currency; they
     * differ only in whether the extra input is a long id or a container of line items.
     */
    IPricingCache retrievePrices(IModelBean model, String partnerType, String currency, long id) throws SelnoliaException;

    IPricingCache retrievePrices(IModelBean model, String partnerType, String currency, ILineItemContainer items) throws SelnoliaException;

    void computePrice(IModelBean modelBean, long configurationID) throws SelnoliaException;

    double getLeadTime();

    double getTotalPrice();

    ArrayList getTotalAuxPrice();

    ILineItemContainer buildBom(IModelBean model, IState state, long originalId) throws SelnoliaException;

    ILineItemContainer buildContainer(String modelName);

    void fillPricesClearFlags(ILineItemContainer order, ILineItemContainer maint);

    ArrayList getFilteredProperties(IState state, Map propertyNames);

    Vector getPublicFunctionNames() throws SelnoliaException;

    Vector getControlHandlers();

    /**
     * The validate overloads take the configuration as a line item container or an XML string,
     * together with log and property lists supplied by the caller; the longest also takes a
     * currency and a vertical.
     */
    ILineItemContainer validate(ILineItemContainer configuration, ArrayList log, ArrayList properties);

    ILineItemContainer validate(String xml, ArrayList log, ArrayList properties);

    ILineItemContainer validate(IState ioState, ILineItemContainer config, ArrayList log, ArrayList retProps);

    ILineItemContainer validate(IState ioState, ILineItemContainer config, ArrayList log, ArrayList retProps, String currency, String vertical);
}
