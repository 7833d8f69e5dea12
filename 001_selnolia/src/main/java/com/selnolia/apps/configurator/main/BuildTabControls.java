package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts a model's option classes into its tabs. The tabs are the model's "_modelTabs" list (with
 * "_modelTabsText" as guiding texts); tab i holds the option classes named in "_tabMembers" + i,
 * by full name or by the path below the model. A model without tabs gets one tab, named after
 * the model, holding every option class.
 */
public class BuildTabControls extends WalkModel {

    private ArrayList m_tabs = new ArrayList();
    private HashMap m_tabMap = new HashMap();
    private ArrayList m_members = new ArrayList();

    public BuildTabControls(IModelBean model) {
        super(model);
    }

    public int onStartTraversal(IItemBean root) throws SelnoliaException {
        m_tabs.clear();
        m_tabMap.clear();
        m_members.clear();
        IListType names = root.getListProperty("_modelTabs");
        IListType texts = root.getListProperty("_modelTabsText");
        if (names == null || names.size() == 0) {
            addTab(new Tab(root.getName(), root.getDescription()), null);
        } else {
            List values = names.getValues();
            List textValues = texts == null ? null : texts.getValues();
            for (int i = 0; i < values.size(); i++) {
                String text = textValues != null && i < textValues.size() ? (String) textValues.get(i) : null;
                IListType members = root.getListProperty("_tabMembers" + i);
                addTab(new Tab((String) values.get(i), text), members == null ? new ArrayList() : members.getValues());
            }
        }
        return 0;
    }

    private void addTab(Tab tab, List members) {
        m_tabs.add(tab);
        m_tabMap.put(tab.getName(), tab);
        m_members.add(members);
    }

    public int onOptionClass(IOptionClassBean oc) throws SelnoliaException {
        String fullName = oc.getFullName();
        String rootName = getRoot().getFullName();
        String relative = fullName.startsWith(rootName + ".") ? fullName.substring(rootName.length() + 1) : fullName;
        for (int i = 0; i < m_tabs.size(); i++) {
            List members = (List) m_members.get(i);
            if (members == null || members.contains(fullName) || members.contains(relative)) {
                ((Tab) m_tabs.get(i)).getControls().add(oc);
            }
        }
        return 0;
    }

    public ArrayList getTabs() {
        return m_tabs;
    }

    /**
     * Tab name to tab.
     */
    public Map getTabMap() {
        return m_tabMap;
    }
}
