/*
 * Wraps one persisted model-group record and treats it as a node in a tree linked by parent keys,
 * where a parent key of -1 marks the single root. Getters query child groups, models, properties,
 * rules and lists whose ParentKey equals this group's key, wrap each row in a business object, and
 * keep the result in an instance cache until a forceFetch call or load clears it. The "InScope"
 * variants merge this group's elements with those of every ancestor, with a nearer group's name
 * hiding a farther one's. Fetching the root creates it on first use, then seeds standard
 * properties and copies rule classifications. Deletion works only on a group with no child groups
 * and no models.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IPresConfigList;
import com.selnolia.api.apps.visualModeler.IPresModel;
import com.selnolia.api.apps.visualModeler.IPresModelGroup;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.apps.visualModeler.IPresRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.CopyUtility;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.ConfigListBean;
import com.selnolia.bean.simple.ConfigListListBean;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.IAccModelGroups;
import com.selnolia.bean.simple.IRdModelGroups;
import com.selnolia.bean.simple.ModelGroupsAndModelsBean;
import com.selnolia.bean.simple.ModelGroupsBean;
import com.selnolia.bean.simple.ModelGroupsListBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesListBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.bean.simple.RuleClassificationsBean;
import com.selnolia.bean.simple.RuleClassificationsListBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every cache field starts null and stays null until its getter first runs; setting a cache back
 * to null makes the next getter query the database again. Each wrapper has its own caches, so two
 * wrappers of the same group can disagree.
 */
public class BizModelGroup extends BizCmgtElement implements IBizModelGroup {

    private static final Logger log = LogManager.getLogger(BizModelGroup.class);
    /**
     * Name given to the root group when createRootModelGroup has to create it.
     */
    private static final String ROOT_MODEL_GROUP_NAME = "Model Groups";
    /**
     * storefront from which the default rule classifications are copied
     */
    public static final Long ROOT_STOREFRONT_KEY = 100L;
    /**
     * The persistent row behind this wrapper; every simple getter and setter reads or writes it,
     * and remove swaps it for an empty bean.
     */
    private ModelGroupsBean modelGroupBean;
    /**
     * Child group wrappers, in Name order as returned by the query.
     */
    private ArrayList childGroups;
    /**
     * Models whose ParentKey is this group's key.
     */
    private ArrayList models;
    private ArrayList modelGroupsAndModels;
    /**
     * This group's own list definitions, in query order.
     */
    private ArrayList lists;
    /**
     * This group's own rules, sorted by Name in the query.
     */
    private ArrayList rules;
    /**
     * Holds every property of this group alone; the getProperties overloads filter it on the way
     * out but never shrink it.
     */
    private ArrayList propDefs;
    /**
     * This group's properties plus inherited ones whose names are not already present, sorted by
     * name ignoring case.
     */
    private ArrayList propsInScope;
    /**
     * Own rules plus inherited rules with names not yet present, sorted by name ignoring case.
     */
    private ArrayList rulesInScope;
    /**
     * Lists visible from this group, nearest group first, one per name.
     */
    private ArrayList listsInScope;

    /**
     * Builds an empty, unsaved wrapper; callers fill it through the setters or setModelGroupBean
     * before use.
     */
    public BizModelGroup()
            throws ICCException {
        modelGroupBean = (ModelGroupsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsBean");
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
     * Retrieve a model group for a given id
     *
     * @param id
     * @throws ICCException
     */
    public BizModelGroup(Long id)
            throws ICCException {
        // The bean is obtained from the object manager by class name, as in every constructor
        // here, not built with new.
        modelGroupBean = (ModelGroupsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsBean");
        childGroups = null;
        models = null;
        rules = null;
        lists = null;
        propDefs = null;
        propsInScope = null;
        rulesInScope = null;
        listsInScope = null;
        // For an id of zero or below, load returns -1 without touching the bean, so the wrapper
        // stays empty.
        load(id);
    }

    /**
     * Create a new model group
     *
     * @param name
     * @param description
     * @param parentId
     * @throws ICCException
     */
    public BizModelGroup(String name, String description, Long parentId)
            throws ICCException {
        // Creates and immediately persists a new group under parentId; unlike the other
        // constructors, the record exists in the database when this returns.
        modelGroupBean = (ModelGroupsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsBean");
        modelGroupBean.setName(name);
        modelGroupBean.setDescription(description);
        modelGroupBean.setParentKey(parentId);
        // Groups made through this constructor, and the root, are all stored with model type 0.
        modelGroupBean.setModelType(new Long(0L));
        // create runs before the caches are nulled; the caches are still at their default null at
        // that point, so the order has no effect on them.
        create();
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
     * Retrieve a model group for a given id
     *
     * @param id
     * @return
     * @throws ICCException
     */
    public int load(Long id)
            throws ICCException {
        // Only positive keys are loaded; a null id fails on unboxing with a NullPointerException.
        if (id > 0) {
            modelGroupBean.setModelKey(id);
            try {
                DataContext dc = new DataContext();
                // The model key set just above is the only lookup input; restore gets no query.
                modelGroupBean.restore(dc, null);
                // The caches belong to whichever group was loaded before, so they are dropped once
                // the new row is in the bean.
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

    /**
     * Bean restore can throw an exception if root model group object does not yet exist
     * to be on the safe side, we must create the object in this case
     */
    protected ModelGroupsBean createRootModelGroup()
            throws ICCException {
        // Called by getRootModelGroup under its class lock; repeating the lookup here lets a
        // thread that waited on the lock find the root another thread already created.
        DataContext dc = new DataContext();
        ModelGroupsBean simpleMG = (ModelGroupsBean) OMWrapper.getObject(ModelGroupsBean.class);
        try {
            log.debug("Looking for root model group");
            // A parent key of -1 is what identifies the root row.
            simpleMG.setParentKey(-1L);
            simpleMG.restore(dc, null);
            log.debug("Root model group found");
        } catch (NoDataFoundException ndfe) {
            log.info("Root model group not found, creating new one...");
            // create root model group
            ModelGroupsBean rootModelGroupBean = (ModelGroupsBean) OMWrapper.getObject(ModelGroupsBean.class);
            rootModelGroupBean.setName(ROOT_MODEL_GROUP_NAME);
            rootModelGroupBean.setParentKey(-1L);
            rootModelGroupBean.setModelType(0L);
            // The root is persisted before the standard properties are defined because
            // createProperty looks the root up again through getRootModelGroup; without the saved
            // row that lookup would land back here.
            rootModelGroupBean.persist(dc);
            simpleMG = rootModelGroupBean;
            log.info("Root model group object created, check and create standard properties...");
            // Each standard property is created only if the root does not already have one of that
            // name and type.
            defineStandardProperties();
            log.info("Root model group object created, create standard rule classification...");
            // Classifications are copied only on this creation path, so an existing root never
            // gets them again.
            copyRuleClassificationFromRootStorefront();
            log.info("Root model group creation process done.");
        }
        // Returns either the row found by the lookup or the freshly created root bean.
        return simpleMG;
    }

    /**
     * Update the model group.
     *
     * @return
     * @throws ICCException
     */
    public int update()
            throws ICCException {
        DataContext dc = new DataContext();
        // Writes the current bean state; the return value is 0 whenever persist does not throw.
        modelGroupBean.persist(dc);
        return 0;
    }

    /**
     * Inserts a new model group
     *
     * @return
     * @throws ICCException
     */
    public int create()
            throws ICCException {
        DataContext dc = new DataContext();
        // Same call as update; whether it inserts or updates is left to persist.
        modelGroupBean.persist(dc);
        return 0;
    }

    /**
     * Removes the custom model group and the model group with all it's elements.
     *
     * @return
     * @throws ICCException
     */
    public int remove()
            throws ICCException {
        // A group with child groups or models is left untouched and -1 is returned.
        if (okToDelete()) {
            /* remove all properties and their sub-elements
               removes all lists and rules */
            ArrayList props = getProperties();
            // Properties, then rules, then lists are removed one by one through their own business
            // objects before the group row itself goes; each list comes from this wrapper's cache
            // if already loaded.
            Iterator i = props.iterator();
            while (i.hasNext()) {
                IBizProperty p = (IBizProperty) i.next();
                p.remove();
            }
            ArrayList rules = getRules();
            Iterator j = rules.iterator();
            while (j.hasNext()) {
                IBizRule r = (IBizRule) j.next();
                r.remove();
            }
            ArrayList lists = getLists();
            Iterator k = lists.iterator();
            while (k.hasNext()) {
                IBizConfigList l = (IBizConfigList) k.next();
                l.remove();
            }

            // remove the model group
            modelGroupBean.erase();
            // The deletion is written with the same persist call used for inserts and updates,
            // right after erase.
            DataContext dc = new DataContext();
            modelGroupBean.persist(dc);
            // A fresh, empty bean replaces the deleted one so the getters no longer report the
            // removed group's values.
            modelGroupBean = (ModelGroupsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsBean");
            return 0;
        } else {
            return -1;
        }
    }

    public int getElementType() {
        return 1;
    }

    public Long getId() {
        return modelGroupBean.getModelKey();
    }

    public Long getParentId() {
        return modelGroupBean.getParentKey();
    }

    public Long getType() {
        return modelGroupBean.getModelType();
    }

    public String getName() {
        return modelGroupBean.getName();
    }

    public String getDescription() {
        return modelGroupBean.getDescription();
    }

    /**
     * Returns the live bean, the same object as getDataBean; changes made through it show up in
     * this wrapper.
     */
    public IRdModelGroups getModelGroupBean() {
        return modelGroupBean;
    }

    /**
     * Returns the cached list when present; otherwise queries all groups whose ParentKey is this
     * group's key, sorted by Name ascending.
     */
    public ArrayList getChildren()
            throws ICCException {
        if (childGroups != null) {
            return childGroups;
        }
        ModelGroupsListBean modelGroups = (ModelGroupsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsListBean");
        modelGroups.addSort("Name", true);
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        DataContext dc = new DataContext();
        // Every list query in this class uses the same -1 max-results setting on its DataContext.
        dc.setMaxResults(-1);
        modelGroups.restore(dc, query);

        ListIterator li = modelGroups.getIterator();
        childGroups = new ArrayList();
        while (li.hasNext()) {
            ModelGroupsBean mgBean = (ModelGroupsBean) li.next();
            // Each child row gets a new wrapper from the object manager, so children start with
            // empty caches of their own.
            IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
            mg.setModelGroupBean(mgBean);
            childGroups.add(mg);
        }
        return childGroups;
    }

    /**
     * Loads children on first use; an index outside the list throws IndexOutOfBoundsException.
     */
    public IPresModelGroup getChildren(int index)
            throws ICCException {
        if (childGroups == null) {
            getChildren();
        }
        return (IBizModelGroup) childGroups.get(index);
    }

    /**
     * Does not query: reports 0 until getChildren has filled the cache.
     */
    public int getChildrenSize() {
        if (childGroups != null) {
            return childGroups.size();
        } else {
            return 0;
        }
    }

    /**
     * Same lazy pattern as getChildren, for models and subassemblies whose ParentKey is this
     * group's key, sorted by Name.
     */
    public ArrayList getModelsAndSubassemblies()
            throws ICCException {
        if (models != null) {
            return models;
        }
        ModelsAndSubassembliesListBean modelList = (ModelsAndSubassembliesListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesListBean");
        modelList.addSort("Name", true);
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        modelList.restore(dc, query);

        ListIterator li = modelList.getIterator();
        models = new ArrayList();
        while (li.hasNext()) {
            ModelsAndSubassembliesBean mBean = (ModelsAndSubassembliesBean) li.next();
            IBizModel m = (IBizModel) OMWrapper.getObject(IBizModel.class);
            m.setModelBean(mBean);
            models.add(m);
        }
        return models;
    }

    /**
     * Loads the models on first use before indexing into them.
     */
    public IPresModel getModelsAndSubassemblies(int index)
            throws ICCException {
        if (models == null) {
            getModelsAndSubassemblies();
        }
        return (IBizModel) models.get(index);
    }

    /**
     * Reports 0 until getModelsAndSubassemblies has filled the cache.
     */
    public int getModelsAndSubassembliesSize() {
        if (models != null) {
            return models.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a list of models that represent models both of this model group and all children
     *
     * @return
     * @throws ICCException
     */
    public ArrayList getModelsAndSubasmbliesInThisTree()
            throws ICCException {
        // Depth first: each child's whole subtree comes before this group's own models. For root R
        // with children A and B, the order is A's subtree, B's subtree, then R's models. The
        // combined list is rebuilt on every call, though each level reuses its own caches.
        ArrayList subassemblies = new ArrayList();
        Iterator cmgItr = getChildren().iterator();
        while (cmgItr.hasNext()) {
            IBizModelGroup mg = (IBizModelGroup) cmgItr.next();
            subassemblies.addAll(mg.getModelsAndSubasmbliesInThisTree());
        }
        subassemblies.addAll(getModelsAndSubassemblies());
        return subassemblies;
    }

    /**
     * The query has no sort, so propDefs keeps database order when filled here.
     */
    public ArrayList getProperties(boolean bIgnoreUIProps)
            throws ICCException {
        // The cache always holds every property; UI properties are left out of the returned list.
        if (propDefs != null) {
            // The flag is passed to UtilityFunctions.withoutUIProps, which produces the list
            // returned to the caller.
            return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
        }
        PropertyListBean props = (PropertyListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        props.restore(dc, query);

        // A new list replaces the cache only after restore succeeds, so a failing query leaves
        // propDefs null.
        propDefs = new ArrayList();
        ListIterator li = props.getIterator();
        while (li.hasNext()) {
            PropertyBean bean = (PropertyBean) li.next();
            IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            p.setPropertyBean(bean);
            propDefs.add(p);
        }
        return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
    }
    
    // @todo: make the BeanList handle sorting
    public ArrayList getProperties(boolean bIgnoreUIProps, String sorttype)
            throws ICCException {
        if (propDefs != null) {
            return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
        }
        PropertyListBean props = (PropertyListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        // Matching ignores case: "pname" sorts by Name, "ptype" by PropertyType, and any other
        // value keeps query order. A null sorttype throws a NullPointerException here.
        if (sorttype.equalsIgnoreCase("pname")) {
            props.addSort("Name", true);
        } else if (sorttype.equalsIgnoreCase("ptype")) {
            props.addSort("PropertyType", true);
        }
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        props.restore(dc, query);

        propDefs = new ArrayList();
        ListIterator li = props.getIterator();
        while (li.hasNext()) {
            PropertyBean bean = (PropertyBean) li.next();
            IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            p.setPropertyBean(bean);
            propDefs.add(p);
        }
        return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
    }

    /**
     * Shorthand for getProperties(false); the flag's effect is up to withoutUIProps.
     */
    public ArrayList getProperties()
            throws ICCException {
        return getProperties(false);
    }

    /**
     * Indexes into the full propDefs cache, not into a filtered list.
     */
    public IPresProperty getProperties(int index)
            throws ICCException {
        if (propDefs == null) {
            getProperties();
        }
        return (IBizProperty) propDefs.get(index);
    }

    /**
     * Reports 0 until a getProperties call has filled the cache.
     */
    public int getPropertiesSize() {
        if (propDefs != null) {
            return propDefs.size();
        } else {
            return 0;
        }
    }

    /**
     * Same lazy ParentKey query as the other getters, sorted by Name; the returned list is the
     * cache itself, so changes to it change the cache.
     */
    public ArrayList getRules()
            throws ICCException {
        if (rules != null) {
            return rules;
        }
        ConfigRuleListBean rulesList = (ConfigRuleListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        rulesList.addSort("Name", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        rulesList.restore(dc, query);
        rules = new ArrayList();
        ListIterator li = rulesList.getIterator();
        while (li.hasNext()) {
            ConfigRuleBean bean = (ConfigRuleBean) li.next();
            IBizRule r = (IBizRule) OMWrapper.getObject(IBizRule.class);
            r.setConfigRuleBean(bean);
            rules.add(r);
        }
        return rules;
    }

    /**
     * Loads the rules on first use before indexing.
     */
    public IPresRule getRules(int index)
            throws ICCException {
        if (rules == null) {
            getRules();
        }
        return (IBizRule) rules.get(index);
    }

    public int getRulesSize() {
        if (rules != null) {
            return rules.size();
        } else {
            return 0;
        }
    }

    /**
     * The lists query has no sort, so lists keep database order.
     */
    public ArrayList getLists()
            throws ICCException {
        if (lists != null) {
            return lists;
        }
        ConfigListListBean listDefs = (ConfigListListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListListBean");
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, modelGroupBean.getModelKey());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        listDefs.restore(dc, query);

        lists = new ArrayList();
        ListIterator li = listDefs.getIterator();
        while (li.hasNext()) {
            ConfigListBean bean = (ConfigListBean) li.next();
            IBizConfigList l = (IBizConfigList) OMWrapper.getObject(IBizConfigList.class);
            l.setListBean(bean);
            lists.add(l);
        }
        return lists;
    }

    /**
     * Loads the lists on first use before indexing.
     */
    public IPresConfigList getLists(int index)
            throws ICCException {
        if (lists == null) {
            getLists();
        }
        return (IBizConfigList) lists.get(index);
    }

    public int getListsSize() {
        if (lists != null) {
            return lists.size();
        } else {
            return 0;
        }
    }

    /**
     * forceFetch clears only childGroups, so the child query runs again; the children's own caches
     * are rebuilt because they get new wrappers.
     */
    public IPresModelGroup findModelGroup(String mgName, boolean forceFetch)
            throws ICCException {
        if (forceFetch) {
            childGroups = null;
        }
        return findModelGroup(mgName);
    }

    /**
     * Exact, case-sensitive name match; the first match in Name order wins, and a null name
     * returns null without querying.
     */
    public IPresModelGroup findModelGroup(String mgName)
            throws ICCException {
        if (mgName == null) {
            return null;
        }
        ArrayList alMG = getChildren();
        Iterator i = alMG.iterator();

        while (i.hasNext()) {
            IBizModelGroup mg = (IBizModelGroup) i.next();
            if (mgName.equals(mg.getName())) {
                return mg;
            }
        }
        return null;
    }

    /**
     * Builds this group's scope once and caches it. Own properties go in first; the parent's full
     * scope is then merged, skipping names already present, and the result is sorted. For example,
     * own {color} and parent scope {color, size} give color (own) and size (inherited). The UI
     * filter is applied only to the returned list, never to the cache.
     */
    public ArrayList getPropertiesInScope(boolean bIgnoreUIProps)
            throws ICCException {
        if (propsInScope != null) {
            return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
        }
        propsInScope = new ArrayList();
        // Fills propDefs as a side effect.
        ArrayList props = getProperties();
        Iterator i = props.iterator();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            propsInScope.add(p);
        }
        // Recursion toward the root stops at the group whose parent key is -1.
        if (modelGroupBean.getParentKey() != -1L) {
            // Each call loads a new parent wrapper, so the parent's scope is rebuilt from the
            // database every time this cache is empty, and so on up the tree.
            IBizModelGroup parent = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class,
                    modelGroupBean.getParentKey());
            // The parent is asked for its unfiltered scope so that filtering happens once, at the
            // end.
            ArrayList parentProps = parent.getPropertiesInScope(false);
            Iterator j = parentProps.iterator();
            while (j.hasNext()) {
                IBizProperty p = (IBizProperty) j.next();
                if (propAlreadyDefined(p, propsInScope) == false) {
                    propsInScope.add(p);
                }
            }
        }
        // Sorting happens after the merge, so inherited names end up in place among the own names.
        sortPropertiesInScope();
        return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
    }

    public ArrayList getPropertiesInScope()
            throws ICCException {
        return getPropertiesInScope(false);
    }

    /**
     * Picks this group's properties from a list fetched ahead of time by taking only the first
     * contiguous run whose parent id equals this group's id. With parent ids [5, 7, 7, 9, 7] and
     * id 7, the two entries at positions 1 and 2 are returned; the trailing 7 is never reached.
     * The element that ends the run is read but not added.
     */
    public ArrayList getProperties(ArrayList props)
            throws ICCException {
        // this model get properties for this model group only, using the list of property bean
        Long id = this.getId();
        ArrayList result = new ArrayList();
        Iterator i = props.iterator();
        boolean bDone = false;
        while (i.hasNext() && !bDone) {
            IBizProperty p = (IBizProperty) i.next();
            // Long.equals compares values, so different Long objects with the same key still
            // match.
            if (p.getParentId().equals(id)) {
                while (p.getParentId().equals(id) && !bDone) {
                    result.add(p);
                    if (i.hasNext()) {
                        p = (IBizProperty) i.next();
                    } else {
                        bDone = true;
                    }
                }
                bDone = true;
            }
        }
        return result;
    }

    /**
     * Works like the other scope builder but draws each level's properties from the supplied list
     * instead of querying. It shares the propsInScope cache, so whichever variant runs first fills
     * it for both. It returns the cache itself, unfiltered.
     */
    public ArrayList getPropertiesInScope(ArrayList props)
            throws ICCException {
        if (propsInScope != null) {
            return propsInScope;
        }
        propsInScope = new ArrayList();
        // The supplied list must be grouped by parent id for every level to find its properties,
        // because getProperties(ArrayList) stops after the first run.
        ArrayList result = this.getProperties(props);
        Iterator i = result.iterator();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            propsInScope.add(p);
        }
        // will iterate until we met the root
        if (modelGroupBean.getParentKey() != -1L) {
            IBizModelGroup parent = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class,
                    modelGroupBean.getParentKey());
            // The same supplied list is handed to each ancestor.
            ArrayList parentProps = parent.getPropertiesInScope(props);
            Iterator j = parentProps.iterator();
            while (j.hasNext()) {
                IBizProperty p = (IBizProperty) j.next();
                if (propAlreadyDefined(p, propsInScope) == false) {
                    propsInScope.add(p);
                }
            }
        }
        sortPropertiesInScope();
        return propsInScope;
    }

    /**
     * Same merge as the property scope: own rules first, then inherited rules with names not yet
     * present, then a name sort ignoring case.
     */
    public ArrayList getRulesInScope()
            throws ICCException {
        if (rulesInScope != null) {
            return rulesInScope;
        }
        rulesInScope = new ArrayList();
        ArrayList theRules = getRules();
        Iterator i = theRules.iterator();
        while (i.hasNext()) {
            IBizRule r = (IBizRule) i.next();
            rulesInScope.add(r);
        }
        // Stops at the root, whose parent key is -1.
        if (modelGroupBean.getParentKey() != -1L) {
            IBizModelGroup parent = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class,
                    modelGroupBean.getParentKey());
            ArrayList parentRules;

            parentRules = parent.getRulesInScope();
            Iterator j = parentRules.iterator();
            while (j.hasNext()) {
                IBizRule r = (IBizRule) j.next();
                if (ruleAlreadyDefined(r, rulesInScope) == false) {
                    rulesInScope.add(r);
                }
            }
        }
        sortRulesInScope();
        return rulesInScope;
    }

    /**
     * Builds this group's list scope from one query over all ancestor keys instead of one query
     * per level. Lists are grouped by parent key and then taken nearest group first, keeping the
     * first list seen for each name. With ids [12, 4, 1] and a list "colors" under both 12 and 1,
     * only group 12's list is kept. No name sort is applied.
     */
    public ArrayList getListsInScope()
            throws ICCException {
        if (listsInScope != null) {
            return listsInScope;
        }
        listsInScope = new ArrayList();

        ArrayList parentIds = new ArrayList();
        // Fills parentIds nearest first, starting with this group's own key.
        getParentHierarchyIds(getId(), parentIds /* OUT */);

        ConfigListListBean lists = (ConfigListListBean) OMWrapper.getObject(ConfigListListBean.class);

        DataContext dc = new DataContext();
        dc.setMaxResults(-1);

        // One query takes the whole id list as the compared value.
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentIds);
        lists.restore(dc, query);

        // Maps a parent key to the lists defined directly under it, so the loop below can visit
        // groups in hierarchy order, whatever order the query returned.
        HashMap parentIdToListMap /* <parent_id,arraylist<bizconfiglist>> */ = new HashMap();

        Iterator iter = lists.getIterator();
        while (iter.hasNext()) {
            ConfigListBean lb = (ConfigListBean) iter.next();
            IBizConfigList aList = (IBizConfigList) OMWrapper.getObject(IBizConfigList.class);
            aList.setListBean(lb);

            ArrayList listDefs = (ArrayList) parentIdToListMap.get(aList.getParentKey());
            if (listDefs == null) {
                listDefs = new ArrayList();
                parentIdToListMap.put(aList.getParentKey(), listDefs);
            }
            listDefs.add(aList);
        }

        // Used as a set of names already taken; a later list with the same name, even in the same
        // group, is skipped.
        HashMap listNamesWritten = new HashMap();
        for (int i = 0; i < parentIds.size(); i++) {
            Long id = (Long) parentIds.get(i);
            ArrayList listDefs = (ArrayList) parentIdToListMap.get(id);
            if (listDefs != null) {
                for (int j = 0; j < listDefs.size(); j++) {
                    IBizConfigList aList = (IBizConfigList) listDefs.get(j);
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
     * Appends id and then each ancestor's key to result, nearest first. For this group it uses the
     * parent id already in the bean; for ancestors it restores a ModelGroupsAndModelsBean by key.
     * The walk stops once a parent key is zero or below, so the root's -1 ends it. With group 12
     * under 4 under root 1, the result is [12, 4, 1]. A lookup failure is logged and cuts the
     * chain short instead of throwing.
     */
    private ArrayList getParentHierarchyIds(Long id, ArrayList result) {
        result.add(id);
        if (id.equals(this.getId())) {
            // Unboxes the parent id; the check is "greater than zero", not "not equal to -1".
            if (this.getParentId() > 0) {
                this.getParentHierarchyIds(this.getParentId(), result);
            }
        } else {
            ModelGroupsAndModelsBean parentBean = null;
            try {
                parentBean = (ModelGroupsAndModelsBean) OMWrapper.getObject(ModelGroupsAndModelsBean.class);
                parentBean.setModelKey(id);
                parentBean.restore(new DataContext(), null);
                if (parentBean.getParentKey() > 0) {
                    this.getParentHierarchyIds(parentBean.getParentKey(), result);
                }
            } catch (ObjMgrException ex) {
                log.error(ex.getMessage(), ex);
            } catch (DataServicesException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return result;
    }

    /**
     * forceFetch clears only this group's models before searching.
     */
    public IPresModel findModelInThisModelGroup(String modelName, boolean forceFetch)
            throws ICCException {
        if (forceFetch) {
            models = null;
        }
        return findModelInThisModelGroup(modelName);
    }

    /**
     * Searches this group's own models only, with an exact, case-sensitive name match.
     */
    public IPresModel findModelInThisModelGroup(String modelName)
            throws ICCException {
        if (modelName == null) {
            return null;
        }
        ArrayList theModels = getModelsAndSubassemblies();
        Iterator i = theModels.iterator();

        while (i.hasNext()) {
            IBizModel m = (IBizModel) i.next();
            if (modelName.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * forceFetch clears only this group's model cache; children from a cached childGroups list
     * keep their caches.
     */
    public IPresModel findModel(String modelName, boolean forceFetch)
            throws ICCException {
        if (forceFetch) {
            models = null;
        }
        return findModel(modelName);
    }

    /**
     * Searches this group's models first, then each child subtree in child-name order, returning
     * the first match. A name used in two subtrees resolves to the one under the earlier child.
     */
    public IPresModel findModel(String modelName)
            throws ICCException {
        if (modelName == null) {
            return null;
        }
        ArrayList theModels = getModelsAndSubassemblies();
        Iterator i = theModels.iterator();

        /* search in this model group */
        while (i.hasNext()) {
            IBizModel m = (IBizModel) i.next();
            if (modelName.equals(m.getName())) {
                return m;
            }
        }

        /* search in child model groups */
        ArrayList theModelGroups = getChildren();
        Iterator j = theModelGroups.iterator();
        while (j.hasNext()) {
            IBizModelGroup mg = (IBizModelGroup) j.next();
            IBizModel aModel = (IBizModel) mg.findModel(modelName);
            if (aModel != null) {
                return aModel;
            }
        }
        return null;
    }

    /**
     * Clears both property caches so the scope is rebuilt from the database.
     */
    public IPresProperty findProperty(String propName, String propType, boolean forceFetch)
            throws ICCException {
        if (forceFetch) {
            propsInScope = null;
            propDefs = null;
        }
        return findProperty(propName, propType);
    }

    /**
     * The first property in scope with the given name decides the result. If its type text
     * differs, ignoring case, null is returned and the search does not continue. Both arguments
     * must be non-null, or the result is null.
     */
    public IPresProperty findProperty(String propName, String propType)
            throws ICCException {
        if ((propName == null) || (propType == null)) {
            return null;
        }

        ArrayList props = getPropertiesInScope();
        Iterator i = props.iterator();

        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            if (propName.equals(p.getName())) {
                if (propType.equalsIgnoreCase(p.getPropertyTypeAsString())) {
                    return p;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Clears both property caches before searching the scope.
     */
    public IPresProperty findProperty(String propName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            propsInScope = null;
            propDefs = null;
        }
        return findProperty(propName);
    }

    /**
     * Searches the inherited scope, so a name defined locally is found before the same name in an
     * ancestor.
     */
    public IPresProperty findProperty(String propName)
            throws ICCException {
        if (propName == null) {
            return null;
        }

        ArrayList props = getPropertiesInScope();
        Iterator i = props.iterator();

        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            if (propName.equals(p.getName())) {
                return p;
            }
        }

        return null;
    }

    /**
     * Clears only propDefs; a cached propsInScope is left as it is.
     */
    public IPresProperty findPropertyInThisModelGroup(String propName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            propDefs = null;
        }
        return findPropertyInThisModelGroup(propName);
    }

    /**
     * Looks only at this group's own properties, including UI properties, since getProperties()
     * passes false.
     */
    public IPresProperty findPropertyInThisModelGroup(String propName)
            throws ICCException {
        if (propName == null) {
            return null;
        }

        ArrayList props = getProperties();
        Iterator i = props.iterator();

        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            if (propName.equals(p.getName())) {
                return p;
            }
        }

        return null;
    }

    /**
     * Clears both rule caches before searching.
     */
    public IPresRule findRule(String ruleName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            rulesInScope = null;
            rules = null;
        }
        return findRule(ruleName);
    }

    /**
     * Searches own and inherited rules; the scope holds at most one rule per name.
     */
    public IPresRule findRule(String ruleName)
            throws ICCException {
        if (ruleName == null) {
            return null;
        }

        ArrayList theRules = getRulesInScope();
        Iterator i = theRules.iterator();

        while (i.hasNext()) {
            IBizRule r = (IBizRule) i.next();
            if (ruleName.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Clears only this group's rule cache.
     */
    public IPresRule findRuleInThisModelGroup(String ruleName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            rules = null;
        }
        return findRuleInThisModelGroup(ruleName);
    }

    /**
     * Exact, case-sensitive search over this group's own rules.
     */
    public IPresRule findRuleInThisModelGroup(String ruleName)
            throws ICCException {
        if (ruleName == null) {
            return null;
        }
        ArrayList theRules = getRules();
        Iterator i = theRules.iterator();
        while (i.hasNext()) {
            IBizRule r = (IBizRule) i.next();
            if (ruleName.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Clears both list caches; only listsInScope matters to the scope search that follows.
     */
    public IPresConfigList findList(String listName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            listsInScope = null;
            lists = null;
        }
        return findList(listName);
    }

    /**
     * Searches the list scope, so a nearer group's list shadows an ancestor's list of the same
     * name.
     */
    public IPresConfigList findList(String listName)
            throws ICCException {
        if (listName == null) {
            return null;
        }
        ArrayList theLists = getListsInScope();
        Iterator i = theLists.iterator();
        while (i.hasNext()) {
            IBizConfigList r = (IBizConfigList) i.next();
            if (listName.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Clears only this group's own list cache.
     */
    public IPresConfigList findListInThisModelGroup(String listName, boolean forceFetch)
            throws ICCException {
        if (forceFetch == true) {
            lists = null;
        }
        return findListInThisModelGroup(listName);
    }

    /**
     * Exact, case-sensitive search over this group's own lists.
     */
    public IPresConfigList findListInThisModelGroup(String listName)
            throws ICCException {
        if (listName == null) {
            return null;
        }
        ArrayList theLists = getLists();
        Iterator i = theLists.iterator();
        while (i.hasNext()) {
            IBizConfigList r = (IBizConfigList) i.next();
            if (listName.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Queries the root on every call and returns a new wrapper with empty caches. If no root
     * exists, it is created under a class-level lock, which serializes creation among threads
     * using this class in one class loader.
     */
    public IPresModelGroup getRootModelGroup()
            throws ICCException {
        ModelGroupsBean simpleMG = (ModelGroupsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsBean");
        IBizModelGroup result = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);

        DataContext dc = new DataContext();
        try {
            /* Get the root model group with the root model group's parent equals to -1 */
            simpleMG.setParentKey(-1L);
            simpleMG.restore(dc, null);
        } catch (NoDataFoundException ndfe) {
            // The lookup inside createRootModelGroup runs again under this lock, so only the first
            // thread that gets the lock creates the root.
            synchronized (BizModelGroup.class) {
                // bean restore can throw an exception if root model group object does not yet exist
                // to be on the safe side, we must create the object in this case
                simpleMG = createRootModelGroup();
            }
        } catch (InvalidBizobjException e) {
            throw new ICCException(e);
        } catch (Exception e) {
            // other bean exceptions
            throw new ICCException(e);
        }
        result.setModelGroupBean(simpleMG);
        return result;
    }

    /**
     * Drops the root's segment from the full path: "Model Groups.PCs.Desktops" becomes
     * "PCs.Desktops", and the root itself gives "".
     */
    public String getRelativePath()
            throws ICCException {
        String path = getPath();
        if (path.indexOf(".") == -1) {
            return "";
        } else {
            return path.substring(path.indexOf(".") + 1);
        }
    }

    /**
     * Builds the dotted path recursively through new parent wrappers, one load per ancestor,
     * ending at the group whose parent key is -1.
     */
    public String getPath()
            throws ICCException {
        if (getParentId() == -1L) {
            return getName();
        }

        IBizModelGroup parent = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, getParentId());
        return parent.getPath() + "." + getName();
    }

    /**
     * Resolves a path relative to the root. A null path returns null; the root's own name, matched
     * ignoring case, or an empty string returns the root. Otherwise each dot-separated segment
     * must match a child name exactly, or null is returned. StringTokenizer skips empty segments,
     * so "PCs..Desktops" resolves like "PCs.Desktops".
     */
    public IPresModelGroup getModelGroupAtPath(String relativePath)
            throws ICCException {
        if (relativePath == null) {
            return null;
        }

        IBizModelGroup mg = (IBizModelGroup) getRootModelGroup();
        if (mg.getName().equalsIgnoreCase(relativePath)) {
            return mg;
        }

        if (relativePath.length() == 0) {
            return mg;
        }
        StringTokenizer st = new StringTokenizer(relativePath, ".");
        while (st.hasMoreTokens()) {
            IBizModelGroup tempmg = (IBizModelGroup) mg.findModelGroup(st.nextToken());
            if (tempmg == null) {
                return null;
            } else {
                mg = tempmg;
            }
        }
        return mg;
    }

    /**
     * if a ui property is not found, it is automatically created
     */
    public IPresProperty checkUIPropertyExists(String name, boolean bLocalized, int type, IPresModelGroup root)
            throws ICCException {
        IBizProperty uiProp = null;

        switch (type) {
            case 0:
                uiProp = (IBizProperty) root.findProperty(name, "number");
                break;
            case 1:
                uiProp = (IBizProperty) root.findProperty(name, "string");
                break;
            case 2:
                uiProp = (IBizProperty) root.findProperty(name, "list");
                break;
            case 3:
                uiProp = (IBizProperty) root.findProperty(name, "date");
                break;
            default:
                log.error("unrecognized property type: " + type);
                throw new ICCException("unrecognized property type: " + type);
        }

        if (uiProp == null) {
            // create property here
            uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(bLocalized));
            uiProp.create();
            // Only a property that has an id after create is added to the root's caches; caches
            // that are still empty are left alone.
            if (uiProp.getId() != null) {
                ((IBizModelGroup) root).addPropertyToCache(uiProp);
            }
        }
        return uiProp;
    }

    /**
     * Same live bean as getModelGroupBean.
     */
    public IRdModelGroups getDataBean() {
        return modelGroupBean;
    }

    /**
     * Delegates to remove, so it returns -1 for a group that still has child groups or models.
     */
    public int delete()
            throws ICCException {
        int retval = 0;
        // update db
        retval = remove();
        return retval;
    }

    /**
     * The setters change only the bean; nothing is written until update or create, and no cache is
     * cleared, so caches loaded for an earlier id stay in place.
     */
    public void setId(Long id)
            throws ICCException {
        modelGroupBean.setModelKey(id);
    }

    public void setParentId(Long id)
            throws ICCException {
        modelGroupBean.setParentKey(id);
    }

    public void setType(Long type)
            throws ICCException {
        modelGroupBean.setModelType(type);
    }

    public void setName(String name)
            throws ICCException {
        modelGroupBean.setName(name);
    }

    public void setDescription(String description)
            throws ICCException {
        modelGroupBean.setDescription(description);
    }

    /**
     * Casts to ModelGroupsBean, so any other IAccModelGroups implementation throws a
     * ClassCastException. Existing caches are kept, so this is meant for freshly created wrappers,
     * as in getChildren.
     */
    public void setModelGroupBean(IAccModelGroups bean) {
        modelGroupBean = (ModelGroupsBean) bean;
    }

    /**
     * Adds a newly created property only to caches that are already loaded. In propsInScope it
     * goes to the front without re-sorting or a name check, so the scope is out of name order
     * until rebuilt.
     */
    public void addPropertyToCache(IBizProperty aProp) {
        if (propDefs != null) {
            propDefs.add(aProp);
        }
        if (propsInScope != null) {
            propsInScope.add(0, aProp);
        }
    }

    /**
     * Same rule as addPropertyToCache: only loaded caches change, and the scoped list gets the new
     * entry at the front without sorting.
     */
    public void addListToCache(IBizConfigList aList) {
        if (lists != null) {
            lists.add(aList);
        }
        if (listsInScope != null) {
            listsInScope.add(0, aList);
        }
    }

    /**
     * Loaded caches only; the new rule goes to the front of rulesInScope without re-sorting.
     */
    public void addRuleToCache(IBizRule aRule) {
        if (rules != null) {
            rules.add(aRule);
        }
        if (rulesInScope != null) {
            rulesInScope.add(0, aRule);
        }
    }

    /**
     * Appended only when the model cache is loaded, so later Name order is not kept.
     */
    public void addModelToCache(IBizModel aModel) {
        if (models != null) {
            models.add(aModel);
        }
    }

    /**
     * Appended only when the child cache is loaded; no re-sort by name happens.
     */
    public void addModelGroupToCache(IBizModelGroup aModelGroup) {
        if (childGroups != null) {
            childGroups.add(aModelGroup);
        }
    }

    /**
     * Makes sure each of these UI properties exists on the root with the given type and
     * localizable flag. The root wrapper is fetched once and reused, so properties created here go
     * into its caches as each call runs.
     */
    public void createUIProps()
            throws ICCException {
        IBizModelGroup root = (IBizModelGroup) getRootModelGroup();
        // type: 0=number, 1=text
        checkUIPropertyExists("UI: AUTOMATIC POST", false, 1, root);
        checkUIPropertyExists("UI: CONSTANT GUIDING TEXT", true, 1, root);
        checkUIPropertyExists("UI: CONTROL", false, 1, root);
        checkUIPropertyExists("UI: DEFAULT SELECTION", false, 1, root);
        checkUIPropertyExists("UI: HELP URL", false, 1, root);
        checkUIPropertyExists("UI: ICON GRAPHIC", false, 1, root);
        checkUIPropertyExists("UI: IGNORE IN QUOTE", false, 1, root);
        checkUIPropertyExists("UI: LEAD TIME", false, 0, root);
        checkUIPropertyExists("UI: OPTION CLASS VIEW", false, 1, root);
        checkUIPropertyExists("UI: POST PICK GUIDING TEXT", true, 1, root);
        checkUIPropertyExists("UI: POPUP-QTY ALLOWED VALUES", false, 1, root);
        checkUIPropertyExists("UI: PRE PICK GUIDING TEXT", true, 1, root);
        checkUIPropertyExists("UI: PRICE", false, 0, root);
        checkUIPropertyExists("UI: PRICING STYLE", false, 1, root);
        checkUIPropertyExists("UI: UEV ALLOWED VALUES", false, 1, root);
        checkUIPropertyExists("UI: UEV POSTFIX", true, 1, root);
        checkUIPropertyExists("UI: UEV PREFIX", true, 1, root);
        checkUIPropertyExists("UI: UEV TYPE", false, 1, root);
        checkUIPropertyExists("UI: PREVENT SELECTION", false, 1, root);
        checkUIPropertyExists("UI: JSP FILENAME", false, 1, root);
    }

    /**
     * Creates a new group under parentId with either destName or this group's name and this
     * group's description. It then copies this group's own lists, properties and rules into it
     * through CopyUtility. Child groups and models are not passed to the copy. The same ar list
     * and conflicts table are shared by all three copy calls.
     */
    public IBizModelGroup clone(Long parentId, String destName, boolean bUseDestName, Hashtable conflicts)
            throws ICCException {
        ArrayList ar = new ArrayList();

        String cloneName = destName;
        if (!bUseDestName) {
            cloneName = getName();
        }

        // The four-argument object-manager call builds the clone with the name, description and
        // parent given here.
        IBizModelGroup clone = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class,
                cloneName,
                getDescription(),
                parentId);
        Long cloneId = clone.getId();

        /* cloned model group will be added to the ModelGroupTree object
         */
        CopyUtility.getInstance().insertModelGroupIntoCachedMGTree(clone);

        CopyUtility.getInstance().copyLists(getLists(), cloneId, ar, conflicts);

        // Properties are copied after lists, and are given the clone's list scope computed at this
        // point, after copyLists has run.
        CopyUtility.getInstance().copyProperties(getProperties(), cloneId,
                clone.getListsInScope(), ar, conflicts);

        CopyUtility.getInstance().copyRules(getRules(), cloneId, ar, conflicts);

        return clone;
    }


    /**
     * Exact, case-sensitive name comparison by linear scan; used to let nearer properties hide
     * inherited ones.
     */
    private boolean propAlreadyDefined(IBizProperty p, ArrayList currentProps) {
        Iterator i = currentProps.iterator();
        while (i.hasNext()) {
            IBizProperty prop = (IBizProperty) i.next();
            if (prop.getName().equals(p.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear, case-sensitive name check used while merging inherited rules.
     */
    private boolean ruleAlreadyDefined(IBizRule r, ArrayList currentRules) {
        Iterator i = currentRules.iterator();
        while (i.hasNext()) {
            IBizRule aRule = (IBizRule) i.next();
            if (aRule.getName().equals(r.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same linear, case-sensitive name check, for lists.
     */
    private boolean listAlreadyDefined(IBizConfigList l, ArrayList currentLists) {
        Iterator i = currentLists.iterator();
        while (i.hasNext()) {
            IBizConfigList aList = (IBizConfigList) i.next();
            if (aList.getName().equals(l.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pass bubbles the largest remaining name to the end, and j shrinks the range by one per
     * pass. Sorting stops after a pass with no swaps. Names are compared in lower case, and equal
     * names never swap, so their order is kept. For ["b", "A", "c"], the first pass swaps to ["A",
     * "b", "c"] and the second pass finds nothing to do.
     */
    private void sortPropertiesInScope() {
        if (propsInScope != null) {
            // bubble sort by name, case-insensitive
            int j = 1;
            boolean done = false;
            int lower = 0;
            int upper = propsInScope.size();
            while (!done) {
                done = true;
                for (int i = 0; i < upper - j; i++) {
                    IBizProperty p1 = (IBizProperty) propsInScope.get(i);
                    IBizProperty p2 = (IBizProperty) propsInScope.get(i + 1);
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
     * Same bubble sort as sortPropertiesInScope, applied to any rule list; a null list is ignored.
     */
    private void sortRules(ArrayList ruleList) {
        if (ruleList != null) {
            // bubble sort by name, case-insensitive
            int j = 1;
            boolean done = false;
            int lower = 0;
            int upper = ruleList.size();
            while (!done) {
                done = true;
                for (int i = 0; i < upper - j; i++) {
                    IBizRule r1 = (IBizRule) ruleList.get(i);
                    IBizRule r2 = (IBizRule) ruleList.get(i + 1);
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

    /**
     * Sorts the rulesInScope cache in place.
     */
    private void sortRulesInScope() {
        sortRules(rulesInScope);
    }


    /**
     * Loads, or reuses, both the child and model caches; the group may be deleted only if both are
     * empty.
     */
    private boolean okToDelete()
            throws ICCException {
        ArrayList children = getChildren();
        ArrayList models = getModelsAndSubassemblies();
        if (children.isEmpty() && models.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact, case-sensitive membership test against VMConstants.UIPropNames, stopping at the first
     * hit.
     */
    private boolean isUIProp(String propertyName) {
        boolean found = false;
        for (int i = 0; i < VMConstants.UIPropNames.length && !found; i++) {
            if (VMConstants.UIPropNames[i].equals(propertyName)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Creates a property on the root only if the root has no property of this name with the
     * matching type text. The type code indexes VMConstants.PROPERTY_TYPE_TEXT, so a code outside
     * that array throws. The root is fetched again on every call.
     */
    private void createProperty(String name, boolean bLocalized, int type, String defaultValue)
            throws ICCException {
        IBizModelGroup root = (IBizModelGroup) getRootModelGroup();
        IBizProperty uiProp = null;

        uiProp = (IBizProperty) root.findProperty(name, VMConstants.PROPERTY_TYPE_TEXT[type]);

        if (uiProp == null) {
            // create property here
            uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(bLocalized));
            // A null default sets nothing; an empty string is still set. Localizable properties
            // get the value through the localized setter.
            if (defaultValue != null) {
                if (!bLocalized) {
                    uiProp.setDefaultValue(defaultValue);
                } else {
                    uiProp.setLocalizedDefaultValue(defaultValue);
                }
            }
            uiProp.create();
        }
    }

    /**
     * Seeds the root with the standard property set. Each createProperty call skips a name already
     * present with the same type, so running this again adds only missing ones. It finishes with
     * the price-type properties.
     */
    public void defineStandardProperties()
            throws ICCException {
        // Create UI Properties

        // createProperty(name,localizable,type,defaultvalue)
        // type: 0=number, 1=text, 2=list, 3=date
        createProperty("_description", true, 1, "");
        createProperty("_enddate", false, 3, "");
        createProperty("_sku", false, 1, "");
        createProperty("_startdate", false, 3, "");
        createProperty("_orderPickItem", false, 1, "");
        createProperty("_orderPickPath", false, 1, "");
        createProperty("_orderPickRawPath", false, 1, "");
        createProperty("_orderPickQuantity", false, 0, "");
        createProperty("_orderPickSku", false, 1, "");
        createProperty("_orderPickValue", false, 1, "");

        createProperty("CONFIG: CONTAINER ONLY", false, 1, "yes");
        createProperty("CONFIG: FIRST FIRE", false, 0, "yes");
        createProperty("CONFIG: INPUT PROPERTIES", false, 2, "");
        createProperty("CONFIG: MAX INSTANCES", false, 0, "");
        createProperty("CONFIG: OUTPUT PROPERTIES", false, 2, "");
        createProperty("CONFIG: POOL SIZE", false, 0, "<number of pooled copies to keep>");
        createProperty("CONFIG: PRICE LOCKED", false, 0, "");
        createProperty("CONFIG: PUNCHIN SKU", false, 1, "");
        createProperty("CONFIG: REPEAT FIRING", false, 1, "yes");
        createProperty("CONFIG: SUBMODEL NAME", false, 1, "<replace this with the name of a model file 'Matrix/PCs/Desktops/MXDS_002D7500'>");
        createProperty("CONFIG: SUBMODEL RETURN", false, 1, "yes");
        createProperty("CONFIG: VALIDATE SUBMODEL", false, 1, "yes");

        // contract
        createProperty("CONTRACT: START_DATE", false, 3, "");
        createProperty("CONTRACT: END_DATE", false, 3, "");
        createProperty("CONTRACT: PERPETUAL", false, 1, "yes");
        createProperty("CONTRACT: TERM", false, 0, "");


        // ui properties
        createProperty("UI: ACTIVE TAB COLOR", false, 1, "");
        createProperty("UI: ALIGNMENT", false, 1, "vertical");
        createProperty("UI: AUTOMATIC POST", false, 1, "yes");
        createProperty("UI: CLASS DISPLAY NAME", true, 1, "${expand(\"_description\")}");
        createProperty("UI: CLASS READONLY", false, 1, "yes");
        createProperty("UI: COLUMN ALIGNMENT", false, 1, "right;center;left");
        createProperty("UI: COLUMN HEADINGS", true, 1, "<use ; to separate column headings, like 'Desc;SKU;Price'>");
        createProperty("UI: COLUMN PROPERTIES", false, 1, "<use ; to separate the property names like '_description;UI: PRICING SKU;UI: PRICE'>");
        createProperty("UI: COLUMN SPAN", false, 0, "<replace with the number of columns this control should occupy>");
        createProperty("UI: CONFIG CELL HTML CLASS", false, 1, "<replace with the CSS style name used by this cell>");
        createProperty("UI: CONSTANT GUIDING TEXT", true, 1, "<replace with text always shown to the user about making selections>");
        createProperty("UI: CONTROL", false, 1, "controls/radio.jsp");
        createProperty("UI: DEFAULT SELECTION", false, 1, "yes");
        createProperty("UI: DISPLAY NAME", true, 1, "${expand(\"_description\")}");
        createProperty("UI: DISPLAY RESULTS", true, 1, "deprecated");

        createProperty("UI: DISPLAY ADDITIONAL INFO", true, 1, "");

        createProperty("UI: END ROW", false, 1, "yes");
        createProperty("UI: HELP URL", false, 1, "<the url to help information for this item>");
        createProperty("UI: HELP TEXT", true, 1, "");
        createProperty("UI: HELP TEXT0", true, 1, "");
        createProperty("UI: HELP TEXT1", true, 1, "");
        createProperty("UI: HELP TEXT2", true, 1, "");
        createProperty("UI: HELP TEXT3", true, 1, "");
        createProperty("UI: HELP TEXT4", true, 1, "");
        createProperty("UI: HELP TEXT5", true, 1, "");
        createProperty("UI: ICON GRAPHIC", false, 1, "<the url to the image for this control>");
        createProperty("UI: IGNORE IN QUOTE", false, 1, "yes");
        createProperty("UI: INACTIVE TAB COLOR", false, 1, "");
        createProperty("UI: ITEM DISABLED", false, 1, "yes");
        createProperty("UI: ITEM DISPLAY NAME", true, 1, "${expand(\"_description\")}");
        createProperty("UI: ITEM IMAGE NAME", false, 1, "<the url to the image for this option item>");
        createProperty("UI: JSP FILENAME", false, 1, "<the name of the jsp file for this model>");
        createProperty("UI: LEAD TIME", false, 0, "<replace with lead time in days>");
        createProperty("UI: MAX QUANTITY", false, 0, "<replace with the maximum quantity allowed>");
        createProperty("UI: MIN QUANTITY", false, 0, "<replace with the minimum quantity allowed>");
        createProperty("UI: MODEL READONLY", false, 1, "yes");
        createProperty("UI: NUMBER OF COLUMNS", false, 0, "<replace with number of columns>");
        createProperty("UI: OPTION CLASS SELECT", false, 1, "MULTIPLE");
        createProperty("UI: OPTION CLASS VIEW", false, 1, "POPUP");
        createProperty("UI: PAGE BACKGROUND", false, 1, "");
        createProperty("UI: POPUP-QTY ALLOWED VALUES", false, 1, "<replace with allowed values>");
        createProperty("UI: POST PICK GUIDING TEXT", true, 1, "<replace with text shown to the user after selections are made>");
        createProperty("UI: PRE PICK GUIDING TEXT", true, 1, "<replace with text shown to the user before selections are made>");
        createProperty("UI: PREVENT QTY EDIT", false, 1, "yes");
        createProperty("UI: PREVENT SELECTION", false, 1, "yes");
        createProperty("UI: PRICE", false, 0, "<replace with the price of the item>");
        createProperty("UI: PRICING SKU", false, 1, "<replace with the SKU or ProductID for this item>");
        createProperty("UI: PRICING STYLE", false, 1, "DELTA");
        createProperty("UI: PRODUCT DESCRIPTION", false, 1, "<do not attach this property; the system automatically attaches this property at runtime>");
        createProperty("UI: PRODUCT ID", false, 1, "<do not attach this property; the system automatically attaches this property at runtime>");
        createProperty("UI: PRODUCT NAME", false, 1, "<do not attach this property; the system automatically attaches this property at runtime>");
        createProperty("UI: PRODUCT UOM", false, 1, "<do not attach this property; the system automatically attaches this property at runtime>");
        createProperty("UI: QUANTITY STEP", false, 0, "1");
        createProperty("UI: RECOMMENDED", false, 1, "yes");
        createProperty("UI: REQUIRED", false, 1, "yes");
        createProperty("UI: ROW SPAN", false, 0, "<replace with the number of rows this option class occupies>");
        createProperty("UI: SHOW ITEM IMAGES", false, 1, "yes");
        createProperty("UI: SHOW LEAD TIME", false, 1, "yes");
        createProperty("UI: SKIP COLUMNS", false, 0, "<tell configurator to skip this number of columns, useful to consume space otherwise occupied>");
        
        createProperty("UI: SUMMARY SECTIONS", true, 1, "");
        
        createProperty("UI: SUPPRESS NAME DISPLAY", false, 1, "yes");
        createProperty("UI: SUPPRESS NONE SELECTION", false, 1, "yes");
        createProperty("UI: SUPPRESS UEV NONE VALUE", false, 1, "yes");
        createProperty("UI: TAB BACKGROUND", false, 1, "");
        createProperty("UI: UEV ALLOWED VALUES", false, 1, "<allowed values for this user entered value>");
        createProperty("UI: UEV ASSIGNMENT PROPERTY", false, 1, "<name of a property to assign this UEV into, example '*.memoryRequired'>");
        createProperty("UI: UEV ATTACH", false, 1, "<a string to trigger a special UEV action, use 'filelist' or 'notes'>");
        createProperty("UI: UEV DATE VALUE", false, 3, "");
        createProperty("UI: UEV INTEGER VALUE", false, 0, "<starting value for a integer UEV>");
        createProperty("UI: UEV LIST VALUE", false, 2, "<starting value for a UEV of type list>");
        createProperty("UI: UEV MAX LENGTH", false, 0, "20");
        createProperty("UI: UEV MAX VALUE", false, 0, "<replace with the maximum value allowed>");
        createProperty("UI: UEV MIN VALUE", false, 0, "<replace with the minimum value allowed>");
        createProperty("UI: UEV NUMERIC VALUE", false, 0, "<starting value for a numeric UEV>");
        createProperty("UI: UEV POSTFIX", true, 1, "<replace with text shown after a UEV field>");
        createProperty("UI: UEV PREFIX", true, 1, "<replace with text shown before a UEV field>");
        createProperty("UI: UEV SIZE", false, 0, "8");
        createProperty("UI: UEV STRING VALUE", false, 1, "<replace with the starting value for a STRING uev field>");
        createProperty("UI: UEV SUPPRESS INITIALIZATION", false, 1, "yes");
        createProperty("UI: UEV TYPE", false, 1, "");
        createProperty("UI: UEV VALUE STEP", false, 0, "1");

        createProperty("USER: EMAIL ADDRESS", false, 1, "");
        createProperty("USER: FIRST NAME", false, 1, "");
        createProperty("USER: LAST NAME", false, 1, "");
        createProperty("USER: NAME", false, 1, "");
        createProperty("USER: ROLES", false, 2, "");
        createProperty("USER: TITLE", true, 1, "");
        createProperty("USER: TYPE", false, 1, "");

        // effective user
        createProperty("EFFUSER: EMAIL ADDRESS", false, 1, "");
        createProperty("EFFUSER: FIRST NAME", false, 1, "");
        createProperty("EFFUSER: LAST NAME", false, 1, "");
        createProperty("EFFUSER: NAME", false, 1, "");
        createProperty("EFFUSER: ROLES", false, 2, "");
        createProperty("EFFUSER: TITLE", true, 1, "");
        createProperty("EFFUSER: TYPE", false, 1, "");

        createProperty("UI: UEV USE SLIDER", false, 1, "");
        createProperty("UI: UEV USE SLIDER LENGTH", false, 0, "");
        createProperty("UI: UEV USE SPINBOX", false, 1, "");

        createProperty("UI: EXPANDABLE HEADER", false, 1, "");
        createProperty("UI: EXPANDABLE HEADER EXPAND", false, 1, "");

        checkPriceTypeProperties();
    }

    /**
     * Creates a number property for each defined price type property name.
     */
    private void checkPriceTypeProperties() {

        IPriceTypeHelper priceTypeHelper = null;
        try {
            priceTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
            ArrayList propNames = priceTypeHelper.getPriceTypePropertyNames();

            for (int i = 0; i < propNames.size(); i++) {
                createProperty((String) propNames.get(i), false, 0, "");
            }
        } catch (ObjMgrException ex) {
            log.error("Error getting IPriceTypeHelper interface");
            ex.printStackTrace();
        } catch (ICCException ex) {
            log.error("Error creating price type property");
            ex.printStackTrace();
        }
    }


    /**
     * copies the rules classifications from the root storefront
     * everytime the root model group is created
     */
    protected void copyRuleClassificationFromRootStorefront()
            throws ICCException {
        RuleClassificationsListBean ruleclass = (RuleClassificationsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleClassificationsListBean");
        IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, ROOT_STOREFRONT_KEY);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // Both the result limit and the paginated result limit get the same -1 setting used by the
        // other list queries.
        dc.setMaxPaginatedResults(-1);
        dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
        ruleclass.restore(dc, query);
        Iterator it = ruleclass.getIterator();
        // The iterator is checked for null before use, so a restore that returns no iterator
        // copies nothing.
        while (it != null && it.hasNext()) {
            RuleClassificationsBean b = (RuleClassificationsBean) it.next();
            DataContext nudc = new DataContext();
            RuleClassificationsBean nb = (RuleClassificationsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleClassificationsBean");
            nb.setRuleClassificationDesc(b.getRuleClassificationDesc());
            nb.setRuleClassificationName(b.getRuleClassificationName());
            nb.persist(new DataContext());
        }
    }

}
