/*
 * Builds a DOM document with a MODELER root and fills it by walking either one model or a model
 * group tree, handing each object to its XML handler. For a group, collectTree first records every
 * group and model id, so the handlers and the outside checks see the whole tree before any element
 * is written; exportModelGroup then recurses through sub groups and models. Each model writes its
 * items, constraint tables, worksheets, tabs and definitions, then the rules, lists and properties
 * its items use whose parent key is not among the recorded ids, flagged as outside the tree. The
 * id sets are filled during export and never cleared, so they describe a single export.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelTabList;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ItemsAllBean;
import com.selnolia.bean.simple.ItemsAllListBean;
import com.selnolia.bean.simple.ProductRuleSetBean;
import com.selnolia.bean.simple.ProductRuleSetListBean;
import com.selnolia.bean.simple.PropertyAllBean;
import com.selnolia.bean.simple.PropertyAllListBean;
import com.selnolia.bean.simple.PropertyValueAllBean;
import com.selnolia.bean.simple.PropertyValueAllListBean;
import com.selnolia.bean.simple.RuleActionAllBean;
import com.selnolia.bean.simple.RuleActionAllListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports a model group (with its sub groups and models) or a model to the visual modeler's XML
 * (root MODELER, version 3), the form ImportVM2Driver reads. Definitions the exported models use
 * but that live outside the exported tree are written with DefinedOutsideTree and their PATH, and
 * on request the models attached as subassemblies from outside the tree are written too.
 */
public class ExportVisualModeler {

    private static final Logger log = LogManager.getLogger(ExportVisualModeler.class);

    /**
     * The version of the XML written.
     */
    public static final String XML_VERSION = "3";

    /**
     * The document under construction, created at the start of export and used by every write
     * method, so none of them can run before export has set it.
     */
    private Document m_doc;
    /**
     * Locale names from dataSyndUtil.getSupportedLocale, read once per export and handed to every
     * handler that writes localized text.
     */
    private HashSet m_langs;

    /** Ids of the model groups and models being exported. */
    private HashSet m_containerIds = new HashSet();
    /** Ids of the models being exported, as ItemXMLHandler wants them. */
    private List m_modelIds = new ArrayList();
    /** Subassembly models referred to from outside the exported tree. */
    private HashSet m_outsideSubassemblies = new HashSet();

    /** Definitions from outside the tree, by id, already written. */
    private HashSet m_outsideProps = new HashSet();
    /**
     * Like m_outsideProps, for lists and rules: HashSet.add returning false means an earlier model
     * of the same export already wrote that definition, so it is not written again.
     */
    private HashSet m_outsideLists = new HashSet();
    private HashSet m_outsideRules = new HashSet();

    /**
     * Exports the model group or model id.
     * @param id the model group or the model
     * @param type "ModelGroup" or "Model"
     * @param includeAttachedModels also export the subassembly models used from outside the tree
     * @param exportRuleSets also export the product rule sets
     */
    public Document export(Long id, String type, boolean includeAttachedModels, boolean exportRuleSets) throws ICCException {
        // A parser configuration failure is rethrown as ICCException, so the caller sees only the
        // method's declared exception.
        try {
            m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ICCException(e);
        }
        m_langs = dataSyndUtil.getSupportedLocale();
        Element root = m_doc.createElement("MODELER");
        root.setAttribute("version", XML_VERSION);
        m_doc.appendChild(root);

        Element top;
        // For a single model only the model's own id counts as the tree, so every definition it
        // uses from its groups is written as outside; rule sets are never exported on this path.
        if ("Model".equalsIgnoreCase(type)) {
            IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class, id);
            m_containerIds.add(model.getId());
            m_modelIds.add(model.getId());
            top = exportModel(root, model, false);
        } else {
            IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, id);
            // collectTree must run before exportModelGroup: m_modelIds is handed to ItemXMLHandler
            // and m_containerIds decides what is outside, and both need the whole tree before the
            // first item is written.
            collectTree(mg);
            top = exportModelGroup(root, mg);
            if (exportRuleSets) {
                exportRuleSets(top);
            }
        }

        // Attached subassemblies are written as extra models under the root, each flagged as
        // defined outside the tree.
        if (includeAttachedModels) {
            HashSet done = new HashSet();
            // The set is handed to ItemXMLHandler while these models are exported, so it is
            // compared again after each pass; the loop ends only when every id in it is in done,
            // and each id is exported once.
            while (!done.containsAll(m_outsideSubassemblies)) {
                ArrayList pending = new ArrayList(m_outsideSubassemblies);
                pending.removeAll(done);
                for (int i = 0; i < pending.size(); i++) {
                    Long saId = (Long)pending.get(i);
                    // The id goes into done before its export, so if exporting it lists the same
                    // id again it is not picked up a second time.
                    done.add(saId);
                    IBizModel sa = (IBizModel)OMWrapper.getObject(IBizModel.class, saId);
                    // Adding the model to the container ids makes the definitions it owns count as
                    // inside for any model exported after it.
                    m_containerIds.add(sa.getId());
                    m_modelIds.add(sa.getId());
                    exportModel(root, sa, true);
                }
            }
        }
        // The count includes the attached subassemblies, since they were appended to m_modelIds
        // above.
        log.info("Exported " + type + " " + id + ": " + m_modelIds.size() + " models");
        return m_doc;
    }

    /**
     * Records the ids of the group, the groups below it and their models.
     */
    private void collectTree(IBizModelGroup mg) throws ICCException {
        m_containerIds.add(mg.getId());
        // Models and subassemblies alike are recorded, so both count as inside the tree.
        ArrayList models = mg.getModelsAndSubassemblies();
        for (int i = 0; i < models.size(); i++) {
            Long modelId = ((IBizModel)models.get(i)).getId();
            m_containerIds.add(modelId);
            m_modelIds.add(modelId);
        }
        ArrayList children = mg.getChildren();
        for (int i = 0; i < children.size(); i++) {
            collectTree((IBizModelGroup)children.get(i));
        }
    }

    /**
     * Writes the group element, then its sub groups and models nested in it, and last the group's
     * own rules, lists and properties, all as children of the group element.
     */
    private Element exportModelGroup(Element parent, IBizModelGroup mg) throws ICCException {
        Element elem = ModelGroupXMLHandler.serializeToXML(m_doc, parent, mg);
        ArrayList children = mg.getChildren();
        for (int i = 0; i < children.size(); i++) {
            exportModelGroup(elem, (IBizModelGroup)children.get(i));
        }
        ArrayList models = mg.getModelsAndSubassemblies();
        for (int i = 0; i < models.size(); i++) {
            exportModel(elem, (IBizModel)models.get(i), false);
        }
        // definitions go first, so the import knows them before the models use them
        exportRules(elem, mg.getRules(), false);
        exportLists(elem, mg.getLists(), false);
        exportProperties(elem, mg.getProperties(), false);
        return elem;
    }

    /**
     * Writes one model: its element, the item tree below the root item, constraint tables,
     * worksheets and tabs of the root item, then the definitions it owns and those it uses from
     * outside the tree. Returns the model element, or null when the model has no root item.
     */
    private Element exportModel(Element parent, IBizModel model, boolean defOutsideTree) throws ICCException {
        IBizItem root = (IBizItem)model.getRootItem();
        // A model without a root item gets no element at all; the error is logged and the export
        // goes on with the next model.
        if (root == null) {
            log.error("Model " + model.getName() + " has no version, not exported");
            return null;
        }
        Element elem = ModelXMLHandler.serializeToXML(m_doc, parent, model, root, m_langs, defOutsideTree);

        // items, with their property values and rules
        HashMap ruleMap = new HashMap();
        ArrayList rulesInScope = model.getRulesInScope();
        for (int i = 0; i < rulesInScope.size(); i++) {
            IBizRule r = (IBizRule)rulesInScope.get(i);
            ruleMap.put(r.getId(), r);
        }
        ArrayList allItems = new ArrayList();
        // All items are gathered first so their locale rows are fetched in batched queries once
        // per model rather than once per item.
        collectItems(root, allItems);
        HashMap itemLocales = getItemLocales(allItems);
        ArrayList usedRules = new ArrayList();
        ArrayList usedPropVals = new ArrayList();
        // The root item's property values and rules go straight into the model element; the root
        // gets no item element of its own, only its children do.
        exportItemContent(elem, root, ruleMap, usedRules, usedPropVals);
        ArrayList children = root.getChildren();
        for (int i = 0; i < children.size(); i++) {
            exportItem(elem, (IBizItem)children.get(i), ruleMap, itemLocales, usedRules, usedPropVals);
        }

        ConstraintXMLHandler.serializeToXML(m_doc, elem, root.getConstraintTables(), m_langs);
        WorksheetXMLHandler.serializeToXML(m_doc, elem, root);
        // The tab list is fetched with the root item's id.
        IBizModelTabList tabs = (IBizModelTabList)OMWrapper.getObject(IBizModelTabList.class, root.getId());
        ModelTabXMLHandler.serializeToXML(m_doc, elem, tabs.getModelTabList(), m_langs);

        // the model's own definitions, then those it uses from outside the exported tree
        exportRules(elem, model.getRules(), false);
        exportLists(elem, model.getLists(), false);
        exportProperties(elem, model.getProperties(), false);
        // Runs after every item has been written, because usedRules and usedPropVals are filled by
        // the item walk.
        exportOutsideDefinitions(elem, model, usedRules, usedPropVals);
        return elem;
    }

    /**
     * Pre-order walk: each item is added before its children, root first.
     */
    private void collectItems(IBizItem item, ArrayList result) throws ICCException {
        result.add(item);
        ArrayList children = item.getChildren();
        for (int i = 0; i < children.size(); i++) {
            collectItems((IBizItem)children.get(i), result);
        }
    }

    private void exportItem(Element parent, IBizItem item, HashMap ruleMap, HashMap itemLocales, ArrayList usedRules,
            ArrayList usedPropVals) throws ICCException {
        Element elem = ItemXMLHandler.serializeToXML(m_doc, parent, item, m_langs, m_modelIds, m_outsideSubassemblies,
            itemLocales);
        // When the handler writes no element for an item, its property values, rules and whole
        // subtree are skipped.
        if (elem == null) return;
        exportItemContent(elem, item, ruleMap, usedRules, usedPropVals);
        ArrayList children = item.getChildren();
        for (int i = 0; i < children.size(); i++) {
            exportItem(elem, (IBizItem)children.get(i), ruleMap, itemLocales, usedRules, usedPropVals);
        }
    }

    /**
     * The property values and the attached rules of an item.
     */
    private void exportItemContent(Element elem, IBizItem item, HashMap ruleMap, ArrayList usedRules,
            ArrayList usedPropVals) throws ICCException {
        ArrayList propVals = item.getPropVals();
        // Only localizable values get rows; for the others the handler gets null from the map.
        HashMap localized = getPropValueLocales(propVals);
        for (int i = 0; i < propVals.size(); i++) {
            IBizPropValue pv = (IBizPropValue)propVals.get(i);
            PropValueXMLHandler.serializeToXML(m_doc, elem, pv, (ArrayList)localized.get(pv.getId()));
            // Every written value is recorded so exportOutsideDefinitions can find the property
            // definitions they rely on.
            usedPropVals.add(pv);
        }
        ArrayList itemRules = item.getItemRules();
        for (int i = 0; i < itemRules.size(); i++) {
            IBizItemRule ir = (IBizItemRule)itemRules.get(i);
            ItemRuleXMLHandler.serializeToXML(m_doc, elem, ir, m_langs, ruleMap);
            // Rule ids are collected as they come, duplicates included; only membership is tested
            // later.
            usedRules.add(ir.getRuleId());
        }
    }

    /**
     * Writes the properties and lists of the used property values, and the attached rules, that
     * are defined outside the exported tree.
     */
    private void exportOutsideDefinitions(Element elem, IBizModel model, ArrayList usedRules, ArrayList usedPropVals)
            throws ICCException {
        ArrayList props = new ArrayList();
        ArrayList lists = new ArrayList();
        ArrayList listsInScope = model.getListsInScope();
        for (int i = 0; i < usedPropVals.size(); i++) {
            IBizPropValue pv = (IBizPropValue)usedPropVals.get(i);
            IBizProperty p = (IBizProperty)pv.getPropertyDefinition();
            // Values without a property definition, or whose definition has no id, give no outside
            // property and no list.
            if (p == null || p.getId() == null) continue;
            // The containment test comes first, so only outside properties reach
            // m_outsideProps.add; a property used by two models is written with the first and
            // skipped with the second.
            if (!m_containerIds.contains(p.getParentKey()) && m_outsideProps.add(p.getId())) {
                props.add(p);
            }
            // For a property of type 2 the value is read as a list name and looked up among the
            // lists in the model's scope.
            if (p.getPropertyType() != null && p.getPropertyType().intValue() == 2) {
                IBizConfigList l = findList(listsInScope, pv.getValue());
                if (l != null && !m_containerIds.contains(l.getParentKey()) && m_outsideLists.add(l.getId())) {
                    lists.add(l);
                }
            }
        }
        ArrayList rules = new ArrayList();
        ArrayList rulesInScope = model.getRulesInScope();
        for (int i = 0; i < rulesInScope.size(); i++) {
            IBizRule r = (IBizRule)rulesInScope.get(i);
            // A rule qualifies when an item of this model uses it, its parent is outside the tree,
            // and no earlier model of this export wrote it.
            if (usedRules.contains(r.getId()) && !m_containerIds.contains(r.getParentKey()) && m_outsideRules.add(r.getId())) {
                rules.add(r);
            }
        }
        // Outside definitions go after the model's own ones, each flagged so the import knows it
        // comes from outside the tree.
        exportRules(elem, rules, true);
        exportLists(elem, lists, true);
        exportProperties(elem, props, true);
    }

    private IBizConfigList findList(ArrayList lists, String name) {
        // A null name returns null without scanning; otherwise the first list whose name matches
        // exactly wins.
        for (int i = 0; name != null && i < lists.size(); i++) {
            IBizConfigList l = (IBizConfigList)lists.get(i);
            if (name.equals(l.getName())) return l;
        }
        return null;
    }

    private void exportProperties(Element elem, ArrayList props, boolean outsideTree) throws ICCException {
        HashMap locales = getPropertyLocales(props);
        // Properties are written from the last in the list to the first, the same reverse order
        // exportLists and exportRules use.
        for (int i = props.size() - 1; i >= 0; i--) {
            PropertyXMLHandler.serializeToXML(m_doc, elem, (IBizProperty)props.get(i), m_langs, outsideTree, locales);
        }
    }

    private void exportLists(Element elem, ArrayList lists, boolean outsideTree) throws ICCException {
        for (int i = lists.size() - 1; i >= 0; i--) {
            IBizConfigList l = (IBizConfigList)lists.get(i);
            Element listElem = ConfigListXMLHandler.serializeToXML(m_doc, elem, l, m_langs, outsideTree);
            ArrayList values = l.getValues();
            for (int j = 0; j < values.size(); j++) {
                ConfigListValueXMLHandler.serializeToXML(m_doc, listElem, (IBizConfigListValue)values.get(j), m_langs);
            }
        }
    }

    /**
     * Each rule with its condition (the fragment tree) and its actions.
     */
    private void exportRules(Element elem, ArrayList rules, boolean outsideTree) throws ICCException {
        for (int i = rules.size() - 1; i >= 0; i--) {
            IBizRule r = (IBizRule)rules.get(i);
            // The rule element is the parent for both its condition fragments and its actions.
            Element ruleElem = RuleXMLHandler.serializeToXML(m_doc, elem, r, m_langs, outsideTree);
            IBizRuleFragment rootFrag = (IBizRuleFragment)r.getRootFragment();
            if (rootFrag != null) {
                exportFragment(ruleElem, rootFrag);
            }
            ArrayList actions = r.getActions();
            // Locale rows of all the rule's actions come from one query per rule.
            HashMap actionLocales = getActionLocales(actions);
            for (int j = 0; j < actions.size(); j++) {
                IBizRuleAction a = (IBizRuleAction)actions.get(j);
                Element actionElem = RuleActionXMLHandler.serializeToXML(m_doc, ruleElem, a, actionLocales);
                ArrayList items = a.getActionItems();
                // When the handler writes no action element, that action's items are skipped.
                for (int k = 0; actionElem != null && k < items.size(); k++) {
                    ActionItemXMLHandler.serializeToXML(m_doc, actionElem, (IBizRuleActionItem)items.get(k));
                }
            }
        }
    }

    private void exportFragment(Element parent, IBizRuleFragment frag) throws ICCException {
        Element elem = RuleFragmentXMLHandler.serializeToXML(m_doc, parent, frag, m_langs);
        ArrayList children = frag.getChildren();
        // When the handler writes no fragment element, the fragment's whole subtree is skipped.
        for (int i = 0; elem != null && i < children.size(); i++) {
            exportFragment(elem, (IBizRuleFragment)children.get(i));
        }
    }

    /**
     * All product rule sets, appended last to elem so that the rules they name are imported
     * before them.
     */
    private void exportRuleSets(Element elem) throws ICCException {
        // Every product rule set in the system is read, sorted on RuleSetName, with the same max
        // results setting unlimited() gives; none are filtered by the exported tree.
        ProductRuleSetListBean sets = (ProductRuleSetListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleSetListBean");
        sets.addSort("RuleSetName", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        sets.restore(dc, null);
        Iterator i = sets.getIterator();
        while (i.hasNext()) {
            IBizProdRuleSet set = (IBizProdRuleSet)OMWrapper.getObject(IBizProdRuleSet.class, (ProductRuleSetBean)i.next());
            RuleSetXMLHandler.serializeToXML(m_doc, elem, set);
        }
    }

    /**
     * Item id to the item's rows in every locale (ItemsAllBean).
     */
    private HashMap getItemLocales(ArrayList items) throws ICCException {
        ArrayList ids = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            ids.add(((IBizItem)items.get(i)).getId());
        }
        HashMap result = new HashMap();
        // Ids go to the query in slices of at most 100: 250 items give slices 0 to 99, 100 to 199
        // and 200 to 249, and each slice's rows are merged into one map.
        for (int start = 0; start < ids.size(); start += 100) {
            ItemsAllListBean rows = (ItemsAllListBean)OMWrapper.getObject(ItemsAllListBean.class);
            // The slice is copied into a new list before it goes into the where clause.
            rows.restore(unlimited(), QueryHelper.newWhereClause("ItemKey", DsQueryOperators.EQUALS, new ArrayList(ids.subList(start, Math.min(start + 100, ids.size())))));
            Iterator it = rows.getIterator();
            while (it.hasNext()) {
                ItemsAllBean bean = (ItemsAllBean)it.next();
                rowsOf(result, bean.getItemKey()).add(bean);
            }
        }
        return result;
    }

    /**
     * Property value id to the value's rows in every locale (PropertyValueAllBean), for the
     * localizable values.
     */
    private HashMap getPropValueLocales(ArrayList propVals) throws ICCException {
        ArrayList ids = new ArrayList();
        for (int i = 0; i < propVals.size(); i++) {
            IBizPropValue pv = (IBizPropValue)propVals.get(i);
            if (Boolean.TRUE.equals(pv.getLocalizable())) ids.add(pv.getId());
        }
        HashMap result = new HashMap();
        // No localizable values means no query, and an empty map.
        if (ids.size() == 0) return result;
        PropertyValueAllListBean rows = (PropertyValueAllListBean)OMWrapper.getObject(PropertyValueAllListBean.class);
        rows.restore(unlimited(), QueryHelper.newWhereClause("PropertyValueKey", DsQueryOperators.EQUALS, ids));
        Iterator it = rows.getIterator();
        while (it.hasNext()) {
            PropertyValueAllBean bean = (PropertyValueAllBean)it.next();
            rowsOf(result, bean.getPropertyValueKey()).add(bean);
        }
        return result;
    }

    /**
     * Property id to the property's rows in every locale (PropertyAllBean); every localizable
     * property gets an entry, empty when it has no rows.
     */
    private HashMap getPropertyLocales(ArrayList props) throws ICCException {
        HashMap result = new HashMap();
        ArrayList ids = new ArrayList();
        for (int i = 0; i < props.size(); i++) {
            IBizProperty p = (IBizProperty)props.get(i);
            if (Boolean.TRUE.equals(p.getLocalizable())) {
                ids.add(p.getId());
                // The entry is made before the query, so a localizable property with no rows still
                // maps to an empty list rather than null.
                rowsOf(result, p.getId());
            }
        }
        if (ids.size() == 0) return result;
        PropertyAllListBean rows = (PropertyAllListBean)OMWrapper.getObject(PropertyAllListBean.class);
        rows.restore(unlimited(), QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, ids));
        Iterator it = rows.getIterator();
        while (it.hasNext()) {
            PropertyAllBean bean = (PropertyAllBean)it.next();
            rowsOf(result, bean.getPropertyKey()).add(bean);
        }
        return result;
    }

    /**
     * Action id to the action's rows in every locale (RuleActionAllBean).
     */
    private HashMap getActionLocales(ArrayList actions) throws ICCException {
        HashMap result = new HashMap();
        ArrayList ids = new ArrayList();
        for (int i = 0; i < actions.size(); i++) {
            ids.add(((IBizRuleAction)actions.get(i)).getId());
        }
        if (ids.size() == 0) return result;
        RuleActionAllListBean rows = (RuleActionAllListBean)OMWrapper.getObject(RuleActionAllListBean.class);
        rows.restore(unlimited(), QueryHelper.newWhereClause("RuleActionKey", DsQueryOperators.EQUALS, ids));
        Iterator it = rows.getIterator();
        while (it.hasNext()) {
            RuleActionAllBean bean = (RuleActionAllBean)it.next();
            rowsOf(result, bean.getRuleActionKey()).add(bean);
        }
        return result;
    }

    /**
     * Returns the list stored under key, creating and storing an empty one first when none exists,
     * so callers can add to it directly.
     */
    private static ArrayList rowsOf(HashMap map, Object key) {
        ArrayList rows = (ArrayList)map.get(key);
        if (rows == null) {
            rows = new ArrayList();
            map.put(key, rows);
        }
        return rows;
    }

    private static DataContext unlimited() {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        return dc;
    }
}
