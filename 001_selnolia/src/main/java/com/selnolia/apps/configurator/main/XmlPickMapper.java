/*
 * Turns a saved configuration into picks on its model. The string form is parsed into line items
 * by the object manager's IConfiguredItem, and the model is looked up by the configuration's model
 * name. Each line is matched to an item by full name. A matched line adds its quantity under the
 * item's id, its entered value under "uev" plus the id, and its commerce key under the full name.
 * Results are kept in fields that the getters read after a parse.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IXmlPickMapper;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps the lines of a saved configuration onto the items of its model (a line's full name is
 * its item's full name): each line becomes a pick of its quantity, and its entered value a "uev"
 * pick. Lines the model no longer has are reported as punch-in errors.
 */
public class XmlPickMapper implements IXmlPickMapper {

    private static final Logger log = LogManager.getLogger(XmlPickMapper.class);

    private ILineItemContainer m_items = null;
    private IModelBean m_model = null;
    private String m_modelName = null;
    /**
     * Item id as a string mapped to an Integer quantity, and "uev" plus the id mapped to the
     * entered string.
     */
    private HashMap m_picks = new HashMap();
    private HashMap m_commerceKeys = new HashMap();
    /**
     * Stays null when every line fits the model, so the getter returns null rather than an empty
     * list.
     */
    private ArrayList m_errors = null;

    public IModelBean parse(String xml) throws SelnoliaException {
        IConfiguredItem parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
        ILineItemContainer items = parser.parse(xml);
        // A null result from the line item parser means the string is not a configuration. The
        // full XML goes into the exception message.
        if (items == null) {
            throw new SelnoliaException("Not a configuration: " + xml);
        }
        return parse(items);
    }

    public IModelBean parse(ILineItemContainer items) throws SelnoliaException {
        IConfigurator configurator = (IConfigurator) OMWrapper.getObject(IConfigurator.class);
        m_items = items;
        m_modelName = items.getModelName();
        // Each parse starts with fresh maps and no errors, so results from an earlier parse on
        // this instance are not carried over.
        m_picks = new HashMap();
        m_commerceKeys = new HashMap();
        m_errors = null;
        m_model = configurator.getModel(m_modelName);
        if (m_model == null) {
            throw new SelnoliaException("No model " + m_modelName);
        }
        ArrayList lines = items.getAllLineItems();
        for (int i = 0; i < lines.size(); i++) {
            ILineItem line = (ILineItem) lines.get(i);
            String fullName = line.getFullName();
            // A line whose full name the model lacks is recorded and skipped, so it adds no pick
            // or commerce key.
            IItemBean item = m_model.getObject(fullName);
            if (item == null) {
                if (m_errors == null) {
                    m_errors = new ArrayList();
                }
                // Example: full name "A.X" with sku "S1" gives "'A.X' (S1) is not in model M".
                // Without a sku, the parenthesized part is left out.
                m_errors.add("'" + fullName + "'" + (line.getSku() == null ? "" : " (" + line.getSku() + ")")
                             + " is not in model " + m_modelName);
                continue;
            }
            // Example: item id 42, quantity 2 and value "red" give "42" → 2 and "uev42" → "red".
            // If two lines share a full name, the later one overwrites the earlier.
            m_picks.put(Integer.toString(item.getId()), new Integer(line.getQuantity()));
            // An empty or null value adds no "uev" entry.
            if (line.getValue() != null && line.getValue().length() > 0) {
                m_picks.put("uev" + item.getId(), line.getValue());
            }
            if (line.getCommerceItemKey() != null) {
                m_commerceKeys.put(fullName, line.getCommerceItemKey());
            }
        }
        // Unfitting lines are only logged and returned. The model is still returned for the lines
        // that fit.
        if (m_errors != null) {
            log.warn("Configuration of " + m_modelName + " does not fit its model: " + m_errors);
        }
        return m_model;
    }

    public IModelBean getModel() {
        return m_model;
    }

    public String getModelName() {
        return m_modelName;
    }

    public Map getPicks() {
        return m_picks;
    }

    public ILineItemContainer getItems() {
        return m_items;
    }

    public Map getCommerceKeyMap() {
        return m_commerceKeys;
    }

    /**
     * Null after a parse in which every line matched.
     */
    public ArrayList getPunchinPickErrors() {
        return m_errors;
    }
}
