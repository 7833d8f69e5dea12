package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.ConfigLog;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rules engine state of one configuration: the properties of the picked items by their full
 * names, with the model they belong to. A name starting with "*." is taken from the model root and
 * one starting with "." from the current item; its log holds ConfigLog entries.
 */
public class ConfigState extends RuleEngineState {

    private static final Logger log = LogManager.getLogger(ConfigState.class);

    private IModelBean m_model = null;

    public ConfigState() {
    }

    public ConfigState(IModelBean model) {
        m_model = model;
    }

    public IModelBean getModel() {
        return m_model;
    }

    public void setModel(IModelBean model) {
        m_model = model;
    }

    public void add(String path, IProperty property, int count) {
        m_properties.add(new ConfigStateEntry(path, property, count));
    }

    /**
     * Resolves "*.x" against the model's full name and ".x" against the current item's full name.
     */
    protected String resolveName(String name) {
        if (name == null) {
            return null;
        }
        if (name.startsWith("*.") && m_model != null) {
            return m_model.getFullName() + name.substring(1);
        }
        if (name.startsWith(".") && m_currentObject instanceof IItemBean) {
            return ((IItemBean) m_currentObject).getFullName() + name;
        }
        return name;
    }

    public IStateEntry getStateEntry(String fullName) {
        return super.getStateEntry(resolveName(fullName));
    }

    public ArrayList buildMatchingEntriesList(String name) {
        return super.buildMatchingEntriesList(resolveName(name));
    }

    public void log(String message) {
        if (m_log != null) {
            m_log.add(new ConfigLog(message));
        }
    }

    /**
     * The entries of the model's output properties whose type is the declared one; empty when
     * the model declares none.
     */
    public ArrayList getOutputProperties() {
        ArrayList ret = new ArrayList();
        Map outputs = m_model == null ? null : m_model.getOutputProperties();
        if (outputs == null) {
            return ret;
        }
        Iterator names = outputs.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            int type = ((Integer) outputs.get(name)).intValue();
            ArrayList entries = buildMatchingEntriesList(name);
            for (int i = 0; i < entries.size(); i++) {
                IStateEntry se = (IStateEntry) entries.get(i);
                if (se.getType() == type) {
                    ret.add(se);
                }
            }
        }
        return ret;
    }
}
