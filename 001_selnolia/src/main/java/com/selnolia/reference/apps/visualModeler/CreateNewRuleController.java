/*
 * Backs the page that creates a rule under a parent entity. execute maps the classification ops
 * either to editRule or to a reload of the classification list, and dispatches newRule and the
 * save ops. It then always calls setRuleAttributes and the JSP. Saving builds a new rule from
 * request parameters, persists it and syncs its firing-phase links. The saved rule stays in
 * m_curRule, and setRuleAttributes reads it to fill the page, attaching a root fragment if the
 * rule has none. The classification map is kept in the session, and everything else goes into
 * request attributes keyed by the VM_ constants.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.ConfigFiringPhaseBean;
import com.selnolia.bean.simple.ConfigFiringPhaseListBean;
import com.selnolia.bean.simple.ConfigRuleXFiringPhaseBean;
import com.selnolia.bean.simple.RuleClassificationsBean;
import com.selnolia.bean.simple.RuleClassificationsListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateNewRuleController extends ForwardController {

    private static final Logger log = LogManager.getLogger(CreateNewRuleController.class);


    public CreateNewRuleController() {
        m_curRule = null;
    }

    public void execute() throws ControllerException, ICCException, IOException {

       String op = request.getParameter("op");
       String tabName = request.getParameter("tabName");

       // For any classification op, the Edit Rule tab turns op into editRule, which no branch
       // below handles, so only setRuleAttributes and the JSP run; the New Rule tab reloads the
       // classification map, and tabName must be present for these ops.
       if (op != null && (op.equals("createClassification") || op.equals("changeClassification")
       || op.equals("deleteClassification") || op.equals("del_NewClassification")
       || op.equals("del_ChangeClassification") || op.equals("add_del_ChangeClassification")
       || op.equals("add_ChangeClassification"))) {
           if (tabName.equals("Edit Rule")) op = "editRule";
            else 
            if (tabName.equals("New Rule")) {
                populateClassificationArray();
            }
        }         

        SelnoliaSession.getCurrentSession();
        // cancel reaches an empty handler and unknown ops match nothing, so in both cases nothing
        // is saved before the attributes are set.
        if (op != null) {
            if (op.equals("newRule"))  createNewRule();
             else if (op.equals("saveNewRule"))
                saveNewRule();
             else if (op.equals("saveNewRuleandReturn"))
                saveAndEditNewRule();
             else if (op.equals("cancel"))
                cancelChanges();
        }

        //just initializes the values currently page only deals with new rules.
        setRuleAttributes();
        callJSP();
            
    }

    private void createNewRule() throws ICCException {
        populateClassificationArray();
    }

    private void saveNewRule() throws ICCException {
        // A missing or empty parentId parameter falls back to the session attribute parentId; if
        // both are absent, the rule gets no parent key.
        String parentId = request.getParameter("parentId");
        String parentId1 = "";
        if(parentId == null || parentId.equals("")){
            SelnoliaSession sessSelnolia = SelnoliaSession.getCurrentSession();
            if(sessSelnolia.getAttribute("parentId")!= null){
                parentId1 = sessSelnolia.getAttribute("parentId").toString();
                parentId = parentId1;
            }
        }
        
        // A fresh rule with generated keys; a non-numeric parentId aborts with ICCException before
        // anything is saved.
        m_curRule = (IBizRule) OMWrapper.getObject(IBizRule.class);
            m_curRule.generateKeys();

            if (parentId != null)
                try {
                    Long pId = new Long(parentId);
                    m_curRule.setParentKey(pId);
                }
                catch (NumberFormatException e) {
                    throw new ICCException("parentId NumberFormatException");
                }

            
            // The name is trimmed and set only when non-blank, so ' Rule A ' becomes 'Rule A',
            // while '   ' leaves the name unset.
            String name = request.getParameter("NewName");
            if (name != null) {
                name = name.trim();
                if (name.length() > 0)
                    m_curRule.setName(name);
            }
            // The classification is URL-decoded as UTF-8; a missing parameter makes decode throw,
            // which is swallowed, and the value then becomes an empty string.
            String cname = request.getParameter("classification");              
            try{
                  cname = URLDecoder.decode(cname, "UTF-8");
              } catch(Exception e) {}
              if (cname == null) cname="";
              m_curRule.setRuleClassificationName(cname);                         

            // Priority is set only when non-blank; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            String priority = request.getParameter("defaultPriority");
            if(priority!=null){
                priority = priority.trim();
                if(priority.length()>0)
                    m_curRule.setDefaultPriority(new Long(priority));
            }

            String descr = request.getParameter("NewDescription");
            if (descr == null) descr = "";
            m_curRule.setDescription(descr);

            String comments = request.getParameter("NewComments");
            if (comments == null) comments = "";
            m_curRule.setComments(comments);

            // trigger must be a numeric string, because new Long on a missing or non-numeric value
            // throws before update is reached.
            String trigger = request.getParameter("trigger");


            m_curRule.setTrigger(new Long(trigger));
            // The rule is persisted before the firing phases are synced, because the link beans
            // take its rule key.
            m_curRule.update();
            saveAssignedFiringPhases();
    }

    /**
     * Runs the same save as saveNewRule; the rule left in m_curRule is what setRuleAttributes then
     * shows.
     */
    private void saveAndEditNewRule() throws ICCException {
    	saveNewRule();
    }

    /**
     * Stores a classification key-to-name map in the session under VM_RULECLASSIFICATION. The
     * map keeps the name sort from the query. Null is stored when no iterator is returned.
     */
    protected void populateClassificationArray() throws ICCException {
       classificationIter = getClassification();
       LinkedHashMap arr = null;

        if(classificationIter!=null) {
            arr = new LinkedHashMap();
            while (classificationIter.hasNext() ) {
                    RuleClassificationsBean tmpRuleClass = (RuleClassificationsBean)classificationIter.next();
                    String name = tmpRuleClass.getRuleClassificationName();
                    // Keys are the classification keys as strings, so a repeated key overwrites
                    // the earlier name but keeps its first position.
                    String keyVal = tmpRuleClass.getRuleClassificationKey().toString();
                    arr.put(keyVal,name);
            }
        }
        SelnoliaSession sess1 = SelnoliaSession.getCurrentSession();
        sess1.setAttribute(VM_RULECLASSIFICATION, arr);
    }

    protected void setRuleAttributes() throws ICCException {
        // The parentId request parameter, or the session parentId when it is absent or empty,
        // must be numeric for every op, because this runs after each one.
        String parentId = request.getParameter("parentId");
        if (parentId == null || parentId.equals("")) {
            Object sessParentId = SelnoliaSession.getCurrentSession().getAttribute("parentId");
            if (sessParentId != null) parentId = sessParentId.toString();
        }
        // pKey selects the parent entity, whose rules, type and in-scope properties fill the page.
        Long pKey = new Long(parentId);
        ArrayList assignedPhases = new ArrayList();
        ArrayList firingPhases = new ArrayList();

        request.setAttribute(VM_RULE_PARENT, pKey);
        //get the list of existing rules for this parent
        ArrayList existingRules = new ArrayList();
        IBizModelGroupsAndModels parentEntity = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, pKey);

        existingRules = parentEntity.getRules();
        request.setAttribute(VM_LIST_OF_RULES, existingRules);

        // Type 0 flags the parent as a model group for the page; every other type is reported as
        // not a model group.
        if (parentEntity.getType().intValue() == 0) request.setAttribute(VM_PARENT_IS_MODELGROUP, new Boolean(true));
        else request.setAttribute(VM_PARENT_IS_MODELGROUP,new Boolean(false));

        // Both lists are exposed: the raw one as rawProperties and the filtered one under
        // VM_PROPS_IN_SCOPE.
        ArrayList propsInScope = parentEntity.getPropertiesInScope();
        request.setAttribute("rawProperties", propsInScope);
        propsInScope = filterProperties(propsInScope);
        request.setAttribute(VM_PROPS_IN_SCOPE,propsInScope);


        // Rule fields are exposed only when m_curRule holds a rule; a missing string becomes
        // empty, a missing priority becomes 50 and a missing trigger becomes 0.
        if (m_curRule != null) {
            request.setAttribute(VM_RULE_ID, m_curRule.getId());
            String name = m_curRule.getName();
            if (name == null) name = "";
            request.setAttribute(VM_RULE_NAME, name);

            String descr = m_curRule.getDescription();
            if (descr == null) descr = "";
            request.setAttribute(VM_RULE_DESCR, descr);

            String comments = m_curRule.getComments();
            if (comments == null) comments = "";
            request.setAttribute(VM_RULE_COMMENTS, comments);
            
            String classificationname = m_curRule.getRuleClassificationName();
            if (classificationname == null) classificationname = "";
            request.setAttribute(VM_CLASSIFICATIONNAME, classificationname);
            
            Long priority = m_curRule.getDefaultPriority();
            if (priority == null) priority = new Long(50);
            request.setAttribute(VM_RULEPRIORITY, priority  );

            Long trigger = m_curRule.getTrigger();
            if (trigger == null) trigger = new Long(0);
            request.setAttribute(VM_RULE_TRIGGER, trigger);





            // A rule with no root fragment gets one here, with parent key -1 and type, boolean op
            // and sequence number 0. The fragment is saved and attached, and the rule is updated
            // again, so rendering the page can also write to storage.
            IBizRuleFragment rootFragment = (IBizRuleFragment) m_curRule.getRootFragment();
            if (rootFragment == null) {
                rootFragment = (IBizRuleFragment) OMWrapper.getObject(IBizRuleFragment.class);
                rootFragment.setRuleKey(m_curRule.getId());
                rootFragment.setParentKey(new Long(-1));
                rootFragment.setFragmentType(new Long(0));
                rootFragment.setBoolOp(new Long(0));
                rootFragment.setSequenceNumber(new Long(0));
                rootFragment.generateKeys();
                rootFragment.update();
                m_curRule.setRootFragment(rootFragment);
                m_curRule.update();
            }
            request.setAttribute(VM_RULE_ROOTFRAGMENT,rootFragment);
            int depth = rootFragment.getFragmentDepth();
            request.setAttribute(VM_RULE_FRAGMENTDEPTH, new Long(depth));
     		System.out.println(m_curRule.getMessageActions());
            ArrayList msgActions = m_curRule.getMessageActions();
            if (msgActions == null) msgActions = new ArrayList();
            request.setAttribute(VM_MSG_ACTIONS, msgActions);
            
            // getExpansionAction() is used without a null check, so a shown rule must have an
            // expansion action; both its formula and its action items go to the page.
            String formula = m_curRule.getExpansionAction().getActionFormula();
            if (formula == null) formula = "";
            request.setAttribute(VM_FORMULA, formula);
                IBizRuleAction expansionAction = (IBizRuleAction)m_curRule.getExpansionAction();
                ArrayList actionItems = expansionAction.getActionItems();
                if (actionItems == null) actionItems = new ArrayList();
                request.setAttribute(VM_EXP_ACTIONS, actionItems);
            ArrayList assignAction = m_curRule.getAssignmentActions();
            if (assignAction == null) assignAction = new ArrayList();
            request.setAttribute(VM_ASSIGN_ACTIONS, assignAction);
            
            assignedPhases = m_curRule.getAssignedFiringPhases();
        }
        request.setAttribute(VM_TABNAME, request.getParameter("tabName"));
        
        // Firing phases load on every request; if loading fails, getFiringPhases logs the error
        // and returns what it has read, and assignedPhases stays empty when there is no rule.
        firingPhases = getFiringPhases();
        request.setAttribute(VM_ASSIGNEDFIRINGPHASES,assignedPhases);
        request.setAttribute(VM_FIRINGPHASES,firingPhases);
    }

    // Removes properties of type 2 from the property list.
    protected ArrayList filterProperties(ArrayList props) {
        Iterator i = props.iterator();
        ArrayList result = new ArrayList();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            // The long type code is cast to int and compared with 2, and only properties of other
            // types are kept.
            if ((int)p.getPropertyType().longValue() != 2)
                result.add(p);
        }
        return result;
    }

    private void cancelChanges() {
    }

    /**
     * Loads classifications sorted by RuleClassificationName ascending, with setMaxResults(-1),
     * and returns their iterator to populateClassificationArray.
     */
    private ListIterator getClassification() throws ICCException{
         RuleClassificationsListBean ruleclass = (RuleClassificationsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleClassificationsListBean");
         ruleclass.addSort("RuleClassificationName",true);
         DataContext dc = new DataContext();
         dc.setMaxResults(-1); 
         ruleclass.restore(dc, null);
         

         return ruleclass.getIterator();
    }

    /**
     * Loads each configured firing phase with a null query; an object or data error is logged and
     * the phases read before it are returned, possibly none.
     */
    private ArrayList getFiringPhases()
    {
    	ArrayList firingPhases = new ArrayList();
    	try {
	    	DataContext dc = new DataContext();
	    	ConfigFiringPhaseListBean firingPhaseList = (ConfigFiringPhaseListBean) OMWrapper.getObject(ConfigFiringPhaseListBean.class);
	    	IDsQuery query = null;
			firingPhaseList.restore(dc, query);
			ListIterator li = firingPhaseList.getIterator();
			while (li.hasNext())
			{
				ConfigFiringPhaseBean firingPhase = (ConfigFiringPhaseBean)li.next();
				firingPhases.add(firingPhase);
			}
    	} catch (ObjMgrException ex) {
    		log.error(ex.getMessage(), ex);
    	} catch (DataServicesException ex) {
    		log.error(ex.getMessage(), ex);
    	}

    	return firingPhases;
    }

    /**
     * Syncs the rule's firing-phase links with the form, where a firingPhase<key> parameter means
     * checked. A checked phase that is not yet linked gets a new link persisted. An unchecked
     * phase that is linked has its link erased and persisted, and is then removed from the local
     * list. For example, with phases 1 and 2, a link on 1 only and only firingPhase2 sent, 2 gets
     * linked and 1 unlinked. Failures are logged per phase and the loop goes on.
     */
    protected void saveAssignedFiringPhases()
    {
    	ArrayList firingPhases = m_curRule.getFiringPhases();
    	ArrayList currentlyAssigned = m_curRule.getAssignedFiringPhases();

    	for (int i = 0; i < firingPhases.size(); i++)
    	{
    		ConfigFiringPhaseBean firingPhase = (ConfigFiringPhaseBean) firingPhases.get(i);
    		String firingPhaseName = request.getParameter("firingPhase" + firingPhase.getFiringPhaseKey());

    		if (firingPhaseName != null)
    		{
    			if (!currentlyAssigned.contains(firingPhase.getFiringPhaseKey()))
    			{
    				ConfigRuleXFiringPhaseBean assign = null;
    				try {
            			assign = (ConfigRuleXFiringPhaseBean) OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
    					assign.setConfigRuleKey(m_curRule.getRuleKey());
    					assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
    					DataContext dc = new DataContext();
    					assign.persist(dc);
    				} catch (ObjMgrException ex) {
    					log.error("Could not assign firing phase to rule", ex);
                    } catch (com.selnolia.api.dataservices.DataServicesException ex) {
    					log.error("Could not assign firing phase to rule", ex);
                    }
    			}
    		} else {
    			if (currentlyAssigned.contains(firingPhase.getFiringPhaseKey()))
    			{
    				try {
	    				ConfigRuleXFiringPhaseBean assign = (ConfigRuleXFiringPhaseBean) OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
	    				assign.setConfigRuleKey(m_curRule.getRuleKey());
	    				assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
	    				// eraseWoRestore marks the link for deletion without loading it first, and
	    				// the following persist carries out the delete.
	    				assign.eraseWoRestore();
	    				assign.persist(new com.selnolia.api.dataservices.DataContext());

	    				currentlyAssigned.remove(firingPhase.getFiringPhaseKey());
    				} catch (ObjMgrException ex) {
    					log.error("Could not assign firing phase to rule", ex);
                    } catch (com.selnolia.api.dataservices.DataServicesException ex) {
    					log.error("Could not assign firing phase to rule", ex);
                    }
    			}
    		}
    	}
    }

        

    /**
     * The rule being created; it is null until saveNewRule runs, and setRuleAttributes and
     * saveAssignedFiringPhases read it.
     */
    IBizRule m_curRule = null;
    /**
     * Iterator from the latest classification query; populateClassificationArray fills it and
     * reads it to the end.
     */
    ListIterator classificationIter;

/**
 * VM_RULECLASSIFICATION is a session key; every other VM_ constant below is a request attribute
 * name the page reads.
 */
public static final String VM_RULE_ID = "VM_RuleId";
public static final String VM_RULE_PARENT = "VM_RuleParentId";
public static final String VM_PARENT_IS_MODELGROUP = "VM_ParentIsModelGroup";
public static final String VM_LIST_OF_RULES = "VM_ListOfRules";
public static final String VM_RULE_NAME = "VM_RuleName";
public static final String VM_RULE_DESCR = "VM_RuleDescr";
public static final String VM_RULE_COMMENTS = "VM_RuleComments";
public static final String VM_RULE_TRIGGER = "VM_RuleTrigger";
public static final String VM_RULE_ROOTFRAGMENT = "VM_RuleFragment";
public static final String VM_RULE_FRAGMENTDEPTH = "VM_FragmentDepth";
public static final String VM_MSG_ACTIONS = "VM_MessageActions";
public static final String VM_FORMULA = "VM_ActionFormula";
public static final String VM_EXP_ACTIONS = "VM_ExpansionActions";
public static final String VM_ASSIGN_ACTIONS = "VM_AssignmentActions";
public static final String VM_PROPS_IN_SCOPE = "VM_PropertiesInScope";
public static final String VM_TABNAME = "VM_TabName";
public static final String VM_RULECLASSIFICATION = "VM_RuleClassification";
public static final String VM_CLASSIFICATIONNAME = "VM_ClassificationName";
public static final String VM_RULEPRIORITY = "VM_PriorityOfRule";
public static final String VM_FIRINGPHASES = "VM_FiringPhases";
public static final String VM_ASSIGNEDFIRINGPHASES = "VM_AssignedFiringPhases";
}
