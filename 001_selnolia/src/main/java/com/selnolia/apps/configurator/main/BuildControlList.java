/*
 * Walks the model and keeps each option class whose getIsViewable is true, in the order the walk
 * visits them.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;

/**
 * Lists a model's viewable option classes (its controls) in model order.
 */
public class BuildControlList extends WalkModel {

    private ArrayList m_controls = new ArrayList();

    public BuildControlList(IModelBean model) {
        super(model);
    }

    public int onOptionClass(IOptionClassBean oc) throws SelnoliaException {
        if (oc.getIsViewable()) {
            m_controls.add(oc);
        }
        return 0;
    }

    /**
     * Returns the live list, which holds only the option classes the walk has reached so far.
     */
    public ArrayList getControlList() {
        return m_controls;
    }
}
