package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;

/**
 * Gives a model handed out by the configurator its standard picks: the model and the option
 * classes right under it have quantity 1, and so does an unpicked default item under a selected
 * parent.
 */
public class SetStandardPicks extends WalkModel {

    public SetStandardPicks(IModelBean model) {
        super(model);
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        if (item.getQuantity() == 0) {
            if (getModelDepth() <= 1) {
                item.setQuantity(1);
            } else if (item.getIsDefaultItem() && getParent().getIsSelected()) {
                item.setQuantity(1);
            }
        }
        return 0;
    }
}
