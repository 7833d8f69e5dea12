package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizModelSubGroup;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A model of the model group tree together with the root item of one of its versions: the
 * latest, or the one asked for.
 */
public class BizModelSubGroup extends BizCmgtElement implements IBizModelSubGroup {

    private static final Logger log = LogManager.getLogger(BizModelSubGroup.class);

    private IBizModel m_model;
    private IBizItem m_rootItem;

    /**
     * The model modelKey under parentKey, with the root item of its latest version. The parent is
     * the one the model records.
     */
    public BizModelSubGroup(Long modelKey, Long parentKey) throws ICCException {
        m_model = (IBizModel)OMWrapper.getObject(IBizModel.class, modelKey);
        m_rootItem = (IBizItem)m_model.getRootItem();
    }

    /**
     * The model modelKey under parentKey, with the root item of its version versionKey.
     */
    public BizModelSubGroup(Long modelKey, Long parentKey, Long versionKey) throws ICCException {
        m_model = (IBizModel)OMWrapper.getObject(IBizModel.class, modelKey);
        IBizVersion version = (IBizVersion)OMWrapper.getObject(IBizVersion.class, versionKey);
        m_rootItem = (IBizItem)version.getRootItem();
    }

    public int getElementType() { return 14; }

    public Long getId() { return m_model.getId(); }

    public Long getModelKey() { return m_model.getId(); }

    /**
     * The root item's id, or null when the version has no items.
     */
    public Long getItemKey() {
        return m_rootItem == null ? null : m_rootItem.getId();
    }

    /**
     * Creates a model under parentId, named destName when bUseDestName is set and else named as
     * this one, with a version 0 and a root item copied from this one's root item. The model's
     * structure is not copied here.
     */
    public IBizModelSubGroup clone(Long parentId, String destName, boolean bUseDestName, Hashtable conflicts)
            throws ICCException {
        String cloneName = bUseDestName ? destName : m_model.getName();
        IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class);
        model.setName(cloneName);
        model.setDescription(m_model.getDescription());
        model.setModelType(m_model.getType());
        model.setParentId(parentId);
        model.create();

        IBizVersion version = (IBizVersion)OMWrapper.getObject(IBizVersion.class);
        version.setModelID(model.getId());
        version.setVersionNo(new Long(0));
        version.create();

        if (m_rootItem != null) {
            IBizItem root = (IBizItem)OMWrapper.getObject(IBizItem.class);
            root.setParentId(new Long(-1));
            root.setVersionId(version.getId());
            root.setItemType(m_rootItem.getItemType());
            root.setItemName(cloneName);
            root.setItemDescription(m_rootItem.getItemDescription());
            root.setSKU(m_rootItem.getSKU());
            root.setItemRatio(m_rootItem.getItemRatio());
            if (m_rootItem.getStartDate() != null) root.setStartDate(m_rootItem.getStartDate());
            if (m_rootItem.getEndDate() != null) root.setEndDate(m_rootItem.getEndDate());
            root.setSequenceNumber(m_rootItem.getSequenceNumber());
            root.create();
        }
        log.debug("Model " + m_model.getName() + " copied to " + cloneName + " under " + parentId);

        return new BizModelSubGroup(model.getId(), parentId, version.getId());
    }

    /**
     * Records in conflicts what copying this model to destMGM would clash with; properties, lists
     * and rules are the definitions the copy brings along.
     */
    public void findConflicts(IBizModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists,
            ArrayList rules, Hashtable conflicts) throws ICCException {
        if (m_rootItem != null) {
            m_rootItem.findConflicts(destMGM, properties, lists, rules, conflicts);
        }
    }
}
