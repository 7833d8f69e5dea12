/*
 * Wraps one stored model record and loads it by key or by dotted path, creates, updates and
 * deletes it, and lazily caches its versions, properties, rules and lists in instance fields.
 * Scoped lookups merge the model's own definitions with those of its ancestor groups, where a
 * nearer name hides a farther one. toXML builds the model document from the latest version's
 * items, property values and item rules, injects product catalog properties, and mixes in an
 * optional compilation plugin and a constraint writer. Most queries key on the latest version,
 * which is the last entry of the versions sorted by version number. The caches are refreshed only
 * through the forceFetch variants or patched through the add*ToCache methods.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.apps.visualModeler.IBizConstraintWriter;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabList;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.ICompilationPlugin;
import com.selnolia.api.apps.visualModeler.ICompileContext;
import com.selnolia.api.apps.visualModeler.ICondition;
import com.selnolia.api.apps.visualModeler.IPresConfigList;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.apps.visualModeler.IPresRule;
import com.selnolia.api.apps.visualModeler.IPresVersion;
import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.apps.visualModeler.IProductInformation;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.translate.Translator;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.appservices.rulesEngine.ListType;
import com.selnolia.bean.simple.ConfigListBean;
import com.selnolia.bean.simple.ConfigListListBean;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.ConfigVersionBean;
import com.selnolia.bean.simple.ConfigVersionListBean;
import com.selnolia.bean.simple.IAccModelsAndSubassemblies;
import com.selnolia.bean.simple.IRdModelsAndSubassemblies;
import com.selnolia.bean.simple.ItemRuleBean;
import com.selnolia.bean.simple.ItemRuleListBean;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.ModelGroupsAndModelsBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.bean.simple.RuleActionBean;
import com.selnolia.bean.simple.RuleActionItemBean;
import com.selnolia.bean.simple.RuleActionItemListBean;
import com.selnolia.bean.simple.RuleActionListBean;
import com.selnolia.bean.simple.RuleFragmentBean;
import com.selnolia.bean.simple.RuleFragmentListBean;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* This class implements the model interfaces
*/
public class BizModel extends BizCmgtElement implements IBizModel {

  private static final Logger log = LogManager.getLogger(BizModel.class);

  /**
   * Backing record for this model; every getter and setter for id, parent, name, type and XML path
   * reads or writes it, and remove swaps in a fresh instance after erasing.
   */
  private ModelsAndSubassembliesBean m_modelBean;

  /**
   * Cache of version wrappers sorted ascending by version number, so the last entry is the latest;
   * null until getVersions first runs.
   */
  private ArrayList versions;

  /**
   * Cache of every property whose parent key is this model, sorted by name; the getters filter UI
   * properties from it per call instead of storing a filtered copy.
   */
  private ArrayList propDefs;

  /**
   * Cache of the rules owned directly by this model, sorted by name; null until getRules runs or a
   * forceFetch clears it.
   */
  private ArrayList rules;

  /**
   * Cache of the config lists owned directly by this model, in query order; null until getLists
   * runs.
   */
  private ArrayList lists;

  /**
   * Properties of this model plus those inherited from ancestor groups, one per name, sorted
   * case-insensitively; also cleared by the forceFetch variants of findProperty.
   */
  private ArrayList propsInScope;

  /**
   * Rules of this model merged with the parent's rules in scope, deduplicated by name and sorted
   * by name.
   */
  private ArrayList rulesInScope;

  /**
   * Lists visible from this model, nearest owner first, one per name; built by getListsInScope.
   */
  private ArrayList listsInScope;

  /**
   * All caches start null and are filled on first use, so a new instance does no database work
   * beyond obtaining an empty bean.
   */
  public BizModel() throws ICCException {
    m_modelBean = (ModelsAndSubassembliesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesBean");
    propDefs = null;
    versions = null;
    rules = null;
    lists = null;
  }

  /**
   * A null id leaves the bean empty, which gives an unsaved model that setters and create can fill
   * later.
   */
  public BizModel(Long id) throws ICCException {
    m_modelBean = (ModelsAndSubassembliesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesBean");
    if (id != null)
      load(id);
    propDefs = null;
    versions = null;
    rules = null;
    lists = null;
  }

  /**
   * Fills the bean and persists it at once through create, so the returned object already has a
   * stored row behind it.
   */
  public BizModel(String name, String description, Long modelType, Long parentId) throws ICCException {
    m_modelBean = (ModelsAndSubassembliesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesBean");
    m_modelBean.setName(name); m_modelBean.setDescription(description); m_modelBean.setModelType(modelType); m_modelBean.setParentKey(parentId); create();
    propDefs = null;
    versions = null;
    rules = null;
    lists = null;
  }

  /**
   * Restores the bean by key; only positive ids are tried and anything else returns -1 without
   * touching the database, while 0 means the restore ran.
   */
  public int load(Long id) throws ICCException {
    DataContext dc = new DataContext();
    if (id > 0) {
      m_modelBean.setModelKey(id);
      try {
        m_modelBean.restore(dc,null); return 0;
      } catch (InvalidBizobjException e) {throw new ICCException(e);}
    }
    else return -1;
  }

  /**
   * Walks a dotted path from the root model group, for example "Root.Cars.Sedan": "Root" matches
   * the root's name and is skipped, "Cars" is found as a child group, and "Sedan", the last token,
   * is looked up as a model under it; returns 0 on success, -1 otherwise.
   */
  public int load(String modelPath) throws ICCException {
    if (modelPath == null || modelPath.length() == 0) return -1;
    IBizModelGroup root = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
    root = (IBizModelGroup)root.getRootModelGroup();
    StringTokenizer st = new StringTokenizer(modelPath,".");
    boolean bfirstToken = true;
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (bfirstToken) {
        // A leading token equal to the root group's name is dropped, so paths with or without the
        // root name resolve the same way.
        if(root.getName().equals(token)) token = st.nextToken();
        bfirstToken=false;
      }
      if (st.hasMoreTokens()) {
        IBizModelGroup temp = (IBizModelGroup)root.findModelGroup(token);
        // Any group along the path that does not exist ends the search with -1.
        if (temp == null) return -1;
        root = temp;
      }
      else { // if last token, then find model
        IBizModel result = (IBizModel)root.findModel(token);
        // Only the final token names a model; on a match the model is reloaded by its id so this
        // object takes over the found record.
        if (result != null) { load(result.getId()); return 0; }
      }
    }
    // Reached when the last token names no model in the final group.
    return -1;
  }


  /**
   * Persists the current bean state through a new data context; the return value is always 0, and
   * failures surface as exceptions.
   */
  public int update() throws ICCException {
    DataContext dc = new DataContext();
    m_modelBean.persist(dc);
    return 0;
  }

  public int create() throws ICCException {
    DataContext dc = new DataContext();
    m_modelBean.persist(dc);
    return 0;
  }

  /**
   * Refuses with -1 when any item still uses this model as a subassembly; otherwise deletes
   * everything the model owns before the model row itself, returning 0.
   */
  public int remove() throws ICCException {
    if (okToDelete()) {
      DataContext dc = new DataContext();

      // erase versions
      ArrayList versions = getVersions();
      // Versions, rules, properties and lists are each loaded through the cached getters and
      // removed one by one, so the dependent rows are deleted before the model record they belong
      // to.
      Iterator i = versions.iterator();
      while (i.hasNext()) {
        IBizVersion ver = (IBizVersion)i.next();
        ver.remove();
      }

      // erase rules
      ArrayList rules = getRules();
      Iterator j = rules.iterator();
      while (j.hasNext()) {
        IBizRule r = (IBizRule)j.next();
        r.remove();
      }

      // erase properties
      ArrayList propdefs = getProperties();
      Iterator k = propdefs.iterator();
      while (k.hasNext()) {
        IBizProperty p = (IBizProperty)k.next(); 
        p.remove();
      }
      
      // erase list defs
      ArrayList listDefs = getLists();
      Iterator n = listDefs.iterator();
      while (n.hasNext()) {
        IBizConfigList l = (IBizConfigList)n.next();
        l.remove();
      }

      // erase model
      m_modelBean.erase();
      // erase only marks the bean; the deletion is written by this persist call.
      m_modelBean.persist(dc);
      // A fresh bean replaces the erased one so later getters on this object no longer report the
      // deleted record's values.
      m_modelBean =  (ModelsAndSubassembliesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesBean");
      return 0;
    }
    else return -1;
  }
  
  /**
   * Same document as the locale variant, written with whatever locale the root item already
   * carries.
   */
  public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException{
    toXML(outBuffer, aIndent, null);
  }

  /**
   * Appends the whole model element to outBuffer: properties, lists, property values, rules and
   * child items, in an order where every property declared near the top gets its values and lists
   * written further down.
   */
  public void toXML(StringBuffer outBuffer, int aIndent, String locale) throws ICCException {

		// The price type helper supplies the names written as the _definedPriceTypes list; the
		// compile context collects the lists gathered below and is handed to properties, the
		// plugin, the constraint writer and child items.
		IPriceTypeHelper pth = (IPriceTypeHelper)OMWrapper.getObject(IPriceTypeHelper.class);
		ICompileContext cc = (ICompileContext)OMWrapper.getObject(ICompileContext.class);

    log.debug("Writing model and attrib");
		ArrayList priceTypeNames = pth.getPriceTypePropertyNames();
    IBizItem rootItem = (IBizItem)getRootItem();
    // With a locale, the root item is reloaded in that locale so its name and description are
    // written translated.
    if (locale != null) {
      rootItem.setLocaleName(locale);
      rootItem.load(rootItem.getId());
    }
		// The opening tag takes its id, name, part id, type, dates and description from the root
		// item, not from the model record; text values pass through escapeXML.
		outBuffer.append("\n").append(getIndentation(aIndent));
		outBuffer.append("<model id=\"").append(rootItem.getId()).append("\" ");
    outBuffer.append("name=\"").append(escapeXML(rootItem.getItemName(), true)).append("\" ");
    outBuffer.append(" partid=\"").append(escapeXML(rootItem.getItemBean().getSKU(), true)).append("\" ");
    outBuffer.append(" type=\"").append(rootItem.getItemType().intValue()).append("\" ");	

    outBuffer.append("begindate=\"").append(formatTS(rootItem.getItemBean().getStartDate())).append("\" ");
    outBuffer.append("enddate=\"").append(formatTS(rootItem.getItemBean().getEndDate())).append("\" ");

    outBuffer.append("description=\"").append(escapeXML(rootItem.getItemBean().getItemDescription(), true)).append("\"> ");
		ArrayList props;
		ArrayList itemList;
		ArrayList propValList;
		ArrayList itemRuleList;
		ArrayList rootItemList;
		ArrayList propvals;
		
    log.debug("Retrieving properties, items, propvals");
    // Scoped properties are fetched first; building that cache also registers this model and its
    // parent in modelGroupsAndModelsMap, which is passed to the compile context below.
    props = getPropertiesInScope();

    itemList = getAllItems();
    propValList = getAllPropVals();

    itemRuleList = getAllItemRules();
   
    // rootItemList is handed to the context while still empty; the root item is added afterwards
    // to the same list object, so the context sees it.
    rootItemList = new ArrayList();

	//retrieve propval for root Item
  propvals = getPropVals();

    // setup cc
    cc.setPropertiesInScope(props);
    // All lists given to the context are the same objects that addProductProperties extends next,
    // so the added catalog properties and values are visible through the context too.
    cc.setItemList(itemList);
    cc.setPropValList(propValList);
    cc.setItemRuleList(itemRuleList);
    cc.setRootItemList(rootItemList);
    cc.setModelGroupsAndModelsMap(modelGroupsAndModelsMap);

    rootItemList.add(getRootItem());

    // get product info and update items, props, and propvals lists
    Map productInfo = getProductInformation();
    // Runs once over every item of the version and once over the root item with its own property
    // values; the second call finds the four product properties already added to props by the
    // first, so they are not declared twice.
    addProductProperties(itemList, propValList, props, productInfo);
	
	//add props related to root item
  addProductProperties(rootItemList,propvals,props,productInfo);
	

    log.debug("Writing properties");
    // Each scoped property, including the product properties just appended, writes its own
    // definition using the context.
    for (int i=0;i<props.size();i++) {
      IBizProperty p = (IBizProperty)props.get(i);
      p.toXML(outBuffer,aIndent+1, cc);
    }
		// custom properties
    try {
			// The plugin is optional: when the object manager cannot supply one, the field becomes
			// null and every custom section below is skipped.
			customProperties = (ICompilationPlugin)OMWrapper.getObject(ICompilationPlugin.class);
    } catch (ObjMgrException e) {
			customProperties = null;
    }
    // Plugin properties are written by hand with an empty default; their type text is looked up in
    // VMConstants.PROPERTY_TYPE_TEXT by the numeric type.
    if (customProperties != null) {
			ArrayList customPropDefn = customProperties.getPropertyDefinitions(cc);
			for (int i = 0; customPropDefn != null && i < customPropDefn.size(); i++) {
				IProperty propDefn = (IProperty)customPropDefn.get(i);
				outBuffer.append("\n").append(getIndentation(aIndent + 1));
				outBuffer.append("    <property id=\"").append(escapeXML(propDefn.getName())).append("\" ");
				outBuffer.append("name=\"").append(escapeXML(propDefn.getName())).append("\" ");
				outBuffer.append("type=\"").append(escapeXML(VMConstants.PROPERTY_TYPE_TEXT[propDefn.getType()])).append("\" ");
				// Scope text depends only on the root item type: type 0 gives global, any other
				// value gives local.
				if ( rootItem.getItemType().longValue() == 0 ) 
				  outBuffer.append("scope='global' ");
				else 
				  outBuffer.append("scope='local' ");
				outBuffer.append("defaultValue=\"\" />");
			}
    }
     // The constraint writer is created once and called for properties, lists, property values and
     // rules in step with the sections of this method.
     IBizConstraintWriter constraintWriter = new BizConstraintWriter(this,cc);
       
     // Tabs are looked up by the root item's id; every tab section below runs only when the count
     // is above zero.
     IBizModelTabList tabList = (IBizModelTabList)OMWrapper.getObject(IBizModelTabList.class,getRootItem().getId());
     
     constraintWriter.propertiesToXML(outBuffer,aIndent+1);

     // Declares list properties whose values are set near the end; for example two tabs give
     // _tabMembers0 and _tabMembers1, later paired with lists _tabMembersList0 and
     // _tabMembersList1 by index.
     if (tabList.getModelTabCount() > 0) {
         ArrayList tabs = tabList.getModelTabList();
         outBuffer.append("    <property id='_modelTabs' name='_modelTabs' type='list' defaultvalue=''/>\n");
         outBuffer.append("    <property id='_modelTabsText' name='_modelTabsText' type='list' defaultvalue=''/>\n");
         
         for (int i=0;i<tabs.size();i++) {
           IBizModelTab aTab = (IBizModelTab)tabs.get(i);
           outBuffer.append("    <property id='_tabMembers").append(i).append("' name='_tabMembers").append(i).append("' type='list' defaultvalue=''/>\n");
         }
         
     }
		
     // This declaration is written on every call, while its list and value below appear only when
     // price type names exist.
     outBuffer.append("    <property id='_definedPriceTypes' name='_definedPriceTypes' type='list' defaultvalue=''/>\n");
		
    log.debug("Writing lists");
    log.debug("    get lists used in model");
    // Only lists that some list-typed property value of the latest version refers to are written,
    // not every list in scope.
    ArrayList lists = getListsUsedInModel();

    log.debug("    write out the lists");
    for (int i=0;i<lists.size();i++) {
      IBizConfigList c = (IBizConfigList)lists.get(i);
      c.toXML(outBuffer,aIndent+1);
    }

    // now write out the lists that the constraint generator needs for its tables.
    log.debug("Writing constraint table lists");
    // Lists the constraint writer needs for its tables follow the model's own lists.
    constraintWriter.listsToXML(outBuffer,aIndent+1);
      
     // now write out the tabs to bottom.
     // add list and propval for Tabs
      log.debug("Writing tabs");
     // Three kinds of lists are written: tab names, tab guiding texts, and one member list per tab
     // holding item paths; all use the tab order, so index i in each refers to the same tab.
     if (tabList.getModelTabCount() > 0) {
                
     
       ArrayList tabs = tabList.getModelTabList();
       outBuffer.append("    <list name='_modelTabsList'>\n");
       // write out tab list...
       for (int i=0;i<tabs.size();i++) {
         IBizModelTab aTab = (IBizModelTab)tabs.get(i);
         outBuffer.append("        ").append(escapeXML(aTab.getTabName())).append("\n");
       }
       outBuffer.append("    </list>\n");
       
       outBuffer.append("    <list name='_modelTabsTextList'>\n");
       // Add in text guiding text...
       for (int i=0;i<tabs.size();i++) {
         IBizModelTab aTab = (IBizModelTab)tabs.get(i);
         String guidingText = aTab.getTabGuidingText();
         // An empty or missing guiding text is written as None so both lists keep one entry per
         // tab.
         if (guidingText == null || guidingText.length() == 0) { guidingText = "None"; }
         outBuffer.append("        ").append(escapeXML(guidingText)).append("\n");
       }
       outBuffer.append("    </list>\n");
       for (int i=0;i<tabs.size();i++) {
         IBizModelTab aTab = (IBizModelTab)tabs.get(i);
         ArrayList tabItems = aTab.getModelTabsAssignedItems();
         
         // The numeric suffix is the tab's position, matching the _tabMembers declaration and the
         // property value written further down.
         outBuffer.append("    <list name='_tabMembersList").append(i).append("'>\n");
         for (int j=0;j<tabItems.size();j++) {
           IBizItem anItem = (IBizItem)tabItems.get(j);
           
            String itemPath = anItem.getPath();
            outBuffer.append("        ").append(escapeXML(itemPath)).append("\n");
         }
         outBuffer.append("    </list>\n");
       }
     }

		// Now write out list of price type names
    log.debug("Writing price type names");
			 // A null or empty name list writes no list, and the matching value is likewise
			 // skipped below.
			 if ( priceTypeNames != null && priceTypeNames.size() > 0 ) {
        outBuffer.append("    <list name='_definedPriceTypesList'>\n");
        for (int i=0; i<priceTypeNames.size(); i++) {
         String pt = (String)priceTypeNames.get(i);
         outBuffer.append("        ").append(escapeXML(pt)).append("\n");
        }
        outBuffer.append("    </list>\n");
		    }


    log.debug("Writing propvals");
    // Only the root item's own property values are written here; child items write theirs when
    // their own toXML runs.
    for (int i=0;i<propvals.size();i++) {
      IBizPropValue p = (IBizPropValue)propvals.get(i);
	  
      p.toXML(outBuffer,aIndent+1); }
      // custom properties
      log.debug("Writing custom properties");
      // Plugin values for the root SKU are rendered by the runtime type of each value: type 1 as a
      // string, type 2 by its list name, type 3 as epoch milliseconds, anything else through
      // Number.toString.
      if (customProperties != null) {
        String rootPropVal="";
        int rootPropType=0;
				ArrayList rootPropVals = customProperties.getPropertyValues(cc, rootItem.getSKU());
      	for (int i = 0; rootPropVals != null && i < rootPropVals.size(); i++) {
			IProperty rootProp = (IProperty)rootPropVals.get(i);
			rootPropType = rootProp.getType();
			outBuffer.append("\n").append(getIndentation(aIndent+2));
			outBuffer.append("    <propval id='").append(escapeXML(rootProp.getName())).append("' ");
			// For example a type 3 value holding a Timestamp is written as its getTime() number,
			// unescaped, since it holds only digits.
			if (rootPropType == 1) {
				rootPropVal = (String) rootProp.getValue();
				outBuffer.append("value='").append(escapeXML(rootPropVal)).append("' />");		
			} else if (rootPropType == 2) { // List
				rootPropVal = ((ListType) rootProp.getValue()).getListName();
				outBuffer.append("value='").append(escapeXML(rootPropVal)).append("' />");
			} else if (rootPropType == 3) {
				outBuffer.append("value='").append(((Timestamp)rootProp.getValue()).getTime()).append("' />");
				
			} else {
				rootPropVal= ((Number)rootProp.getValue()).toString();
				outBuffer.append("value='").append(escapeXML(rootPropVal)).append("' />");
			}
			
      	}
			}
			// Constraint writer values come after the plugin values and before the tab and price
			// type values.
			constraintWriter.propValsToXML(outBuffer,aIndent+1);
      // Links each tab property to the list of the same index, for example _tabMembers1 to
      // _tabMembersList1.
      if (tabList.getModelTabCount() > 0) {
        ArrayList tabs = tabList.getModelTabList();
        outBuffer.append("    <propval id='_modelTabs' value='_modelTabsList'/>\n");
        outBuffer.append("    <propval id='_modelTabsText' value='_modelTabsTextList'/>\n");
        for (int i=0;i<tabs.size();i++) {
          outBuffer.append("    <propval id='_tabMembers").append(i).append("' value='_tabMembersList").append(i).append("'/>\n");
        }
      } 
		  // Same condition as the price type list above, so the value never names a list that was
		  // not written.
		  if ( priceTypeNames != null && priceTypeNames.size() > 0 ) {
       outBuffer.append("    <propval id='_definedPriceTypes' value='_definedPriceTypesList' />\n");
      } 


    log.debug("Writing item rules");
    // The root item picks its own rules out of the preloaded item rule list, so no further query
    // runs here.
    ArrayList rules = getRootItem().getItemRules(itemRuleList);
    // emit item rules and checkpoint rules
    for (int i=0; i<rules.size(); i++) {
      IBizItemRule r = (IBizItemRule)rules.get(i);
			IBizRule theRule = (IBizRule)r.getRule();
			String disabled = theRule.getDisableFlg();
			// Rules flagged Y, in any case, are skipped entirely, including their checkpoint rule.
			if (disabled.equalsIgnoreCase("Y")) continue;
      r.toXML(outBuffer,aIndent+1);
      // A positive checkpoint also emits a checkpoint rule on the owning item, found in the
      // version's item list; its index argument is the rule's position i, counting skipped rules.
      if ((r.getCheckPoint()) > 0) {
        Long lPriority = r.getRulePriority();
        // Priority defaults to 50 when the item rule has none.
        int priority = 50;
        if (lPriority != null) priority = lPriority.intValue();
        IBizItem theItem = getItem(itemList, r.getItemId());
        theItem.emitCheckpointRule(outBuffer, aIndent+1, i, priority);
      }
    }

      // write out custom rules...
    if (customProperties != null) { 
			// Plugin rules for the root SKU are written as conditions after the item rules and
			// before the constraint writer's rules.
			ArrayList ruleList = customProperties.getRules(cc, rootItem.getSKU());
      for (int i = 0; ruleList != null && i < ruleList.size(); i++) {
				ICondition condition = (ICondition)ruleList.get(i);
				condition.toXML(outBuffer, aIndent + 1);
			}
    }

    // Constraint rules close the rule section of the document.
    constraintWriter.rulesToXML(outBuffer,aIndent+1);

    // do children
    log.debug("Writing children");
    // Direct children of the root item are taken from the preloaded list and each writes its own
    // subtree with the same context.
    ArrayList children = getChildren(itemList);
    
    Iterator iChildren = children.iterator();
    while (iChildren.hasNext()) {
      IBizItem item = (IBizItem)iChildren.next();
      item.toXML(outBuffer,aIndent+1,cc);
    }
    log.debug("Writing close tag");
    // Closing tag at the same indentation as the opening tag.
    outBuffer.append("\n").append(getIndentation(aIndent)).append("</model>");
  }		// end toXML()
	 
  /**
   * Linear search by id that stops at the first match; returns null when no item has the key.
   */
  private IBizItem getItem(ArrayList items, Long key) {
    IBizItem ret = null;
    for (int i=0; i<items.size() && ret==null; i++) {
      IBizItem item = (IBizItem)items.get(i);
      if (item.getId().equals(key)) ret = item;
    }
    return ret;
  }

  /**
   * Loads every rule fragment belonging to a rule used by an item rule of the latest version,
   * using a subquery on ItemRule.RuleKey, and inserts each into a list sorted for later range
   * lookups by rule key.
   */
  private SortedFragmentList getRuleFragments() {
    SortedFragmentList ret = null;
    try {
      // get rule fragments for this model
      RuleFragmentListBean ruleFragListBean = (RuleFragmentListBean) OMWrapper.getObject(RuleFragmentListBean.class);
      IDsQuery qry = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, getLatestVersionId());
      IDsQuery subQry = QueryHelper.newSubQuery("RuleKey", "ItemRule", "RuleKey", qry);

      DataContext dc = new DataContext();
      dc.setMaxResults(-1);

      ruleFragListBean.restore(dc, subQry);

      ret = new SortedFragmentList(this);
      ListIterator li = ruleFragListBean.getIterator();
      while (li.hasNext()) {
        RuleFragmentBean bean = (RuleFragmentBean)li.next();
        BizRuleFragment ruleFrag = new BizRuleFragment();
        ruleFrag.setRuleFragment(bean);
        ret.insert(ruleFrag);
      }
    } catch (Exception e) {
      // Any failure is only printed, so the caller may get null or a partly filled list.
      e.printStackTrace();
    }
    return ret;
  }

	/**
	 * Loads action items two levels down: item rules of the latest version give rule keys, rule
	 * actions of those rules give action keys, and items whose ActionKey is among them are
	 * returned.
	 */
	private SortedActionItemList getRuleActionItems()
	{
		SortedActionItemList ret = null;
		try
		{
			RuleActionItemListBean ruleActionList = (RuleActionItemListBean) 
											OMWrapper.getObject(RuleActionItemListBean.class);
			IDsQuery qry = QueryHelper.newWhereClause("VersionKey", 
												DsQueryOperators.EQUALS, getLatestVersionId());
			IDsQuery subQry = QueryHelper.newSubQuery("RuleKey", "ItemRule", "RuleKey", qry);
			// The outer subquery matches RuleActionItem.ActionKey against RuleAction.RuleActionKey
			// of the rules selected by the inner one.
			IDsQuery query  = QueryHelper.newSubQuery("ActionKey", "RuleAction", 
                      									"RuleActionKey", subQry);
			DataContext dc = new DataContext();
			dc.setMaxResults(-1);
			ruleActionList.restore(dc, query);
			ret = new SortedActionItemList(this);
			ListIterator li = ruleActionList.getIterator();
			while(li.hasNext())
			{
				RuleActionItemBean bean = (RuleActionItemBean) li.next();
				BizRuleActionItem ruleAction = new BizRuleActionItem();
				ruleAction.setRuleActionItemBean(bean);
				ret.insert(ruleAction);
			}
		}
		catch (Exception e)
		{
    		e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Loads the actions of every rule used in the latest version into a list sorted for range
	 * lookups by rule key.
	 */
	private SortedActionList getRuleActions()
	{
		SortedActionList ret = null;
		try
		{
			RuleActionListBean ruleActionList = (RuleActionListBean) 
					OMWrapper.getObject(RuleActionListBean.class);

			IDsQuery qry = QueryHelper.newWhereClause("VersionKey", 
					DsQueryOperators.EQUALS, getLatestVersionId());

			IDsQuery subQry = QueryHelper.newSubQuery("RuleKey", "ItemRule", "RuleKey", qry);

			// Sorting by rule key, then sequence number, keeps each rule's actions together and in
			// execution order before they are inserted.
			ruleActionList.addSort("RuleKey", true);
			ruleActionList.addSort("SequenceNumber", true);
			DataContext dc = new DataContext();
			dc.setMaxResults(-1);

			ruleActionList.restore(dc, subQry);

			ret = new SortedActionList(this);
			ListIterator li = ruleActionList.getIterator();
			while (li.hasNext())
			{
				RuleActionBean bean = (RuleActionBean)li.next();
				BizRuleAction ruleAction = new BizRuleAction();
				ruleAction.setRuleActionBean(bean);
				ret.insert(ruleAction);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

  /**
   * Returns the fragments whose rule key equals key by copying the range from the first to the
   * last index found for that key; for example first index 4 and last index 6 gives three
   * fragments. Returns null for a null list or an unknown key.
   */
  private ArrayList getFragments(SortedFragmentList allFragments, Long key) {
    ArrayList ret = null;
    int start=0;
    int end=0;
    if (allFragments != null && (start = allFragments.findIndexOf(key))>=0 &&
        (end = allFragments.findLastIndexOf(key))>=start) {
      ret = new ArrayList(end-start+1);  // return list
      for (int i=start; i<=end; i++) {
        BizRuleFragment frag = (BizRuleFragment)allFragments.get(i);
        ret.add(frag);
      }
    }
    return ret;
  }

	/**
	 * Always sets an action item list on the action, empty when none match its id, so later code
	 * never finds the previous value.
	 */
	private void getActionItems(BizRuleAction action, SortedActionItemList actionItems)
	{
		ArrayList items = new ArrayList();
		Long key = action.getId();
		int start;
		int end;
		if (actionItems != null && (start = actionItems.findIndexOf(key))>=0 && 
				(end = actionItems.findLastIndexOf(key))>=start )
		{
			for (int i=start; i<=end; i++)
			{
				BizRuleActionItem item = (BizRuleActionItem)actionItems.get(i);
  			items.add(item); 
			}
		}
		action.setActionItems(items);
	}

	/**
	 * Same range lookup as getFragments but for actions; each action in the range also gets its
	 * items attached before being returned.
	 */
	private ArrayList getActions(SortedActionList allActions, Long key, SortedActionItemList actionItems) 
	{
		ArrayList ret = null;
    int start=0;
    int end=0;
    if (allActions != null && (start = allActions.findIndexOf(key))>=0 &&
        (end = allActions.findLastIndexOf(key))>=start) {
      ret = new ArrayList(end-start+1);  // return list
      for (int i=start; i<=end; i++) {
        BizRuleAction frag = (BizRuleAction)allActions.get(i);
				getActionItems(frag, actionItems);
        ret.add(frag);    
      }
    }
    return ret;
  }

  /**
   * Builds a fragment tree recursively: every fragment whose parent key equals node's id becomes a
   * child and is processed in turn, and the list of children replaces node's children.
   */
  private void updateFragments(BizRuleFragment node, ArrayList frags) {
    ArrayList nodeFrags = new ArrayList();
    for (int i=0; i<frags.size(); i++) {
      BizRuleFragment frag = (BizRuleFragment)frags.get(i);
      if (node.getId().longValue() == frag.getParentKey().longValue()) {
        updateFragments(frag, frags);                     
        nodeFrags.add(frag);
      }
    }
    node.setChildren(nodeFrags);
  }

  /**
   * Loads every rule used by an item rule of the latest version and returns them keyed by rule id,
   * each with its fragments arranged as a tree and its actions and action items attached.
   */
  private Map getRuleBeans(SortedFragmentList allFragments, SortedActionList actions,
		 SortedActionItemList actionItems ) {
    Map ret = new HashMap();
    try {
      // get rules associated with this model
      ConfigRuleListBean ruleListBean = (ConfigRuleListBean) OMWrapper.getObject(ConfigRuleListBean.class);
      IDsQuery qry = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, getLatestVersionId());
      IDsQuery subQry = QueryHelper.newSubQuery("ConfigRuleKey", "ItemRule", "RuleKey", qry);
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      ruleListBean.restore(dc, subQry);

      ListIterator li = ruleListBean.getIterator();
      while (li.hasNext()) {
        ConfigRuleBean bean = (ConfigRuleBean)li.next();
        BizRule rule = new BizRule();
        // Fragments and actions are picked from the preloaded sorted lists, so no query per rule
        // is needed.
        ArrayList frags = getFragments(allFragments, bean.getConfigRuleKey());
				ArrayList acts = getActions(actions, bean.getConfigRuleKey(), actionItems);

        rule.setConfigRuleBean(bean);
        if (frags != null && frags.size()>0) {
          rule.setFragments(frags);
          // The first fragment of the rule's range is taken as the tree root and the others are
          // hung under it by parent key.
          updateFragments((BizRuleFragment)frags.get(0), frags);
        }
        if (actions != null) {
					rule.setActions(acts);
        }
        // Keyed by rule id so getAllItemRules can match item rules through their rule key.
        ret.put(rule.getId(), rule);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public int getElementType() { return 2; }
  public Long getId() { return m_modelBean.getModelKey(); }
  public Long getParentId() { return m_modelBean.getParentKey(); }
  public String getDescription() { return m_modelBean.getDescription(); }
  public Long getType() { return m_modelBean.getModelType(); }
  public String getName() { return m_modelBean.getName(); }

  public IRdModelsAndSubassemblies getModelBean() { return m_modelBean; }

  /**
   * Loads versions once per cache lifetime; with no versions the cache becomes an empty list, not
   * null.
   */
  public ArrayList getVersions() throws ICCException {
    if (versions != null) return versions;
    ConfigVersionListBean versionsList = (ConfigVersionListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigVersionListBean");
    IDsQuery query = QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, m_modelBean.getModelKey());
    // Ascending order puts the newest version last, which getLatestVersionId relies on.
    versionsList.addSort("VersionNo",true);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    versionsList.restore(dc, query);
    ListIterator li = versionsList.getIterator();
    versions = new ArrayList();
    while (li.hasNext()) {
      ConfigVersionBean verBean = (ConfigVersionBean)li.next();
      IBizVersion v = (IBizVersion)OMWrapper.getObject(IBizVersion.class);
      v.setVersionBean(verBean);
      versions.add(v);
    }
    return versions;
  }

  /**
   * Loads versions on first use; an index out of range throws from the list.
   */
  public IPresVersion getVersions(int i) throws ICCException {
    if (versions == null) getVersions();
    return (IBizVersion)versions.get(i);
  }

  /**
   * Unlike getPropertiesSize, this triggers a load, and a failed load is logged and counted as 0.
   */
  public int getVersionsSize() {
    if (versions == null) try {
      getVersions();
    } catch (ICCException e) {
      log.error("Error retrieving versions for model id = " + getId());
      return 0;
    }
    return versions.size();
  }

  /**
   * Returns null when the model has no version; otherwise a fresh version object obtained by the
   * latest id.
   */
  public IPresVersion getLatestVersion() throws ICCException {
    Long latestId = getLatestVersionId();
    if (latestId != null && latestId.longValue() > 0) {
      IBizVersion latestVersion = (IBizVersion)OMWrapper.getObject(IBizVersion.class, latestId);
      return latestVersion;
    }
    return null;
  }

  /**
   * Returns the id of the last version in the sorted cache, or null when there is none; the other
   * version-bound queries use this value.
   */
  public Long getLatestVersionId() throws ICCException {
    if (this.versions == null) getVersions();
    if (versions == null) return null;
    if (versions.size() > 0) {
      IBizVersion latestVersion = (IBizVersion)versions.get(this.versions.size()-1);
      return latestVersion.getId();
    }
    return null;
  }

  /**
   * get properties defined in the current model ONLY
   * @param bIgnoreUIProps -> flag dictating whether UI properties should be returned
   */

  public ArrayList getProperties(boolean bIgnoreUIProps) throws ICCException {
    // The cache always holds every property; UI properties are left out of the returned list.
    if (propDefs!= null) return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
    // Cache miss: loads every property whose parent key is this model, sorted by name, and stores
    // the full list before filtering.
    PropertyListBean props = (PropertyListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
    IDsQuery query = QueryHelper.newWhereClause("ParentKey",DsQueryOperators.EQUALS,m_modelBean.getModelKey());
    props.addSort("Name", true);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    props.restore(dc,query);
    ListIterator li = props.getIterator();
    propDefs = new ArrayList();
    while (li.hasNext()) {
      PropertyBean pb = (PropertyBean)li.next();
      IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      p.setPropertyBean(pb);
      propDefs.add(p);
    }
    return UtilityFunctions.withoutUIProps(propDefs, bIgnoreUIProps);
  }
  
  /**
   * Returns all of this model's properties, UI ones included.
   */
  public ArrayList getProperties() throws ICCException {
    return getProperties(false);
  }
  /**
   * get properties defined in the current model ONLY
   * from the passed in list of all the properties
   */
  public ArrayList getProperties(ArrayList props) {
    // Picks this model's properties from a caller's list by taking only the first run of
    // consecutive entries with this model's parent id; for example parents [5,9,9,7,9] with id 9
    // yield the two entries at positions 1 and 2. The input must therefore be grouped by parent.
    Long id = getId();
		ArrayList result = new ArrayList();
		Iterator i = props.iterator();
		boolean bDone = false;
		while ( i.hasNext() && !bDone ) {
			IBizProperty p = (IBizProperty)i.next();
			if (p.getParentId().equals(id)) {
				while ( p.getParentId().equals(id) && !bDone ) {
					result.add(p);
					if ( i.hasNext()) {
						p = (IBizProperty)i.next();
					} else {
						bDone = true;
					}
				}
				// Ends the scan after the first run, whether it ended at a foreign entry or at the
				// end of the list.
				bDone = true;	// out of loop. No sorting
			}
		}
		return result;

	}

  /**
   * Loads the cache if needed and returns the property at position i of the unfiltered list.
   */
  public IPresProperty getProperties(int i) throws ICCException {
    if (propDefs == null) getProperties();
    return (IBizProperty)propDefs.get(i);
  }

  /**
   * Reports only what is already cached; returns 0 until some getter has loaded the properties.
   */
  public int getPropertiesSize() {
    if (propDefs != null) return propDefs.size();
    else return 0;
  }

  /**
   * get rules defined in the current model ONLY
   */
  public ArrayList getRules() throws ICCException {
    // Loads this model's own rules once, sorted by name, and keeps them until a forceFetch variant
    // clears the field.
    if (rules != null) return rules;
    IBizRule r = null;  ConfigRuleBean rb = null;
    ConfigRuleListBean rulesList = (ConfigRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
    IDsQuery query = QueryHelper.newWhereClause("ParentKey",DsQueryOperators.EQUALS,m_modelBean.getModelKey());
    rulesList.addSort("Name", true);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    rulesList.restore(dc, query);
    ListIterator li = rulesList.getIterator();
    rules = new ArrayList();
    while (li.hasNext()) {
      rb = (ConfigRuleBean)li.next();
      r = (IBizRule)OMWrapper.getObjectByName("com.selnolia.api.apps.visualModeler.IBizRule");
      r.setConfigRuleBean(rb);
      rules.add(r);
    }
    return rules;
  }

  public IPresRule getRules(int i) throws ICCException {
    if (rules == null) getRules();
    return (IBizRule)rules.get(i);
  }

  /**
   * Like getPropertiesSize, returns 0 until the rules have been loaded elsewhere.
   */
  public int getRulesSize() { 
    if (rules != null) return rules.size();
    else return 0;
  }

  /**
   * get lists defined in the current model only
   */
  public ArrayList getLists() throws ICCException {
    // Loads lists owned by this model once; no sort is requested, so order is whatever the query
    // returns.
    if (lists != null) return lists;
    ConfigListListBean listsList = (ConfigListListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListListBean");
    IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, m_modelBean.getModelKey());
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    listsList.restore(dc, query);
    ListIterator li = listsList.getIterator();
    lists = new ArrayList();
    while (li.hasNext()) {
      ConfigListBean lb = (ConfigListBean)li.next();
      IBizConfigList l = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
      l.setListBean(lb);
      lists.add(l);
    }
    return lists;
  }

  public IPresConfigList getLists(int i) throws ICCException {
    if (lists == null) getLists();
    return (IBizConfigList)lists.get(i);
  }

  public int getListsSize() { 
    if (lists != null) return lists.size();
    else return 0;
  }


  /**
   * forceFetch clears both the scoped and the own property caches so the lookup rebuilds them from
   * the database.
   */
  public IPresProperty findProperty(String propName, String propType, boolean forceFetch) throws ICCException {
    if (forceFetch) { propsInScope = null; propDefs = null;}
    return findProperty(propName,propType);
  }

  /**
   * The first property whose name matches decides the result: when its type text differs, ignoring
   * case, null is returned rather than searching on.
   */
  public IPresProperty findProperty(String propName, String propType) throws ICCException {
    if(propName == null || propType == null) return null;
    ArrayList props = getPropertiesInScope();
    Iterator i = props.iterator();
    while (i.hasNext()) {
      IBizProperty p = (IBizProperty)i.next();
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
   * find a property with the given name in the model scope.
   */
  public IPresProperty findProperty(String propName, boolean forceFetch) throws ICCException {
    // Same cache reset as the typed variant, then a lookup by name only.
    if (forceFetch) { propsInScope = null; propDefs = null;}
    
    return findProperty(propName);
  }
  
  /**
   * Searches the scoped list, so a property defined on this model hides a same-named one from an
   * ancestor group.
   */
  public IPresProperty findProperty(String propName) throws ICCException {
    if(propName == null) return null;
    ArrayList props = getPropertiesInScope();
    Iterator i = props.iterator();
    while (i.hasNext()) {
      IBizProperty p = (IBizProperty)i.next();
      if (propName.equals(p.getName())) return p;
    }
    return null;
  }

  /**
   * Only the own-property cache is cleared; the scoped cache is left as it is.
   */
  public IPresProperty findPropertyInThisModel(String propName, boolean forceFetch) throws ICCException {
    if (forceFetch) { propDefs = null; }
    return findPropertyInThisModel(propName);
  }
  
  /**
   * find a property with the given name in the current model only
   */
  public IPresProperty findPropertyInThisModel(String propName) throws ICCException {
    // Searches only properties whose parent is this model, UI properties included.
    if(propName == null) return null;
    ArrayList props = getProperties();
    Iterator i = props.iterator();
    while (i.hasNext()) {
      IBizProperty p = (IBizProperty)i.next();
      if (propName.equals(p.getName())) return p;
    }
    return null;
  }

  /**
   * Clears both rule caches before searching the scoped rules by name.
   */
  public IPresRule findRule(String ruleName, boolean forceFetch) throws ICCException {
    if (forceFetch) {  rulesInScope = null;  rules = null; }
    return findRule(ruleName);
  }
  
  /**
   * find a rule with the given name in the model scope.
   */
  public IPresRule findRule(String ruleName) throws ICCException {
    // Scoped search: a rule on this model hides a same-named rule from an ancestor because
    // duplicates were dropped when the scope was built.
    if(ruleName == null) return null;
    ArrayList theRules = getRulesInScope();
    Iterator i = theRules.iterator();
    while (i.hasNext()) {
      IBizRule r = (IBizRule)i.next();
      if (ruleName.equals(r.getName())) return r;
    }
    return null;
  }

  /**
   * Clears only the own-rule cache; rulesInScope keeps its current contents.
   */
  public IPresRule findRuleInThisModel(String ruleName, boolean forceFetch) throws ICCException {
    if (forceFetch) {  rules = null; }
    return findRuleInThisModel(ruleName);
  }
  
  /**
   * find a rule with the given name in the current model only
   */
  public IPresRule findRuleInThisModel(String ruleName) throws ICCException {
    // Searches only rules owned by this model, by exact name.
    if(ruleName == null) return null;
    ArrayList theRules = getRules();
    Iterator i = theRules.iterator();
    while (i.hasNext()) {
      IBizRule r = (IBizRule)i.next();
      if (ruleName.equals(r.getName())) return r;
    }
    return null;
  }

  /**
   * Clears both list caches before the scoped lookup.
   */
  public IPresConfigList findList(String listName, boolean forceFetch) throws ICCException {
    if (forceFetch) { listsInScope = null; lists = null; }
    return findList(listName);
  }

  /**
   * find a list with the given name in the model scope.
   */
  public IPresConfigList findList(String listName) throws ICCException {
    // Scoped search over lists ordered from this model outwards; the first exact name match wins.
    if (listName == null) return null;
    ArrayList theLists = getListsInScope();
    Iterator i = theLists.iterator();
    while (i.hasNext()) {
      IBizConfigList r = (IBizConfigList)i.next();
      if (listName.equals(r.getName())) return r;
    }
    return null;
  }


  /**
   * Clears only the own-list cache before the search.
   */
  public IPresConfigList findListInThisModel(String listName, boolean forceFetch) throws ICCException {
    if (forceFetch) { lists = null; }
    return findListInThisModel(listName);
  }

  /**
   * find a list with the given name in the current model only.
   */
  public IPresConfigList findListInThisModel(String listName) throws ICCException {
    // Looks only at lists owned by this model; getIOPropListDefinition relies on this to create a
    // missing list on this model.
    if(listName == null) return null;
    ArrayList theLists = getLists();
    Iterator i = theLists.iterator();
    while (i.hasNext()) {
      IBizConfigList r = (IBizConfigList)i.next();
      if (listName.equals(r.getName())) return r;
    }
    return null;
  }

  /**
   * get properties defined on the current model and all
   * the parent folders.
   * @param bIgnoreUIProps -> flag dictating whether UI properties should be returned
   */
  public ArrayList getPropertiesInScope(boolean bIgnoreUIProps) throws ICCException {
    // As in getProperties(boolean), the cache holds every property in scope.
    if (propsInScope != null) return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
    // This model and its parent are registered in the map that toXML passes to the compile
    // context; the map is filled only on the call that builds this cache.
    modelGroupsAndModelsMap.put(getId(),this);
    propsInScope = new ArrayList();
    ArrayList props = getProperties();
    Iterator i = props.iterator();
    while (i.hasNext()) {
      IBizProperty p = (IBizProperty)i.next();
      propsInScope.add(p);
    }
    // A parent key of -1 marks a model with no parent group, so the merge with inherited
    // properties is skipped.
    if (m_modelBean.getParentKey().longValue() != -1) {
      IBizModelGroup parent = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,m_modelBean.getParentKey());
      modelGroupsAndModelsMap.put(parent.getId(), parent);
      ArrayList parentProps = parent.getPropertiesInScope(false);
      Iterator j = parentProps.iterator();
      while (j.hasNext()) {
        IBizProperty p = (IBizProperty)j.next();
        // A parent property is added only when no property of the same name is already present, so
        // the model's own definition wins.
        if (!propAlreadyDefined(p, propsInScope)) {
          propsInScope.add(p);
        }
      }
    }
    // sort properties by name before returning
    sortPropertiesInScope();
    // Sorted case-insensitively by name before caching; the UI filter is applied to the returned
    // list only.
    return UtilityFunctions.withoutUIProps(propsInScope, bIgnoreUIProps);
  }
  public ArrayList getPropertiesInScope() throws ICCException { return getPropertiesInScope(false); }

  /**
   * Variant that builds the scoped cache from a caller's preloaded property list instead of
   * querying; an existing cache is returned as is, even if it came from the other variant.
   */
  public ArrayList getPropertiesInScope(ArrayList props) throws ICCException {
    if (propsInScope != null) return propsInScope;
    propsInScope = new ArrayList();
    // Takes this model's run from the supplied list, which must be grouped by parent id.
    ArrayList result = getProperties(props);
    Iterator i = result.iterator();
    while (i.hasNext()) {
      IBizProperty p = (IBizProperty)i.next();
      propsInScope.add(p);
    }
    if (m_modelBean.getParentKey().longValue() != -1) {
      IBizModelGroup parent = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,m_modelBean.getParentKey());
      // The parent group receives the same preloaded list, so the whole chain is resolved without
      // new property queries.
      ArrayList parentProps = parent.getPropertiesInScope(props);
      Iterator j = parentProps.iterator();
      while (j.hasNext()) {
        IBizProperty p = (IBizProperty)j.next();
        if (!propAlreadyDefined(p, propsInScope)) {
          propsInScope.add(p);
        }
      }
    }
    // sort properties by name before returning
    sortPropertiesInScope();
    return propsInScope;
  }


  /**
   * get rules defined on the current model and the parent folders
   */
  public ArrayList getRulesInScope() throws ICCException {
// Starts the timer read by logTime; this method itself does not log.
startTime = System.currentTimeMillis();
    // Built once: own rules first, then the parent's scoped rules whose names are not yet present,
    // then sorted by name.
    if (rulesInScope != null) { return rulesInScope; }
    rulesInScope = new ArrayList();
    ArrayList theRules = getRules();
    Iterator i = theRules.iterator();
    while (i.hasNext()) {
      IBizRule r = (IBizRule)i.next();
      rulesInScope.add(r);
    }
    // A parent key of -1 ends the chain, leaving only the model's own rules.
    if (m_modelBean.getParentKey().longValue() != -1) {
      IBizModelGroup parent = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,m_modelBean.getParentKey());
      ArrayList parentRules = parent.getRulesInScope();
      Iterator j = parentRules.iterator();
      while (j.hasNext()) {
        IBizRule r = (IBizRule)j.next();
        // Same name-based shadowing as for properties: the nearer rule is kept.
        if (!ruleAlreadyDefined(r, rulesInScope)) {
          rulesInScope.add(r);
        }
      }
    }
    // sort rules by name before returning
    sortRulesInScope();
    return rulesInScope;
  }


  /**
   * get list defined on current model and parents.
   *
   */
  public ArrayList getListsInScope() throws ICCException { 
// Resets the timer so the log line at the end measures this method.
startTime = System.currentTimeMillis();
    if (listsInScope != null) return listsInScope;
    listsInScope = new ArrayList();

    ArrayList parentIds = new ArrayList();
    // Collects this model's id followed by each ancestor group id, nearest first, and fetches all
    // their lists in one query.
    getParentHierarchyIds(getId(), parentIds);

    ConfigListListBean lists = (ConfigListListBean) OMWrapper.getObject(ConfigListListBean.class);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    // The query matches ParentKey against the whole id list at once.
    IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentIds);
		lists.restore(dc, query);
  
    // Groups the loaded lists by owner id so they can be replayed in hierarchy order below.
    HashMap parentIdToListMap = new HashMap();
		Iterator iter = lists.getIterator();
		while (iter.hasNext()) {
      ConfigListBean lb = (ConfigListBean)iter.next();
      IBizConfigList aList = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
      aList.setListBean(lb);

      ArrayList listDefs = (ArrayList)parentIdToListMap.get(aList.getParentKey());
      if (listDefs == null) {
        listDefs = new ArrayList();
        parentIdToListMap.put(aList.getParentKey(), listDefs);
      }

      listDefs.add(aList);
    }		

    // Walking ids nearest first and recording written names keeps only the first list of each
    // name, so a list on the model hides an ancestor's list of the same name.
    HashMap listNamesWritten = new HashMap();
    for (int i=0; i<parentIds.size(); i++) {
      Long id = (Long)parentIds.get(i);
      ArrayList listDefs = (ArrayList)parentIdToListMap.get(id);
      if (listDefs != null) {
        for (int j=0; j<listDefs.size(); j++) {
          IBizConfigList aList = (IBizConfigList)listDefs.get(j);
          if (listNamesWritten.get(aList.getName()) == null) {
            listsInScope.add(aList);
            listNamesWritten.put(aList.getName(), aList);
          }
        }
      }
    }

// Logs the time since the timer started at the top of this method.
logTime("getListsInScope");
    return listsInScope;	
  }

  /**
   * Loaded lazily from the latest version; stays null while the model has no version, and later
   * calls retry until one exists.
   */
  public IPresItem getRootItem() throws ICCException {
    if (mRootItem == null) {
      IBizVersion v =  (IBizVersion)getLatestVersion();
      if (v != null) mRootItem = (IBizItem)v.getRootItem();
    }
    return mRootItem;
  }

  /**
   * Asks the root item for its property values, so it fails when the model has no version and the
   * root item is null.
   */
  public ArrayList getPropVals() throws ICCException {
		return getRootItem().getPropVals();
	}

	private ArrayList getPropVals(ArrayList propVals) throws ICCException {
	
		ArrayList propvals = new ArrayList();
		Long itemId = getId();
		Iterator i = propVals.iterator();
		boolean bDone = false;
		while ( i.hasNext() && !bDone ) {
			IBizPropValue pv = (IBizPropValue)i.next();
			if (pv.getItemKey().equals(itemId)) {
				while ( pv.getItemKey().equals(itemId) && !bDone ) {
					propvals.add(pv);
					if ( i.hasNext()) {
						pv = (IBizPropValue)i.next();
					} else {
						bDone = true;
					}
				}
				bDone = true;	// out of loop. No sorting
			}
		}
		return propvals;
	}
 

  /**
   * Cached after the first call; reads mRootItem directly, so getRootItem must already have set
   * it.
   */
  public ArrayList getChildren() throws ICCException {
    if (mChildren != null) return mChildren;
    mChildren = mRootItem.getChildren();
    return mChildren;
  }

  public String getXMLFilePath() { return m_modelBean.getXMLFilePath(); }

  /**
   * Queries the item of the latest version whose ParentKey is -1 and wraps it in a new item object
   * on every call.
   */
  public IPresItem getItem() throws ICCException {
    ItemsBean itembean = (ItemsBean)OMWrapper.getObject(ItemsBean.class);
    Long verId = getLatestVersionId();
    IDsQuery query = QueryHelper.newWhereClause("ParentKey",DsQueryOperators.EQUALS,new Long(-1));
    query = QueryHelper.addWhereClause(query,DsQueryOperators.AND,"VersionKey",DsQueryOperators.EQUALS,verId);
    DataContext dc = new DataContext();
    itembean.restore(dc,query);
    IBizItem result = (IBizItem)OMWrapper.getObject(IBizItem.class);
    result.setItemBean(itembean);
    return result;
  }

	/**
	 * Drops the first path segment; for example "Root.Cars.Sedan" becomes "Cars.Sedan", and a path
	 * with no dot gives an empty string.
	 */
	public String getRelativePath() throws ICCException {
    String path = getPath();
    if (path.indexOf(".") == -1) return "";
    return path.substring(path.indexOf(".")+1);
  }

  /**
   * Recurses through the parent chain joining names with dots; a model whose parent key is -1
   * returns just its name.
   */
  public String getPath() throws ICCException {
    if (getParentId().longValue() == -1) return getName();
    IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,getParentId());
    return parent.getPath() + "." + getName();
  }

  /**
   * Path of the containing group without its first segment; for example a parent path "Root.Cars"
   * gives "Cars", and a parent path "Root" or no parent gives an empty string.
   */
  public String getRelativeModelGroupPath() throws ICCException {
    if (getParentId().longValue() == -1) return "";
    IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,getParentId());
    String path = parent.getPath();
    if (path.indexOf(".") == -1) return "";
    return path.substring(path.indexOf(".")+1);
  }

  public void setName(String name) throws ICCException { m_modelBean.setName(name); }
  public void setId(Long key) throws ICCException { m_modelBean.setModelKey(key); }
  public void setDescription(String desc) throws ICCException { m_modelBean.setDescription(desc); }
  public void setParentId(Long id) throws ICCException { m_modelBean.setParentKey(id); }
  public void setModelType(Long type) throws ICCException { m_modelBean.setModelType(type); }

  /**
   * Same as remove, including its -1 result when items still use this model.
   */
  public int delete() throws ICCException {
    int retval = 0;
    retval = remove();
    return retval;
  }

  /**
   * The argument must be the concrete bean type, since it is cast on assignment.
   */
  public void setModelBean(IAccModelsAndSubassemblies mb) { m_modelBean = (ModelsAndSubassembliesBean)mb; }

  public void setXMLFilePath(String path) throws ICCException { m_modelBean.setXMLFilePath(path); }

  /**
   * Updates only caches that already exist; an unloaded cache stays null and later picks the new
   * property up from the database. The scoped list gets it at the front without re-sorting.
   */
  public void addPropertyToCache(IBizProperty aProp) {
    if (propDefs != null) propDefs.add(aProp);
    if (propsInScope != null) propsInScope.add(0,aProp);
  }
  
  /**
   * Same rule as addPropertyToCache: own list appended, scoped list prepended, null caches left
   * alone.
   */
  public void addListToCache(IBizConfigList aList) {
    if (lists != null) lists.add(aList);
    if (listsInScope != null) listsInScope.add(0,aList);
  }

  /**
   * Appends to the own rule cache and prepends to the scoped one when loaded, without re-sorting
   * either.
   */
  public void addRuleToCache(IBizRule aRule) {
    if (rules != null) rules.add(aRule);
    if (rulesInScope != null) rulesInScope.add(0,aRule);
  }

	/**
	 * Runs the translator on this model with the repository base path, the product category flag
	 * and a UTF-8 XML header; an IOException yields false instead of propagating.
	 */
	public boolean translateModel() throws ICCException {
		try {
			Translator t = new Translator();
			t.setBasePath(FilePathConstructor.getModelRepositoryPath());
			t.setUpdateCategory(getUpdateProductCategories());
      t.setHeader("<?xml version=\"1.0\" encoding='UTF-8' ?>");
			t.translate(this);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

  ///////// Private methods /////////

  private boolean propAlreadyDefined(IBizProperty p, ArrayList currentProps) {
    // Name comparison is exact and case-sensitive, unlike the case-insensitive sort that follows.
    Iterator i = currentProps.iterator();
    while (i.hasNext()) {
      IBizProperty prop = (IBizProperty)i.next();
      if (prop.getName().equals(p.getName())) return true;
    }
    return false;
  }

  private boolean ruleAlreadyDefined(IBizRule r, ArrayList currentRules) {
    // Returns true as soon as a rule with the same exact name is found.
    Iterator i = currentRules.iterator();
    while (i.hasNext()) {
      IBizRule aRule = (IBizRule)i.next();
      if (aRule.getName().equals(r.getName())) return true;
    }
    return false;
  }

  private boolean listAlreadyDefined(IBizConfigList l, ArrayList currentLists) {
    Iterator i = currentLists.iterator();
    while (i.hasNext()) {
      IBizConfigList aList = (IBizConfigList)i.next();
      if (aList.getName().equals(l.getName())) return true;
    }
    return false;
  }


  /**
   * Bubble sort by lower-cased name; each pass shrinks the compared range by one because the
   * largest remaining name has moved to the end, and a pass without swaps ends the loop.
   */
  private void sortPropertiesInScope() {
    if (propsInScope != null) {
      int  i, lower, upper, j;  IBizProperty p1, p2;
      boolean done = false;
      j = 1;
      lower = 0;
      upper = propsInScope.size();
      while (!done) {
        done = true;
        // For example with three names the first pass compares pairs up to index 1 and the second
        // only pair 0.
        for ( i = 0; i < upper - j; i++) {
          p1 = (IBizProperty)propsInScope.get(i);
          p2 = (IBizProperty)propsInScope.get(i+1);
          // Lower-casing both names makes "apple" sort before "Banana".
          if ( p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()) > 0) {
            propsInScope.set(i,p2);
            propsInScope.set(i+1,p1);
            done = false;
          }
        }
        j++;
      }
    }
  }

  /**
   * Same bubble sort as for properties, applied in place to any rule list; a null list is left
   * alone.
   */
  private void sortRules(ArrayList ruleList) {
    if (ruleList != null) {
      int  i, lower, upper, j; IBizRule r1, r2;
      boolean done = false; 
      j = 1;
      lower = 0;
      upper = ruleList.size();
      while (!done) {
        done = true;
        for ( i = 0; i < upper - j; i++) {
          r1 = (IBizRule)ruleList.get(i);
          r2 = (IBizRule)ruleList.get(i+1);
          if ( r1.getName().toLowerCase().compareTo(r2.getName().toLowerCase()) > 0) {
            ruleList.set(i,r2);
            ruleList.set(i+1,r1);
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

  private boolean okToDelete() throws ICCException {
    // Deletion is allowed only when no item of any version uses this model as its subassembly.
    ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
    IDsQuery query = QueryHelper.newWhereClause("SubassemblyKey", DsQueryOperators.EQUALS, m_modelBean.getModelKey());
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    items.restore(dc, query);
    if (items.getCount() > 0) return false;
    else return true;
  }


  private boolean isUIProp(String propertyName) {
    boolean found = false;
    for (int i=0; i<VMConstants.UIPropNames.length && !found; i++) {
      if (VMConstants.UIPropNames[i].equals(propertyName)) found = true;
    }
    return found;
  }

  /**
   * Wraps every item of the latest version; with no version, v is null and the query cannot be
   * built.
   */
  public ArrayList getAllItems() throws ICCException {
	  IBizVersion v = (IBizVersion) getLatestVersion();
	  ItemsListBean itemsList = (ItemsListBean) OMWrapper.getObject(ItemsListBean.class);
	  IDsQuery query = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, v.getId());
	  DataContext dc = new DataContext();
	  dc.setMaxResults(-1);
	  itemsList.restore(dc, query);
	  ListIterator li = itemsList.getIterator();
	  ArrayList result = new ArrayList();
	  while (li.hasNext()) {
		  ItemsBean iBean = (ItemsBean) li.next();
		  IBizItem i = (IBizItem) OMWrapper.getObject(IBizItem.class);
		  i.setItemBean(iBean);
		  result.add(i);
	  }
	  return result;
  }

  private IBizConfigList getIOPropListDefinition(String propName, String defaultListName)
													throws ICCException
	{
		// Resolves the list behind an input or output property of the root item, creating the
		// property value and the list when they do not exist.
		String listName = null;
		IBizPropValue pv = null;
		IBizConfigList listDef = null;
		try
		{
			// The value is looked up on the root item by property name.
			pv = (IBizPropValue)((IBizItem)getRootItem()).getPropValue(propName);
		}
		catch (ICCException e)
		{
			// a missing property value is created below
		}
		// Without a value, the property is found in scope or created at the root model group as
		// type 2, then a value naming the default list is stored on the root item.
		if (pv == null ) 
		{
			IBizProperty p = null;
			p = (IBizProperty) findProperty(propName);
			if ( p == null ) {
				p = createProperty(propName, false, 2, "");
			}
			// The new value is bound to the root item's version and id, holds defaultListName, and
			// takes its localizable flag from the property.
			pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class, p.getId(), 
														mRootItem.getVersionId(), 
														mRootItem.getId(), 
														defaultListName, p.getLocalizable()); 
			pv.update();		
		}
		// A stored value that is null falls back to the default list name.
		listName = pv.getValue();
		if (listName == null) listName = defaultListName;
		
		// The list is looked for only among this model's own lists, so an ancestor's list with
		// that name is not reused.
		listDef = (IBizConfigList) findListInThisModel(listName);
		if (listDef == null)
		{
			//create a default one.
			listDef = (IBizConfigList) OMWrapper.getObject(IBizConfigList.class);	
			// A missing list is created on this model with the list name as its description.
			listDef.setParentKey(getId());
			listDef.setName(listName);
			listDef.setDescription(listName);
			listDef.create();
		}
		return listDef;
	}

	private ArrayList getIOProperties(String propName, String defaultListName)
													throws ICCException
	{
		// Returns the list's value strings in the list's order, or an empty list when no list
		// definition is returned.
		ArrayList ret = new ArrayList();
		IBizConfigList listDef = getIOPropListDefinition(propName, defaultListName);
		if ( listDef != null) {
			ArrayList listValues = listDef.getValues();
			Iterator i = listValues.iterator();
			while (i.hasNext())
			{
				IBizConfigListValue lv = (IBizConfigListValue) i.next();
				ret.add(lv.getValue());
			}
		}
		return ret;
	}		

	/**
	 * Property names stored in the input properties list; calling this may create the backing
	 * value and list.
	 */
	public ArrayList getInputProperties() throws ICCException
	{
		return getIOProperties("CONFIG: INPUT PROPERTIES", 
									"inputProperties");
	}

	public ArrayList getOutputProperties() throws ICCException
	{
		return getIOProperties("CONFIG: OUTPUT PROPERTIES",
									"outputProperties");
	}

	/**
	 * Replaces the list contents: all existing values are removed, then one value is created per
	 * name in the given order.
	 */
	public void setInputProperties(ArrayList propNames) throws ICCException
	{
		String defaultListName = "inputProperties";
		String propName = "CONFIG: INPUT PROPERTIES";
		try
		{
			IBizConfigList listDef = getIOPropListDefinition(propName, defaultListName);
			// Removing first means an empty propNames leaves an empty list.
			listDef.removeListVals();
			for (int i=0; i<propNames.size(); i++)
			{
				IBizConfigListValue lv = (IBizConfigListValue) 
												OMWrapper.getObject(IBizConfigListValue.class);
				lv.setListKey(listDef.getId());
				lv.setValue((String) propNames.get(i));
				lv.create();
			}
		}
		catch (ICCException ex)
		{
			// Failures are logged and printed but not rethrown, so callers cannot tell that the
			// list was left partly written.
			log.error("Error setting input properties list");
			ex.printStackTrace();
		}
	}

	/**
	 * Same replace-all behaviour as setInputProperties, for the output properties list.
	 */
	public void setOutputProperties(ArrayList propNames) throws ICCException
	{
		String defaultListName = "outputProperties";
		String propName = "CONFIG: OUTPUT PROPERTIES";
		try 
		{
			IBizConfigList listDef = getIOPropListDefinition(propName, defaultListName);
			listDef.removeListVals();
			for (int i=0; i<propNames.size(); i++)
			{
				IBizConfigListValue lv = (IBizConfigListValue)
											OMWrapper.getObject(IBizConfigListValue.class);
				lv.setListKey(listDef.getId());
				lv.setValue((String)propNames.get(i));
				lv.create();
			}
		}
		catch (ICCException ex)
		{
			log.error("Error setting output properties list");
			ex.printStackTrace();
		}
	} 
		
  /**
   * Loads every property value of the latest version for the whole item tree.
   */
  private ArrayList getAllPropVals() throws ICCException {
		IBizVersion v = (IBizVersion) getLatestVersion();
  	PropertyValueListBean pvList = (PropertyValueListBean) OMWrapper.getObject(PropertyValueListBean.class);
		IDsQuery query = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, v.getId());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		// Sorting by item key keeps each item's values together, which findInsertSpot and
		// doesPropValueExists rely on.
		pvList.addSort("ItemKey", true);
		pvList.restore(dc, query);
		ListIterator li = pvList.getIterator();
		ArrayList result = new ArrayList();
		while (li.hasNext()) {
			PropertyValueBean bean = (PropertyValueBean)li.next();
			IBizPropValue pv = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
			pv.setPropertyValueBean(bean);
			result.add(pv);
		}
		return result;
  }

  /**
   * Looks up catalog data for the SKUs of all items in the latest version; the returned map is
   * keyed by SKU.
   */
  private Map getProductInformation() throws ICCException 
  {
    ArrayList skuList = getSKUList();
    IProductInformation prodInfo = (IProductInformation)
            OMWrapper.getObject(IProductInformation.class);

    Map result = prodInfo.getProductInformation(skuList);

    return result;
  }

  /**
   * Collects the SKU of every item in the latest version as stored, blanks and nulls included.
   */
  private ArrayList getSKUList() throws ICCException, 
            ObjMgrException, DataServicesException 
  {
    IBizVersion v = (IBizVersion)getLatestVersion();

  	ItemsListBean itemsList = 
              (ItemsListBean)OMWrapper.getObject(ItemsListBean.class);

		IDsQuery query = QueryHelper.newWhereClause("VersionKey", 
              DsQueryOperators.EQUALS, v.getId());

		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		itemsList.restore(dc, query);
		ListIterator li = itemsList.getIterator();
		ArrayList skuList = new ArrayList();
		while (li.hasNext()) 
    {
			ItemsBean iBean = (ItemsBean)li.next();
			IBizItem i = (IBizItem)OMWrapper.getObject(IBizItem.class);
			i.setItemBean(iBean);
      skuList.add(iBean.getSKU());
		}
  
    return skuList;
  }

  /**
   * Index of the first property value belonging to id, or the list size when there is none; for
   * example item keys [3,3,8,8] give 2 for id 8 and 4 for id 5.
   */
  private int findInsertSpot(Long id, ArrayList props) {
    int size = props.size();
    int ret = size;
    for (int i=0; i<props.size() && ret==size; i++) {
      IBizPropValue prop = (IBizPropValue) props.get(i);
      if (prop.getItemKey().equals(id)) ret = i;
    }
    return ret;
  }

  /**
   * Makes sure every item has four product values (id, name, description, unit of measure), taken
   * from catalog data when the item's SKU is found there and from the item itself otherwise.
   */
  private void addProductProperties(ArrayList itemList, ArrayList propValList, ArrayList props, Map productInfo)
            throws ICCException 
        {
    IBizProperty prodIdProp = null;
    IBizProperty prodNameProp = null;
    IBizProperty prodDescProp = null;
    IBizProperty prodUomProp = null;

    // go through list and see if properties already exist
    for (int i=0; i<props.size();i++) {
      // Reuses product properties that are already in scope instead of declaring new ones.
      IBizProperty prop = (IBizProperty)props.get(i);
      if (prop.getName().equals("UI: PRODUCT ID")) prodIdProp = prop;
      else if (prop.getName().equals("UI: PRODUCT NAME")) prodNameProp = prop;
      else if (prop.getName().equals("UI: PRODUCT DESCRIPTION")) prodDescProp = prop;
      else if (prop.getName().equals("UI: PRODUCT UOM")) prodUomProp = prop;
    }

    // Missing product properties are added to props only in memory, as type 1 non-localizable
    // properties of this model; nothing here calls create on them.
    if (prodIdProp == null) {
      prodIdProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      prodIdProp.setName("UI: PRODUCT ID");
      prodIdProp.setPropertyType(new Long(1));
      prodIdProp.setLocalizable(Boolean.FALSE);
      prodIdProp.setParentKey(getId());
      // Each added property gets its own id from -1 to -4 so the values built below can point at
      // it.
      prodIdProp.setId(new Long(-1));
      props.add(prodIdProp);
    }
    if (prodNameProp == null) {
      prodNameProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      prodNameProp.setName("UI: PRODUCT NAME");
      prodNameProp.setPropertyType(new Long(1));
      prodNameProp.setLocalizable(Boolean.FALSE);
      prodNameProp.setParentKey(getId());
      prodNameProp.setId(new Long(-2));
      props.add(prodNameProp);
    }
    if (prodDescProp == null) {
      prodDescProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      prodDescProp.setName("UI: PRODUCT DESCRIPTION");
      prodDescProp.setPropertyType(new Long(1));
      prodDescProp.setLocalizable(Boolean.FALSE);
      prodDescProp.setParentKey(getId());
      prodDescProp.setId(new Long(-3));
      props.add(prodDescProp);
    }
    if (prodUomProp == null) {
      prodUomProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      prodUomProp.setName("UI: PRODUCT UOM");
      prodUomProp.setPropertyType(new Long(1));
      prodUomProp.setLocalizable(Boolean.FALSE);
      prodUomProp.setParentKey(getId());
      prodUomProp.setId(new Long(-4));
      props.add(prodUomProp);
    }

    boolean bSKUInfoAvailable = false; 
    
    // now populate values for each item, using product info where the sku is known
    for (int i=0; i<itemList.size(); i++) {
      // The cast means every entry of itemList must be the concrete item class.
      BizItem iBean = (BizItem)itemList.get(i);
      String sku = iBean.getItemBean().getSKU();

      IProductInfoContainer productContainer = null;

      IBizPropValue pvId = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
      IBizPropValue pvName = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
      IBizPropValue pvDesc = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
      IBizPropValue pvUom = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);

      // New values are inserted at the item's first existing value, or at the end, so the list
      // stays grouped by item.
      int itemIndex = findInsertSpot(iBean.getId(), propValList);

      pvId.setItemKey(iBean.getId());
      pvName.setItemKey(iBean.getId());
      pvDesc.setItemKey(iBean.getId());
      pvUom.setItemKey(iBean.getId());
      pvId.setLocalizable(Boolean.FALSE);
      pvName.setLocalizable(Boolean.FALSE);
      pvDesc.setLocalizable(Boolean.FALSE);
      pvUom.setLocalizable(Boolean.FALSE);

      // Fallback when there is no SKU, the SKU is blank, or the catalog has no entry: empty id,
      // the item's own name and description, and EACH as unit.
      if (sku == null || sku.trim().length()==0 ||
          (productContainer=
          (IProductInfoContainer)productInfo.get(sku)) == null) {
        pvId.setValue("");
        pvName.setValue(iBean.getItemName());
        pvDesc.setValue(iBean.getItemBean().getItemDescription());
        pvUom.setValue("EACH");
      }
      else {
        pvId.setValue(sku);
        pvName.setValue(productContainer.getProductName());
        pvDesc.setValue(productContainer.getProductDescription());
        pvUom.setValue(productContainer.getProductUOM());
        bSKUInfoAvailable = true;
      }

      // set prop
      pvId.setPropertyKey(prodIdProp.getId());
      // Values reference the product properties by id, including the negative ids of those added
      // above.
      pvName.setPropertyKey(prodNameProp.getId());
      pvDesc.setPropertyKey(prodDescProp.getId());
      pvUom.setPropertyKey(prodUomProp.getId());

      // add to list if does not already exist.    
      if (!doesPropValueExists(itemIndex, iBean.getId(), propValList, 
                prodIdProp.getId())) 
        propValList.add(itemIndex, pvId);

      // With catalog data, an existing name or description value is removed and replaced by the
      // catalog one; without it, an existing value is kept and no new one added. The id and unit
      // values are only added when missing.
      if (!doesPropValueExists(itemIndex, iBean.getId(), propValList, 
                prodNameProp.getId(), bSKUInfoAvailable)) 
        propValList.add(itemIndex, pvName);

      if (!doesPropValueExists(itemIndex, iBean.getId(), propValList, 
                prodDescProp.getId(), bSKUInfoAvailable)) 
        propValList.add(itemIndex, pvDesc);

      if (!doesPropValueExists(itemIndex, iBean.getId(), propValList, 
                prodUomProp.getId())) 
        propValList.add(itemIndex, pvUom);

      // Reset per item so one item's catalog hit does not make the next item replace its stored
      // values.
      bSKUInfoAvailable = false;
    }
  }

  /**
   * Scans the item's group starting at itemIndex; when a value for propId exists and bRemove is
   * set, it is deleted and false is returned so the caller inserts the replacement.
   */
  private boolean doesPropValueExists(int itemIndex, Long itemKey, ArrayList propValList, Long propId,
						boolean bRemove)
  {
		for (int i=itemIndex; i<propValList.size(); i++)
		{
      IBizPropValue propVal = (IBizPropValue)propValList.get(i);
      // The scan stops at the first value of another item, which depends on the list being grouped
      // by item key.
      if (!propVal.getItemKey().equals(itemKey)) 	break;
      if (propVal.getPropertyId().equals(propId) && 
              propVal.getItemKey().equals(itemKey)) 
			{
 	 			if (bRemove) 
				{
					propValList.remove(i); 
 	 				return false;
				}
				else return true; 
			}
		}
		return false;
  }

  /**
   * Same grouped scan without removal: true only when the item already has a value for propId.
   */
  private boolean doesPropValueExists(int itemIndex, Long itemKey, ArrayList propValList, Long propId)
  {
		for (int i=itemIndex; i<propValList.size(); i++)
		{
      IBizPropValue propVal = (IBizPropValue)propValList.get(i);
	  	if (!propVal.getItemKey().equals(itemKey)) 	break;
      if (propVal.getPropertyId().equals(propId) && 
              propVal.getItemKey().equals(itemKey)) 
					return true; 
		}
		return false;
 	}



  private ArrayList getAllProperties() throws ICCException {
  	PropertyListBean pList = (PropertyListBean) OMWrapper.getObject(PropertyListBean.class);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		pList.restore(dc, null);
		ListIterator li = pList.getIterator();
		ArrayList result = new ArrayList();
		while (li.hasNext()) {
			PropertyBean bean = (PropertyBean)li.next();
			IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
			p.setPropertyBean(bean);
			result.add(p);
		}
		return result;
  }

  /**
   * Builds every item rule of the latest version with its full rule attached: fragments, actions
   * and action items are loaded once and matched to rules in memory.
   */
  private ArrayList getAllItemRules() throws ICCException {

    SortedFragmentList frags = getRuleFragments();
		SortedActionList actions = getRuleActions();
		SortedActionItemList actionItems = getRuleActionItems();

    // Rules are keyed by id so each item rule can be joined to its rule without another query.
    Map rules = getRuleBeans(frags, actions, actionItems);

		IBizVersion v = (IBizVersion) getLatestVersion();

  	ItemRuleListBean irList = (ItemRuleListBean) OMWrapper.getObject(ItemRuleListBean.class);
	
		IDsQuery query = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, v.getId());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		irList.restore(dc, query);
		ListIterator li = irList.getIterator();
		ArrayList result = new ArrayList();
		while (li.hasNext()) {
			ItemRuleBean bean = (ItemRuleBean)li.next();
			BizItemRule ir = (BizItemRule)OMWrapper.getObject(IBizItemRule.class);
      // An item rule whose rule key is not in the map gets a null rule.
      BizRule rule = (BizRule)rules.get(bean.getRuleKey());
			ir.setItemRuleBean(bean);
      ir.setRule(rule);
			result.add(ir);
		}
		return result;

  }

	/**
	 * Returns the items whose parent is the root item by taking only the first consecutive run of
	 * such items, so itemList must keep each parent's children together.
	 */
	private ArrayList getChildren(ArrayList itemList) {
		Long itemId = mRootItem.getId();
		Iterator i = itemList.iterator();
		boolean bDone = false;
		ArrayList result = new ArrayList();
		while ( i.hasNext() && !bDone ) {
			IBizItem item = (IBizItem)i.next();
			if (item.getParentId().equals(itemId)) {
				while ( item.getParentId().equals(itemId) && !bDone ) {
					result.add(item);
					if ( i.hasNext()) {
						item = (IBizItem)i.next();
					} else {
						bDone = true;
					}
				}
				bDone = true;	// out of loop. No sorting
			}
		}
		return result;
	}

  private IBizProperty createProperty(String name, boolean bLocalized, int type, String defaultValue)
                                      throws ICCException {

    // Input and output list properties are created at the root model group, not on this model, so
    // every model can see them.
    IBizModelGroup root = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
    root = (IBizModelGroup)root.getRootModelGroup();
    
    IBizProperty uiProp = null;
  
    // An existing root property of the same name and type text is reused instead of creating a
    // duplicate.
    uiProp = (IBizProperty)root.findProperty(name, VMConstants.PROPERTY_TYPE_TEXT[type]);

    if (uiProp == null) {
      uiProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
      uiProp.setName(name);
      uiProp.setParentId(root.getId());
      uiProp.setType(new Long(type));
      uiProp.setLocalizable(new Boolean(bLocalized));

      // The default goes to the plain or the localized default depending on bLocalized; a null
      // default sets neither.
      if (defaultValue != null) {
          if (!bLocalized) uiProp.setDefaultValue(defaultValue);
          else uiProp.setLocalizedDefaultValue(defaultValue);
      }

      uiProp.create();
    }

    return uiProp;
  }

	/**
	 * The flag is handed to the translator by translateModel; it defaults to true.
	 */
	public void setUpdateProductCategories(boolean updateCategory)
	{
		updateProductCategory = updateCategory;	
	}

	public boolean getUpdateProductCategories()
	{
		return updateProductCategory;
	}

  /**
   * Finds the lists that list-typed property values of the latest version refer to, resolved to
   * the nearest owner in this model's hierarchy; any ICCException is logged and whatever was
   * collected so far is returned.
   */
  private ArrayList getListsUsedInModel() {
    ArrayList result = new ArrayList();
    ArrayList props = null;
    try {
      log.debug("        get properties in scope");
      props = getPropertiesInScope();
      ArrayList listIds = new ArrayList();
      for (int i=0; i<props.size(); i++) {
        IBizProperty prop = (IBizProperty)props.get(i);
        // Type 2 properties are those whose values hold list names, as the name query below treats
        // them.
        if (prop.getPropertyType().intValue() == 2) listIds.add(prop.getId());
      }
      log.debug("        get list property values");
      PropertyValueListBean propvals = (PropertyValueListBean)OMWrapper.getObject(PropertyValueListBean.class);
      // Matches values of any of those properties within the latest version only.
      IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, listIds);
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "VersionKey", DsQueryOperators.EQUALS, getLatestVersionId());
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      propvals.restore(dc,query);
      log.debug("        build list of list names");
      ArrayList names = new ArrayList();
      Iterator li = propvals.getIterator();
      while (li.hasNext()) {
        PropertyValueBean pb = (PropertyValueBean)li.next();
        names.add(pb.getValue());
      }
      
      HashMap parentIdToListMap = new HashMap(); 
      // More than 100 names are queried in batches of 100; for example 250 names run as ranges
      // 0-100, 100-200 and 200-250.
      if (names.size() > 100) {
        // query the list names in batches of 100
        int start = 0;
        int end = 100;
        boolean done = false;
        while (!done) {
          // subList end is exclusive, and end is capped at the list size after each step so the
          // last batch stays in range.
          List subList = names.subList(start, end);
          ConfigListListBean llb = (ConfigListListBean) OMWrapper.getObject(ConfigListListBean.class);
          query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, subList);
          llb.restore(dc, query);
          Iterator llbIter = llb.getIterator();
          while (llbIter.hasNext()) {
          
            ConfigListBean lb = (ConfigListBean)llbIter.next();
            IBizConfigList aList = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
            aList.setListBean(lb);
            
            ArrayList listDefs = (ArrayList)parentIdToListMap.get(aList.getParentKey());
            if (listDefs == null) {
              listDefs = new ArrayList();
              parentIdToListMap.put(aList.getParentKey(), listDefs);
            }
            listDefs.add(aList);        
          }
          start = end;
          end+= 100;
          // With 250 names: after the second batch start is 200 and end is capped from 300 to 250;
          // after the third start reaches 250 and the loop stops.
          if (end > names.size()) end = names.size();
          if (start >= names.size()) { done = true; }
        }
      }
      else if (names.size() > 0) {
        // Up to 100 names go in a single query; with no names no list query runs and the result
        // stays empty.
        ConfigListListBean llb = (ConfigListListBean) OMWrapper.getObject(ConfigListListBean.class);
        query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, names);
        llb.restore(dc, query);
        Iterator llbIter = llb.getIterator();
        while (llbIter.hasNext()) {    
          ConfigListBean lb = (ConfigListBean)llbIter.next();
          IBizConfigList aList = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
          aList.setListBean(lb);    
          ArrayList listDefs = (ArrayList)parentIdToListMap.get(aList.getParentKey());
          if (listDefs == null) {
            listDefs = new ArrayList();
            parentIdToListMap.put(aList.getParentKey(), listDefs);
          }
          listDefs.add(aList);        
        }
      }
      // Lists found by name may belong to any group, so only those owned by this model or an
      // ancestor are kept, nearest owner first.
      ArrayList parentIds = new ArrayList();
      getParentHierarchyIds(getId(), parentIds);
      HashMap listNamesWritten = new HashMap();
      for (int i=0; i<parentIds.size(); i++) {
        Long id = (Long)parentIds.get(i);
        ArrayList listDefs = (ArrayList)parentIdToListMap.get(id);
        if (listDefs != null) {
          for (int j=0; j<listDefs.size(); j++) {
            IBizConfigList aList = (IBizConfigList)listDefs.get(j);
            // One list per name: the first owner in hierarchy order wins, as in getListsInScope.
            if (listNamesWritten.get(aList.getName()) == null) {
              result.add(aList);
              listNamesWritten.put(aList.getName(), aList);
            }
          }
        }
      }
    }
    catch (ICCException ex) 
    { 
      // Errors are logged and the partial result is returned rather than thrown.
      log.error(ex.getMessage(), ex);
    }
    return result;
  }
  
  /**
   * Appends id and then its ancestors; for example a model 42 in group 7 in group 3, whose parent
   * key is -1, gives [42, 7, 3].
   */
  private ArrayList getParentHierarchyIds(Long id, ArrayList result) {
    result.add(id);
    // This model's id takes its parent from the model bean; any other id has its group record
    // restored to read the parent.
    if (id.equals(getId())) getParentHierarchyIds(getParentId(), result);
    else {  

      ModelGroupsAndModelsBean parentBean = null;
      try {
        parentBean = (ModelGroupsAndModelsBean) OMWrapper.getObject(ModelGroupsAndModelsBean.class);
        parentBean.setModelKey(id);
        parentBean.restore(new DataContext(), null);
        // Only positive parent keys are followed, so the walk ends at a group whose parent is -1
        // or 0.
        if (parentBean.getParentKey() > 0) getParentHierarchyIds(parentBean.getParentKey(), result);
      }
      catch (ObjMgrException ex) 
      {
        log.error(ex.getMessage(), ex);
      }
      catch (DataServicesException ex) 
      {
        log.error(ex.getMessage(), ex);
      }        
    }
    return result;
  }
	
  /**
   * Logs the milliseconds since startTime and restarts the timer for the next measurement.
   */
  private void logTime(String msg) {
    endTime = System.currentTimeMillis()-startTime;
    startTime = System.currentTimeMillis();
    log.info(msg+" took " + endTime+" ms");
  }
  
  /**
   * Cached direct children of the root item, filled by getChildren().
   */
  private ArrayList mChildren = null;
  /**
   * Root item of the latest version, loaded lazily by getRootItem and read directly by several
   * private methods.
   */
  private IBizItem mRootItem = null;

  /**
   * Timer fields shared by getRulesInScope, getListsInScope and logTime.
   */
  private long startTime = 0;
  private long endTime  = 0;
  /**
   * Model and group objects keyed by id, filled while properties in scope are built and passed to
   * the compile context by toXML.
   */
  private HashMap modelGroupsAndModelsMap = new HashMap();
  
  /**
   * Optional compilation plugin looked up by each toXML call; null means no custom properties,
   * values or rules are written.
   */
  private ICompilationPlugin customProperties = null;

	/**
	 * Passed to the translator; true unless setUpdateProductCategories changes it.
	 */
	private boolean updateProductCategory = true;

}
