/*
 * Imports a visual modeler XML export into the object store: model groups, models with versions,
 * items, properties, lists, rules, rulesets, constraint tables, worksheets and model tabs.
 * importXMLDoc resolves a target model group for each top-level MODELGROUP or MODEL element and
 * then recurses, with createChildItem choosing a tag-specific XML handler for each element. Shared
 * fields hold the current model group, model and version; they are set and reset as the walk
 * descends, so property, list, rule, PROPVAL and ITEMRULE elements attach according to document
 * order. Subassembly references and the TABLES, WORKSHEETS and MODELTABS elements are collected
 * into maps during the walk and handled only after it ends, once every model exists and its path
 * is recorded.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.ProductRuleSetBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportVM2Driver {
   
   private static final Logger              log = LogManager
         .getLogger(ImportVM2Driver.class);

   /**
    * Group that new models, properties, lists and rules attach to when no model is current;
    * reassigned by defineImportingRootModelGroup and while descending into nested groups.
    */
   private IBizModelGroup              m_currentModelGroup                       = null;

   /**
    * Model whose subtree is being imported; set by createModel and reset to null after each MODEL
    * subtree, so later definitions fall back to the current group.
    */
   private IBizModel                   m_currentModel                            = null;

   /**
    * Root model group: the starting point for path resolution and the group that UI property
    * checks run against.
    */
   private IBizModelGroup              rootMG                                    = null;

   /**
    * Passed to ItemXMLHandler for subassembly elements; fixAnyMissingIds reads it as item id
    * (Long) to referenced model path (String), then clears it.
    */
   private HashMap                     m_subassemblyIdFixup                      = new HashMap();

   /**
    * TABLES elements keyed by their parent item id, held until the tree walk ends; a second TABLES
    * under the same parent replaces the first.
    */
   private Map m_constraintMap = new HashMap();

   /**
    * WORKSHEETS elements keyed by parent item id, deferred the same way as the constraint tables.
    */
   private Map m_worksheetMap = new HashMap();
   /**
    * MODELTABS elements keyed by parent item id, imported last.
    */
   private Map m_ModelTabsMap = new HashMap();
   
   /**
    * Model PATH attribute to model id, recorded for new models and for skipped existing ones, so
    * fixAnyMissingIds can resolve subassemblies without walking the tree.
    */
   private Map m_mapModelPathVsModelId = new HashMap();
 
   /**
    * Version created for the most recent model; items, PROPVAL and ITEMRULE elements imported
    * afterwards are attached to it.
    */
   private Long                        m_versionId                               = null;

   /**
    * When true, same-named models, properties, lists, rules and rulesets already present are
    * imported again instead of skipped.
    */
   private boolean                m_overrideConflicts                       = false;
   
   /**
    * Format number from the root "version" attribute, passed to every handler.
    */
   private int m_xmlImpVersion;

   /**
    * If the root group cannot be loaded, rootMG stays null and importXMLDoc loads it again,
    * so the failure is thrown there.
    */
   public ImportVM2Driver() {
      super();
      try {
         rootMG = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
      } catch (ICCException e) {
         e.printStackTrace();
      }
   }

   /**
    * mgKey and importType only matter in defineImportingRootModelGroup: importType 1 puts elements
    * not defined outside the tree into the group with key mgKey; other types resolve the group
    * from each element's PATH.
    */
   public void importXMLDoc(Element root, Long mgKey, int importType, boolean overrideConflicts)
         throws ICCException {

      log.info("BEGIN: Importing Visual Modeler.");

      // Retries the lookup when the constructor failed, so a failure surfaces here as an
      // ICCException.
      if (rootMG == null)
         rootMG = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
      // Runs before any property import, because importXMLProperties checks UI properties against
      // rootMG.
      rootMG.createUIProps();
      String sVersion = root.getAttribute("version");
      // A present version attribute must be an integer, or parseInt throws NumberFormatException
      // and nothing is imported; without one, format 1 is assumed.
      if(dataSyndUtil.exist(sVersion))
         m_xmlImpVersion = Integer.parseInt(sVersion);
      else
         m_xmlImpVersion = 1;

      m_overrideConflicts = overrideConflicts;
      
      // Only direct children of the root tagged MODELGROUP or MODEL are imported; all other nodes
      // at this level are ignored.
      NodeList nodelist = root.getChildNodes();
      int size = nodelist.getLength();
      for (int i = 0; i < size; i++) {
         Node node = nodelist.item(i);
         String tagName = node.getNodeName();
         if (tagName.equals("MODELGROUP")) {
            defineImportingRootModelGroup((Element) node, mgKey,importType);
            // The element is passed again as the first node of the walk, so the group it describes
            // is created or found by createChildItem under the group just resolved.
            importXMLModelGroup((Element) node, m_currentModelGroup, m_currentModelGroup.getId());
         }
         else if (tagName.equals("MODEL")) {
            defineImportingRootModelGroup((Element) node, mgKey,importType);
            importXMLModel((Element) node, m_currentModelGroup.getId());
            // Cleared so the next top-level element does not attach its properties, lists or rules
            // to this model.
            m_currentModel = null;
         }
      }

      // Subassembly fixups run only after the whole walk, so an item may reference a model that
      // appears later in the document; the deferred tables, worksheets and tabs follow in that
      // order.
      fixAnyMissingIds();
      importConstraintTables();
      try{
         // A failure here is swallowed so model tabs are still imported.
         importWorksheets();
      }catch(Exception ex){
         // worksheet import failures are ignored
      }
      importModelTabs();
      log.info("END: Importing Visual Modeler.");
   }

   private void importXMLModelGroup(Element node, IBizModelGroup currentMG, Long parentId)
         throws ICCException {
      
      // Reset on entry because an earlier sibling subgroup's recursion leaves m_currentModelGroup
      // pointing at that subgroup.
      m_currentModelGroup = currentMG;
      IBizModelGroup thisMG = currentMG;
      Long thisItemId = null;
      Object id = createChildItem(node, parentId);
      String nodeName = node.getNodeName();
      // For MODELGROUP the handler result is a group object, which becomes the current group and
      // whose id parents the children; for other tags createChildItem returns a Long item id or
      // null.
      if(nodeName.equals("MODELGROUP")) {
         if (id != null) {
            thisMG = (IBizModelGroup) id;
            m_currentModelGroup = thisMG;
            thisItemId = thisMG.getId();
         }
      }
      else{
         if (id != null) {
            thisItemId = (Long)id;
         }
      }
      
      // A null id (a skipped or failed group, or a property, list, rule or deferred element) means
      // the children are not walked.
      if (thisItemId != null) {
         NodeList childList = node.getChildNodes();
         int size = childList.getLength();
         for (int i = 0; i < size; i++) {
            Node item = childList.item(i);
            nodeName = item.getNodeName();
            if (!nodeName.equals("#text")) {
               if (nodeName.equals("MODEL")) {
                  // Restores this group before each model, since a nested group processed earlier
                  // changed the shared field.
                  m_currentModelGroup = thisMG;
                  importXMLModel((Element)item, thisItemId);
                  m_currentModel = null;
               }else{
                  // Any other child tag, including nested groups and items, recurses through this
                  // method with this group and id as its context.
                  importXMLModelGroup((Element) item, thisMG, thisItemId);
               }
            }
         }
      }
   }

   /**
    * Every element child is dispatched through createChildItem; text and comments are skipped. Children are
    * walked only when the node produced an id, so properties, lists and rules are not descended
    * into here.
    */
   private void importXMLModel(Element elem, Long parentId) throws ICCException {

      // For a MODEL element this is the id of the root item in the new version, or null when the
      // model is skipped, which skips its whole subtree.
      Long rootId = (Long) createChildItem(elem, parentId);

      if (rootId != null) {
         NodeList childNodes = elem.getChildNodes();
         int size = childNodes.getLength();
         for (int i = 0; i < size; i++) {
            Node childItem = childNodes.item(i);
            if (childItem.getNodeType() == Node.ELEMENT_NODE) {
               importXMLModel((Element) childItem, rootId);
            }
         }
      }
   }

   /**
    * Finds the model by NAME in the current group only. A new model gets version 0; an existing
    * one is skipped unless conflicts are overridden, in which case it is imported again with the
    * next version number, e.g. latest version 3 gives version 4. Either way a root item is
    * imported into the new version; its id is returned so the model's children attach to it.
    */
   private Long createModel(Element elem, Long parentId) throws ICCException {

      IBizItem thisItem = null;
      IBizModel model;
      IBizVersion version;
      
      String path = elem.getAttribute("PATH");
      String itemName = elem.getAttribute("NAME");
      model = (IBizModel) m_currentModelGroup.findModelInThisModelGroup(itemName);
      if (model == null) {
         // The model does not exist.
         model = ModelXMLHandler.importXML(elem, model, parentId,m_xmlImpVersion);
         if (model == null) {
            // The handler rejected the model: nothing is cached, versioned or recorded in the path
            // map.
            return null;
         }

         // Cached so that later lookups by name in this group during the same import find it.
         m_currentModelGroup.addModelToCache(model);
         version = (IBizVersion) OMWrapper.getObject(IBizVersion.class);
         version.setModelID(model.getId());
         version.setVersionNo(new Long(0));
         version.create();
         // create new version for the new model.
         thisItem = ItemXMLHandler.importXML(elem, new Long(-1), version.getId(), null,m_xmlImpVersion);
      } else {
         // Model exists, but did not override.
         if (!m_overrideConflicts) {
            if(dataSyndUtil.exist(path)){
               // Recorded even though the model is skipped, so subassembly references to it still
               // resolve in fixAnyMissingIds.
               m_mapModelPathVsModelId.put(path, model.getId());
            }            
            return null;
         }

         // Model exists and conflicts are overridden: import it as a new version.
         model = ModelXMLHandler.importXML(elem, model, parentId,m_xmlImpVersion);
         int latestVer = (model.getLatestVersion().getVersionNo()).intValue();
         version = (IBizVersion) OMWrapper.getObject(IBizVersion.class);
         version.setModelID(model.getId());
         version.setVersionNo(new Long(latestVer + 1));
         version.create();
         thisItem = ItemXMLHandler.importXML(elem, new Long(-1), version.getId(), null,m_xmlImpVersion);
      }
      // These become the context for every following item, PROPVAL and ITEMRULE in this model's
      // subtree.
      m_versionId = version.getId();
      m_currentModel = model;
      
      if(dataSyndUtil.exist(path)){
         m_mapModelPathVsModelId.put(path, model.getId());
      }

      if (thisItem != null) {
         return thisItem.getId();
      }

      return null;
   }

   /**
    * Dispatches one element by tag: returns a group object for MODELGROUP, a Long id for models
    * and items, and null for everything else, so callers descend only into groups, models and
    * items. PROPERTIES, LIST, RULE and RULESET match case-sensitively; the other tags match
    * ignoring case.
    */
   private Object createChildItem(Element item, Long parentId) throws ICCException {
      
      Object thisItemId = null;
      
      String nodeName = item.getNodeName();
      String itemName = item.getAttribute("NAME");
      if (nodeName.equals("PROPERTIES")) {
         // Inside a model, properties, lists and rules attach to the model itself rather than to
         // the enclosing item; outside one, the given parent is used.
         Long pId = parentId;
         if(m_currentModel != null)
            pId = m_currentModel.getId();            
         importXMLProperties(item, pId);
      } else if (nodeName.equals("LIST")) {
         Long pId = parentId;
         if(m_currentModel != null)
            pId = m_currentModel.getId();            
         importXMLLists(item, pId);
      } else if (nodeName.equals("RULE")) {
         Long pId = parentId;
         if(m_currentModel != null)
            pId = m_currentModel.getId();            
         importXMLRules(item, pId);
      } else if (nodeName.equals("RULESET")) {
         // Rulesets take no parent; they are found by name across the store.
         importXMLRulesets(item);
      } else if (nodeName.equalsIgnoreCase("MODEL")) {
            thisItemId = createModel(item, parentId);
      } else if (nodeName.equalsIgnoreCase("MODELGROUP")) {
         // When thisItemId is not null, it implies that a valid MG has been added.
         thisItemId = ModelGroupXMLHandler.importXML(item, m_currentModelGroup,m_xmlImpVersion);
         if(thisItemId != null){
            IBizModelGroup mg = (IBizModelGroup)thisItemId;
            // A group whose id equals the current group's is not cached as its own child.
            if(!mg.getId().equals(m_currentModelGroup.getId()))
               m_currentModelGroup.addModelGroupToCache(mg);
         }
      } else if (nodeName.equalsIgnoreCase("CLASS")) {
         // CLASS and ITEM are handled alike: imported under the parent and into the current
         // version.
         IBizItem thisItem = ItemXMLHandler.importXML(item, parentId, m_versionId, null,m_xmlImpVersion);
         if (thisItem != null)
            thisItemId = thisItem.getId();
      } else if (nodeName.equalsIgnoreCase("ITEM")) {
         IBizItem thisItem = ItemXMLHandler.importXML(item, parentId, m_versionId, null,m_xmlImpVersion);
         if (thisItem != null)
            thisItemId = thisItem.getId();
      } else if (nodeName.equalsIgnoreCase("MODEL_SUBASSEMBLY")) {
         // The three subassembly tags pass the fixup map, through which references are recorded
         // for fixAnyMissingIds.
         IBizItem thisItem = ItemXMLHandler.importXML(item, parentId, m_versionId,
               m_subassemblyIdFixup,m_xmlImpVersion);
         if (thisItem != null)
            thisItemId = thisItem.getId();
      } else if (nodeName.equalsIgnoreCase("CLASS_SUBASSEMBLY")) {
         IBizItem thisItem = ItemXMLHandler.importXML(item, parentId, m_versionId,
               m_subassemblyIdFixup,m_xmlImpVersion);
         if (thisItem != null)
            thisItemId = thisItem.getId();
      } else if (nodeName.equalsIgnoreCase("ITEM_SUBASSEMBLY")) {
         IBizItem thisItem = ItemXMLHandler.importXML(item, parentId, m_versionId,
               m_subassemblyIdFixup,m_xmlImpVersion);
         if (thisItem != null)
            thisItemId = thisItem.getId();
      } else if (nodeName.equalsIgnoreCase("PROPVAL")) {
         IBizProperty prop = null;
         if (m_currentModel != null) {
            // The definition is looked up by NAME in the current model, or in the current group
            // outside a model; a null result is still passed to the handler.
            prop = (IBizProperty)m_currentModel.findProperty(itemName);
         } else {
            prop = (IBizProperty)m_currentModelGroup.findProperty(itemName);
         }
         PropValueXMLHandler.importXML(item, prop, parentId, m_versionId,m_xmlImpVersion);
      } else if (nodeName.equalsIgnoreCase("ITEMRULE")) {
         IBizRule rule;
         if (m_currentModel != null) {
            rule = (IBizRule)m_currentModel.findRule(itemName);
         } else {
            rule = (IBizRule)m_currentModelGroup.findRule(itemName);
         }
         ItemRuleXMLHandler.importXML(item, rule, parentId, m_versionId,m_xmlImpVersion);
      }
      else if (nodeName.equalsIgnoreCase("TABLES")){
         // Stored for importConstraintTables, which runs after the whole tree exists.
         m_constraintMap.put(parentId, item);
      }
      else if (nodeName.equalsIgnoreCase("WORKSHEETS")){
         m_worksheetMap.put(parentId, item);
      }
      else if (nodeName.equalsIgnoreCase("MODELTABS")){
         m_ModelTabsMap.put(parentId, item);

      }

      return thisItemId;
   }

   /**
    * Returns early when there is no group or model context. A UI property is only checked against
    * the root group. Otherwise an existing property of the same NAME is looked up, widely for
    * outside-tree definitions and in this model or group alone otherwise; a differing TYPE is a
    * conflict that stops the import unless overridden. Only newly created properties are added to
    * the cache.
    */
   private void importXMLProperties(Element elem, Long parentId) throws ICCException {
      
      IBizProperty propExistInDebs = null;

      if(m_currentModelGroup == null && m_currentModel == null)
         return;
      
      String propName = elem.getAttribute("NAME");
      
      String sType = elem.getAttribute("TYPE");
      int iType = -1;
      // Type codes: INT and NUMBER give 0, STRING 1, LIST 2, DATE 3, any other value -1; INT keeps
      // its 0 because none of the following branches match it.
      if (sType.equalsIgnoreCase("INT"))
         iType = 0;      
      if (sType.equalsIgnoreCase("NUMBER"))
         iType = 0;
      else if (sType.equalsIgnoreCase("STRING"))
         iType = 1;
      else if (sType.equalsIgnoreCase("LIST"))
         iType = 2;
      else if (sType.equalsIgnoreCase("DATE"))
         iType = 3;

      if (dataSyndUtil.isUIProperty(propName)) {
         // No PropertyXMLHandler import follows for UI property names; the method returns after
         // this check.
         propExistInDebs = (IBizProperty) rootMG.checkUIPropertyExists(propName, false, iType, rootMG);
         return;
      }else if(isDefOutsideTree(elem)){
         if(m_currentModel != null){
            propExistInDebs = (IBizProperty)m_currentModel.findProperty(propName);
         }else{
            propExistInDebs = (IBizProperty)m_currentModelGroup.findProperty(propName);
         }   
         // Same name with the same TYPE is not a conflict, so the import goes on against the
         // existing property.
         if(isPropConflicts(propExistInDebs, elem) && !m_overrideConflicts)
            return;
         if(propExistInDebs == null)
            parentId = findParentId(elem);
         
      }else{
         if(m_currentModel != null){
            propExistInDebs = (IBizProperty) m_currentModel.findPropertyInThisModel(propName);
         }else{
            propExistInDebs = (IBizProperty)m_currentModelGroup.findPropertyInThisModelGroup(propName);
         }   
         if(isPropConflicts(propExistInDebs, elem)){
             if(!m_overrideConflicts)
                return;
         }   
      }
      IBizProperty newProp = PropertyXMLHandler.importXML(elem, propExistInDebs,parentId,
               m_xmlImpVersion);
      if(newProp == null)
         return;
      // An existing property is already cached; only new ones are added, to the model when one is
      // current, else to the group.
      if(propExistInDebs == null){
         if (m_currentModel != null)
            m_currentModel.addPropertyToCache(newProp);
         else
            m_currentModelGroup.addPropertyToCache(newProp);
      }   
      
   }

   /**
    * Like the property import, but any existing list with the same NAME counts as a conflict
    * whatever its content, and a list without a NAME is ignored.
    */
   private void importXMLLists(Element elem, Long parentId) throws ICCException {

      IBizConfigList listExistInDebs;

      if(m_currentModelGroup == null && m_currentModel == null)
         return;
      
      String listName = elem.getAttribute("NAME");
      if(dataSyndUtil.exist(listName)){
         if(isDefOutsideTree(elem)){
            if(m_currentModel != null){
               listExistInDebs = (IBizConfigList)m_currentModel.findList(listName);
            }else{
               listExistInDebs = (IBizConfigList)m_currentModelGroup.findList(listName);
            }   
            if(listExistInDebs != null){
               // The empty branch lets an override continue with the existing list passed to the
               // handler.
               if(m_overrideConflicts){
               }else
                  return;
            }else
               parentId = findParentId(elem);
         }else{
            if(m_currentModel != null){
               listExistInDebs = (IBizConfigList)m_currentModel.findListInThisModel(listName);
            }else{
               listExistInDebs = (IBizConfigList)m_currentModelGroup.findListInThisModelGroup(listName);
            }   
            if(listExistInDebs != null){
               if(!m_overrideConflicts)
                  return;
            }   
         }
         IBizConfigList newList = ConfigListXMLHandler.importXML(elem, listExistInDebs,parentId,m_xmlImpVersion);
         if(newList == null)
            return;
         if(listExistInDebs == null){
            if(m_currentModel != null)
               m_currentModel.addListToCache(newList);
            else
               m_currentModelGroup.addListToCache(newList);
         }   
      }
      
   }

   /**
    * The existing ruleset is found by name across the store, not within the current group. Rule
    * definitions in scope come from the current group, and stay null when no group is current.
    */
   private void importXMLRulesets(Element elem) throws ICCException {

      IBizProdRuleSet rulesetExistInDebs;
      
      if(m_currentModelGroup == null && m_currentModel == null)
         return;

      ArrayList ruleDefinitions = null;
      // Even when you want to replace the ruleset , the rule
      // definition is available if it is exists else null..
      if(m_currentModelGroup != null)
         ruleDefinitions = m_currentModelGroup.getRulesInScope();
      
      String rulesetName = elem.getAttribute("NAME");
      rulesetExistInDebs = getRuleSetWithSameName(rulesetName);
      // The empty branch lets an override continue with the existing ruleset.
      if(rulesetExistInDebs != null){
         if(m_overrideConflicts){
         }else
            return;
      }     
      RuleSetXMLHandler.importXML(elem, rulesetExistInDebs,ruleDefinitions,m_xmlImpVersion);
   }

   /**
    * Queries for a ruleset whose RuleSetName equals the given name and wraps the restored bean. On
    * either exception the result is null, which importXMLRulesets treats as no existing ruleset.
    */
   private IBizProdRuleSet getRuleSetWithSameName(String rulesetName) {
      IBizProdRuleSet prodRuleSet=null;
      IDsQuery query = QueryHelper.newWhereClause("RuleSetName",DsQueryOperators.EQUALS, rulesetName);
      DataContext dc = new DataContext();
      try {
         ProductRuleSetBean bean = (ProductRuleSetBean)OMWrapper.getObject(ProductRuleSetBean.class);
         bean.restore(dc, query);
         prodRuleSet = (IBizProdRuleSet)OMWrapper.getObject(IBizProdRuleSet.class,bean);
       } catch (ObjMgrException ex) {
         // Object manager failures are logged; data service failures fall through silently.
         log.error(ex.getMessage(), ex);
       } catch (DataServicesException e) {
           // lookup failure leaves the result null
       }     
       return prodRuleSet;
   }

   /**
    * Follows the list import for lookup, conflict and caching, then imports the rule's BOOLOP
    * fragments and ACTION children against the imported rule's id, also when an existing rule was
    * overridden.
    */
   private void importXMLRules(Element elem, Long parentId) throws ICCException {
      
      if(m_currentModelGroup == null && m_currentModel == null)
         return;

      IBizRule ruleExistInDebs;
      String ruleName = elem.getAttribute("NAME");
      if(isDefOutsideTree(elem)){
         if(m_currentModel != null){
            ruleExistInDebs = (IBizRule)m_currentModel.findRule(ruleName);
         }else{
            ruleExistInDebs = (IBizRule)m_currentModelGroup.findRule(ruleName);
         }   
         if(ruleExistInDebs != null){
            if(m_overrideConflicts){
            }else{
               return;
            }   
         }else{
            parentId = findParentId(elem);
         }   
      }else{
         if(m_currentModel != null){
            ruleExistInDebs = (IBizRule)m_currentModel.findRuleInThisModel(ruleName);
         }else{
            ruleExistInDebs = (IBizRule)m_currentModelGroup.findRuleInThisModelGroup(ruleName);
         }
         if(ruleExistInDebs != null){
            if(!m_overrideConflicts)
               return;
         }   
      }
      IBizRule rule = RuleXMLHandler.importXML(elem, ruleExistInDebs, parentId,m_xmlImpVersion);
      if(rule == null)
         return;
      if(ruleExistInDebs == null){
         if(m_currentModel != null)
            m_currentModel.addRuleToCache(rule);
         else
            m_currentModelGroup.addRuleToCache(rule);
      }   
      // Rule children are walked here because createChildItem returns null for RULE, so the
      // generic walk never descends into them.
      NodeList childList = elem.getChildNodes();
      int size = childList.getLength();
      for (int i = 0; i < size; i++) {
         Node node = childList.item(i);
         String nodeName = node.getNodeName();
         if (nodeName.equals("BOOLOP")) {
            // Top-level fragments are imported with parent fragment id -1.
            RuleFragmentXMLHandler.importXML((Element) node, rule.getId(), new Long(-1),m_xmlImpVersion);
         } else if (nodeName.equals("ACTION")) {
            RuleActionXMLHandler.importXML((Element) node, rule.getId(),m_xmlImpVersion);
         }
      }

   }
   
   /**
    * Each deferred TABLES element is imported against its parent item id; HashMap iteration order
    * is unspecified, and an exception stops the remaining tables and the model tabs.
    */
   private void importConstraintTables() throws ICCException{
      
      Long modelItemKey;
      Element elem;
      Iterator itrMIKey = m_constraintMap.keySet().iterator();
      while(itrMIKey.hasNext()){
         modelItemKey = (Long)itrMIKey.next();
         elem = (Element)m_constraintMap.get(modelItemKey);
         ConstraintXMLHandler.importXML(elem, modelItemKey);
            
      }
   }
   
   private void importWorksheets() throws ICCException{
      Long modelItemKey;
      Element elem;
      Iterator itrMIKey = m_worksheetMap.keySet().iterator();
      while(itrMIKey.hasNext()){
         // Each worksheet has its own try, so one failure is printed and the rest still import.
         try{
            modelItemKey = (Long)itrMIKey.next();
            elem = (Element)m_worksheetMap.get(modelItemKey);
            WorksheetXMLHandler.importXML(elem, modelItemKey);				
         }catch(Exception e){
            e.printStackTrace();
         }   
      }
   }
   
   /**
    * Runs last; an exception here propagates out of importXMLDoc.
    */
   private void importModelTabs() throws ICCException{
      
      Long modelItemKey;
      Element elem;
      Iterator itrMIKey = m_ModelTabsMap.keySet().iterator();
      while(itrMIKey.hasNext()){
         modelItemKey = (Long)itrMIKey.next();
         elem = (Element)m_ModelTabsMap.get(modelItemKey);
         ModelTabXMLHandler.importXML(elem, modelItemKey);
            
      }
   }

   /**
    * For each recorded subassembly item, sets its subassembly id to the referenced model. The path
    * map is tried first; otherwise the dot-separated path is walked from the root, every segment
    * but the last naming a group and the last naming a model in it. For "G1.G2.M", G1 is found
    * under root, G2 under G1, then model M in G2. When resolution fails the item is deleted and an
    * error is logged.
    */
   private void fixAnyMissingIds() throws ICCException {

      Iterator itr = m_subassemblyIdFixup.keySet().iterator();
      IBizItem item = null;
      Long itemkey;
      while (itr.hasNext()) {
         boolean pathfind = true;
         itemkey = (Long) itr.next();
         try{
            item = (IBizItem)OMWrapper.getObject(IBizItem.class,itemkey);
         } catch(ICCException e) {
           // An item that cannot be loaded is skipped, keeping neither update nor delete.
           continue; //if call fails, then it goes to the next iteration and fetches the next item 
         }
         String path =  (String) m_subassemblyIdFixup.get(itemkey);
         try {
            Long modelId = (Long )m_mapModelPathVsModelId.get(path);
            if(modelId == null)
            {  
                IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
                mg = (IBizModelGroup) mg.getRootModelGroup();
                StringTokenizer token = new StringTokenizer(path, ".");
                while(token.hasMoreTokens()){
                    String name = token.nextToken();
                    if(token.hasMoreElements()){
                        // A missing group ends the walk and marks the reference as unresolved.
                        mg = (IBizModelGroup) mg.findModelGroup(name, true);
                        if(mg == null){
                           pathfind = false;
                           break;
                        }
                    }else {
                        IBizModel m = (IBizModel) mg.findModelInThisModelGroup(name, true);
                        if(m != null){
                            item.setSubassemblyId((m).getId());
                            item.update();
                        } else
                            pathfind = false;
                    }
                }
            }
            else{
                item.setSubassemblyId(modelId);
                item.update();
            }
         } catch (ICCException e) {
            e.printStackTrace();
            // Any failure while resolving or updating counts as unresolved, so the item is deleted
            // below.
            pathfind=false;
         }
         if(pathfind==false)
         {  //delete the item & log the failure
            log.error("Subassembly attachement \""
                  + item.getItemName()
                  + "\" failed to import. Refered subassembly \"" + path
                  + "\" not found.");
            item.delete();
         }
      }
      
      // Cleared so a later import on the same instance starts with no pending fixups.
      m_subassemblyIdFixup.clear();
   }

   /*
    * Sets m_currentModelGroup to the model group the imported element belongs to.
    * Unless the element is to be imported into the given model group, the group is
    * resolved from the element's PATH, creating any missing model groups on the way.
    */
   private void defineImportingRootModelGroup(Element elem, Long modelGroupKey, int importType)
         throws ICCException {

	      String defOutsideTree = elem.getAttribute("DefinedOutsideTree");
			 if(defOutsideTree == null)
				defOutsideTree = "false";
			 
			// Path resolution applies to every import type except 1, and to outside-tree
			// definitions under any type.
			if (importType != 1 || defOutsideTree.equals("true")) { // Search for the mg
				String path = elem.getAttribute("PATH");
				
				if(dataSyndUtil.exist(path)){
				   // The last PATH segment names the element itself, so only the segments before
				   // it are groups; a PATH with no dot puts it directly under the root.
				   int index = path.lastIndexOf(".");
				   if(index == -1)
				      m_currentModelGroup = rootMG;
				   else{
					   StringTokenizer stpath = new StringTokenizer(path.substring(0, index),".");
					   IBizModelGroup mg;
					   String mgName;
					   m_currentModelGroup = rootMG;
					   while(stpath.hasMoreTokens()){
					      mgName = stpath.nextToken();
					      // Each segment is looked up under the group reached so far; a missing
					      // one is created there with type 0, so a PATH of "A.B.M" ensures groups
					      // A and B exist under the root.
					      mg = (IBizModelGroup) m_currentModelGroup.findModelGroup(mgName, true);
					      if(mg == null){ //it is a newly created modelgroup
					         mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
					         mg.setName(mgName);
					         mg.setParentId(m_currentModelGroup.getId());
					         mg.setType(new Long(0));
					         mg.create();
					      }
					      //bring m_currentModelGroup one level down
					      m_currentModelGroup = mg;
					   }
				   }   
				}else {
				   m_currentModelGroup = rootMG;
				}   
			} else {
				// Type 1 imports into the group chosen by the caller's key.
				m_currentModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class,
						modelGroupKey);
			}
  }

   /**
    * Only the exact value "true" counts; any other value, including a missing attribute, gives
    * false.
    */
   private boolean isDefOutsideTree(Element elem){
      String defOutsideTree = elem.getAttribute("DefinedOutsideTree");
      if(defOutsideTree != null)
         if(defOutsideTree.equals("true"))   
            return true;
      return false;      
   }
   
   /**
    * Picks the parent for a definition made outside the tree. The last segment is dropped from the
    * element's PATH and from the current model's path; for a group, its own path is used whole. If
    * the current path is the element's parent path or lies below it, the group at that path is the parent;
    * otherwise the current model or group is. For example, PATH "A.P" gives "A", and a current
    * group "A.B" starts with "A", so group A is used. A PATH without a dot gives "", which every
    * path starts with.
    */
   private Long findParentId(Element elem) throws ICCException{
      String elemPath,currentMorMGPath;
      elemPath = elem.getAttribute("PATH");
      IBizModelGroup mg;
      Long parentId;
      int index;
      
      index = elemPath.lastIndexOf(".");
      if(index == -1)
         elemPath = "";
      else   
         elemPath = elemPath.substring(0,index);
      if(m_currentModel != null){
         currentMorMGPath = m_currentModel.getRelativePath();
         index = currentMorMGPath.lastIndexOf(".");
         if(index == -1)
            currentMorMGPath = "";
         else   
            currentMorMGPath = currentMorMGPath.substring(0,index);
      }else
         currentMorMGPath = m_currentModelGroup.getRelativePath();
         
      // The "." suffix keeps a sibling from matching by prefix: parent path "A" matches current
      // path "A.C" but not "AB.C".
      if(elemPath.length() == 0 || currentMorMGPath.equals(elemPath) || currentMorMGPath.startsWith(elemPath + ".")){
         mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
         parentId = mg.getModelGroupAtPath(elemPath).getId();
      }else{
         if(m_currentModel != null)
            parentId = m_currentModel.getId();
         else
            parentId = m_currentModelGroup.getId();
      }   
      return parentId;
   }
   
   /**
    * A property conflicts only when it exists and its type string differs from the TYPE attribute
    * by exact, case-sensitive comparison; a null property never conflicts.
    */
   private boolean isPropConflicts(IBizProperty prop, Element elem){
      if(prop != null){
         String sourceType = elem.getAttribute("TYPE");
         String destType = prop.getPropertyTypeAsString();
         if(sourceType.equals(destType))
            return false;
         return true;   
      }
      return false;
   }
}
