package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Numbers a model's items in walk order (the root is 0) and fills the model's lookup maps: id to
 * parent, id to item, full name to item, SKU to items, item key to items and property name to the
 * ids of the items holding it.
 */
public class MakeObjectMaps extends WalkModel {

    private ModelBean m_model;
    private HashMap m_parentMap;
    private HashMap m_itemMap;
    private HashMap m_nameMap;
    private HashMap m_skuMap;
    private HashMap m_itemKeyMap;
    private HashMap m_propertyUsageMap;
    private int m_nextId = 0;
    private int m_maxId = 0;

    public MakeObjectMaps(ModelBean root, ModelBean model, HashMap parentMap, HashMap itemMap, HashMap nameMap,
                          HashMap skuMap, HashMap itemKeyMap, HashMap propertyUsageMap) {
        super(root);
        m_model = model;
        m_parentMap = parentMap;
        m_itemMap = itemMap;
        m_nameMap = nameMap;
        m_skuMap = skuMap;
        m_itemKeyMap = itemKeyMap;
        m_propertyUsageMap = propertyUsageMap;
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        int id = m_nextId++;
        item.setId(id);
        m_maxId = id;
        Integer key = new Integer(id);
        m_itemMap.put(key, item);
        if (id != 0) {
            m_parentMap.put(key, getParent());
        }
        m_nameMap.put(item.getFullName(), item);
        String sku = item.getSKU();
        if (sku != null && sku.trim().length() > 0) {
            addTo(m_skuMap, sku, item);
        }
        addTo(m_itemKeyMap, Integer.toString(item.getItemKey()), item);
        Iterator names = item.getProperties().keySet().iterator();
        while (names.hasNext()) {
            addTo(m_propertyUsageMap, names.next(), key);
        }
        return 0;
    }

    private static void addTo(HashMap map, Object key, Object value) {
        ArrayList list = (ArrayList) map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * The highest id given out.
     */
    public int getCurrentMaxId() {
        return m_maxId;
    }
}
