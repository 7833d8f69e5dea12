package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The objects of the database that an import file would overwrite: properties of another type,
 * lists, rules, models and subassemblies with the same names.
 */
public class ImportConflictInfo {

    private static final Logger log = LogManager.getLogger(ImportConflictInfo.class);

    private ArrayList m_props = new ArrayList();
    private ArrayList m_lists = new ArrayList();
    private ArrayList m_rules = new ArrayList();
    private ArrayList m_models = new ArrayList();
    private ArrayList m_subassemblies = new ArrayList();

    /**
     * A property of the database whose type differs from the type in the file.
     */
    public void addPropConflict(IBizProperty prop, String sourceType) {
        log.debug("Property \"" + prop.getName() + "\" conflicts: import type " + sourceType);
        m_props.add(prop);
    }

    public void addListConflict(IBizConfigList list) {
        m_lists.add(list);
    }

    public void addRuleConflict(IBizRule rule) {
        m_rules.add(rule);
    }

    /**
     * A model of the file that exists already. A subassembly (model type other than 1) is kept
     * apart from the models.
     */
    public void addModelConflict(IBizModel model) {
        if (model.getType() != null && model.getType().intValue() != 1) {
            m_subassemblies.add(model);
        } else {
            m_models.add(model);
        }
    }

    public ArrayList getConflictingProps() {
        return m_props;
    }

    public ArrayList getConflictingLists() {
        return m_lists;
    }

    public ArrayList getConflictingRules() {
        return m_rules;
    }

    public ArrayList getConflictingModels() {
        return m_models;
    }

    public ArrayList getConflictingSubassemblies() {
        return m_subassemblies;
    }
}
