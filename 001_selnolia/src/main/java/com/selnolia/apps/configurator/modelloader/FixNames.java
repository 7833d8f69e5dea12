package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.bean.ModelBean;

/**
 * Gives every item of a parsed model its full name: the root keeps its name, an item below it
 * gets its parent's full name, a dot and its own name. Items taken over from sub-assemblies are
 * renamed this way.
 */
public class FixNames extends WalkModel {

    public FixNames(ModelBean model) {
        super(model);
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        if (getModelDepth() == 0) {
            item.setFullName(item.getName());
        } else {
            item.setFullName(getParent().getFullName() + "." + item.getName());
        }
        return 0;
    }
}
