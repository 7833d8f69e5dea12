package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizModelSubGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IPresConfigList;
import com.selnolia.api.apps.visualModeler.IPresModel;
import com.selnolia.api.apps.visualModeler.IPresModelGroup;
import com.selnolia.api.apps.visualModeler.IPresModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.apps.visualModeler.IPresRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.ConfigListBean;
import com.selnolia.bean.simple.ConfigListListBean;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.IAccModelGroupsAndModels;
import com.selnolia.bean.simple.IRdConfigRuleList;
import com.selnolia.bean.simple.IRdModelGroupsAndModels;
import com.selnolia.bean.simple.IRdPropertyList;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.ModelGroupsAndModelsBean;
import com.selnolia.bean.simple.ModelGroupsAndModelsListBean;
import com.selnolia.bean.simple.ModelGroupsBean;
import com.selnolia.bean.simple.ModelGroupsListBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesListBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class describes a model_groups_and_models.
 */
public class BizModelGroupsAndModels extends BizCmgtElement implements IBizModelGroupsAndModels {
    private static final Logger log = LogManager.getLogger(BizModelGroupsAndModels.class);

    /**
     * Creates an empty instance.
     */
    public BizModelGroupsAndModels() throws ICCException {
        childGroups = null;
        models = null;
        rules = null;
        lists = null;
        propDefs = null;
        propsInScope = null;
        rulesInScope = null;
        listsInScope = null;
    }

    /**
      @param id the value for ModelKey in table model_groups_and_models
    */
    public BizModelGroupsAndModels(Long id) throws ICCException {
        childGroups = null;
        models = null;
        rules = null;
        lists = null;
        propDefs = null;
        propsInScope = null;
        rulesInScope = null;
        listsInScope = null;
        // The result of load is not checked; with an id of zero or less the instance stays
        // unloaded.
        this.load(id);
    }

    /**
      @param name the value for the Name field in table model_groups_and_models
      @param description the value for the Description field in table model_groups_and_models
      @param parentId the value for the ParentKey field in table model_groups_and_models
    */
    public BizModelGroupsAndModels (String name, String description, Long parentId) throws ICCException {
        // modelsBean is created by its field initializer, which runs before this body, so it can
        // be filled here. ModelType 0 is the type treated as a model group elsewhere in this
        // class.
        modelsBean.setName(name);
        modelsBean.setDescription(description);
        modelsBean.setParentKey(parentId);
        modelsBean.setModelType(new Long(0L));
        // The record is persisted as soon as the object is built; the cache fields are cleared
        // afterwards.
        this.create();
        childGroups = null;
        models = null;
        rules = null;
        lists = null;
        propDefs = null;
        propsInScope = null;
        rulesInScope = null;
        listsInScope = null;
    }

    /** Retrieves the ModelGroupsAndModels record in the database that represents this BizModelGroupsAndModels object.
     * @see BizCmgtElement#create
     * @see BizCmgtElement#remove
    */
    public int load(Long id) throws ICCException {
        // An id of zero or less returns -1 without touching the bean or the caches. A null id
        // fails on unboxing.
        if (id > 0) {
            modelsBean.setModelKey(id);
            try {
                DataContext dc = new DataContext();
                dc.setMaxResults(-1);
                modelsBean.restore(dc, null);
                // The caches belong to whatever record was loaded before. They are cleared only
                // after a successful restore and are rebuilt on next use.
                childGroups = null;
                models = null;
                rules = null;
                lists = null;
                propDefs = null;
                propsInScope = null;
                rulesInScope = null;
                listsInScope = null;
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }

            return 0;
        } else {
            return -1;
        }
    }

    /** Updates the ModelGroupsAndModels record in the database that represents this BizModelGroupsAndModels object.
     * @see BizCmgtElement#create
     * @see BizCmgtElement#remove
     * @see BizCmgtElement#load
     */
    public int update() throws ICCException {
        DataContext dc = new DataContext();
        modelsBean.persist(dc);
        return 0;
    }


    /** Puts a new ModelGroupsAndModels record in the database that represents this BizModelGroupsAndModels object.
     * @see BizCmgtElement#update
     * @see BizCmgtElement#remove
     * @see BizCmgtElement#load
    */
    public int create () throws ICCException {
        DataContext dc = new DataContext();
        modelsBean.persist(dc);
        return 0;
    }

     /** Deletes the ModelGroupsAndModels record in the database that represents this BizModelGroupsAndModels object.
     * @see BizCmgtElement#create
     * @see BizCmgtElement#update
     * @see BizCmgtElement#load
     */
    public int remove() throws ICCException {
        // When okToDelete reports dependents, nothing is deleted and the caller gets -1.
        if(okToDelete()) {
            // delete the properties
            ArrayList props = getProperties();
            Iterator i = props.iterator();
            while (i.hasNext()) {
                IBizProperty p = (IBizProperty)i.next();
                p.remove();
            }
            // delete the rules
            ArrayList rules = getRules();
            Iterator j = rules.iterator();
            while (j.hasNext()) {
                IBizRule r = (IBizRule)j.next();
                r.remove();
            }
            // delete the lists
            ArrayList lists = getLists();
            Iterator k = lists.iterator();
            while (k.hasNext()) {
                IBizConfigList l = (IBizConfigList)k.next();
                l.remove();
            }
            // mark this groups and model element for deletion
            modelsBean.erase();
            DataContext dc = new DataContext();
            modelsBean.persist(dc);
            // After deletion this object holds a fresh, empty bean, so getId and the other
            // accessors no longer return the deleted record's values.
            modelsBean = (ModelGroupsAndModelsBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsBean");

            return 0;
        } else {
            return -1;
        }
    }

    /**
     * @return int
     */
    public int getElementType() {
        return 1;
    }

    public Long getId() {
        return modelsBean.getModelKey();
    }

    public Long getParentId() {
        return modelsBean.getParentKey();
    }

    public Long getType() {
        return modelsBean.getModelType();
    }

    public String getName() {
        return modelsBean.getName();
    }

    public String getDescription() {
        return modelsBean.getDescription();
    }

    public IRdModelGroupsAndModels getModelGroupsAndModelsBean() {
        return modelsBean;
    }

    /**
      * Returns a list of this model group's ModelGroups children. This is
      * the "model children only" view.
      * @return ArrayList of IBizModelGroup
    */
    public ArrayList getChildren() throws ICCException {
        if (childGroups != null) {
            return childGroups;
        }
        ModelGroupsListBean modelGroups = (ModelGroupsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        modelGroups.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelsBean.getModelKey()));

        ListIterator li = modelGroups.getIterator();

        childGroups = new ArrayList();
        while (li.hasNext()) {
            ModelGroupsBean mgBean = (ModelGroupsBean)li.next();
            IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
            mg.setModelGroupBean(mgBean);
            childGroups.add(mg);
        }

        return childGroups;
    }

    /**
     * Loads the children on first use. An index outside the list throws IndexOutOfBoundsException.
     */
    public IPresModelGroup getChildren(int index) throws ICCException {
        if (childGroups == null) {
            getChildren();
        }

        return (IPresModelGroup)childGroups.get(index);
    }

    /**
     * Reports 0 until the children have been loaded by getChildren or getChildren(int), and never
     * triggers a load itself. The other size methods follow the same rule.
     */
    public int getChildrenSize() {
        if (childGroups != null) {
            return childGroups.size();
        }
        return 0;
    }

    /**
     * Queries ModelType against 0 and 1 together with ParentKey -1, the parent key that getPath
     * and canCopy treat as the top of the hierarchy. The result wraps a single bean rather than a
     * list.
     */
    public IPresModelGroupsAndModels getMGModelsRoot() throws ICCException {
        // A fresh database has no root yet: the model group makes it (with its standard properties).
        ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
        ModelGroupsAndModelsBean mgmb = (ModelGroupsAndModelsBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsBean");
        List values = new ArrayList();
        values.add((new Long(0L)).toString());
        values.add((new Long(1L)).toString());
        IDsQuery query = QueryHelper.newWhereClause("ModelType", DsQueryOperators.EQUALS, values);

        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, new Long(-1L));

        DataContext dc = new DataContext();
        mgmb.restore(dc, query);

        IBizModelGroupsAndModels result = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class);
        result.setModelGroupsAndModelsBean(mgmb);
        return result;
    }

    /**
      * Returns a list of this model group's ModelGroups and Models children.
      * @return ArrayList model groupings and/or models
    */
    public ArrayList getChildMGsModels() throws ICCException {
        // This is not cached, so each call queries again. Only ModelType 0 and 1 children are
        // included, whereas getAllChildren takes every child regardless of type.
        ModelGroupsAndModelsListBean mgmlb = (ModelGroupsAndModelsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsListBean");
        List values = new ArrayList();
        values.add((new Long(0L)).toString());
        values.add((new Long(1L)).toString());
        IDsQuery query = QueryHelper.newWhereClause("ModelType", DsQueryOperators.EQUALS, values);

        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, modelsBean.getModelKey());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        mgmlb.restore(dc, query);

        ListIterator li = mgmlb.getIterator();
        ModelGroupsAndModelsBean mgmb = null;
        IBizModelGroupsAndModels mg = null;
        ArrayList mgGroups = new ArrayList();
        while (li.hasNext()) {
            mgmb = (ModelGroupsAndModelsBean)li.next();
            mg = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class);
            mg.setModelGroupsAndModelsBean(mgmb);
            mgGroups.add(mg);
        }

        return mgGroups;
    }

    /**
      * Returns a list of Models and Subassembly children.
      * @return ArrayList IBizModel
    */
    public ArrayList getModelsAndSubassemblies() throws ICCException {
        if (models != null) {
            return models;
        }
        ModelsAndSubassembliesListBean modelList = (ModelsAndSubassembliesListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        modelList.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelsBean.getModelKey()));

        ListIterator li = modelList.getIterator();
        models = new ArrayList();
        while (li.hasNext()) {
            ModelsAndSubassembliesBean mBean = (ModelsAndSubassembliesBean)li.next();
            IBizModel m = (IBizModel)OMWrapper.getObject(IBizModel.class);
            m.setModelBean(mBean);
            models.add(m);
        }

        return models;
    }

    public IPresModel getModelsAndSubassemblies(int index) throws ICCException {
        if (models == null) {
            getModelsAndSubassemblies();
        }
        return (IPresModel)models.get(index);
    }

    public int getModelsAndSubassembliesSize() {
        if (models != null) {
            return models.size();
        }
        return 0;
    }

    /**
      * Returns a list of this model group's ModelGroups, Models, and
      * SubassemblyType children.
      * @return ArrayList model grouping and/or model and/or order-customizable subassemblies and/or order-independent subassemblies
    */
    public ArrayList getChildModelGroupsAndModels() throws ICCException {
        // A node of any type other than 0 gets an empty list without a query.
        ArrayList mgs_ms_ocsas_oisas = new ArrayList();
        Long type = getType();
        // only model groups have children
        if(type.intValue() == 0) {
            ModelGroupsAndModelsListBean mgmlb = (ModelGroupsAndModelsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsListBean");
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            mgmlb.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));

            ListIterator li = mgmlb.getIterator();
            ModelGroupsAndModelsBean mgmb = null;
            while (li.hasNext()) {
                mgmb = (ModelGroupsAndModelsBean)li.next();
                IBizModelGroupsAndModels mgm = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class);
                mgm.setModelGroupsAndModelsBean(mgmb);
                mgs_ms_ocsas_oisas.add(mgm);
            }
        }
        return mgs_ms_ocsas_oisas;
    }

    /**
      * Returns a list of the properties defined in the groups and model.
      * @return ArrayList variables
    */
    public ArrayList getProperties(boolean bIgnoreUIProps)  throws ICCException {
        // propDefs is filled only once and always holds every property; UI properties are left
        // out of the returned list when requested. getProperties() passes false.
        if (propDefs != null) {
            return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
        }
        PropertyListBean props = (PropertyListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        props.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelsBean.getModelKey()));

        propDefs = new ArrayList();
        ListIterator li = props.getIterator();
        while (li.hasNext()) {
            PropertyBean bean = (PropertyBean)li.next();
            IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
            p.setPropertyBean(bean);
            propDefs.add(p);
        }


        return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
    }

    /**
      * Returns a list of the properties defined in the groups and model.
      * @return ArrayList variables
    */
    public ArrayList getProperties()  throws ICCException {
        return getProperties(false);
    }

    public IPresProperty getProperties(int index) throws ICCException {
        if (propDefs == null) {
            getProperties();
        }
        return (IPresProperty)propDefs.get(index);
    }

    public int getPropertiesSize() {
        if (propDefs != null) {
            return propDefs.size();
        }
        return 0;
    }

    /**
      * Returns a list of the rules defined in the groups and model.
      * @return ArrayList of IBizRule
    */
    public ArrayList getRules()  throws ICCException {
        if (rules != null) {
            return rules;
        }
        ConfigRuleListBean rulesList = (ConfigRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        rulesList.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));

        rules = new ArrayList();

        ListIterator li = rulesList.getIterator();
        while (li.hasNext()) {
            ConfigRuleBean bean = (ConfigRuleBean)li.next();
            IBizRule r = (IBizRule)OMWrapper.getObject(IBizRule.class);
            r.setConfigRuleBean(bean);
            rules.add(r);
        }

        // Rules are kept sorted by name ignoring case, and the in-scope rules are sorted again
        // after merging.
        sortRules(rules);
        return rules;
    }

    public IPresRule getRules(int index) throws ICCException {
        if (rules == null) {
            getRules();
        }
        return (IPresRule)rules.get(index);
    }

    public int getRulesSize() {
        if (rules != null) {
            return rules.size();
        }
        return 0;
    }

    public ArrayList getLists() throws ICCException {
        if (lists != null) {
            return lists;
        }
        ConfigListListBean listDefs = (ConfigListListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        listDefs.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));

        lists = new ArrayList();
        ListIterator li = listDefs.getIterator();
        while (li.hasNext()) {
            ConfigListBean bean = (ConfigListBean)li.next();
            IBizConfigList l = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
            l.setListBean(bean);
            lists.add(l);
        }

        return lists;
    }

    public IPresConfigList getLists(int index) throws ICCException {
        if (lists == null) {
            getLists();
        }
        return (IPresConfigList)lists.get(index);
    }

    public int getListsSize() {
        if (lists != null) {
            return lists.size();
        }
        return 0;
    }

    /**
      * Returns the first model with the specified name in the hierarchy rooted at this groups and model.
      * @param modelName The model's name to search for.
      * @return IPresModel model
    */
    public IPresModel findModel(String modelName) throws ICCException {
        // Searches this node's models and subassemblies first, then each child group in order,
        // depth-first, and returns the first exact name match. A null name returns null at once.
        if (modelName == null) {
            return null;
        }

        ArrayList theModels = getModelsAndSubassemblies();
        Iterator i = theModels.iterator();
        while (i.hasNext()) {
            IBizModel m = (IBizModel)i.next();
            if (modelName.equals(m.getName())) {
                return m;
            }
        }

        ArrayList theModelGroups = this.getChildren();
        Iterator j = theModelGroups.iterator();
        while (j.hasNext()) {
            IBizModelGroup mg = (IBizModelGroup)j.next();
            IBizModel aModel = (IBizModel)mg.findModel(modelName);
            if (aModel != null) {
                return aModel;
            }
        }
        return null;
    }

    /**
     * Returns the properties which exists in this model and its above hierarchy(up to root model group)
     * @return ArrayList PropertyBeans
     */
    public ArrayList getPropertiesInScope(boolean bIgnoreUIProps)  throws ICCException {
        // The same caching rule as getProperties(boolean) applies: the cache holds every property
        // and UI properties are left out of the returned list when requested. This node's own
        // properties go in first, and a parent property is added only
        // when no property of the same name is already present, so the nearest definition shadows
        // the ones above.
        if (propsInScope != null) {
            return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
        }

        propsInScope = new ArrayList();
        // get props defined in this model
        ArrayList props = getProperties();
        Iterator i = props.iterator();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty)i.next();
            propsInScope.add(p);
        }

        // get props defined in parent
        if (modelsBean.getParentKey().longValue() != -1) {
            // The parent builds its own in-scope list the same way, so this recurses up to the
            // node whose parent key is -1.
            IBizModelGroup parent = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, modelsBean.getParentKey());
            ArrayList parentProps = parent.getPropertiesInScope(false);
            Iterator j = parentProps.iterator();
            while (j.hasNext()) {
                IBizProperty p = (IBizProperty)j.next();
                if (!propAlreadyDefined(p, propsInScope)) {
                    propsInScope.add(p);
                }
            }
        }

        // Sorting happens after the merge, so the result is ordered by name rather than by
        // distance from this node.
        sortPropertiesInScope();

        return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
    }
    public ArrayList getPropertiesInScope()  throws ICCException {
        return getPropertiesInScope(false);
    }


    /**
     * Returns the rules in scope for this model
     * @return ArrayList
     */
    public ArrayList getRulesInScope() throws ICCException {
        // Own rules come first, then parent rules whose names are not already present, so the
        // nearest rule of a given name shadows the ones above. The merged list is then sorted by
        // name.
        if (rulesInScope != null) {
            return rulesInScope;
        }

        rulesInScope = new ArrayList();
        // get the rules defined in this model.
        ArrayList theRules = getRules();
        Iterator i = theRules.iterator();
        while (i.hasNext()) {
            IBizRule r = (IBizRule)i.next();
            rulesInScope.add(r);
        }

        // get the rules defined in the parent
        if (modelsBean.getParentKey().longValue() != -1) {
            IBizModelGroup parent = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, modelsBean.getParentKey());
            ArrayList parentRules = parent.getRulesInScope();
            Iterator j = parentRules.iterator();
            while (j.hasNext()) {
                IBizRule r = (IBizRule)j.next();
                if (!ruleAlreadyDefined(r, rulesInScope)) {
                    rulesInScope.add(r);
                }
            }
        }
        sortRulesInScope();
        return rulesInScope;
    }

    /**
     * Returns the list definitions which exist in this node or nodes above the hierarchy(up to root model group)
     * @return ArrayList
     */
    public ArrayList getListsInScope() throws ICCException {
        if (listsInScope != null) {
            return listsInScope;
        }

        // a child node in the hierarchy may have list definitions
        // with the same name as ones higher up; the nearest one wins.

        listsInScope = new ArrayList();

        // 1. find the hierarchy ids
        ArrayList parentIds = new ArrayList();
        // Step 1 fills parentIds with this node's id first, then each ancestor up to the root, for
        // example [12, 7, 3]. Step 4 depends on that order to let the nearest definition win.
        getParentHierarchyIds(getId(), parentIds);

        // 2. retrieve all lists for the parentIds to include this id
        ConfigListListBean lists = (ConfigListListBean)OMWrapper.getObject(ConfigListListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // A single query covers every id collected in step 1 rather than one query per node.
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentIds);
        lists.restore(dc, query);

        // 3. build a map from parentId to array of ConfigListBeans.
        HashMap parentIdToListMap = new HashMap();
        Iterator iter = lists.getIterator();
        while (iter.hasNext()) {
            ConfigListBean lb = (ConfigListBean)iter.next();
            IBizConfigList aList = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
            aList.setListBean(lb);
            // Lists are grouped by parent key so step 4 can visit them node by node.
            ArrayList listDefs = (ArrayList)parentIdToListMap.get(aList.getParentKey());
            if (listDefs == null) {
                listDefs = new ArrayList();
                parentIdToListMap.put(aList.getParentKey(), listDefs);
            }
            listDefs.add(aList);
        }

        // 4. walk through parentIds and write list definitions, but prevent duplicates from processing.
        HashMap listNamesWritten = new HashMap();

        // Because parentIds runs from this node outward, the first list seen with a given name is
        // the nearest one, and later ones with that name are skipped. With a list named Colors
        // under both 12 and 3, only the one under 12 is kept.
        for (int i = 0; i < parentIds.size(); i++) {
            Long id = (Long) parentIds.get(i);
            ArrayList listDefs = (ArrayList) parentIdToListMap.get(id);
            if (listDefs != null) {
                for (int j = 0; j < listDefs.size(); j++) {
                    IBizConfigList aList = (IBizConfigList)listDefs.get(j);
                    if (listNamesWritten.get(aList.getName()) == null) {
                        listsInScope.add(aList);
                        listNamesWritten.put(aList.getName(), aList);
                    }
                }
            }
        }

        return listsInScope;
    }

    /**
     * Appends id, then walks parent keys upward and stops at the first parent key that is zero or
     * negative. The starting node uses its own loaded bean; every ancestor is restored from the
     * database. A failed lookup is logged and ends the walk, so the result then holds only the ids
     * found so far.
     */
    private ArrayList getParentHierarchyIds(Long id, ArrayList result) {
        result.add(id);
        if (id.equals(this.getId())) {
            if (this.getParentId() > 0) {
                getParentHierarchyIds(this.getParentId(), result);
            }
        } else {
            ModelGroupsAndModelsBean parentBean = null;
            try {
                parentBean = (ModelGroupsAndModelsBean)OMWrapper.getObject(ModelGroupsAndModelsBean.class);
                parentBean.setModelKey(id);
                parentBean.restore(new DataContext(), null);
                if (parentBean.getParentKey() > 0) {
                    getParentHierarchyIds(parentBean.getParentKey(), result);
                }
            } catch (ObjMgrException ex) {
                log.error(ex.getMessage(), ex);
            } catch (DataServicesException ex) {
                log.error(ex.getMessage(), ex);
            }

        }
        return result;
    }

    /** @return true if groups and model has no dependents */
    public boolean okToDelete() throws ICCException {
        // Type 0 is handled as a model group here. It can be deleted only when it has no child
        // groups and no models or subassemblies. Both calls also fill the childGroups and models
        // caches.
        if ((int)(modelsBean.getModelType().longValue()) == 0) {
            ArrayList children = getChildren();
            ArrayList models = getModelsAndSubassemblies();

            if (children.isEmpty() && models.isEmpty()) {
                return true;
            }
            return false;
        } else {
            // Any other type cannot be deleted while an item refers to it through SubassemblyKey.
            ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            items.restore(dc, QueryHelper.newWhereClause("SubassemblyKey", DsQueryOperators.EQUALS, getId()));
            if (items.getCount() > 0) {
                return false;
            }
        }

        return true;
    }

    public ArrayList getAllChildren() throws ICCException {
        ModelGroupsAndModelsListBean mgmList = (ModelGroupsAndModelsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        mgmList.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));
        ListIterator li = mgmList.getIterator();
        ArrayList result = new ArrayList();
        while (li.hasNext()) {
            ModelGroupsAndModelsBean mgBean = (ModelGroupsAndModelsBean)li.next();
            IBizModelGroupsAndModels mg = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class);
            mg.setModelGroupsAndModelsBean(mgBean);
            result.add(mg);
        }
        return result;
    }

    /**
     * Drops the first path segment. For the path "Root.Bikes.Road" this gives "Bikes.Road"; a path
     * with no dot gives "".
     */
    public String getRelativePath() throws ICCException {
        String path = getPath();
        if (path.indexOf(".") == -1) {
            return "";
        }

        return path.substring(path.indexOf(".") + 1);
    }

    /**
     * Builds a dot-separated path of names from the root down, loading each ancestor in turn. A
     * node whose parent id is -1 contributes only its own name.
     */
    public String getPath() throws ICCException {
        if (getParentId().longValue() == -1) {
            return getName();
        }
        IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, getParentId());
        return parent.getPath() + "." + getName();
    }

    /**
     * Returns false when srcId is this node or any of its ancestors, so a node is never copied
     * into itself or its own subtree. Each step loads the parent from the database until a parent
     * id of -1 is reached.
     */
    public boolean canCopy(Long srcId) throws ICCException {
        if (getId().equals(srcId)) {
            return false;
        }

        // reached the root without meeting the source
        if (getParentId().longValue() == -1) {
            return true;
        }

        IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, getParentId());
        return parent.canCopy(srcId);
    }

    /**
     * Names are compared exactly, including case, across both child groups and models or
     * subassemblies.
     */
    public boolean doesSpecifiedChildNameExist(String name) throws ICCException {
        // check for a child that has the name "name".  we can't have two children
        // with the same name at the same level.
        ArrayList children = getChildren();
        IBizModelGroup childMG = null;
        int len = children.size();
        for (int i = 0; i < len; i++) {
            childMG = (IBizModelGroup)children.get(i);
            if (childMG.getName().equals(name)) {
                return true;
            }
        }
        children = getModelsAndSubassemblies();
        IBizModel childModel = null;
        len = children.size();
        for (int i = 0; i < len; i++) {
            childModel = (IBizModel)children.get(i);
            if (childModel.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Works on copies of this node's lists so that the conflict search never extends the cached
     * lists. Types other than 0 to 3 add nothing. The result is true whenever the table holds any
     * entries, including ones the caller put in beforehand.
     */
    public boolean doConflictsExist(IPresModelGroupsAndModels destMGM, Hashtable conflicts ) throws ICCException {
        int srcType = getType().intValue();
        ArrayList properties = new ArrayList(getProperties());
        ArrayList rules = new ArrayList(getRules());
        ArrayList lists = new ArrayList(getLists());

        if ( srcType == 0){
           findConflictsInChildModelGroup(destMGM, properties, lists, rules, conflicts);
        }

        if (srcType == 1 || srcType == 2 || srcType == 3) {
            findConflictsInChildModel((IBizModelGroupsAndModels)destMGM, properties, lists, rules, conflicts);
        }

        return conflicts.size() > 0;
    }

    /**
     * Unlike the other overload, this one appends this node's properties, rules and lists to the
     * caller's lists. Each level of a recursive search therefore sees everything collected above
     * it.
     */
    public boolean doConflictsExist(IPresModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules, Hashtable conflicts ) throws ICCException {
        int srcType = getType().intValue();
        properties.addAll(getProperties());
        rules.addAll(getRules());
        lists.addAll(getLists());

        if ( srcType == 0){
           findConflictsInChildModelGroup(destMGM, properties, lists, rules, conflicts);
        }

        if (srcType == 1 || srcType == 2 || srcType == 3) {
            findConflictsInChildModel((IBizModelGroupsAndModels)destMGM, properties, lists, rules, conflicts);
        }

        return conflicts.size() > 0;
    }


    public int delete() throws ICCException {
        int retval = 0;
        retval = remove();
        return retval;
    }


    public void setName(String name) throws ICCException {
        modelsBean.setName(name);
    }

    public void setDescription(String description) throws ICCException {
        modelsBean.setDescription(description);
    }

    public void setModelGroupsAndModelsBean(IAccModelGroupsAndModels bean) {
        // The cast throws ClassCastException for any other implementation of
        // IAccModelGroupsAndModels. The cached lists are left as they are.
        modelsBean = (ModelGroupsAndModelsBean)bean;
    }

    // INTERNAL METHODS

    /**
      * Adds the property to the cached list of props in scope and if
      * the cached list of props defined in this model is defined, then
      * the property is added to it.
    */
    public void addPropertyToCache(IBizProperty aProp) {
        // Only a list that has already been loaded is extended; an unloaded cache picks up the new
        // item from the database on first load. The in-scope list gets the item at index 0 instead
        // of being re-sorted.
        if (propDefs != null) {
            propDefs.add(aProp);
        }
        if (propsInScope != null) {
            propsInScope.add(0, aProp);
        }
    }

    /**
      * Adds the List to the cached list of Lists in scope and if
      * the cached list of Lists defined in this model is defined, then
      * the List is added to it.
    */
    public void addListToCache(IBizConfigList aList) {
        // Follows the same rule as addPropertyToCache, applied to lists.
        if (lists != null) {
            lists .add(aList );
        }
        if (listsInScope != null) {
            listsInScope .add(0, aList );
        }
    }


    /**
      * Adds the rule to the cached list of rules in scope and if
      * the cached list of rules defined in this model is defined, then
      * the rule is added to it.
    */
    public void addRuleToCache(IBizRule aRule) {
        // Follows the same rule as addPropertyToCache, applied to rules.
        if (rules != null) {
            rules.add(aRule);
        }
        if (rulesInScope != null) {
            rulesInScope.add(0, aRule);
        }
    }

    public void addModelToCache(IBizModel aModel) {
        if (models != null) {
            models.add(aModel);
        }
    }


    public void addModelGroupToCache(IBizModelGroup aModelGroup) {
        if (childGroups != null) {
            childGroups.add(aModelGroup);
        }
    }

    /**
     * this method updates the name of "oldName" to "newName" anywhere in rules
     * that are in the scope of this item or below.
     * Method assumes that precheck was done to validate the change and that all fields in the method are valid.
     */
    public void updatePropNameInRules(String oldName, String newName) throws ICCException {
        // get all rules that use oldName.
        ArrayList ruleList = getRulesContainingProp(oldName);
        // Only rules defined on this node are rewritten here.
        Iterator ri = ruleList.iterator();
        while (ri.hasNext()) {
            IBizRule r = (IBizRule)ri.next();
            r.updatePropertyName(oldName, newName);
        }

        // now for each child, see whether it redefines oldName.  if it does not, call this method again.
        ArrayList childGroups = getAllChildren();
        Iterator i = childGroups.iterator();
        IBizModelGroupsAndModels child = null;
        while (i.hasNext()) {
            child = (IBizModelGroupsAndModels)i.next();
            // A child that defines its own property named oldName keeps its rules, since they
            // refer to that definition. The recursion stops at that child and its subtree.
            if (!child.propertyRedefined(oldName)) {
                child.updatePropNameInRules(oldName, newName);
            }
        }
    }

    public void copyChild(IBizModelGroupsAndModels srcMGM, String destName, boolean bUseDestName, Hashtable conflicts ) throws ICCException  {
        // Type 0 is copied as a model group with all its descendants, and types 1 to 3 as a model.
        // Any other type copies nothing.
        int srcType = srcMGM.getType().intValue();

        if ( srcType == 0 ){
            copyChildModelGroup(srcMGM, destName, bUseDestName, conflicts);
        }
        if (srcType == 1 || srcType == 2 || srcType == 3) {
            copyChildModel(srcMGM, destName, bUseDestName, conflicts);
        }

    }

    // private methods

    private boolean propAlreadyDefined(IBizProperty p, ArrayList currentProps) {
        Iterator i = currentProps.iterator();
        while (i.hasNext()) {
            IBizProperty prop = (IBizProperty)i.next();
            // Names compare case-sensitively here, although sorting ignores case.
            if (prop.getName().equals(p.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean ruleAlreadyDefined(IBizRule r, ArrayList currentRules) {
        Iterator i = currentRules.iterator();
        while (i.hasNext()) {
            IBizRule aRule = (IBizRule)i.next();
            if (aRule.getName().equals(r.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean listAlreadyDefined(IBizConfigList l, ArrayList currentLists) {
        Iterator i = currentLists.iterator();
        while (i.hasNext()) {
            IBizConfigList aList = (IBizConfigList)i.next();
            if (aList.getName().equals(l.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bubble sort by lowercase name. Each pass moves the largest remaining name to the end, so the
     * inner loop shrinks by one per pass, and sorting ends after a pass with no swaps. An empty or
     * one-element list ends after one pass with no comparisons. Only a strictly greater name is
     * swapped, so names equal ignoring case keep their order. "Color" from this node therefore
     * stays ahead of "color" from a parent, since the duplicate check compares names
     * case-sensitively.
     */
    private void sortPropertiesInScope() {
        // bubble sort propsInScope by name, ignoring case
        if (propsInScope != null) {
            int j = 1;
            boolean done = false;
            int lower = 0;
            int upper = propsInScope.size();

            while (!done) {
                done = true;
                for (int i = 0; i < upper - j; i++) {
                    IBizProperty p1 = (IBizProperty)propsInScope.get(i);
                    IBizProperty p2 = (IBizProperty)propsInScope.get(i + 1);
                    if (p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()) > 0) {
                        propsInScope.set(i, p2);
                        propsInScope.set(i + 1, p1);
                        done = false;
                    }
                }
                j++;
            }
        }
    }

    /**
     * This is the same bubble sort as sortPropertiesInScope, by lowercase rule name. ruleList is
     * sorted in place, and null is ignored.
     */
    private void sortRules(ArrayList ruleList) {
        // bubble sort ruleList by name, ignoring case
        if (ruleList != null) {
            int j = 1;
            boolean done = false;
            int lower = 0;
            int upper = ruleList.size();

            while (!done) {
                done = true;
                for (int i = 0; i < upper - j; i++) {
                    IBizRule r1 = (IBizRule)ruleList.get(i);
                    IBizRule r2 = (IBizRule)ruleList.get(i + 1);
                    if (r1.getName().toLowerCase().compareTo(r2.getName().toLowerCase()) > 0) {
                        ruleList.set(i, r2);
                        ruleList.set(i + 1, r1);
                        done = false;
                    }
                }
                j++;
            }
        }
    }

    private void sortRulesInScope() {
        sortRules(rulesInScope);
    }

    private ArrayList getRulesContainingProp(String propName) throws ICCException {
        ArrayList result = new ArrayList();
        // Uses the rules cache and loads it if needed.
        if (rules == null) {
            getRules();
        }
        Iterator i = rules.iterator();
        while (i.hasNext()) {
            IBizRule r = (IBizRule)i.next();
            if (r.usesProperty(propName)) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * @return boolean. True if the the property named "propName" can be found in this particular model.
     */
    public boolean propertyRedefined(String propName) throws ICCException {
        // Reads through the propDefs cache, which holds every property of this node.
        ArrayList props = getProperties();
        Iterator i = props.iterator();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty)i.next();
            if (p.getName().equals(propName)) {
                return true;
            }
        }
        return false;
    }

    // copy methods for each type
    private void copyChildModelGroup(IBizModelGroupsAndModels srcMGM, String destName, boolean bUseDestName, Hashtable conflicts) throws ICCException {
        IBizModelGroup srcMG = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, srcMGM.getId());
        // The source group is cloned under this node, and its children are then copied under the
        // clone rather than under this node.
        IBizModelGroup clone = srcMG.clone(getId(), destName,  bUseDestName, conflicts);
        ArrayList children = srcMGM.getChildModelGroupsAndModels();
        IBizModelGroupsAndModels child = null;
        IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, clone.getId());
        int numOfChildren = children.size();
        for ( int i = 0 ; i < numOfChildren; i++ ){
            child = (IBizModelGroupsAndModels)children.get(i);
            // Descendants keep their own names because destName is empty and bUseDestName is
            // false.
            parent.copyChild(child,"", false, conflicts); // note use of clone as new parent
        }
    }

    private void copyChildModel(IBizModelGroupsAndModels srcMGM, String destName, boolean bUseDestName, Hashtable conflicts) throws ICCException {
        IBizModelSubGroup srcMSG = (IBizModelSubGroup)OMWrapper.getObject(IBizModelSubGroup.class, srcMGM.getId(), srcMGM.getParentId());
        IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class, srcMSG.getModelKey());
        // The root item's id and version identify the latest version of the model, which is the
        // one that gets copied.
        Long latestId = model.getRootItem().getId();
        Long latestVersionKey = model.getRootItem().getVersionId();

        // first get latest version of src model
        IBizModelSubGroup srcMSGlatest = (IBizModelSubGroup)OMWrapper.getObject(IBizModelSubGroup.class, srcMGM.getId(), srcMGM.getParentId(), latestVersionKey);
        // The clone must exist before the structure is copied, because the structure is cloned
        // into the clone's item key.
        IBizModelSubGroup clone = srcMSGlatest.clone(getId(), destName, bUseDestName, conflicts);
        IBizItem srcItem = (IBizItem)OMWrapper.getObject(IBizItem.class, latestId);
        srcItem.cloneModelStructure(clone.getItemKey(), conflicts);
    }

    /**
     * Children get the same accumulating lists, so each child sees the definitions gathered by
     * every ancestor in the copied subtree.
     */
    private void findConflictsInChildModelGroup(IPresModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules, Hashtable conflicts) throws ICCException {
        // collect this node's properties, rules and lists, then let each
        // child model group or model add its conflicts to the conflicts table.
        properties.addAll(getProperties());
        rules.addAll(getRules());
        lists.addAll(getLists());
        ArrayList children = getChildModelGroupsAndModels();
        IBizModelGroupsAndModels child = null;

        int numOfChildren = children.size();
        for ( int i = 0; i < numOfChildren; i++) {
            child  = (IBizModelGroupsAndModels)children.get(i);
            child.doConflictsExist(destMGM, properties,  lists, rules,conflicts);
        }
    }

    private void findConflictsInChildModel(IBizModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules, Hashtable conflicts) throws ICCException {
        // collect this node's properties, rules and lists, then let the
        // model sub group add its conflicts to the conflicts table.
        properties.addAll(getProperties());
        rules.addAll(getRules());
        lists.addAll(getLists());
        IBizModelSubGroup srcMSG = (IBizModelSubGroup)OMWrapper.getObject(IBizModelSubGroup.class, getId(), getParentId());
        srcMSG.findConflicts(destMGM, properties, lists, rules, conflicts);
    }

    private boolean isUIProp(String propertyName) {
        // look through the array of UIProp Names and return true if the
        // propertyName matches one of the entries in the array.
        boolean found = false;
        // Stops at the first exact, case-sensitive match.
        for (int i = 0; i < VMConstants.UIPropNames.length && !found; i++) {
            if (VMConstants.UIPropNames[i].equals(propertyName)) {
                found = true;
            }
        }
        return found;
    }

    public IRdConfigRuleList getRuleListBean() {
        // lazy initialize the ruleListBean
        if (ruleListBean == null) {
            try {
                // On failure the error is logged and the method carries on. If the bean could not
                // be created, the field stays null and the next call tries again. If only the
                // restore failed, the field keeps the bean and no retry happens.
                ruleListBean = (ConfigRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
                DataContext dc = new DataContext();
                dc.setMaxResults(-1);
                ruleListBean.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));
            } catch (ObjMgrException ex) {
                log.error("could not instantiate ruleListBean");
                ex.printStackTrace();
            } catch (DataServicesException ex) {
                log.error("could not restore rule list");
                ex.printStackTrace();
            }
        }
        return ruleListBean;
    }

    public IRdPropertyList getPropertyListBean() {
        // lazy initialize the propertyListBean
        if (propertyListBean == null) {
            try {
                // Follows the same failure rule as getRuleListBean.
                propertyListBean = (PropertyListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
                DataContext dc = new DataContext();
                dc.setMaxResults(-1);
                propertyListBean.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));
            } catch (ObjMgrException ex) {
                log.error("could not instantiate propertyListBean");
                ex.printStackTrace();
            } catch (DataServicesException ex) {
                log.error("could not restore property list");
                ex.printStackTrace();
            }
        }
        return propertyListBean;
    }

    private  ConfigRuleListBean ruleListBean = null;
    private  PropertyListBean propertyListBean = null;

    /**
     * Created when the field initializers run, ahead of every constructor body. remove and
     * setModelGroupsAndModelsBean replace it.
     */
    private ModelGroupsAndModelsBean modelsBean = (ModelGroupsAndModelsBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsAndModelsBean");


    /**
      * cached list of child nodes. used to reduce hits to database.
    */
    private ArrayList childGroups;

    /**
      * cached list of model and subassembly children
    */
    private ArrayList models;

    /**
      * cached list of lists defined in current node.
    */
    private ArrayList lists; // IBizConfigLists

    /**
      * cached list of rules defined in current node.
    */
    private ArrayList rules; // IBizRules

    /**
      * cached list of properties defined in current model.
    */
    private ArrayList propDefs; // IBizProperties


    /**
      * cached list of props in scope.
    */
    private ArrayList propsInScope; // IBizProperties

    /**
      * cached list of rules in scope.
    */
    private ArrayList rulesInScope; // IBizRules

     /**
      * cached list of lists in scope.
    */
    private ArrayList listsInScope; // IBizConfigLists
}
