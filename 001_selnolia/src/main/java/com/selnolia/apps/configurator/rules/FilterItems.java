package com.selnolia.apps.configurator.rules;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hides the items below an item whose item keys are in the filtered list; a hidden item that was
 * picked is named in the rule's log.
 */
public class FilterItems extends WalkModel {

    private AbstractConfigRule m_rule;
    private ArrayList m_filteredItems;
    private String m_picks;

    /**
     * @param picks the names of the current picks, joined by " \n"
     */
    public FilterItems(AbstractConfigRule rule, IItemBean item, ArrayList filteredItems, String picks) {
        super(item);
        m_rule = rule;
        m_filteredItems = filteredItems;
        m_picks = picks == null ? "" : picks;
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        if (getModelDepth() > 0 && m_filteredItems.contains(Integer.toString(item.getItemKey()))) {
            item.setIsViewable(false);
            if (m_rule.getState() != null && m_rule.getState().getLog() != null) {
                boolean picked = Arrays.asList(m_picks.split(" \n")).contains(item.getName());
                m_rule.getState().log("          filtering out '" + item.getFullName() + "'" + (picked ? " (picked)" : ""));
            }
        }
        return 0;
    }
}
