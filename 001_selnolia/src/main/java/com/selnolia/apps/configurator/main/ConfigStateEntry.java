package com.selnolia.apps.configurator.main;

import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.RuleEngineStateEntry;

/**
 * A state entry of the configurator: a property of the item at the given full name.
 */
public class ConfigStateEntry extends RuleEngineStateEntry {

    public ConfigStateEntry(String path, IProperty property) {
        super(path, property);
    }

    public ConfigStateEntry(String path, IProperty property, int count) {
        super(path, property, count);
    }
}
