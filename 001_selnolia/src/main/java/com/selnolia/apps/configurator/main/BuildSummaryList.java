package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;

/**
 * Lists the selected option items of a model in model order: the summary of the configuration.
 */
public class BuildSummaryList extends WalkModel {

    private ArrayList m_items = new ArrayList();

    public BuildSummaryList(IModelBean model) {
        super(model);
    }

    public int onOptionItem(IOptionItemBean oi) throws SelnoliaException {
        if (oi.getIsSelected() && getParent().getIsSelected()) {
            m_items.add(oi);
        }
        return 0;
    }

    public ArrayList getSummaryList() {
        return m_items;
    }
}
