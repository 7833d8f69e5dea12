package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies the definitions (lists, properties, rules) of a model group to another one and keeps
 * the cached model group tree up to date.
 */
public class CopyUtility {

    private static final Logger log = LogManager.getLogger(CopyUtility.class);

    /**
     * Item type names by item type code, for the messages of a copy.
     */
    private static final String[] ITEM_TYPE_TEXT = {
        "Model", "Option Class Subassembly", "Option Item Subassembly", "Option Class", "Option Item",
        "Model Subassembly Reference", "Option Class Subassembly Reference", "Option Item Subassembly Reference"
    };

    private static CopyUtility s_instance = new CopyUtility();

    private CopyUtility() {
    }

    public static CopyUtility getInstance() {
        return s_instance;
    }

    /**
     * The name of an item type, or the code itself when unknown.
     */
    public String getItemType(Long type) {
        if (type == null || type.intValue() < 0 || type.intValue() >= ITEM_TYPE_TEXT.length) {
            return String.valueOf(type);
        }
        return ITEM_TYPE_TEXT[type.intValue()];
    }

    /**
     * Adds a newly created model group to the cached model group tree.
     */
    public void insertModelGroupIntoCachedMGTree(IBizModelGroup mg) {
        ModelGroupTree.insertModelGroup(mg.getId(), mg.getParentId());
    }

    /**
     * Copies the lists (IBizConfigList) with their values to the model group destId; the copies
     * are added to copies.
     */
    public void copyLists(ArrayList lists, Long destId, ArrayList copies, Hashtable conflicts) throws ICCException {
        for (int i = 0; i < lists.size(); i++) {
            IBizConfigList list = (IBizConfigList)lists.get(i);
            copies.add(list.clone(destId));
        }
        log.debug(lists.size() + " lists copied to " + destId);
    }

    /**
     * Copies the properties (IBizProperty) to the model group destId; listsInScope are the lists
     * the destination sees, so a list property's list is copied only when none of its name is in
     * scope. The copies are added to copies.
     */
    public void copyProperties(ArrayList properties, Long destId, ArrayList listsInScope, ArrayList copies,
            Hashtable conflicts) throws ICCException {
        for (int i = 0; i < properties.size(); i++) {
            IBizProperty p = (IBizProperty)properties.get(i);
            copies.add(p.clone(destId, listsInScope));
        }
        log.debug(properties.size() + " properties copied to " + destId);
    }

    /**
     * Copies the rules (IBizRule) with their fragments, actions and firing phases to the model
     * group destId. The copies are added to copies.
     */
    public void copyRules(ArrayList rules, Long destId, ArrayList copies, Hashtable conflicts) throws ICCException {
        for (int i = 0; i < rules.size(); i++) {
            IBizRule r = (IBizRule)rules.get(i);
            copies.add(r.clone(destId));
        }
        log.debug(rules.size() + " rules copied to " + destId);
    }
}
