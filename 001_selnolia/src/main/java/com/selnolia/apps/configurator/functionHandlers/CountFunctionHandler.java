package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.apps.configurator.model.ConfigValue;

import java.util.ArrayList;

/**
 * count(prop): how many of the property there are in the state, each entry counted as often as
 * its item's quantity.
 */
public class CountFunctionHandler extends AbstractRuleFunctionHandler {

    public String getFuncName() {
        return "count";
    }

    public int getType() {
        return 1;
    }

    public IValue handle(IState state, String prop) {
        ArrayList entries = state.buildMatchingEntriesList(prop);
        int count = 0;
        for (int i = 0; i < entries.size(); i++) {
            count += ((IStateEntry) entries.get(i)).getCount();
        }
        return new ConfigValue(new Double(count), 1);
    }
}
