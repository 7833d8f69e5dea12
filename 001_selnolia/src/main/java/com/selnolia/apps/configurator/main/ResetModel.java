package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;

/**
 * Clears what a configuration left on a model before it goes back to the cache: the rules'
 * fired marks and state, and the model's messages and error flag.
 */
public class ResetModel extends WalkModel {

    public ResetModel(IModelBean model) {
        super(model);
    }

    public int onStartTraversal(IItemBean root) throws SelnoliaException {
        IModelBean model = (IModelBean) root;
        model.getMessages().clear();
        model.setHasErrors(false);
        return 0;
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        ArrayList rules = item.getRulesList();
        for (int i = 0; rules != null && i < rules.size(); i++) {
            IRule rule = (IRule) rules.get(i);
            rule.setHasFired(false);
            rule.setState(null);
        }
        return 0;
    }
}
