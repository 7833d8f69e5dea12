/*
 * Reads the full names of the picked items from the state's list property "model._pickItems" and
 * finds the item named by the argument. It keeps the picks whose names lie below that item and
 * turns each into its item key. The state must be a ConfigState, since the model is taken from it.
 */
package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.model.ConfigValue;
import com.selnolia.appservices.rulesEngine.ListType;

import java.util.List;

/**
 * picks(item): the item keys of the picked items below the named item (of every picked item when
 * the name is empty or names no item), as a list; null when nothing is picked.
 */
public class PicksFunctionHandler extends AbstractRuleFunctionHandler {

    public String getFuncName() {
        return "picks";
    }

    public int getType() {
        return 2;
    }

    public IValue handle(IState state, String prop) {
        try {
            IListType picks = state.getListProperty("model._pickItems");
            if (picks == null) {
                return null;
            }
            IModelBean model = ((ConfigState) state).getModel();
            // The trimmed name is tried first as a full name, then relative to the current item.
            // With current item "M.A" and argument "B", the tries are "B" and then "M.A.B".
            IItemBean below = prop == null || prop.trim().length() == 0 ? null : model.getObject(prop.trim());
            if (below == null && prop != null && prop.trim().length() > 0 && state.getCurrentObject() instanceof IItemBean) {
                below = model.getObject(((IItemBean) state.getCurrentObject()).getFullName() + "." + prop.trim());
            }
            ListType ret = new ListType("picks", null);
            List names = picks.getValues();
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                // The trailing dot keeps "M.A.B.x" but drops "M.A.BC" and "M.A.B" itself.
                if (below == null || name.startsWith(below.getFullName() + ".")) {
                    IItemBean item = model.getObject(name);
                    // Picked names that name no item are skipped.
                    if (item != null) {
                        ret.addListValue(Integer.toString(item.getItemKey()));
                    }
                }
            }
            return ret.size() == 0 ? null : new ConfigValue(ret, 2);
        } catch (BadTypeException e) {
            return null;
        } catch (SelnoliaException e) {
            return null;
        }
    }
}
