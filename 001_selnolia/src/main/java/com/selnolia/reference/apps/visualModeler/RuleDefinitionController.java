/*
 * Handles rule-definition requests for a model group or model, acting on the "op" parameter and
 * then rebuilding the rule list for display. "save" writes each listed rule's disable flag.
 * "delete" removes one rule. "update" rewrites one rule's operator fragments, properties, firing
 * phases, actions and fragment tree from form fields. Unless an exception escapes, execute then
 * calls setRuleListBean, which loads the parent's rules, fills four per-rule maps from bulk
 * queries, sorts the rules and stores everything as request attributes. The maps must be reset by
 * initializeMaps before the three loaders run, and the update helpers read m_curRule, which
 * getCurrentRule sets first.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.RuleUtility;
import com.selnolia.bean.simple.ConfigFiringPhaseBean;
import com.selnolia.bean.simple.ConfigRuleXFiringPhaseBean;
import com.selnolia.bean.simple.IRdConfigRule;
import com.selnolia.bean.simple.IRdConfigRuleList;
import com.selnolia.bean.simple.ItemRuleBean;
import com.selnolia.bean.simple.ItemRuleListBean;
import com.selnolia.bean.simple.RuleActionBean;
import com.selnolia.bean.simple.RuleActionItemBean;
import com.selnolia.bean.simple.RuleActionItemListBean;
import com.selnolia.bean.simple.RuleActionListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists, updates and deletes rule definitions.
 */
public class RuleDefinitionController extends ForwardController {
    /**
     * Used for firing-phase assignment errors and for logTime's timing messages.
     */
    private static final Logger log = LogManager.getLogger(RuleDefinitionController.class);

    /**
     * Request attribute for the sorted list of IRdConfigRule records.
     */
    public static final String VM_RULE_DEFS = "VM_RuleDefinitions";

    /**
     * Request attribute for the rule count, stored as an Integer.
     */
    public static final String VM_RULE_DEFS_COUNT = "VM_RuleDefinitionsCount";

    /**
     * Request attribute for the resolved parent id, stored as a Long.
     */
    public static final String VM_RULE_PARENT = "VM_RuleParentId";

    /**
     * Request attribute for a map from rule key to the RuleActionItemBean entries of that rule's
     * expansion actions.
     */
    public static final String VM_RULE_EXPANSION_ACTIONS = "VM_RuleExpansionActions";

    /**
     * Request attribute for a map from rule key to that rule's assignment RuleActionBean records
     * (action type 2).
     */
    public static final String VM_RULE_ASSIGNMENT_ACTIONS = "VM_RuleAssignmentActions";

    /**
     * Request attribute for a map from rule key to that rule's message RuleActionBean records
     * (action type 0).
     */
    public static final String VM_RULE_MESSAGE_ACTIONS = "VM_RuleMessageActions";

    /**
     * Request attribute for a map from rule key to its ItemRuleBean records, kept only where the
     * record's version is its model's latest version.
     */
    public static final String VM_RULE_ITEMRULES = "VM_RuleItemRules";

    /**
     * Field used for sorting the rule list.
     */
    String sortBy = "rulename";

    /**
     * Set just before the group-and-models lookup in setRuleListBean, and reset by logTime to
     * measure the next step.
     */
    private long startTime = 0;

    /**
     * Milliseconds measured by the latest logTime call.
     */
    private long endTime = 0;

    /**
     * Current rule being edited, if any.
     */
    IBizRule m_curRule = null;

    /* Message actions for the Rules currently on the screen.  */
    HashMap m_messageActions;

    /* Expansion actions for the Rules currently on the screen.  */
    HashMap m_expansionActions; 

    /* Assignment actions for the Rules currently on the screen.  */
    HashMap m_assignmentActions; 

    /* ItemRules for the Rules currently on the screen.  */
    HashMap m_itemRules; 

    /**
     * Ops other than "save", "delete" and "update", or no op at all, skip straight to rebuilding
     * the list.
     */
    @Override
    public void execute() 
        throws ControllerException, ICCException, IOException
    {
        // "op" selects the action, and "parentId" is reread by setRuleListBean to find which rules
        // to list.
        String op = request.getParameter("op");
        String entityType = request.getParameter("entityType");
        String parentId = request.getParameter("parentId");

        if (op != null) {
            if (op.equals("save")) {
                try {
                    // A bad `parentId` or a failed save is reported to the caller, and the list
                    // is not rebuilt. Without `parentId` the save still runs, and the list finds
                    // the parent from the entity.
                    Long pId = (parentId == null || parentId.length() == 0) ? null : new Long(parentId);
                    doSave(entityType, pId);
                }
                catch(NumberFormatException e) {
                    throw new ICCException("parentId NumberFormatException");
                }
            }
            else if (op.equals("delete")) {
                deleteRule();
            } else if ( op.equals( "update" ) ) {
                // handle operators
                Enumeration vals = request.getParameterNames();
                // Request parameter names arrive in no fixed order, so operator fragments are
                // updated in whatever order the container reports them.
                while ( vals.hasMoreElements() ) {
                    String val = (String) vals.nextElement();
                    // Each "bindSearchN" names the operator fragment whose id is N, with companion
                    // fields "bindSetN" and "bindtypeN"; for example "bindSearch42" updates
                    // fragment 42 from bindSet42 and bindtype42.
                    if ( val.startsWith( "bindSearch" ) ) {
                        // 10 is length of bindSearch
                        Long num = new Long( val.substring( 10 ) );
                        String search = request.getParameter( val );
                        String bindAs = request.getParameter( "bindSet"+num.toString() );
                        String bindType = request.getParameter( "bindtype" + num.toString() );
                        // updateOperator reloads the current rule on every call, so each fragment
                        // is looked up in a fresh tree.
                        updateOperator( num, search, bindAs, bindType );
                    }
                }

                // Runs after all operator fragments are written, and loads the rule again through
                // getCurrentRule.
                updateRule();
            }
        }

        setRuleListBean();
        callJSP();
    }
    
    /**
     * Needs the "ruleId" parameter to name an existing rule: it loads that rule, finds fragment
     * pId in its tree and saves the new search text, binding and binding mode at once.
     */
    private void updateOperator( Long pId, String search, String bindAs, String bindType ) throws ICCException {
        m_curRule = getCurrentRule();
        try {
            IBizRuleFragment root  = ( IBizRuleFragment )m_curRule.getRootFragment();
            IBizRuleFragment fragment = findCachedFragment( pId, root);
            fragment.setProperty1( search );
            fragment.setProperty2( bindAs );
            // Matching is exact and case-sensitive, so only the value "everywhere" selects that
            // mode; null, blank, "Everywhere" or any other value gives "state".
            if ( bindType == null || bindType.trim().length() == 0 || !bindType.equals("everywhere") ) {
                fragment.setFunction1( "state" );
            } else {
                fragment.setFunction1("everywhere");
            }
            // Persists only this fragment; its parent and children are not written here.
            fragment.update();
        } catch (NumberFormatException e) {
            // Reports a malformed id as an ICCException so execute's callers see one exception
            // type.
            throw new ICCException("fragment parentId NumberFormatException");
        }
    }



    /**
     * Internal method for searching the cached versions.
     */
    private IBizRuleFragment findCachedFragment(Long id, IBizRuleFragment parent)
        throws ICCException
    {
        // check this fragment itself
        if (parent.getId().equals(id)) return parent;

        // The search is depth-first: it descends only into operator children (type 0) and compares
        // other children without opening them. With root → operator 5 → leaf 9, a search for 9
        // enters 5, misses it, then matches leaf 9.
        ArrayList children = parent.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            IBizRuleFragment child = (IBizRuleFragment) i.next();
            // fragment type 0: operator, search its children
            if ((int) child.getFragmentType().longValue() == 0) {
                // The recursive call first compares the operator child's own id, so operators can
                // be found as well as leaves.
                IBizRuleFragment result = findCachedFragment(id, child);
                // Null means the id is not in that subtree, so the scan goes on to the next
                // sibling.
                if (result != null) return result;
            }
            else {
                if (child.getId().equals(id)) return child;
            }
        }
        // Null when neither this fragment nor any reachable descendant has the id.
        return null;
    }


    /**
     * Saving here consists of writing the disable flags of the rules listed in "editSequence"; the
     * entity type and parent id do not affect it.
     */
    private void doSave(String entityType, Long parentId)
        throws ICCException
    {
        // Each rule is written on its own, so a failure part-way leaves earlier rules already
        // saved.
        editExistingItemRules();
    }

    private void editExistingItemRules( ) throws ICCException
    {
        // "editSequence" is a list of rule ids that FormattingUtilities turns into Longs, and the
        // rules are processed in that list order.
        String editSequence = request.getParameter("editSequence");
        // An absent or empty sequence saves nothing.
        if( editSequence != null && editSequence.length() > 0) {
            ArrayList al = FormattingUtilities.cvtToLongArrayList( editSequence );
            int size = al.size();
            for( int i = 0; i < size; i++ ) {
                Long itemRuleId = (Long)al.get( i );
                editRule( itemRuleId );
            }
        }
    }

    /**
     * Reads the field "disableCheckPointN" for rule N. The value "1" sets the flag to "Y", and any
     * other value or a missing field sets "N". For example, rule 17 with disableCheckPoint17=1
     * becomes disabled, and without that field it is re-enabled.
     */
    private void editRule( Long RuleId )
        throws ICCException
    {
        IBizRule ir = null;
        String irId = RuleId.toString();
        String cp   = request.getParameter( "disableCheckPoint" + irId );

        try {
            ir = (IBizRule)OMWrapper.getObject( IBizRule.class, RuleId );

            if( cp != null && cp.equals("1") ) {
                ir.setDisableFlg( "Y" );
            }
            else {
                ir.setDisableFlg( "N" );
            }
        }
        catch( NumberFormatException e ) {
            throw new ICCException( e );
        }

        // Each rule is persisted right away, one update per id.
        ir.update();
    }



    /**
     * Resolves which model group or model to list, loads its rules and their related records,
     * sorts them and publishes them as request attributes.
     */
    private void setRuleListBean()
        throws ControllerException, ICCException, IOException
    {
        String parentId = request.getParameter("parentId");

        // With no "parentId" at all, the parent comes from "entityType" and "entityId", and
        // "entityId" must then be numeric.
        if (parentId == null) {
            // Test entityType and get the parent id.
            String entityType = request.getParameter("entityType");
            String entityId   = request.getParameter("entityId");
            Long id = new Long(entityId);

            // An entity other than "MGRoot" or "MG" is treated as an item, and the parent becomes
            // the model of that item's version.
            if (!entityType.equals("MGRoot") &&
                !entityType.equals("MG"))
            {
                IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, id);
                IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class, item.getVersionId());
                Long modelId = ver.getModelID();
                parentId = modelId.toString();
            }
            else {
                // For a model group entity, the entity id is the parent id.
                parentId = entityId;
            }
        }

        // An empty "parentId" (sent but blank) falls back to the root model group.
        if (parentId.length() == 0) {
            // no parent id given: use the root model group
            IBizModelGroup mgb = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
            mgb = (IBizModelGroup) mgb.getRootModelGroup();
            parentId = mgb.getId().toString();
        }

        Long id;
        try {
            id = new Long(parentId);
        } catch (NumberFormatException e) {
            throw new ICCException("parentId NumberFormatException");
        }

        startTime = System.currentTimeMillis();
        // Loads the parent object, whose rule list supplies the rules shown.
        IBizModelGroupsAndModels mgm = (IBizModelGroupsAndModels) OMWrapper.getObject(IBizModelGroupsAndModels.class, id);

        // Rule keys and records are collected in the same order, and the keys drive all of the
        // bulk queries below.
        IRdConfigRuleList ruleList = mgm.getRuleListBean();
        ListIterator li = ruleList.getIterator();
        ArrayList ruleIDs = new ArrayList();
        ArrayList ruleDefs = new ArrayList();

        while (li.hasNext()) {
            IRdConfigRule r = (IRdConfigRule) li.next();
            ruleIDs.add(r.getConfigRuleKey());
            ruleDefs.add(r);
        }

        // Must run before the loaders, which fetch each rule's list by key and append to it; every
        // listed rule gets its own empty list even when nothing is found for it.
        initializeMaps( ruleIDs );
        getMessageAndAssignmentActions( ruleIDs );
        getExpansionActions( ruleIDs );
        getItemRules(ruleIDs);

        // Counted before sorting, which reorders the list but keeps its size.
        Integer ruleDefsCount = new Integer(ruleDefs.size());

        // A missing or empty "sortType" sorts by "rulename"; any other value is passed through
        // unchecked.
        String sortType = request.getParameter("sortType");
        if (sortType == null || sortType.equals(""))
            sortBy = "rulename";
        else
            sortBy = sortType;

        // The comparator receives this controller, and sortBy has already been set for this
        // request.
        Collections.sort(ruleDefs, new CompareItems(this));

        request.setAttribute(VM_RULE_DEFS, ruleDefs);
        request.setAttribute(VM_RULE_DEFS_COUNT, ruleDefsCount);
        request.setAttribute(VM_RULE_PARENT, id);
        request.setAttribute("sortBy", sortBy);
        request.setAttribute( VM_RULE_EXPANSION_ACTIONS, m_expansionActions );
        request.setAttribute( VM_RULE_ASSIGNMENT_ACTIONS, m_assignmentActions );
        request.setAttribute( VM_RULE_MESSAGE_ACTIONS, m_messageActions );
        request.setAttribute( VM_RULE_ITEMRULES, m_itemRules );

    }

    /**
     * Replaces all four maps on every call, so no entries carry over from an earlier request on
     * this instance.
     */
    private void initializeMaps( ArrayList ids )
    {
        m_messageActions    = new HashMap();
        m_assignmentActions = new HashMap();
        m_expansionActions  = new HashMap();
        m_itemRules         = new HashMap();
        Iterator i = ids.iterator();

        while( i.hasNext() ) {
            Long ruleId = (Long)i.next();
            m_messageActions.put(ruleId, new ArrayList() );
            m_expansionActions.put(ruleId, new ArrayList() );
            m_assignmentActions.put(ruleId, new ArrayList() );
            m_itemRules.put( ruleId, new ArrayList() );
        }
    }


    /**
     * Fetches every action of the listed rules in one query, sorted by rule key, and files message
     * and assignment actions under their rule. Expansion actions (type 1) are ignored here.
     */
    private void getMessageAndAssignmentActions( ArrayList ids ) 
    {
        if ( ids.size() > 0 ) {
            try {
                DataContext dc = new DataContext();
                dc.setMaxResults( -1 );
                IDsQuery query = QueryHelper.newWhereClause( "RuleKey",
                                                             DsQueryOperators.EQUALS, 
                                                             ids );

                RuleActionListBean actionsList = null;
                actionsList = (RuleActionListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionListBean" );
                // Each action is added under its own rule key, so actions stay in query order
                // within each rule's list.
                actionsList.addSort( "RuleKey", true );
                actionsList.restore( dc, query );
                ListIterator li = actionsList.getIterator();

                while ( li.hasNext() ) {
                    RuleActionBean action = (RuleActionBean)li.next();
                    // action type 0: message, 2: assignment
                    if ( action.getActionType().intValue() == 0 ) {
                        // Each action belongs to one of the listed rules, so its list was already
                        // created by initializeMaps.
                        ArrayList ar = (ArrayList)m_messageActions.get( action.getRuleKey() );
                        ar.add(action );
                    }
                    else if (action.getActionType().intValue() == 2) {
                        ArrayList ar = (ArrayList)m_assignmentActions.get( action.getRuleKey() );
                        ar.add(action );
                    }
                }
            } catch (ObjMgrException e ) {
            } catch ( DataServicesException e ) {}
        }
    }

    /**
     * Loads the expansion actions of the listed rules, then loads their action items and files
     * each item under its action's rule key. Both queries are sorted by action key so a single
     * merge pass can match them.
     */
    private void getExpansionActions( ArrayList ids )
    {
        if ( ids.size() > 0  ) {
            try {
                DataContext dc = new DataContext();
                dc.setMaxResults( -1 );

                IDsQuery query = QueryHelper.newWhereClause( "RuleKey",
                                                             DsQueryOperators.EQUALS, 
                                                             ids );

                // action type 1: expansion
                query = QueryHelper.addWhereClause( query, DsQueryOperators.AND, "ActionType", DsQueryOperators.EQUALS, new Long( 1L ) );

                RuleActionListBean actionsList = null;
                actionsList = (RuleActionListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionListBean" );
                // Ascending action-key order is needed for the merge below.
                actionsList.addSort( "RuleActionKey", true );
                actionsList.restore( dc, query );
                ListIterator li = actionsList.getIterator();
                // Gathers the expansion action keys to use in the item query.
                ArrayList actionIDs = new ArrayList();

                while( li.hasNext() ) {
                    RuleActionBean action = (RuleActionBean)li.next();
                    actionIDs.add( action.getRuleActionKey() );                    
                }

                query = QueryHelper.newWhereClause( "ActionKey",
                                                    DsQueryOperators.EQUALS,
                                                    actionIDs );

                RuleActionItemListBean actionItemList = null;
                actionItemList = (RuleActionItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionItemListBean" );
                // Items must be in ascending action-key order, matching the action order, for the
                // merge to pair them.
                actionItemList.addSort( "ActionKey", true );
                actionItemList.restore( dc, query );
                // A fresh iterator, because the key-collecting loop has already used up the first
                // one.
                ListIterator actionIterator = actionsList.getIterator();
                ListIterator itemIterator   = actionItemList.getIterator();

                RuleActionItemBean actionItem = null;
                // Set once the last item has been read, which ends both merge loops.
                boolean done = false;
                Long itemActionId = null;

                // both lists are sorted by action key: merge them
                if ( actionItemList != null && actionItemList.getCount() > 0 ) {
                    // Only actions that come before the item list runs out are visited; any later
                    // ones have no items left to match.
                    while ( actionIterator.hasNext() && !done ) { 
                        RuleActionBean action = (RuleActionBean)actionIterator.next();
                        Long actionId = action.getRuleActionKey();
                        Long ruleId   = action.getRuleKey();
                        // Items are filed under the owning rule's key, not under the action key.
                        ArrayList itemList = (ArrayList)m_expansionActions.get( ruleId );

                        // Only the first action reaches this branch; after that, the next
                        // unmatched item is carried over from the inner loop.
                        if ( actionItem == null ) {
                            actionItem = (RuleActionItemBean)itemIterator.next();
                            itemActionId = actionItem.getActionKey();
                        }
                        
                        // Reads items forward while their key is at most the current action's key,
                        // adding only exact matches. It stops at the first larger key, which is
                        // kept for the next action. Example: actions 3, 7 and items 3, 3, 7, 9
                        // give two items for action 3 and one for action 7, and item 9 is left
                        // unused.
                        while ( ( itemActionId.compareTo( actionId ) <= 0 ) && !done ) {
                            if ( itemActionId.compareTo( actionId ) == 0) {
                                itemList.add( actionItem );
                            }
                            if ( itemIterator.hasNext() ) {
                                actionItem = (RuleActionItemBean)itemIterator.next();
                                itemActionId = actionItem.getActionKey();
                            } else {
                                // When the last item has just been read, it was already added if
                                // it matched, so stopping here loses nothing.
                                done = true;
                            }                        
                        }
                    }
                }
            } catch ( ObjMgrException e ) {
            } catch ( DataServicesException e ) {} 
        }
    }

    /**
     * Loads the item rules of the listed rules and keeps only those whose version key equals the
     * latest version of their item's model. Each version key is checked once and its result is
     * cached.
     */
    private void getItemRules( ArrayList ids )
        throws ICCException
    {        
        if ( ids.size() > 0 ) {
            try {            
                DataContext dc = new DataContext();
                dc.setMaxResults( -1 );                
                IDsQuery query = QueryHelper.newWhereClause( "RuleKey",
                                                             DsQueryOperators.EQUALS, 
                                                             ids );

                ItemRuleListBean itemRuleList = 
                    (ItemRuleListBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.ItemRuleListBean" );
                itemRuleList.addSort( "RuleKey", true );
                itemRuleList.restore( dc, query );
                // Both maps serve as sets of version keys already found to be old or latest.
                HashMap oldVersions = new HashMap();                
                HashMap latestVersions = new HashMap();
                ListIterator li = itemRuleList.getIterator();
                while( li.hasNext() ) {
                    ItemRuleBean bean = (ItemRuleBean)li.next();
                    boolean okToAdd = true;
                    // A version already known to be latest is added without another object lookup.
                    if ( latestVersions.get( bean.getVersionKey() ) == null ) {
                        if ( oldVersions.get( bean.getVersionKey() ) == null ) {
                            // The version is judged through the first item seen with it, and that
                            // answer is reused for every later record with the same version key.
                            IBizItem item = (IBizItem)OMWrapper.getObject( IBizItem.class, bean.getItemKey() );
                            IBizModel model = (IBizModel)item.getModel();
                            Long versionId  = bean.getVersionKey();
                            // Compared as primitive longs, so equal values match even in different
                            // Long objects. Example: with latest version 12, records on version 12
                            // are kept and records on version 10 are dropped.
                            if ( model.getLatestVersionId().longValue() == versionId.longValue() ) {
                                latestVersions.put( versionId, versionId );
                            } else {
                                okToAdd = false;
                                oldVersions.put( versionId, versionId );
                            }                            
                        } else {
                            // A version already known to be old is skipped with no lookup.
                            okToAdd = false;
                        }
                    }
                    if ( okToAdd ) {
                        Long ruleId = bean.getRuleKey();
                        // Every rule key in the query was seeded by initializeMaps, so the list
                        // exists.
                        ArrayList itemrules = (ArrayList)m_itemRules.get( ruleId );
                        itemrules.add( bean );
                    }                    
                }
            } catch ( ObjMgrException e ) {
            } catch ( DataServicesException e ) {}
        }
    }


    /**
     * Delete a rule.
     */
    private void deleteRule()
        throws ICCException
    {
        // With no "ruleId" nothing is deleted; a non-numeric value throws NumberFormatException
        // from Long.valueOf.
        String ruleId = request.getParameter("ruleId");
        if (ruleId != null) {
            IBizRule aRule = (IBizRule) OMWrapper.getObject(IBizRule.class, Long.valueOf(ruleId));
            aRule.remove();
        }
    }

    /**
     * Order matters: setOtherChanges first changes the rule, its expansion formula and its message
     * texts in memory. The updates below then persist the rule, each message action, the expansion
     * action and its items, the assignment actions and finally the whole fragment tree.
     */
    private void updateRule()
        throws ControllerException, ICCException, IOException
    {
        m_curRule = getCurrentRule();
        // set name and change description
        
        setOtherChanges();

        // Firing-phase links were already persisted inside setOtherChanges; this writes the rule's
        // own fields.
        m_curRule.update();

        ArrayList msgActions = m_curRule.getMessageActions();
        if (msgActions != null) {
            Iterator i = msgActions.iterator();
            while (i.hasNext()) {
                IBizRuleAction ra = (IBizRuleAction) i.next();
                // Persists the message text that setOtherChanges may have set.
                ra.update(); 
            }
        }

        IBizRuleAction expAction = (IBizRuleAction) m_curRule.getExpansionAction();
        if ( expAction != null ) {
            // Persists the formula that setOtherChanges set.
            expAction.update();
            ArrayList actionItems = expAction.getActionItems();            
            if ( actionItems != null ) {
                Iterator i = actionItems.iterator();                
                // Form fields are matched by position: the item at index i reads minEA_i, maxEA_i,
                // qtyEA_i and itemEA_i, and minEA_i and maxEA_i must be present and numeric.
                int index = 0;
                while ( i.hasNext() ) {                
                    IBizRuleActionItem ra = (IBizRuleActionItem)i.next();
                    Long min   = new Long( request.getParameter( "minEA_" + index ) );
                    Long max   = new Long( request.getParameter( "maxEA_" + index ) );
                    String qty = request.getParameter( "qtyEA_" + index );
                    String item= request.getParameter( "itemEA_" + index );
                    ra.setResultMin( min );
                    ra.setResultMax( max );
                    // The fixed quantity is zeroed, and the quantity comes from the formula in
                    // qtyEA_i.
                    ra.setQuantity( new Long( 0 ) );
                    ra.setQuantityFormula( qty );
                    ra.setItem( item );        
                    ra.update();
                    index++;
                }
            }
        }
        
        ArrayList assignActions = m_curRule.getAssignmentActions();
        if ( assignActions != null ) {
            Iterator i = assignActions.iterator();
            // Assignment fields are matched by position, and the position becomes the stored
            // sequence number, so action 0 gets sequence 0.
            int index = 0;
            while ( i.hasNext() ) {
                IBizRuleAction ra = (IBizRuleAction)i.next();
                String propName = request.getParameter( "assignedPropName_" + index );
                String propValue = request.getParameter( "assignedPropValue_" + index );
                String itemName = request.getParameter( "assignedItemName_" + index );
                ra.setPropName( propName );
                ra.setPropValue( propValue );
                ra.setAssignmentItem( itemName );
                ra.setSequenceNumber( new Long(index) );
                ra.update();
                index++;
            }
        }

        IBizRuleFragment root  = ( IBizRuleFragment ) m_curRule.getRootFragment();
        
        if ( root != null ) {
            // updateFragments persists every fragment in the tree, parent first.
            updateFragments( root );
        }
    }    

    /**
     * Applies form fields to m_curRule in memory, except for firing-phase links, which
     * saveAssignedFiringPhases persists at once.
     */
    private void setOtherChanges()
        throws ICCException
    {
        // set name here
        String name = request.getParameter( "NewName" );
        // The name changes only when "NewName" is non-blank after trimming, so a blank field keeps
        // the old name.
        if ( name != null ) {
            name = name.trim();
            if ( name.length() > 0 ) {
                m_curRule.setName( name );
            }            
        }
        // set classification name
        String cname = request.getParameter( "classification" );
        // A missing classification clears the stored value, as happens below for description and
        // comments.
        if ( cname == null ) {
            cname = "";
        }
        m_curRule.setRuleClassificationName( cname );
        // set default priority
        String priority = request.getParameter( "defaultPriority" );
        // Priority changes only when non-blank, and must then be a valid number.
        if ( priority != null ) {
            priority = priority.trim();
            if ( priority.length() > 0 ) {
                m_curRule.setDefaultPriority( new Long( priority ) );
            }            
        }
        // now set descriptions and comments
        String descr = request.getParameter( "NewDescription" );        
        if ( descr == null ) {
            descr = "";
        }
        m_curRule.setDescription( descr );

        String comments = request.getParameter( "NewComments" );
        if ( comments == null ) {
            comments = "";
        }
        m_curRule.setComments( comments );

        String trigger = request.getParameter( "trigger" );
        // "trigger" must be present and numeric, or new Long throws NumberFormatException.
        m_curRule.setTrigger( new Long( trigger ) );

        saveAssignedFiringPhases();

        // The formula is applied even when the parameter is absent, which sets it to null.
        IBizRuleAction exp = (IBizRuleAction)m_curRule.getExpansionAction();
        String formula = request.getParameter( "formula" );
        if ( exp != null ) {
            exp.setActionFormula( formula );
        }
        String mgsChanged = request.getParameter( "messageChanged" );
        // "messageChanged" must be present, since equals is called on it. With "1", errorMsg value
        // i replaces the text of message action i, so there must be no more values than actions.
        if ( mgsChanged.equals( "1") ) {
            String[] msgText = request.getParameterValues( "errorMsg" );            
            ArrayList msgActions = m_curRule.getMessageActions();
            for ( int i = 0; i < msgText.length; i++ ) {
                IBizRuleAction ra = (IBizRuleAction)msgActions.get( i );
                ra.setMessage( msgText[i] );                
            }            
        }
    }

    /**
     * Updates the fragment and, recursively, all of its children.
     */
    private void updateFragments(IBizRuleFragment parent)
        throws ICCException
    {
        // Pre-order: each parent is persisted before its children, all the way down the tree.
        parent.update();
        ArrayList children = parent.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            IBizRuleFragment child = (IBizRuleFragment) i.next();
            updateFragments(child);
        }
    }    

    /**
     * Loads the rule named by the ruleId request parameter.
     */
    private IBizRule getCurrentRule()
        throws ICCException
    {
        // Returns null when "ruleId" is absent or not above zero, so "0" or "-3" gives null.
        // Callers then use the result without a null check.
        String ruleId = request.getParameter("ruleId");
        IBizRule  ir = null;
        if (ruleId != null) {
            try {
                Long rId = new Long(ruleId);
                if (rId > 0) {
                    ir = (IBizRule)OMWrapper.getObject( IBizRule.class, rId );
                    IBizRuleFragment root = (IBizRuleFragment)ir.getRootFragment();
                    if (root != null) {
                        // Runs RuleUtility.convertFragments on the loaded tree before it is
                        // returned to callers.
                        RuleUtility.convertFragments(root);                        
                    }                    
                }
            } catch (NumberFormatException e) {
                throw new ICCException( "ruleId NumberFormatException" );
            }
        }
        return ir;
    }

    /**
     * Assign firing phases.
     */
    protected void saveAssignedFiringPhases() {

        // Get all firingphases
        ArrayList firingPhases = m_curRule.getFiringPhases();
        // Links are added or removed by comparing the rule's assigned phase keys with the form's
        // checkboxes.
        ArrayList currentlyAssigned = m_curRule.getAssignedFiringPhases();

        // The field "firingPhaseK" being present with any value means phase K is selected.
        // Example: phases 1 and 2 with only 2 assigned, and a form sending firingPhase1 only: a
        // link for 1 is created and the link for 2 is erased.
        for (int i=0; i<firingPhases.size(); i++) {
            ConfigFiringPhaseBean firingPhase = (ConfigFiringPhaseBean)firingPhases.get(i);
            String firingPhaseName = request.getParameter("firingPhase"+firingPhase.getFiringPhaseKey());
            if (firingPhaseName != null) {
                // Already-assigned selected phases are left unchanged, so no duplicate link is
                // written.
                if (!currentlyAssigned.contains(firingPhase.getFiringPhaseKey())) {
                    // assign it
                    ConfigRuleXFiringPhaseBean assign = null;
                    try {
                        assign = (ConfigRuleXFiringPhaseBean)OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
                        assign.setConfigRuleKey(m_curRule.getRuleKey());
                        assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
                        DataContext dc = new DataContext();
                        // Each new link is persisted in its own DataContext.
                        assign.persist(dc);
                    } catch (ObjMgrException ex) {
                        // Failures are logged and the loop moves on, so other phases are still
                        // processed.
                        log.error("Could not assign firing phase to rule",ex);
                    } catch (DataServicesException ex1) {
                        log.error("Could not assign firing phase to rule",ex1);
                    }
                }
            } else {
                if (currentlyAssigned.contains(firingPhase.getFiringPhaseKey())) {
                    // unassign it
                    try {
                        ConfigRuleXFiringPhaseBean assign = (ConfigRuleXFiringPhaseBean)OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
                        assign.setConfigRuleKey(m_curRule.getRuleKey());
                        assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
                        // Marks the link record for erasure without reading it first, and the
                        // persist call below carries out the delete.
                        assign.eraseWoRestore();
                        assign.persist(new DataContext());
                        currentlyAssigned.remove(firingPhase.getFiringPhaseKey());
                    } catch (ObjMgrException ex) {
                        log.error("Could not assign firing phase to rule",ex);
                    } catch (DataServicesException ex1) {
                        log.error("Could not assign firing phase to rule",ex1);
                    }
                }
            }
        }
    }

    /**
     * Logs the time since startTime or since the previous call, then restarts the clock so calls
     * made in sequence time consecutive steps.
     */
    private void logTime( String msg )
    {
        endTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        log.info( msg + " took " + endTime + " ms" );
    }
}
