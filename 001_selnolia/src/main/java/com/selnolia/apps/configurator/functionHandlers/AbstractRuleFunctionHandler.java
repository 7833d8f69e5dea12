package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.appservices.rulesEngine.IRuleFunctionHandler;

/**
 * Base of the configurator's rule functions; they are public (usable in modelers' rules) unless
 * a handler says otherwise.
 */
public abstract class AbstractRuleFunctionHandler implements IRuleFunctionHandler {

    public boolean isPublicHandler() {
        return true;
    }

    /**
     * The type code of the function's result: 1 number, 2 list.
     */
    public abstract int getType();
}
