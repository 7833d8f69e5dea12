package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.apps.configurator.model.ConfigValue;

import java.util.ArrayList;

/**
 * sum(prop): the sum over the state of the property's numeric values, each times its item's
 * quantity; null when the state has no numeric value of the property.
 */
public class SumFunctionHandler extends AbstractRuleFunctionHandler {

    public String getFuncName() {
        return "sum";
    }

    public int getType() {
        return 1;
    }

    public IValue handle(IState state, String prop) {
        ArrayList entries = state.buildMatchingEntriesList(prop);
        double sum = 0.0;
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            IStateEntry se = (IStateEntry) entries.get(i);
            if (se.getValue() instanceof Number) {
                sum += se.doubleValue() * se.getCount();
                found = true;
            }
        }
        return found ? new ConfigValue(new Double(sum), 1) : null;
    }
}
