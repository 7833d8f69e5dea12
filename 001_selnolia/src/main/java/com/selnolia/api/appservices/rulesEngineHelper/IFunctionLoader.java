package com.selnolia.api.appservices.rulesEngineHelper;

import java.util.HashMap;

/**
 * Loads the rule function handlers (name to IRuleFunctionHandler) of the current storefront.
 */
public interface IFunctionLoader {

    HashMap getFunctionHandlers();

    /**
     * @param location the handler set to load; null for the configurator's set
     */
    HashMap getFunctionHandlers(String location);
}
