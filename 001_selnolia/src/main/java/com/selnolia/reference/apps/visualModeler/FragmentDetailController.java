/*
 * Prepares the request attributes for a page that creates or edits one fragment of a
 * visual-modeler rule, then forwards to that page. execute branches on the "op" parameter:
 * newFragment seeds blank defaults, and editFragment loads the stored fragment from the rule's
 * fragment tree and splits its property keys into a name and a location. setRuleInfo then adds the
 * rule header, the in-scope property definitions and the sorted function list. updateLocations
 * runs last and overlays any values the form posted back, so posted values win over stored and
 * default ones. Instance fields hold timing state for logTime and caches for item paths and the
 * root model group.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The methods set request attributes using the same strings as the VM_ constants below, and these
 * names are what the forwarded page reads.
 */
public class FragmentDetailController extends ForwardController {
    private static final Logger log = LogManager.getLogger(FragmentDetailController.class);
    /**
     * The methods pass these names as string literals rather than through the constants, so
     * changing a value here alone does not change which attribute is set.
     */
    public static final java.lang.String VM_RULE_PARENT = "VM_RuleParentId";
    public static final java.lang.String VM_RULE_ID = "VM_RuleId";
    public static final java.lang.String VM_FRAG_ID = "VM_FragmentId";
    public static final java.lang.String VM_FRAG_PARENT = "VM_FragParent";
    public static final java.lang.String VM_RULE_PROPS = "VM_PropDefs";
    public static final java.lang.String VM_RULE_FUNCTIONS = "VM_RuleFunctions";
    public static final java.lang.String VM_NOTFRAG = "VM_NotFrag";
    public static final java.lang.String VM_FRAG_FUNC1 = "VM_Frag_Func1";
    public static final java.lang.String VM_FRAG_PROP1 = "VM_Frag_Prop1";
    public static final java.lang.String VM_FRAG_OP = "VM_Frag_Op";
    public static final java.lang.String VM_FRAG_FUNC2 = "VM_Frag_Func2";
    public static final java.lang.String VM_FRAG_PROP2 = "VM_Frag_Prop2";
    public static final java.lang.String VM_FRAG_NULLACTION = "VM_Frag_NullAction";
    public static final java.lang.String VM_RULE_NAME = "VM_RuleName";
    public static final java.lang.String VM_RULE_DESCR = "VM_RuleDescr";
    public static final java.lang.String VM_RULE_TRIGGER = "VM_RuleTrigger";
    public static final java.lang.String VM_FRAG_INFIX = "VM_FragInfix";
    public static final java.lang.String VM_PREVTABNAME = "VM_PrevTabName";
    public static final java.lang.String VM_FRAG_PROPID1 = "VM_Frag_Propid1";
    public static final java.lang.String VM_FRAG_PROPID2 = "VM_Frag_Propid2";
    public static final java.lang.String VM_FRAG_LOC1 = "VM_Frag_Loc1";
    public static final java.lang.String VM_FRAG_LOC2 = "VM_Frag_Loc2";
    public static final java.lang.String VM_FRAG_MODNAME1 = "VM_Frag_ModName1";
    public static final java.lang.String VM_FRAG_MODNAME2 = "VM_Frag_ModName2";
    public static final java.lang.String VM_FRAG_MODID1 = "VM_Frag_ModId1";
    public static final java.lang.String VM_FRAG_MODID2 = "VM_Frag_ModId2";

    /**
     * The order matters: the op branch fills fragment defaults, setRuleInfo adds rule data, and
     * updateLocations then overwrites with posted values before callJSP forwards. A missing or
     * unrecognised op skips straight to the shared steps.
     */
    public void execute()
        throws ControllerException, ICCException, IOException {
        String op = request.getParameter("op");
        if(op != null) {
            if(op.equals("newFragment"))
                createFragment();
            else
            if(op.equals("editFragment"))
                editFragment();
        }
        setRuleInfo();
        updateLocations();
        callJSP();
    }

    /**
     * Seeds the page for a fragment that is not saved yet, under the parent named by the
     * fragmentId parameter. The operator and null action use -1 for "nothing chosen", the same
     * value updateLocations treats as no selection. Each property id starts as the same empty
     * string as its property key.
     */
    private void createFragment()
        throws ICCException {
        String fragParent = request.getParameter("fragmentId");
        Long parentId = null;
        Long notFrag = new Long(0L);
        String func1 = "";
        String prop1 = "";
        Long op = new Long(-1L);
        String func2 = "";
        String prop2 = "";
        Long nullAction = new Long(-1L);
        String modelName1 = "";
        String modelName2 = "";
        String strModelId1 = "";
        String strModelId2 = "";
        try {
            // A missing fragmentId also ends in the catch, because parsing null throws
            // NumberFormatException.
            parentId = new Long(fragParent);
            request.setAttribute("VM_FragParent", parentId);
        }
        catch(NumberFormatException e) {
            throw new ICCException("fragment parent NumberFormatException");
        }
        request.setAttribute("VM_NotFrag", notFrag);
        // A fragment id of -1 marks the fragment as new.
        request.setAttribute("VM_FragmentId", new Long(-1L));
        request.setAttribute("VM_Frag_Func1", func1);
        request.setAttribute("VM_Frag_Prop1", prop1);
        request.setAttribute("VM_Frag_Propid1", prop1);
        request.setAttribute("VM_Frag_Op", op);
        request.setAttribute("VM_Frag_Func2", func2);
        request.setAttribute("VM_Frag_Prop2", prop2);
        request.setAttribute("VM_Frag_Propid2", prop2);
        request.setAttribute("VM_Frag_NullAction", nullAction);
        request.setAttribute("VM_Frag_ModName1", modelName1);
        request.setAttribute("VM_Frag_ModName2", modelName2);
        request.setAttribute("VM_Frag_ModId1", strModelId1);
        request.setAttribute("VM_Frag_ModId2", strModelId2);
        String prevTabName = request.getParameter("tabName");
        request.setAttribute("VM_PrevTabName", prevTabName);
    }

    /**
     * Loads an existing fragment and publishes its fields. Each property key is split into a name
     * and a location, and the name is then matched against the properties in scope for the current
     * model or model group to find its id.
     */
    private void editFragment()
        throws ICCException {
        // Restarts the timer that logTime measures from.
        startTime=System.currentTimeMillis();
        String fragId = request.getParameter("fragmentId");
        String entityId = request.getParameter("entityId");
        String entityType = request.getParameter("entityType");
        String propid1="";
        String propid2="";
        Long fId = null;
        Long parentId = null;
        Long notFrag = new Long(0L);
        String func1 = "";
        String prop1 = "";
        String loc1 = "";
        Long op = new Long(0L);
        String func2 = "";
        String prop2 = "";
        String loc2 = "";
        Long nullAction = new Long(0L);
        String modUsed1 = "";
        Long modUsed2 = new Long(0L);
        Long modelId1 = null;
        Long modelId2 = null;
        String modelName1 = "";
        String modelName2 = "";
        String strModelId1="";
        String strModelId2="";
        try
        {
         fId = new Long(fragId);
         request.setAttribute("VM_FragmentId", fId);
        }
        catch(NumberFormatException e)
        {
         throw new ICCException("fragment parent NumberFormatException");
        }
        // Only a positive id loads a stored fragment; zero or a negative id keeps the defaults,
        // with a null parent id.
        if(fId != null && fId > 0L) {
            IBizRule aRule = getCurrentRule();
            IBizRuleFragment root = (IBizRuleFragment)aRule.getRootFragment();
            // The search starts at the root of the rule named by the ruleId parameter.
            IBizRuleFragment f = findCachedFragment(fId, root);
            parentId = f.getParentKey();
            notFrag = f.getBoolOp();
            func1 = f.getFunction1();
            prop1 = f.getProperty1();
            op = f.getOperator();
            func2 = f.getFunction2();
            prop2 = f.getProperty2();
            nullAction = f.getNullAction();
            modelId1 = f.getModelId1();
            modelId2=f.getModelId2();
            // getModelName yields "" for a null or non-positive id, so both names are always
            // non-null strings.
            modelName1 = getModelName(modelId1);
            modelName2 = getModelName(modelId2);
            if(modelId1!=null)
            {
              strModelId1=modelId1.toString();
            }
            if(modelId2!=null)
            {
              strModelId2=modelId2.toString();
            }
        }
        request.setAttribute("VM_FragmentId", fId);
        request.setAttribute("VM_FragParent", parentId);
        request.setAttribute("VM_NotFrag", notFrag);
        request.setAttribute("VM_Frag_Func1", func1);
        // Set again near the end of the method from the fragment's stored null action, which
        // replaces this request value.
        request.setAttribute("VM_Frag_NullAction", request.getParameter("nullAction"));
        request.setAttribute("VM_Frag_ModId1", strModelId1);
        request.setAttribute("VM_Frag_ModId2", strModelId2);
        request.setAttribute("VM_Frag_ModName1", modelName1);
        request.setAttribute("VM_Frag_ModName2", modelName2);

        //THE BELOW CODE SETS THE PROPERTY NAME AND LOCATION AFTER
        //PARSING THE PROPERTY KEY
        int l = 0;
        try
        {
         // Example: "Root.Sub.Color" has its last dot at index 8, so l becomes 9 and the name is
         // "Color". With no dot, lastIndexOf gives -1, l becomes 0 and the whole key is the name.
         l = prop1.lastIndexOf(".");
         ++l;
        }
        catch(Exception e)
        {
         l = 0;
        }
        String pname1=prop1.substring(l);//PROPERTY NAME
        //GET THE LOCATION OF THE PROPERTY
        try
        {
         // No dot gives "", a single leading dot gives ".", and otherwise the location is
         // everything before the last dot, e.g. "Root.Sub". The "" and "." keys match the "any"
         // and "relative" entries that getPropertyLocations always offers.
         int e = prop1.lastIndexOf(".");
         if(e==-1)
         {
          loc1="";
         }
         else if(e==0)
         {
          loc1=".";
         }
         else
         {
          loc1=prop1.substring(0,e);//LOCATION
         }
        }
        catch(Exception e)
        {}
        request.setAttribute("VM_Frag_Loc1", loc1);
        l = 0;
        try
        {
         // The second operand's key is split by the same rules as the first.
         l = prop2.lastIndexOf(".");
         ++l;
        }
        catch(Exception e)
        {
         l = 0;
        }
        String pname2=prop2.substring(l);//PROPERTY NAME
        //GET THE LOCATION OF THE PROPERTY
        try
        {
         int e = prop2.lastIndexOf(".");
         if(e==-1)
         {
          loc2="";
         }
         else if(e==0)
         {
          loc2=".";
         }
         else
         {
          loc2=prop2.substring(0,e);//LOCATION
         }
        }
        catch(Exception e)
        {}
        request.setAttribute("VM_Frag_Loc2", loc2);

        //NOW LETS GET THE PROPERTY ID BASED ON THE NAME
        ArrayList inScopeProperties=new ArrayList();
        try {
         if(entityType != null &&
            (entityType.equalsIgnoreCase("ModRoot") ||
             entityType.equalsIgnoreCase("Mod"))) {
             IBizModel mod = (IBizModel)OMWrapper.getObject(IBizModel.class, new Long(entityId));
             if(mod != null)
              inScopeProperties=mod.getPropertiesInScope();
         }
         else {
          IBizModelGroup modgrp = (IBizModelGroup )OMWrapper.getObject(IBizModelGroup.class, new Long(entityId));
          if(modgrp != null)
           inScopeProperties=modgrp.getPropertiesInScope();
         }
        }
        catch(Exception e)
        {
         System.out.println("e"+e);
        }
        Iterator itr1 = inScopeProperties.iterator();
        // Names are compared ignoring case. If several properties match the same name, the last
        // one in the list sets the id.
        while(itr1.hasNext())
        {
         IPresProperty ipp=(IPresProperty) itr1.next();
         if(ipp.getName().equalsIgnoreCase(pname1))
         {
          propid1=ipp.getId().toString();
         }
         if(ipp.getName().equalsIgnoreCase(pname2))
         {
          propid2=ipp.getId().toString();
         }
        }
        // A name starting with an underscore that matched no in-scope property is used as its own
        // id.
        if(propid1.length()==0&&pname1.startsWith("_"))
        {
         propid1=pname1;
        }
        if(propid2.length()==0&&pname2.startsWith("_"))
        {
         propid2=pname2;
        }
        request.setAttribute("VM_Frag_Propid1", propid1);
        request.setAttribute("VM_Frag_Propid2", propid2);

        request.setAttribute("VM_Frag_Prop1", prop1);
        request.setAttribute("VM_Frag_Op", op);
        request.setAttribute("VM_Frag_Func2", func2);
        request.setAttribute("VM_Frag_Prop2", prop2);
        request.setAttribute("VM_Frag_NullAction", nullAction);

        String prevTabName = request.getParameter("tabName");
        request.setAttribute("VM_PrevTabName", prevTabName);
    }

    /**
     * Publishes the rule's name, description, trigger and infix fragment string. Nulls are
     * replaced by "" or 0, and the defaults are kept when ruleId is absent or not positive. A
     * parentId that is present but not numeric throws ICCException. It always finishes by
     * publishing the function list.
     */
    private void setRuleInfo()
        throws ICCException {
        String parentId = request.getParameter("parentId");
        String ruleId = request.getParameter("ruleId");
        String name = "";
        String descr = "";
        Long trigger = new Long(0L);
        String infixFrags = "";
        if(parentId != null)
        {

            try {
            Long pId = new Long(parentId);
            request.setAttribute("VM_RuleParentId", pId);
            // parentId names a model or model group, whose in-scope properties become the property
            // definitions offered on the page.
            setPropDefs(pId);
            }
            catch(NumberFormatException e) {
                throw new ICCException("NumberFormatException");
            }


        }
        if(ruleId != null) {
            try {
                Long rId = new Long(ruleId);
                request.setAttribute("VM_RuleId", rId);
                if(rId > 0L) {
                    // getCurrentRule parses ruleId again and fetches the rule object.
                    IBizRule aRule = getCurrentRule();
                    name = aRule.getName();
                    if(name == null)
                        name = "";
                    descr = aRule.getDescription();
                    if(descr == null)
                        descr = "";
                    trigger = aRule.getTrigger();
                    if(trigger == null)
                        trigger = new Long(0L);
                    infixFrags = aRule.getFragmentString();
                    if(infixFrags == null)
                        infixFrags = "";
                }
            }
            catch(NumberFormatException e) {
                throw new ICCException("NumberFormatException");
            }
        }
        request.setAttribute("VM_RuleName", name);
        request.setAttribute("VM_RuleDescr", descr);
        request.setAttribute("VM_RuleTrigger", trigger);
        request.setAttribute("VM_FragInfix", infixFrags);
        setFunctions();
    }

    /**
     * The id is fetched through the combined model-group-and-model interface, so it may name
     * either kind of parent.
     */
    private void setPropDefs(Long id)
        throws ICCException {
        IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, id);
        ArrayList propDefs = parent.getPropertiesInScope();
        request.setAttribute("VM_PropDefs", propDefs);
    }

    /**
     * Looks up a property with a fixed name on the root model group, using the kind chosen by
     * type, and creates it under the root when the lookup finds nothing.
     */
    private void checkForUIProps()
        throws ICCException {
        IBizModelGroup root = getRootModelGroup();
        IBizProperty uiProp = null;
        // type chooses the lookup kind (0 number, 1 string) and is also stored as the new
        // property's type id; with 1 the string branch runs.
        int type = 1;
        String name = new String("UI: UEV SELECTION");
        switch(type) {
        case 0:
            uiProp = (IBizProperty)root.findProperty(name, "number");
            break;

        case 1:
            uiProp = (IBizProperty)root.findProperty(name, "string");
            break;

       }
        if(uiProp == null) {
            uiProp = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(false));
            uiProp.create();
        }
    }

    /**
     * Publishes the configurator's public function names plus the extra entry "literal". If
     * getPublicFunctionNames throws SelnoliaException, the exception is swallowed, and whatever
     * names were added so far are still sorted and published without "literal".
     */
    private void setFunctions()
        throws ICCException {
        ArrayList fnNames = null;
        fnNames = new ArrayList();
        IConfigurator configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class);
        try {
            Vector functionNames = configurator.getPublicFunctionNames();
            for(int i = 0; i < functionNames.size(); i++) {
                String val = (String)functionNames.get(i);
                fnNames.add(val);
            }
            fnNames.add(new String("literal"));
        }
        catch(SelnoliaException e) {}
        // String.compareTo is case-sensitive, so for example "Zeta" sorts before "abs".
        Collections.sort(fnNames, new sortFunctions());
        request.setAttribute("VM_RuleFunctions", fnNames);
    }

    /**
     * Fetches the root model group on first use and caches it for later calls on this controller.
     */
    private IBizModelGroup getRootModelGroup()
        throws ICCException {
        if(m_rootModelGroup == null) {
            // A fresh group object is created only to ask it for the root group, which then
            // replaces it in the field.
            m_rootModelGroup = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
            m_rootModelGroup = (IBizModelGroup)m_rootModelGroup.getRootModelGroup();
        }
        return m_rootModelGroup;
    }

    /**
     * Orders elements by natural String order; any element that is not a String causes a
     * ClassCastException.
     */
    class sortFunctions
        implements java.util.Comparator {

        public int compare(Object o1, Object o2) {
            String function1 = (String)o1;
            String function2 = (String)o2;
            return function1.compareTo(function2);
        }
    }

    /**
     * Depth-first search of a fragment tree for the given id, returning null when it is absent. A
     * child of fragment type 0 is searched recursively, and its own id is checked by the first
     * test of that call. Other children are leaves compared directly by id.
     */
    private IBizRuleFragment findCachedFragment(Long id, IBizRuleFragment parent)
        throws ICCException {
        if(parent.getId().equals(id))
            return parent;
        ArrayList children = parent.getChildren();
        for(Iterator i = children.iterator(); i.hasNext();) {
            IBizRuleFragment child = (IBizRuleFragment)i.next();
            if((int)child.getFragmentType().longValue() == 0) {
                IBizRuleFragment result = findCachedFragment(id, child);
                if(result != null)
                    return result;
            } else
            if(child.getId().equals(id))
                return child;
        }

        return null;
    }


    /**
     * Builds the location choices for a property, sorted by key and mapping each key to its label.
     * "" (any) and "." (relative) are always present, and they are the only entries when the model
     * key is null or 0. Otherwise it adds one "*" path for each item that holds a value of this
     * property in the model's latest version, and identical paths collapse into one entry.
     */
    protected TreeMap getPropertyLocations(Long propertyKey, Long modelKey,String entityType)throws ICCException {
        logTime("inside getPropertyLocations(" + propertyKey + "," + modelKey + "," + entityType + ")");
        TreeMap hmLoc =  new TreeMap();
        hmLoc.put("", "any");
        hmLoc.put(".", "relative");

        if(modelKey == null || modelKey.equals(new Long("0"))) {
           return hmLoc;
        }
        IBizModel mod = (IBizModel)OMWrapper.getObject(IBizModel.class, modelKey);
        Long versionID = mod.getLatestVersionId();
        IDsQuery query = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, versionID);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "PropertyKey", DsQueryOperators.EQUALS, propertyKey);
        PropertyValueListBean pvl = (PropertyValueListBean)OMWrapper.getObject(PropertyValueListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        pvl.restore(dc, query);
        for(ListIterator li = pvl.getIterator(); li.hasNext();) {
            PropertyValueBean propVal = (PropertyValueBean)li.next();
            IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, propVal.getItemKey());
            String path = findRelativePath(item);
            // Examples: path "A.B" gives "*.A.B", ".B" gives "*.B", and a null or empty path gives
            // "*".
            if((path != null) && (path.length() > 0)) {
                if(path.startsWith("."))
                    path = "*" + path;
                else
                    path = "*." + path;
            } else {
                path = "*";
            }
            hmLoc.put(path,path);
        }

        logTime("getPropertyLocations()");
        return hmLoc;
    }

    /**
     * Returns the item's dotted path and records it in m_itemPaths under the item id, so later
     * siblings reuse their parent's entry. An item whose parent id is -1 is top level, and its
     * path is just its name. On a lookup failure it returns null, which getPropertyLocations turns
     * into "*".
     */
    private String findRelativePath(IBizItem item) {
        String result = null;
        Long parentId = item.getParentId();
        if(m_itemPaths == null) {
            m_itemPaths = new HashMap();
        }
        if(parentId.longValue() == -1L) {
            m_itemPaths.put(item.getId(), item.getItemName());
            return item.getItemName();
        }
        String parentPath = (String)m_itemPaths.get(parentId);
        try {
            if(parentPath == null) {
                IBizItem parent = (IBizItem)OMWrapper.getObject(IBizItem.class, parentId);
                parentPath = parent.getRelativePath();
                m_itemPaths.put(parentId, parentPath);
            }
            // Example: parent path "Root" and item name "Wheel" give "Root.Wheel".
            result = parentPath + "." + item.getItemName();
            m_itemPaths.put(item.getId(), result);
        } catch(ObjMgrException e) {
        } catch(ICCException e) {
        }
        return result;
    }

    /**
     * For entity types other than MGRoot and MG, the parentId parameter is used. For those two
     * (compared case-sensitively), a non-empty modelId is used, or else "0". An id that cannot be
     * parsed is rethrown as ICCException.
     */
    private Long getParentId()
        throws ICCException {
        String entityType = request.getParameter("entityType");
        String parentId = request.getParameter("parentId");
        if(!entityType.equals("MGRoot") &&
           !entityType.equals("MG"))
        {
         parentId = request.getParameter("parentId");
        }
        else if(request.getParameter("modelId") != null &&
            !(request.getParameter("modelId").toString()).equals(""))
        {
         parentId = request.getParameter("modelId");
        }
        else
        {
         parentId = "0";
        }
        try {
            return new Long(parentId);
        } catch(NumberFormatException e) {
            throw new ICCException(e);
        }
    }

    /**
     * Copies values posted back by the form over the attributes set earlier, so a redisplay keeps
     * the user's edits. Each operand is replaced only when its key is non-empty. The operator and
     * null action are replaced only when present and not "-1", and a non-numeric value throws
     * NumberFormatException from the Long constructor.
     */
    private void updateLocations()
        throws ICCException {
        String propKey1 = request.getParameter("property1");
        String propKey2 = null;
        // The returned id is not used here; the call matters only because it throws ICCException
        // when the chosen id does not parse.
        getParentId();
        if(request.getParameter("fragParentId") != null)
            request.setAttribute("VM_FragParent", request.getParameter("fragParentId"));
        if(propKey1 != null && !propKey1.equals("")) {
            request.setAttribute("VM_Frag_Prop1", propKey1);
            // A posted key fills both the key and the id attributes.
            request.setAttribute("VM_Frag_Propid1", propKey1);
            request.setAttribute("VM_Frag_Loc1", request.getParameter("locations1"));
            request.setAttribute("VM_Frag_Func1", request.getParameter("function1"));
        }
        // The second operand's source depends on function2: "list" reads listProp, "literal" reads
        // literalValue, and anything else reads property2.
        String function2 = request.getParameter("function2");
        if(function2 != null && function2.equalsIgnoreCase("list"))
            propKey2 = request.getParameter("listProp");
        else
        if(function2 != null && function2.equalsIgnoreCase("literal"))
            propKey2 = request.getParameter("literalValue");
        else
            propKey2 = request.getParameter("property2");
        if(propKey2 != null && !propKey2.equals("")) {
            request.setAttribute("VM_Frag_Prop2", propKey2);
            request.setAttribute("VM_Frag_Propid2", propKey2);
            request.setAttribute("VM_Frag_Loc2", request.getParameter("locations2"));
            request.setAttribute("VM_Frag_Func2", request.getParameter("function2"));
        }
        if(request.getParameter("operator") != null && !request.getParameter("operator").equals("-1"))
            request.setAttribute("VM_Frag_Op", new Long(request.getParameter("operator")));
        if(request.getParameter("nullAction") != null && !request.getParameter("nullAction").equals("-1"))
            request.setAttribute("VM_Frag_NullAction", new Long(request.getParameter("nullAction")));
    }

    /**
     * Returns null when ruleId is missing or not positive, and throws ICCException when it is not
     * numeric.
     */
    private IBizRule getCurrentRule()
        throws ICCException {
        String ruleId = request.getParameter("ruleId");
        IBizRule ir = null;
        if(ruleId != null)
            try {
                Long rId = new Long(ruleId);
                if(rId > 0L)
                    ir = (IBizRule)OMWrapper.getObject(IBizRule.class, rId);
            }
            catch(NumberFormatException e) {
                throw new ICCException("ruleId NumberFormatException");
            }
        return ir;
    }
    /**
     * Returns "" for a null or non-positive id, for a model that is not found, or after logging an
     * ObjMgrException.
     */
    private String getModelName(Long modelId)
    {
     String result="";
     if(modelId!=null&&modelId>0)
     {
      try
      {
       IBizModel model = (IBizModel) OMWrapper.getObject(IBizModel.class, modelId);
       if(model!=null)
       {
        result = model.getName();
       }
      }
      catch(ObjMgrException ex)
      {
       log.error(ex.getMessage(), ex);
      }
     }
     return result;
    }
    /**
     * Logs the milliseconds since the previous logTime call or the last timer restart, then
     * restarts the timer for the next measurement.
     */
    private void logTime(String msg)
    {
        endTime= System.currentTimeMillis()- startTime;
        startTime= System.currentTimeMillis();
        log.info(msg+" took "+endTime+" ms");
    }
    private long startTime=0;
    private long endTime=0;
    /**
     * Cache from item id to dotted path, created on first use by findRelativePath and kept for the
     * life of this controller.
     */
    HashMap m_itemPaths = null;
    /**
     * Root model group cached by getRootModelGroup.
     */
    private IBizModelGroup m_rootModelGroup;
}
