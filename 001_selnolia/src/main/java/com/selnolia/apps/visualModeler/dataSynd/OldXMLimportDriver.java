/*
 * Reads a visual modeler XML export and recreates its properties, lists, rules and models inside a
 * target model group, using business objects obtained from OMWrapper. importXMLDoc passes each
 * top-level PROPERTIES, LISTS, RULES and MODEL child to its handler in document order, then runs
 * two finishing passes: fixAnyMissingIds and then reArrangeItemRulesSeqNumber. The MODEL handlers
 * walk the element tree recursively. They keep a name stack to build dotted item paths, and they
 * remember the current model and version so that nested items, property values and item rules
 * attach to them. Links that can only be resolved after the whole document is read, namely
 * subassembly targets and action item paths, are queued in lists for the first finishing pass.
 * Item rules are grouped per model for the second pass, which renumbers them.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances keep import state in fields that importXMLDoc, its handlers and both finishing passes
 * share. These fields are never cleared, so one instance keeps entries from every import it runs.
 */
public class OldXMLimportDriver {
    private static final Logger log = LogManager.getLogger(OldXMLimportDriver.class);

    public static final int MODELER_IMPORT_VERSION = 1;
    private String m_sVersion = null;

    // model group the XML is imported into
    protected IBizModelGroup importingMGnode = null;

    /**
     * Model from the most recent MODEL element. PROPVAL and ITEMRULE elements return early while
     * it is null, and they look up properties and rules through it.
     */
    private IBizModel m_model = null;

    /**
     * Root model group. UI properties from the PROPERTIES section are checked against it instead
     * of the importing group.
     */
    private IBizModelGroup rootMG = null;

    // maps XML item IDs to fully qualified item paths
    private HashMap m_itemIdMap = new HashMap();
    /**
     * SUBASSEMBLY items whose named model was not found when they were created. fixAnyMissingIds
     * links or deletes each one.
     */
    private ArrayList m_idFixupList = new ArrayList();

    /**
     * Action items from the RULES section whose item field still holds an XML ID. fixAnyMissingIds
     * swaps that ID for the dotted path recorded in m_itemIdMap.
     */
    private ArrayList m_expansionItemFixupList = new ArrayList();

    /**
     * Maps a rule id to the rule's numeric TYPE attribute, for rules created or overwritten by
     * this import. Renumbering uses it to sort item rules into buckets.
     */
    private HashMap m_ruleTypeMap = new HashMap();

    /**
     * Maps a model name to an ArrayList of the item rules created under it, so renumbering runs
     * per model. Two MODEL elements with the same name share one list.
     */
    private HashMap m_modelItemRule = new HashMap();

    // fully qualified item name path
    private Stack m_itemPathStack = new Stack();

    // VERSION OID
    private Long m_versionId = null;

    private int m_iRuleSeqNumber;
    private int m_iActionSeqNumber;
    private int m_iCurrentRuleOperator;
    /**
     * When false, found lists, rules and models are left alone, and found properties are skipped
     * only if their type text differs. When true, lists and rules are refilled, models get a new
     * version and mismatched properties are rewritten.
     */
    private boolean m_overrideConflicts;

    //Constructor
    public OldXMLimportDriver() {
        // If either call fails the exception is only printed and rootMG stays null. importXMLDoc
        // then loads it again, so the failure is thrown there.
        try {
            rootMG = (IBizModelGroup)((IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
        }
        catch (ICCException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports properties, lists, rules and models from the XML into the given model group.
     * @param root Assumed to be a doTAG element in an XMLDocument
     * @param importingMGnode
     * @exception com.selnolia.api.exception.ICCException
     */
    public void importXMLDoc(Element root, IBizModelGroup importingMGnode, boolean overrideConflicts) throws ICCException {
        log.info("BEGIN: Importing Visual Modeler.");
        if (rootMG == null)
            rootMG = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
        rootMG.createUIProps();
        // Stored for the section handlers. The PROPERTIES and RULES handlers return without work
        // when it is null.
        this.importingMGnode = importingMGnode;
        m_overrideConflicts = overrideConflicts;
        // Only direct children of root are examined. Text and comment nodes have names such as
        // #text and match no branch.
        NodeList nodelist = root.getChildNodes();
        int size = nodelist.getLength();

        // Sections run in the order they appear, and a repeated section tag is handled again each
        // time it occurs.
        for (int i = 0; i < size; i++) {
            Node node = nodelist.item(i);

            String tagName = node.getNodeName();

            if (tagName.equals("PROPERTIES"))
            {
                importXMLProperties((Element)node);
            }
            else if (tagName.equals("LISTS"))
            {
                importXMLLists((Element)node);
            }
            else if (tagName.equals("RULES"))
            {
                importXMLRules((Element)node);
            }
            else if (tagName.equals("MODEL"))
            {
                importXMLModel((Element)node);
            }
        }
        // Runs only after every section, so a subassembly may name a model that appears later in
        // the document, and action items may refer to item IDs defined in any MODEL section.
        fixAnyMissingIds();
        // Renumbering comes last because it needs both the rule types from RULES and the item
        // rules from every MODEL.
        reArrangeItemRulesSeqNumber();
        log.info("END: Importing Visual Modeler.");
    }

    private void importXMLProperties(Element elem) throws ICCException {
        if (importingMGnode == null) {
            return;
        }
        // getElementsByTagName returns PROPERTY elements at any depth below the section, not only
        // its direct children.
        NodeList nodelist = elem.getElementsByTagName("PROPERTY");
        int size = nodelist.getLength();
        for(int i = 0; i < size; i++) {
            // Get property name
            Element propElem = (Element)nodelist.item(i);
            String propName = propElem.getAttribute("NAME");
            // This name is never created as a property. PROPVAL elements with this name set the
            // parent item's SKU instead.
            if (propName.equalsIgnoreCase("UI: PRICING SKU")) {
                continue;
            }
            String sType = propElem.getAttribute("TYPE");

            // getAttribute yields an empty string for a missing attribute, so both NAME and TYPE
            // must be present and non-empty.
            if (exist(propName) && exist(sType)) {
                //get the type of property
                int iType = -1;

                sType = propElem.getAttribute("TYPE");

                if (sType.equals("INT"))
                {
                    iType = 0;
                }
                else if (sType.equals("STRING"))
                {
                    iType = 1;
                }
                else if (sType.equals("LIST"))
                {
                    iType = 2;
                }
                else if (sType.equals("DATE"))
                {
                    iType = 3;
                }

                // UI properties are handled on the root model group and are not created under the
                // importing group.
                if (dataSyndUtil.isUIProperty(propName))
                {
                    rootMG.checkUIPropertyExists(propName, false, iType, rootMG);
                }
                else
                {
                    IBizProperty prop = (IBizProperty)importingMGnode.findProperty(propName, true);
                    if (prop != null) {
                        String sourceType = propElem.getAttribute("TYPE");
                        String destType = prop.getPropertyTypeAsString();
                        // A same-named property is skipped only when its type text differs and
                        // conflicts are not overridden. When the types match, it is rewritten even
                        // without override.
                        if (!sourceType.equals(destType) && !m_overrideConflicts) {
                            continue;
                        }
                    }

                    if (prop == null) {
                        prop = (IBizProperty)OMWrapper.getObject(IBizProperty.class);

                        prop.setParentKey(importingMGnode.getId());
                        prop.setName(propName);
                    }
                    // Found properties also reach this line, so their type and localizable flag
                    // are reset from the XML.
                    prop.setPropertyType(new Long(iType));
                    prop.setLocalizable(new Boolean(false));

                    // An absent DEFAULTVALUE leaves a found property's current default in place.
                    if (exist(propElem.getAttribute("DEFAULTVALUE"))) {
                        prop.setDefaultValue(propElem.getAttribute("DEFAULTVALUE"));
                    }

                    prop.create();
                }
            }
        }
    }


    private void importXMLLists(Element elemLists) throws ICCException {
        // Collects LIST elements at any depth under the section.
        NodeList nodelist = elemLists.getElementsByTagName("LIST");
        int size = nodelist.getLength();
        for(int i = 0; i < size; i++) {
            Element elem = (Element)nodelist.item(i);
            String listName = elem.getAttribute("NAME");
            if (exist(listName)) {
                IBizConfigList list = (IBizConfigList)importingMGnode.findList(listName, true);

                // A found list is left unchanged unless conflicts are overridden.
                if (list == null || m_overrideConflicts) {
                    if (list == null) {
                        list = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
                        list.setParentKey(importingMGnode.getId());
                        list.setName(listName);
                    }
                    // The list is created before the format check, so a new list in blob format is
                    // left without values; an existing one keeps its values.
                    list.create();
                    Long listId = list.getId();
                    // list values stored as a single blob are not supported
                    NodeList childlist =  elem.getElementsByTagName("VBASETEXTBLOB");
                    if (childlist.getLength() > 0) {
                        log.error("Failed to import list \""+listName+"\". This list format is not supported, please run the script to convert to acceptable format.");
                    }
                    else {
                        // Existing values are cleared first, so an overriding import replaces the
                        // value set instead of adding to it.
                        list.removeListVals();
                        childlist =  elem.getElementsByTagName("LISTVAL");
                        Node node;
                        String val;
                        if (childlist.getLength() > 0) {
                            int listsize = childlist.getLength();
                            for (int listCnt = 0; listCnt < listsize; ++listCnt) {
                                node = childlist.item(listCnt);
                                node = childlist.item(listCnt);
                                val = XMLUtils.getElementText(node);
                                // LISTVAL elements whose text is empty add no value.
                                if (val.length() > 0) {
                                    IBizConfigListValue listValBean = (IBizConfigListValue)OMWrapper.getObject(IBizConfigListValue.class);
                                    listValBean.setValue(val);
                                    // Each value is tied to its list through the id read after
                                    // create.
                                    listValBean.setListKey(listId);
                                    listValBean.create();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private void importXMLRules(Element elem) throws ICCException
    {
        if (importingMGnode == null)
        {
            return;
        }

        // All RULE elements at any depth under the section are processed.
        NodeList nodelist = elem.getElementsByTagName("RULE");
        int size = nodelist.getLength();

        for(int i = 0; i < size; i++) {
            Element ruleElem = (Element)nodelist.item(i);

            // Get rule name
            String ruleName = ruleElem.getAttribute("NAME");

            IBizRule rule = (IBizRule)importingMGnode.findRule(ruleName, true);

            // A found rule is skipped entirely, including its fragments and actions, unless
            // conflicts are overridden.
            if (rule == null || m_overrideConflicts)
            {
                if (rule == null)
                {
                    rule = (IBizRule)OMWrapper.getObject(IBizRule.class);

                    rule.setParentKey(importingMGnode.getId());
                    rule.setName(ruleName);
                }
                else
                {
                    // Old actions and fragments are dropped, so the imported ones replace them
                    // instead of being added alongside.
                    rule.removeActions();
                    rule.removeFragments();
                }

                rule.setDescription(ruleElem.getAttribute("DESCRIPTION"));
                // TRIGGER here and TYPE below are parsed with new Long. A missing or non-numeric
                // value throws NumberFormatException, which ends the whole import and keeps
                // whatever was created before it.
                rule.setTrigger(new Long(ruleElem.getAttribute("TRIGGER")));
                rule.create();

                Long tempType = new Long(ruleElem.getAttribute("TYPE"));
                int ruleType = tempType.intValue();
                // Recorded after create so that the id is set. reArrangeItemRulesSeqNumber reads
                // this map.
                m_ruleTypeMap.put(rule.getId(), tempType);

                IBizRuleAction ruleAction = RuleActionXMLHandler.importXML(ruleElem, rule.getId(), 1);
                if (ruleAction == null)
                {
                    // A null action skips this rule's fragments and actions. Rules after this one
                    // are still imported.
                    continue;
                }

                // Called once per rule, before any of that rule's ACTION children are imported.
                ActionItemXMLHandler.resetSequenceNumber();
                // Unlike the RULE lookup, this scans only direct children, in document order.
                NodeList actionfragList = ruleElem.getChildNodes();

                int actionFragSize = actionfragList.getLength();

                for(int cnt=0; cnt < actionFragSize; ++cnt)
                {
                    Node fragAction = actionfragList.item(cnt);
                    String name = fragAction.getNodeName();


                    if (name.equals("FRAGMENT"))
                    {
                        importXmlFragments((Element)fragAction, rule);
                    }
                    else if (name.equals("ACTION"))
                    {
                        importXmlActionItems((Element)fragAction, ruleAction);
                    }
                }
            }
        }
    }


    /**
     * To handle fragments for importing XML
     * @param fragElem
     * @param rule
     * @exception com.selnolia.api.exception.ICCException
     */
    private void importXmlFragments(Element fragElem,IBizRule rule) throws ICCException
    {
        RuleFragmentXMLHandler.importXML(fragElem, rule.getId(), new Long(-1), 1);
    }

    /**
     * To handle actionitems for importing XML
     * @param actionElem
     * @param rule
     * @exception com.selnolia.api.exception.ICCException
     */
    private void importXmlActionItems(Element actionElem,IBizRuleAction rule) throws ICCException
    {
        IBizRuleActionItem actionItem = ActionItemXMLHandler.importXML(actionElem, rule.getId(), 1);
        // Returned items are queued so that fixAnyMissingIds can replace their XML ID item
        // reference with a dotted path once all MODEL sections are read.
        if(actionItem != null) {
            m_expansionItemFixupList.add(actionItem);
        }
    }


    private void importXMLModel(Element model) throws ICCException
    {
        // For a MODEL element this pushes the model name and returns the root item id. If the
        // model exists and conflicts are not overridden, it pops the name and returns null, which
        // skips the whole element.
        Long rootId = createItemRecord(model, null);
        if (rootId != null) {
            NodeList childNodes = model.getChildNodes();
            int size = childNodes.getLength();
            for (int i = 0; i < size; i++) {
                Node childItem = childNodes.item(i);
                // Non-element children, such as text and comments, are skipped.
                if (childItem.getNodeType() == Node.ELEMENT_NODE) {
                    ImportXMLModelChilds((Element)childItem, rootId);
                }
            }
            // Pops the model name pushed by createItemRecord, leaving the stack as it was before
            // this model.
            if (!m_itemPathStack.empty()) {
                m_itemPathStack.pop();
            }
        }
    }


    private void ImportXMLModelChilds(Element childItem, Long parentId) throws ICCException {
        // Only created MODEL, CLASS, ITEM and SUBASSEMBLY records return an id. PROPVAL, ITEMRULE
        // and unknown tags return null, so their children are not visited and nothing is popped.
        Long thisItemId = createItemRecord(childItem, parentId);
        if (thisItemId != null) {
            NodeList childList = childItem.getChildNodes();
            int size = childList.getLength();
            for (int i = 0; i < size; i++) {
                Node item = childList.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    ImportXMLModelChilds((Element)item, thisItemId);
                }
            }
            // SUBASSEMBLY pushed no name, so only the other item kinds pop. For example, MODEL
            // Car, CLASS Engine and ITEM V8 leave the stack as Car, Engine, V8 while V8's children
            // run, and as Car, Engine after it.
            if (!m_itemPathStack.empty() && !childItem.getNodeName().equalsIgnoreCase("SUBASSEMBLY")) {
                m_itemPathStack.pop();
            }
        }
    }

    /**
     * Creates the record for one element, matching its tag without regard to case. It returns the
     * new item id for MODEL, CLASS, ITEM and SUBASSEMBLY, with item types 0, 3, 4 and 5. Other
     * tags write a SKU, property value or item rule against parentId and return null.
     */
    private Long createItemRecord(Element item, Long parentId) throws ICCException {
        Long thisItemId = null;
        String nodeName = item.getNodeName();
        String itemName = item.getAttribute("NAME");
        if (itemName == null) {
            return null;
        }

        if (nodeName.equalsIgnoreCase("MODEL")) {
            // Pushed before the lookup so that the ID entry below records the model name as its
            // path. The no-override branch pops it again.
            m_itemPathStack.push(itemName);

            IBizModel model = (IBizModel) (importingMGnode.findModelInThisModelGroup(itemName, true));

            IBizVersion version;
            IBizItem thisItem;

            // A new model gets model type 1, version 0 and a root item with parent -1, and the
            // nested elements hang from that root item.
            if (model == null) {

                model = (IBizModel)OMWrapper.getObject(IBizModel.class);

                model.setParentId(importingMGnode.getId());
                model.setModelType(new Long(1));
                model.setName(itemName);
                model.setDescription(item.getAttribute("DESCRIPTION"));

                model.create();

                version = (IBizVersion)OMWrapper.getObject(IBizVersion.class);

                version.setModelID(model.getId());
                version.setVersionNo(new Long(0));
                version.create();

                thisItem = (IBizItem)OMWrapper.getObject(IBizItem.class);

                thisItem.setParentId(new Long(-1));
                thisItem.setVersionId(version.getId());
                thisItem.setItemType(new Long(0L));
                thisItem.setItemName(itemName);
                setItemValues(item, thisItem);
                thisItem.create();

                if (exist(item.getAttribute("ID"))) {
                    m_itemIdMap.put(item.getAttribute("ID"), getFullItemPath());
                    }
            }
            else {
                if (!m_overrideConflicts) {
                    m_itemPathStack.pop();
                    return null;
                }
                model.setDescription(item.getAttribute("DESCRIPTION"));
                model.update();

                // An overriding import adds a version instead of replacing one. If the latest
                // version is 3, the new one is 4, and the root item and all nested records go
                // under it.
                int latestVer = model.getLatestVersion().getVersionNo().intValue();

                version = (IBizVersion)OMWrapper.getObject(IBizVersion.class);

                version.setModelID(model.getId());
                version.setVersionNo(new Long(latestVer + 1));
                version.create();
                thisItem = (IBizItem)OMWrapper.getObject(IBizItem.class);

                thisItem.setParentId(new Long(-1));
                thisItem.setVersionId(version.getId());
                thisItem.setItemType(new Long(0L));
                thisItem.setItemName(itemName);
                setItemValues(item, thisItem);
                thisItem.create();

                if (exist(item.getAttribute("ID"))) {
                    m_itemIdMap.put(item.getAttribute("ID"), getFullItemPath());
                }
            }
            // Later CLASS, ITEM, SUBASSEMBLY, PROPVAL and ITEMRULE elements use these values until
            // the next MODEL element replaces them.
            m_versionId = version.getId();
            m_model = model;
            thisItemId = thisItem.getId();
        }
        else if (nodeName.equalsIgnoreCase("CLASS")) {
            // ID entries map to the dotted path that includes this name, such as Car.Engine.
            m_itemPathStack.push(itemName);

            IBizItem thisItem = (IBizItem)OMWrapper.getObject(IBizItem.class);

            thisItem.setParentId(parentId);
            thisItem.setVersionId(m_versionId);
            thisItem.setItemType(new Long(3L));
            thisItem.setItemName(itemName);

            setItemValues(item, thisItem);
            thisItem.create();

            thisItemId = thisItem.getId();

            if (exist(item.getAttribute("ID"))) {
                m_itemIdMap.put(item.getAttribute("ID"), getFullItemPath());
            }
        }
        else if (nodeName.equalsIgnoreCase("ITEM")) {
            m_itemPathStack.push(itemName);
            IBizItem thisItem = (IBizItem)OMWrapper.getObject(IBizItem.class);

            thisItem.setParentId(parentId);
            thisItem.setVersionId(m_versionId);
            thisItem.setItemType(new Long(4L));
            thisItem.setItemName(itemName);

            setItemValues(item, thisItem);
            thisItem.create();

            thisItemId = thisItem.getId();
            if (exist(item.getAttribute("ID"))) {
                //putting the full path item name
                m_itemIdMap.put(item.getAttribute("ID"), getFullItemPath());
            }
        }
        else if (nodeName.equalsIgnoreCase("SUBASSEMBLY")) {
            // NAME holds the referenced model's name. Subassemblies push no path entry and record
            // no ID.
            IBizItem thisItem = (IBizItem)OMWrapper.getObject(IBizItem.class);

            thisItem.setParentId(parentId);
            thisItem.setVersionId(m_versionId);
            thisItem.setItemType(new Long(5L));
            thisItem.setItemName(itemName);
            setItemValues(item, thisItem);

            // When the model is found, the link is set before create. Otherwise the item is
            // created without the link.
            IBizModel model = (IBizModel) (importingMGnode.findModelInThisModelGroup(itemName, true));

            if (model != null) {
                thisItem.setSubassemblyId(model.getId());
            } else {
                // the referenced model may be imported later; resolved in fixAnyMissingIds
                m_idFixupList.add(thisItem);
            }
            thisItem.create();

            thisItemId = thisItem.getId();
        }
        else if (nodeName.equalsIgnoreCase("PROPVAL")) {
            // Without a current model, property values and item rules are dropped.
            if (m_model == null) {
                return null;
            }
            if (itemName.equalsIgnoreCase("UI: PRICING SKU")) {
                // stored as the SKU of the parent item
                IBizItem parentItem = (IBizItem)OMWrapper.getObject(IBizItem.class, parentId);
                parentItem.setSKU(item.getAttribute("VALUE"));
                parentItem.update();
            }
            else {
                // Names the model cannot resolve create no value and log nothing.
                IBizProperty prop = (IBizProperty) m_model.findProperty(itemName, true);
                if (prop != null) {
                    IBizPropValue propVal = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);

                    propVal.setVersionKey(m_versionId);
                    propVal.setPropertyKey(prop.getId());
                    // The value belongs to the item of the enclosing element.
                    propVal.setItemKey(parentId);
                    propVal.setValue(item.getAttribute("VALUE"));
                    propVal.setLocalizable(new Boolean(false));
                    propVal.create();
                }
            }
        }
        else if (nodeName.equalsIgnoreCase("ITEMRULE")) {
            if (m_model == null) {
                return null;
            }

            // When RULEREC_NAME is non-empty, it names the rule instead of NAME.
            String ruleRecName = item.getAttribute("RULEREC_NAME");
            IBizRule rule;
            if (exist(ruleRecName)) {
                rule = (IBizRule) m_model.findRule(ruleRecName, true);
            }
            else {
                rule = (IBizRule) m_model.findRule(itemName, true);
            }

            // An unresolved rule creates nothing and is not queued for renumbering.
            if (rule != null) {
                IBizItemRule itemRule = (IBizItemRule)OMWrapper.getObject(IBizItemRule.class);

                itemRule.setVersionId(m_versionId);
                itemRule.setItemId(parentId);
                itemRule.setRuleId(rule.getId());
                itemRule.setCheckPoint(new Long(0));
                // Missing dates fall back to the dataSyndUtil defaults, as in setItemValues.
                if (exist(item.getAttribute("BEGINDATE"))) {
                    itemRule.setStartDate(parseDate(item.getAttribute("BEGINDATE")));
                }
                else {
                    itemRule.setStartDate(dataSyndUtil.defaultStartDate());
                }
                if (exist(item.getAttribute("ENDDATE"))) {
                    itemRule.setEndDate(parseDate(item.getAttribute("ENDDATE")));
                }
                else {
                    itemRule.setEndDate(dataSyndUtil.defaultEndDate());
                }
                // SEQ is optional here, and reArrangeItemRulesSeqNumber overwrites it when the
                // rule's type is known.
                if (exist(item.getAttribute("SEQ"))) {
                    itemRule.setSequenceNo(new Long(item.getAttribute("SEQ")));
                }
                itemRule.create();


                String modelName = m_model.getName();

                // A list is created the first time a model name is seen.
                Object itemRuleObj = m_modelItemRule.get(modelName);
                if (itemRuleObj == null) {
                    itemRuleObj = new ArrayList();
                    m_modelItemRule.put(modelName, itemRuleObj);
                }
                ArrayList itemRuleList = (ArrayList) itemRuleObj;
                itemRuleList.add(itemRule);
            }
        }

        return thisItemId;
    }


    /**
     * Joins the current item path stack with '.'.
     */
    private String getFullItemPath() {
        // The Stack iterates from bottom to top, so the outermost name comes first. For example,
        // [Car, Engine, V8] gives Car.Engine.V8, and an empty stack gives an empty string.
        StringBuffer sb = new StringBuffer();
        Iterator itr = m_itemPathStack.iterator();
        if (itr.hasNext()) {
            sb.append(itr.next());
        }
        while(itr.hasNext()) {
            sb.append(".").append(itr.next());
        }
        return sb.toString();
    }


    private void fixAnyMissingIds() throws ICCException
    {
        // Each queued subassembly is retried by name now that every MODEL section has run. If the
        // model is still missing, the failure is logged and the item deleted.
        Iterator itr = m_idFixupList.iterator();


        while (itr.hasNext()) {
            IBizItem item = (IBizItem) itr.next();

            IBizModel model = (IBizModel)importingMGnode.findModelInThisModelGroup(item.getItemName(), true);

            if (model != null) {
                item.setSubassemblyId(model.getId());
                item.update();
            }
            else {
                log.error("Subassebly attachement \""+item.getItemName()+"\" failed to import, refered model not found.");
                item.delete();
            }
        }

        itr = m_expansionItemFixupList.iterator();

        while(itr.hasNext()) {
           IBizRuleActionItem actionItem = (IBizRuleActionItem)itr.next();
           // getItem holds the XML ID as imported. IDs that are not in the map leave the action
           // item unchanged.
           String path = (String)m_itemIdMap.get(actionItem.getItem());

           if (exist(path)) {
               actionItem.setItem(path);
               actionItem.update();
           }
       }
    }



    // renumbers each model's item rules: pre-expansion, then expansion, then post-expansion
    private void reArrangeItemRulesSeqNumber() throws ICCException
    {
        // These lists are reused for each model and cleared at the top of every pass.
        ArrayList preexpansion = new ArrayList();
        ArrayList expansion = new ArrayList();
        ArrayList postexpansion = new ArrayList();

        IRSeqComparator comparator = new IRSeqComparator();

        Iterator itrIR = m_modelItemRule.values().iterator();

        while(itrIR.hasNext()) {
            preexpansion.clear();
            expansion.clear();
            postexpansion.clear();

            ArrayList listIR = (ArrayList)itrIR.next();
            Object[] arrayIR = listIR.toArray();

            // Sorted with IRSeqComparator first, so item rules keep that comparator's order within
            // each bucket.
            Arrays.sort(arrayIR, comparator);

            for (int i=0; i < arrayIR.length; ++i) {
                IBizItemRule irule = (IBizItemRule)arrayIR[i];

                // Only rules imported by this call have a type here. For any other rule id the
                // lookup is null and the item rule keeps its sequence number. Types other than 0, 1
                // and 2 match no case and keep their sequence number.
                Long ruleType = (Long)m_ruleTypeMap.get(irule.getRuleId());
                if (ruleType == null) {
                    continue;
                }
                switch(ruleType.intValue()) {
                    case 0:
                        preexpansion.add(arrayIR[i]);
                        break;
                    case 1:
                        expansion.add(arrayIR[i]);
                        break;
                    case 2:
                        postexpansion.add(arrayIR[i]);
                        break;
                }
            }

            // Numbering restarts at 1 for each model and runs on through the three buckets. For
            // example, pre-expansion [A, B], expansion [C] and post-expansion [D] become 1, 2, 3
            // and 4.
            int newSeqNumber = 1;
            Iterator ruleExpItr = preexpansion.iterator();
            while (ruleExpItr.hasNext()) {
                IBizItemRule irule = (IBizItemRule)ruleExpItr.next();
                irule.setSequenceNo(new Long(newSeqNumber++));
                irule.update();
            }

            ruleExpItr = expansion.iterator();
            while (ruleExpItr.hasNext()) {
                IBizItemRule irule = (IBizItemRule)ruleExpItr.next();
                irule.setSequenceNo(new Long(newSeqNumber++));
                irule.update();
            }

            ruleExpItr = postexpansion.iterator();
            while(ruleExpItr.hasNext()) {
                IBizItemRule irule = (IBizItemRule)ruleExpItr.next();

                irule.setSequenceNo(new Long(newSeqNumber++));
                irule.update();
            }
        }
    }


    /**
     * Copies the element's attributes onto an item before create: DESCRIPTION, PARTID as SKU,
     * dates with dataSyndUtil defaults when missing, and SEQ and RATIO only when present.
     * Non-numeric SEQ or RATIO text throws NumberFormatException.
     */
    private void setItemValues(Element item, IBizItem thisItem) throws ICCException {
        thisItem.setItemDescription(item.getAttribute("DESCRIPTION"));

        thisItem.setSKU(item.getAttribute("PARTID"));

        if (exist(item.getAttribute("BEGINDATE"))) {
            thisItem.setStartDate(parseDate(item.getAttribute("BEGINDATE")));
        }
        else {
            thisItem.setStartDate(dataSyndUtil.defaultStartDate());
        }
        if (exist(item.getAttribute("ENDDATE"))) {
            thisItem.setEndDate(parseDate(item.getAttribute("ENDDATE")));
        }
        else {
            thisItem.setEndDate(dataSyndUtil.defaultEndDate());
        }
        if (exist(item.getAttribute("SEQ"))) {
            thisItem.setSequenceNumber(new Long(item.getAttribute("SEQ")));
        }
        if (exist(item.getAttribute("RATIO"))) {
            thisItem.setItemRatio(new BigDecimal(item.getAttribute("RATIO")));
        }
    }

    /**
     * Converts an imported date string to a JDBC timestamp: '/' becomes '-'
     * and the part before the last ':' is joined to the rest with '.'.
     */
    private Timestamp parseDate(String date) {
        // Turns slash separators into the dashes that Timestamp.valueOf expects.
        String tempDate = date.replace('/', '-');

        // If the text has no ':', lastIndex is -1 and the substring call below throws
        // StringIndexOutOfBoundsException.
        int lastIndex = tempDate.lastIndexOf(':');

        String newDate = tempDate.substring(0, lastIndex - 1) + "." + tempDate.substring(lastIndex + 1);

        log.info("parse date *** "+newDate);

        // valueOf accepts only yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws IllegalArgumentException
        // for anything else. The exception is not caught here, and both the rebuilt text and the
        // result are logged at info level on every call.
        Timestamp time = Timestamp.valueOf(newDate);
        log.info("parse date from timestamp *** "+ time.toString());

        return time;
    }


    /**
     * Returns the attribute's value, or an empty string when the map is null or lacks the name.
     */
    private String getAttrValueByName(String name, NamedNodeMap attrMap) {
        if (attrMap == null) {
            return "";
        }
        Node attrNode = attrMap.getNamedItem(name);
        if (attrNode == null) {
            return "";
        }
        return attrNode.getNodeValue();
    }

    /**
     * True only when the map holds the attribute with a non-empty value.
     */
    private boolean exist(String name, NamedNodeMap attrMap) {
        if (attrMap == null) {
            return false;
        }
        Node attrNode = attrMap.getNamedItem(name);
        if (attrNode == null || attrNode.getNodeValue().length() <= 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Used on getAttribute results, where a missing attribute comes back as an empty string and
     * counts as absent, just like null.
     */
    private boolean exist(String name) {
        if (name == null || name.length() <= 0) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Logs the document element's tag, then every node below it, depth-first with each parent
     * before its children. Text nodes appear as #text. It reads no import state.
     */
    public void dumpTree(Document doc) {
        Element elem = doc.getDocumentElement();
        log.info(elem.getTagName());

        NodeList nodelist = elem.getChildNodes();
        int size = nodelist.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nodelist.item(i);
            dumpTreeRecursively(node);
        }
    }

    private void dumpTreeRecursively(Node node) {
        log.info(node.getNodeName());
        NodeList nodelist = node.getChildNodes();
        int size = nodelist.getLength();
        for (int i = 0; i < size; i++) {
            dumpTreeRecursively(nodelist.item(i));
        }
    }
}
