package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.exception.SelnoliaException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects every property of a model's items under "item full name.property name", so that two
 * models can be compared property by property.
 */
public class BuildModelProps extends WalkModel {

    private HashMap m_props = new HashMap();

    public BuildModelProps(ConfigCache cache, IModelBean model) {
        super(model);
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        IPropertyList props = item.getProperties();
        Iterator names = props.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            m_props.put(item.getFullName() + "." + name, props.get(name));
        }
        return 0;
    }

    public Map getProps() {
        return m_props;
    }
}
