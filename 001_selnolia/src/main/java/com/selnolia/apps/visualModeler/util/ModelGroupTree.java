package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The model group tree, cached: for each model group read so far, the ids of its child model
 * groups. Models are read from the database on every call, since they change more often.
 */
public class ModelGroupTree {

    private static final Logger log = LogManager.getLogger(ModelGroupTree.class);

    /**
     * Model group id to the ids (Long) of its child model groups.
     */
    private static HashMap s_childGroups = new HashMap();

    /**
     * The root items (IBizItem) of the latest versions of the models in the model group mgId and
     * in the groups below it, group by group.
     */
    public static ArrayList getLatestVersionsOfModelGroupsChildren(Long mgId) throws ICCException {
        ArrayList result = new ArrayList();
        addLatestVersions(mgId, result);
        return result;
    }

    /**
     * Records a newly created model group under its parent, when the parent's children are
     * cached.
     */
    public static synchronized void insertModelGroup(Long mgId, Long parentId) {
        ArrayList children = (ArrayList)s_childGroups.get(parentId);
        if (children != null && !children.contains(mgId)) {
            children.add(mgId);
        }
    }

    private static void addLatestVersions(Long mgId, ArrayList result) throws ICCException {
        IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, mgId);
        ArrayList models = mg.getModelsAndSubassemblies();
        for (int i = 0; i < models.size(); i++) {
            IBizModel model = (IBizModel)models.get(i);
            if (model.getRootItem() != null) {
                result.add(model.getRootItem());
            }
        }
        ArrayList children = getChildGroups(mg);
        for (int i = 0; i < children.size(); i++) {
            addLatestVersions((Long)children.get(i), result);
        }
    }

    private static synchronized ArrayList getChildGroups(IBizModelGroup mg) throws ICCException {
        ArrayList ids = (ArrayList)s_childGroups.get(mg.getId());
        if (ids == null) {
            ids = new ArrayList();
            ArrayList children = mg.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ids.add(((IBizModelGroup)children.get(i)).getId());
            }
            s_childGroups.put(mg.getId(), ids);
            log.debug("Cached " + ids.size() + " child groups of model group " + mg.getId());
        }
        return new ArrayList(ids);
    }
}
