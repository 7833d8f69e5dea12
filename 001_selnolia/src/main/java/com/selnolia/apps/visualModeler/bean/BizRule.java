/*
 * Wraps one persisted configuration rule record and lazily loads the fragments, actions and
 * item-rule links that share its rule key, caching each list in a field until a setter, load or
 * removal resets it. The message, expansion and assignment views (action types 0, 1 and 2) are
 * derived from the cached action list and are rebuilt only after setActions clears them. Deletion
 * first checks that no item on its model's latest version still references the rule, then removes
 * the actions, the root fragment and the rule row in that order. Cloning creates the new rule row
 * before copying fragments, actions and firing-phase links onto its id. Firing-phase assignments
 * live in a rule-to-phase cross-reference table that is queried and rewritten directly on each
 * call.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.apps.visualModeler.IPresItemRule;
import com.selnolia.api.apps.visualModeler.IPresRuleAction;
import com.selnolia.api.apps.visualModeler.IPresRuleFragment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.ConfigFiringPhaseBean;
import com.selnolia.bean.simple.ConfigFiringPhaseListBean;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleXFiringPhaseBean;
import com.selnolia.bean.simple.ConfigRuleXFiringPhaseListBean;
import com.selnolia.bean.simple.IAccConfigRule;
import com.selnolia.bean.simple.IRdConfigRule;
import com.selnolia.bean.simple.ItemRuleBean;
import com.selnolia.bean.simple.ItemRuleListBean;
import com.selnolia.bean.simple.RuleActionBean;
import com.selnolia.bean.simple.RuleActionListBean;
import com.selnolia.bean.simple.RuleFragmentBean;
import com.selnolia.bean.simple.RuleFragmentListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BizRule extends BizCmgtElement implements IBizRule {

    /**
     * Field log
     */
    private static final Logger log = LogManager.getLogger(BizRule.class);
    /**
     * Backing record for every rule attribute; getId, the getters and the persist calls all read
     * or write this instance. A fresh bean is obtained from OMWrapper for each BizRule and again
     * after remove.
     */
    private ConfigRuleBean m_ruleBean = (ConfigRuleBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleBean");
    /**
     * Lazy caches: null means not yet loaded for the current rule key, and the matching getter
     * then queries by RuleKey and fills the field. The size methods below do not trigger a load,
     * so they report 0 until the getter has run.
     */
    private ArrayList itemrules;
    private ArrayList fragments;
    private ArrayList actions;

    /**
     * Derived caches built from fragments and actions. They are cleared in the constructors, in
     * load and in setActions. setFragments leaves m_rootFragment as it is.
     */
    private IBizRuleFragment m_rootFragment;
    private ArrayList m_messageActions;
    private IBizRuleAction m_expansionAction;
    private ArrayList m_assignmentActions;
    /**
     * Every firing phase known to the data store, read once by getFiringPhases and never reset by
     * any method shown here.
     */
    private ArrayList m_firingPhases;
  
    //---------------------------------------------------------------------------
    public BizRule()
    throws ICCException
    {
        super();
        fragments = null;
        actions = null;
        itemrules = null;
        m_rootFragment = null;
        m_messageActions = null;
        m_expansionAction = null;
        m_assignmentActions = null;
    }

    

    //---------------------------------------------------------------------------
    public BizRule (Long id)
    throws ICCException
    {
        super();
        // load runs before the cache fields are nulled. Those fields are already null in a new
        // object, so the ordering does not change the result.
        load(id);
        fragments = null;
        actions = null;
        itemrules = null;
        m_rootFragment = null;
        m_messageActions = null;
        m_expansionAction = null;
        m_assignmentActions = null;
    }

    /* ============================================================== */

    //---------------------------------------------------------------------------
    public BizRule (String name, String descr, Long parentId)
    throws ICCException
    {
        super();
        // The attributes are set on the bean before create(), so the row is inserted with them at
        // once. A rule built this way is persisted as soon as the constructor returns.
        m_ruleBean.setName(name);
        m_ruleBean.setDescription(descr);
        m_ruleBean.setParentKey(parentId);
        create();
        fragments = null;
        actions = null;
        itemrules = null;
        m_rootFragment = null;
        m_messageActions = null;
        m_expansionAction = null;
        m_assignmentActions = null;
    }
    //---------------------------------------------------------------------------
    public BizRule (String name, String descr, Long parentId, Long trigger)
    throws ICCException
    {
        super();
        m_ruleBean.setName(name);
        m_ruleBean.setDescription(descr);
        m_ruleBean.setParentKey(parentId);
        m_ruleBean.setTrigger(trigger);
        create();
        fragments = null;
        actions = null;
        itemrules = null;
        m_rootFragment = null;
        m_messageActions = null;
        m_expansionAction = null;
        m_assignmentActions = null;
    }
    
    //---------------------------------------------------------------------------
    public IRdConfigRule getConfigRuleBean() {
        return m_ruleBean;
    }

    //---------------------------------------------------------------------------
    public void setConfigRuleBean(IAccConfigRule bean) {
        // The cast means only a ConfigRuleBean implementation is accepted; any other
        // IAccConfigRule throws ClassCastException. The cached fragments, actions and item rules
        // are not cleared, so they still reflect the previous bean's key.
        m_ruleBean = (ConfigRuleBean)bean;
    }

    public void setFragments(ArrayList frag){
        fragments = frag;
    }

    /**
     * Replacing the actions invalidates the type-filtered views built from them, so the next
     * getMessageActions, getExpansionAction or getAssignmentActions rebuilds them from this list.
     */
    public void setActions(ArrayList actions){
        this.actions = actions;
        m_assignmentActions = null;
        m_expansionAction = null;
        m_messageActions = null;
    }

    public void setItemRules(ArrayList itemRules) {
        this.itemrules = itemRules;
    }

    /**
     * Persists the current bean with a new DataContext and always returns 0. The body is the same
     * as update(), so whether a row is inserted or changed depends on the bean's own state.
     */
    public int create()
        throws ICCException
    {
        DataContext dc = new DataContext();
        m_ruleBean.persist(dc);
        return 0;
    }

    /**
     * Returns -1 and changes nothing when id is not positive, for example 0 or -1. Otherwise it
     * restores the bean by key, wraps an InvalidBizobjException in ICCException, and clears every
     * cache so later getters query for the new key.
     */
    public int load(Long id)
        throws ICCException
    {
        if (id > 0) {
            m_ruleBean.setConfigRuleKey(id);
            try {
                DataContext dc = new DataContext();
                m_ruleBean.restore(dc, null);
            }
            catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            fragments = null;
            actions = null;
            itemrules = null;
            m_rootFragment = null;
            m_messageActions = null;
            m_expansionAction = null;
            m_assignmentActions = null;
        } else {
            return -1;
        }
        return 0;
    }
    //---------------------------------------------------------------------------
    public int update()
        throws ICCException
    {
        DataContext dc = new DataContext();
        m_ruleBean.persist(dc);
        return 0;
    }
    //---------------------------------------------------------------------------
    
    public int remove()
        throws ICCException
    {
        // The order matters here. Actions are removed first, then the root fragment, looked up
        // while the fragment cache still reflects this rule, and only then the rule row.
        // Afterwards a fresh bean replaces the erased one, so getId no longer returns the deleted
        // key. Returns -1 and deletes nothing when okToDelete is false.
        if (okToDelete()) {
            removeActions();
            IBizRuleFragment rf = (IBizRuleFragment)getRootFragment();
            if(rf!=null)
            rf.remove();
            fragments = null;

            m_ruleBean.erase();
            
            DataContext dc = new DataContext();
            m_ruleBean.persist(dc);
            m_ruleBean = (ConfigRuleBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleBean");
            
            return 0;
        } else {
            return -1;
        }
    }

    //---------------------------------------------------------------------------
    public void removeFragments()
        throws ICCException
    {
        // Erases and persists each fragment's bean through one shared DataContext, then clears the
        // fragment cache so the next getFragments queries again. The cast through Object converts
        // the interface result to the concrete bean type.
        ArrayList frags = getFragments();
        Iterator j = frags.iterator();
        DataContext dc = new DataContext();
        while (j.hasNext()) {
            IBizRuleFragment f = (IBizRuleFragment)j.next();
            RuleFragmentBean fb = (RuleFragmentBean)(Object)f.getRuleFragment();
            fb.erase();
            fb.persist(dc);
        }
        fragments = null;
    }

    //---------------------------------------------------------------------------
    public void removeActions()
        throws ICCException
    {
        // Delegates deletion to each action's own remove and then drops the action cache.
        ArrayList actions = getActions();
        Iterator i = actions.iterator();
        while (i.hasNext()) {
            IBizRuleAction a = (IBizRuleAction)i.next();
            a.remove();
        }
        this.actions = null;
    }

    //---------------------------------------------------------------------------
    public int delete()
        throws ICCException
    {
        return remove();
    }

    //---------------------------------------------------------------------------
    public int getElementType()
    {
        // Fixed element-type code that this class reports to callers of getElementType.
        return 7;
    }
    //---------------------------------------------------------------------------
    
    public Long getId()
    {
        // Same value as getRuleKey; both read the bean's config rule key, which is null before the
        // rule is persisted or restored.
        return m_ruleBean.getConfigRuleKey();
    }

    public Long getRuleKey()
    {
        return m_ruleBean.getConfigRuleKey();
    }


    public void setRuleKey(Long id)
        throws ICCException
    {
        m_ruleBean.setConfigRuleKey(id);
    }

    //---------------------------------------------------------------------------
    public Long getParentKey()
    {
        return m_ruleBean.getParentKey();
    }
    
    //---------------------------------------------------------------------------
    public void setParentKey(Long id)
        throws ICCException
    {
        m_ruleBean.setParentKey(id);
    }
    
    //---------------------------------------------------------------------------
    public Long getTrigger() {
        return m_ruleBean.getTrigger();
    }
    
    //---------------------------------------------------------------------------
    public void setTrigger(Long trigger)
        throws ICCException
    {
        m_ruleBean.setTrigger(trigger);
    }

    //---------------------------------------------------------------------------
    public String getName()
    {
        return m_ruleBean.getName();
    }
    
    //---------------------------------------------------------------------------
    public void setName(String name)
        throws ICCException
    {
        m_ruleBean.setName(name);
    }
    
    //---------------------------------------------------------------------------
    public String getDescription()
    {
        return m_ruleBean.getDescription();
    }
    
    //---------------------------------------------------------------------------
    public void setDescription(String descr)
        throws ICCException
    {
        m_ruleBean.setDescription(descr);
    }

    //---------------------------------------------------------------------------
    public String getComments()
    {
        return m_ruleBean.getComments();
    }
    
    //---------------------------------------------------------------------------
    public void setComments(String comments)
        throws ICCException
    {
        m_ruleBean.setComments(comments);
    }

    //---------------------------------------------------------------------------
    public String getFragmentString ()
        throws ICCException
    {
        // Returns an empty string when the rule has no root fragment. Otherwise the text comes
        // from the root's infix representation.
        String fragString = new String("");
        IBizRuleFragment root = (IBizRuleFragment)getRootFragment();
        if (root != null) {
            fragString = root.buildInfixRepresentation();
        }
        return fragString;
    }

    //---------------------------------------------------------------------------
    public IPresRuleFragment getRootFragment()
            throws ICCException
    {
        // The root is the first fragment whose parent key is -1 and whose fragment type is 0. It
        // is cached after it is found, and null is returned, without caching, when no fragment
        // matches.
        if (m_rootFragment!=null)
            return m_rootFragment;

        ArrayList frags = getFragments();
        if (frags!=null) {
            Iterator j = frags.iterator();

            boolean bFound = false;

            while ((j.hasNext())&&(!bFound)) {
                IBizRuleFragment f = (IBizRuleFragment)j.next();
                if ((f.getParentKey().equals(new Long(-1))) &&
                        (f.getFragmentType().equals(new Long(0))))
                {
                    m_rootFragment = f;
                    bFound = true;
                }
            }
        }
        return m_rootFragment;
    }

    public void setRootFragment(IBizRuleFragment newRootFragment)
            throws ICCException
    {
        // Replaces the fragment cache with a one-element list holding only the new root. Nothing
        // is persisted here.
        fragments = new ArrayList();
        fragments.add(newRootFragment);
        m_rootFragment=newRootFragment;
    }

    public String getRelativePath()
        throws ICCException
    {
        // Builds the dotted path from the parent group's relative path. For example, a parent path
        // "Sales.Models" and the rule name "R1" give "Sales.Models.R1", and an empty parent path
        // gives just "R1".
        IBizModelGroupsAndModels models = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,getParentKey());
        String path = models.getRelativePath();
        if (path.length() == 0) {
            return getName();
        }
        path = path + "." + getName();
        return path;
    }


     //---------------------------------------------------------------------------
    public ArrayList getItemRules()
        throws ICCException
    {
        // Each ItemRuleBean row with this rule's key is wrapped in a new IBizItemRule from
        // OMWrapper. The cached list is the same object that is returned, so a caller that changes
        // it, as filterItemRules does, changes the cache.
        if (itemrules != null) {
            return itemrules;
        }
        ItemRuleListBean itemRulesList = (ItemRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        itemRulesList.restore(dc, QueryHelper.newWhereClause("RuleKey",DsQueryOperators.EQUALS,m_ruleBean.getConfigRuleKey()));
        ListIterator li = itemRulesList.getIterator();
        itemrules = new ArrayList();
        while(li.hasNext()) {
            ItemRuleBean bean = (ItemRuleBean)li.next();
            IBizItemRule ir = (IBizItemRule)OMWrapper.getObject(IBizItemRule.class);
            ir.setItemRuleBean(bean);
            itemrules.add(ir);
        }
        return itemrules;
    }

    public IPresItemRule getItemRules(int index)
        throws ICCException
    {
        if (itemrules == null) {
        }
        // Always calls getItemRules, which returns at once when the list is cached. An index
        // outside the list throws IndexOutOfBoundsException.
        getItemRules();
        return (IBizItemRule)itemrules.get(index);
    }

    public int getItemRulesSize() {
        // Does not load; returns 0 until getItemRules has filled the cache.
        if (itemrules != null) {
            return itemrules.size();
        }
        else {
            return 0;
        }
    }

    //---------------------------------------------------------------------------
    public ArrayList getFragments()
        throws ICCException
    {
        if (fragments != null) {
            return fragments;
        }
        // Loads all fragment rows carrying this rule's key and wraps each in an IBizRuleFragment.
        // The fragments come back in query order, which getRootFragment's first-match search
        // depends on.
        RuleFragmentListBean frags = (RuleFragmentListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleFragmentListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        frags.restore(dc, QueryHelper.newWhereClause("RuleKey",DsQueryOperators.EQUALS,m_ruleBean.getConfigRuleKey()));
        ListIterator li = frags.getIterator();
        fragments = new ArrayList();
        while(li.hasNext()) {
            RuleFragmentBean bean = (RuleFragmentBean)li.next();
            IBizRuleFragment f = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
            f.setRuleFragment(bean);
            fragments.add(f);
        }
        return fragments;
    }

    public IPresRuleFragment getFragments(int index)
        throws ICCException
    {
        if (this.fragments == null)
            getFragments();
        return (IBizRuleFragment)this.fragments.get(index);
    }

    public int getFragmentsSize()
        throws ICCException
    {
        // Reports 0 until getFragments has loaded the cache.
        if (fragments != null) {
            return fragments.size();
        }
        else {
            return 0;
        }
    }

    public ArrayList getActions()
        throws ICCException
    {
        if (actions != null) {
            return actions;
        }
        RuleActionListBean actionsList = (RuleActionListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionListBean");
        // Sorting on SequenceNumber fixes the action order that toXML, cloneActions and the type
        // filters below all follow.
        actionsList.addSort("SequenceNumber", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        actionsList.restore(dc, QueryHelper.newWhereClause("RuleKey",DsQueryOperators.EQUALS,m_ruleBean.getConfigRuleKey()));
        ListIterator li = actionsList.getIterator();
        actions = new ArrayList();
        while(li.hasNext()) {
            RuleActionBean bean = (RuleActionBean)li.next();
            // Each RuleActionBean row is wrapped in an IBizRuleAction obtained from OMWrapper.
            IBizRuleAction f = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
            f.setRuleActionBean(bean);
            actions.add(f);
        }
        return actions;
    }

    public IPresRuleAction getActions(int index)
        throws ICCException
    {
        if (this.actions == null)
            getActions();
        return (IBizRuleAction)this.actions.get(index);
    }

    public int getActionsSize()
        throws ICCException
    {
        // Reports 0 until getActions has loaded the cache.
        if (actions != null) {
            return actions.size();
        }
        else {
            return 0;
        }
    }

    public ArrayList getMessageActions()
        throws ICCException
    {
        if (m_messageActions != null)
            return m_messageActions;

        // Keeps every type-0 action in sequence order. The result is cached until setActions or
        // load clears it.
        ArrayList actions = getActions();
        
        m_messageActions = new ArrayList();

        // action type 0: message
        for (int i=0;i<actions.size();i++) {
            IBizRuleAction f = (IBizRuleAction)actions.get(i);
            if (f.getActionType().longValue()==0L){
                m_messageActions.add(f);
            }
        }

        return m_messageActions;
    }

    public IPresRuleAction getExpansionAction()
        throws ICCException
    {
        if (m_expansionAction != null)
            return m_expansionAction;

        ArrayList actions = getActions();
        // action type 1: expansion
        for (int i=0;i<actions.size();i++) {
            IBizRuleAction f = (IBizRuleAction)actions.get(i);
            if (f.getActionType().longValue()==1L){
                m_expansionAction = f;
            }
        }

        if (m_expansionAction==null) {
            // With no stored expansion action, a new type-1 action with sequence 0 is built for
            // this rule's id and given keys. It is cached but not persisted here.
            m_expansionAction = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
            m_expansionAction.setRuleKey(getId());
            m_expansionAction.setActionType(new Long(1L));
            m_expansionAction.setSequenceNumber(new Long(0));
            m_expansionAction.generateKeys();
        }

        return m_expansionAction;
    }

    public ArrayList getAssignmentActions()
        throws ICCException
    {
        if (m_assignmentActions != null)
            return m_assignmentActions;
        
        // Keeps every type-2 action in sequence order, cached the same way as the message actions.
        ArrayList actions = getActions();
        m_assignmentActions = new ArrayList();

        // action type 2: assignment
        for (int i=0;i<actions.size();i++) {
            IBizRuleAction f = (IBizRuleAction)actions.get(i);
            if (f.getActionType().longValue()==2L) {
                m_assignmentActions.add(f);
            }
        }

        return m_assignmentActions;
    }

    //---------------------------------------------------------------------------
    public void toXML( StringBuffer outBuffer, int aIndent )
        throws ICCException
    {
        // Writes the root fragment first, when there is one, then a single action element. For
        // actions of types [0, 1, 2] in sequence order, the output order is 1, 0, 2. No action
        // element is written when the rule has no actions.
        IBizRuleFragment rf = (IBizRuleFragment)getRootFragment();
        if(rf!=null)
            rf.toXML(outBuffer, aIndent+1);
        ArrayList act = getActions();
        if(act.size() > 0)
        {
            outBuffer.append("\n").append(getIndentation(aIndent+1)).append("<action>");
            // expansion actions first, then all others
            for(int i = 0; i < act.size(); i++)
            {
                IBizRuleAction ra = (IBizRuleAction)act.get(i);
                if(ra.getActionType().intValue() == 1)
                    ra.toXML(outBuffer, aIndent+1);
            }

            for(int i = 0; i < act.size(); i++)
            {
                IBizRuleAction ra = (IBizRuleAction)act.get(i);
                if(ra.getActionType().intValue() != 1)
                    ra.toXML(outBuffer, aIndent+1);
            }

            outBuffer.append("\n").append(getIndentation(aIndent+1)).append("</action>");
        }
    }

    public void filterItemRules(ArrayList itemRules) {
        // Walks the list from the end so that removing index i does not shift any entry that has
        // not been visited yet. A starting size of 0 skips the loop.
        int startingSize = itemRules.size();
        int endingSize = 0;
        if(log.isDebugEnabled()){
            log.debug("Begin filtering attached rules size=" + startingSize);
        }
        for (int i = startingSize-1; i>=0; i--) {
            try {
                BizItemRule itemRule = (BizItemRule)itemRules.get(i);
                BizItem anItem = (BizItem)itemRule.getItem();
                Long curVersionId = anItem.getVersionId();
                BizModel aModel = (BizModel)anItem.getModel();
                // An item rule is kept only when its item's version id equals its model's latest
                // version id. For example, item version 5 against latest version 7 is removed.
                if(aModel.getLatestVersionId().longValue()!=curVersionId.longValue())
                    itemRules.remove(i);
            }
            catch (Exception e) {
                // Any failure while resolving the item or its model, including a failed cast, also
                // drops that entry.
                itemRules.remove(i);
            }
        }
        endingSize = itemRules.size();
        if(log.isDebugEnabled()){
            log.debug("End filtering attached rules size=" + endingSize);
        }
    }
    public boolean okToDelete()
        throws ICCException
    {
        // A rule with no id was never persisted, so nothing can reference it and it is always
        // deletable.
        if (getId() == null)
            return true;

        ArrayList itemRules = getItemRules();
        // This filters the cached item-rule list in place, so after this call getItemRules returns
        // only the entries that survived the filter.
        filterItemRules(itemRules);
        return itemRules.isEmpty();
    }

    public String getFullyQualifiedPath ()
        throws ICCException
    {
        // Climbs the group hierarchy from the rule's parent, prepending each group name, until a
        // group's parent id is -1. For example, parent G2 under G1 under -1 gives "G1.G2"; the
        // rule's own name is not included.
        IBizModelGroupsAndModels mgm = null;
        String result = null;
        Long parentKey = getParentKey();
        do {
            mgm = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,parentKey);
            parentKey = mgm.getParentId();
            if (result == null) {
                result = mgm.getName();
            }
            else {
                result = mgm.getName() + "." + result;
            }
        } while (parentKey.longValue() != -1);
        return result;
    }

    public boolean usesProperty(String propName)
        throws ICCException
    {
        // go through fragment strings
        ArrayList frags = getFragments();
        Iterator i = frags.iterator();
        while (i.hasNext()) {
            IBizRuleFragment f = (IBizRuleFragment) i.next();
            if (f!=null) {
                if (((f.getProperty1()!=null)&&(f.getProperty1().equals(propName)))||
                    ((f.getProperty2()!=null)&&(f.getProperty2().equals(propName)))) {
                    return true;
                }
            }
        }

        return false;
    }

    public void updatePropertyName(String oldName, String newName)
            throws ICCException
    {
        // go through fragment strings
        ArrayList frags = getFragments();
        // bUpdate is reset after each fragment, so a fragment whose two properties both matched is
        // saved only once.
        boolean bUpdate = false;

        Iterator i = frags.iterator();
        while (i.hasNext()) {
            IBizRuleFragment f = (IBizRuleFragment) i.next();
            if (f!=null) {
                if ((f.getProperty1()!=null)&&(f.getProperty1().equals(oldName))) {
                    f.setProperty1(newName);
                    bUpdate = true;
                }
                if ((f.getProperty2()!=null)&&(f.getProperty2().equals(oldName))) {
                    f.setProperty2(newName);
                    bUpdate = true;
                }
                if (bUpdate) {
                    f.update();
                    bUpdate = false;
                }
            }
        }
        return;
    }

    public IBizRule clone(Long parentId)
        throws ICCException
    {
        // create() runs before the copy helpers so the clone has an id for them to attach
        // fragments, actions and phase links to. Name, description, trigger, comments, priority
        // and classification are copied, with parentId as the new parent key.
        IBizRule clone = (IBizRule)OMWrapper.getObject(IBizRule.class);
        clone.setName(getName());
        clone.setDescription(getDescription());
        clone.setTrigger(getTrigger());
        clone.setParentKey(parentId);
        clone.setComments(getComments());
        clone.setDefaultPriority(getDefaultPriority());
        clone.setRuleClassificationName(getRuleClassificationName());
        clone.create();
        cloneFragments(clone);
        cloneActions(clone);
        cloneFiringPhases(clone);
        return clone;
    }

    public void cloneFragments(IBizRule parentRule)
        throws ICCException
    {
        Long parentRuleId = parentRule.getId();
        // Copies the fragment tree starting from the root, passing the new rule's id and -1 as the
        // root's parent key.
        IBizRuleFragment rf = (IBizRuleFragment)getRootFragment();
        rf.clone(parentRuleId, new Long(-1));
    }

    public void cloneActions(IBizRule parentRule)
        throws ICCException
    {
        // Each action clones itself onto the new rule's id in sequence order.
        Long parentRuleId = parentRule.getId();
        ArrayList actions = getActions();
        IBizRuleAction ra = null;
        int actnLen = actions.size();
        for(int j = 0; j < actnLen; j++)
        {
            ra = (IBizRuleAction)actions.get(j);
	        ra.clone(parentRuleId);
        }
    }
    
    public boolean doesRuleExist(ArrayList rules)
        throws ICCException
    {
        // Case-sensitive exact comparison of this rule's name with the name of each rule in the
        // list; returns at the first match.
        String ruleName = getName();
        int len = rules.size();
        IBizRule r = null;
        for(int i = 0; i < len; i++)
        {
            r = (IBizRule)rules.get(i);
            if(r.getName().equals(ruleName))
            return true;
        }

        return false;
    }

    public void generateKeys() throws ICCException
    {
        // Key generation is delegated to the bean; nothing is persisted.
        m_ruleBean.generateKeys();
}
    
    public String getRuleClassificationName() {
    // An unset classification is returned as an empty string, so callers such as clone never see
    // null.
    String classification = m_ruleBean.getRuleClassificationName();
    if (classification==null)
        classification = new String("");
    return classification; 
}
    
    public void setRuleClassificationName(String name)
        throws ICCException
    {
        m_ruleBean.setRuleClassificationName(name); 
}
    
    public Long getDefaultPriority() {
    // An unset priority is reported as 50, and clone copies that value onto the new rule.
    Long priority = m_ruleBean.getDefaultPriority();
    if (priority == null)
        priority = new Long(50L);
    return priority; 
}
    
    public void setDefaultPriority(Long priority)
        throws ICCException
    {
        m_ruleBean.setDefaultPriority(priority); 
}
    
    public String getDisableFlg() {
    // An unset flag is reported as "N".
    String disableFlag = m_ruleBean.getDisableFlg();
    if (disableFlag == null)
        disableFlag = new String("N");
    return disableFlag;
}
    
    public void setDisableFlg(String flg)
        throws ICCException
    {
        m_ruleBean.setDisableFlg(flg); 
}

    public ArrayList getFiringPhases() {
        // Restores with a null query, so no key filter is applied to the firing-phase list. ObjMgr
        // and data-service failures are logged, and the list, possibly partial or empty, is still
        // cached and returned.
        if (m_firingPhases == null) {
            m_firingPhases = new ArrayList();
            ConfigFiringPhaseListBean firingPhaseList = null;
            // read in from bean
            try {
                DataContext dc = new DataContext();
                firingPhaseList = (ConfigFiringPhaseListBean)OMWrapper.getObject(ConfigFiringPhaseListBean.class);
                IDsQuery query=null;
                firingPhaseList.restore(dc, query);
                ListIterator li = firingPhaseList.getIterator();
                while(li.hasNext()) {
                    ConfigFiringPhaseBean firingPhase = (ConfigFiringPhaseBean)li.next();
                    m_firingPhases.add(firingPhase);
                }
                
            } catch (ObjMgrException ex) {
                log.error(ex.getMessage(), ex);
            } catch (DataServicesException ex) {
                log.error(ex.getMessage(), ex);
            }

        }

        return m_firingPhases;
    }

    public ArrayList getAssignedFiringPhaseNames () {
        // Looks up each assigned phase key and collects its description, not its firing-phase
        // name. No query is run when nothing is assigned, and failures are logged, leaving the
        // list empty or partial.
        ArrayList assignedPhases = getAssignedFiringPhases();
        ArrayList assignedPhaseNames = new ArrayList();

        if (assignedPhases.size() > 0) {
            try {
                DataContext dc = new DataContext();
                IDsQuery query = QueryHelper.newWhereClause("FiringPhaseKey", DsQueryOperators.EQUALS, assignedPhases);
                ConfigFiringPhaseListBean assignedFiringPhaseList = (ConfigFiringPhaseListBean)OMWrapper.getObject(ConfigFiringPhaseListBean.class);
                assignedFiringPhaseList.restore(dc, query);
                ListIterator li = assignedFiringPhaseList.getIterator();
                while(li.hasNext()) {
                    ConfigFiringPhaseBean assignedPhase = (ConfigFiringPhaseBean)li.next();
                    assignedPhaseNames.add(assignedPhase.getDescription());
                }
            } catch (ObjMgrException ex) {
                log.error(ex.getMessage(), ex);
            } catch (DataServicesException ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        return assignedPhaseNames;
    }
    
    public ArrayList getAssignedFiringPhases() {
        // Collects the firing-phase keys linked to this rule's key in the cross-reference table.
        // It is not cached, so each call queries again, and on failure it returns whatever was
        // read before the error.
        ArrayList assignedPhases = new ArrayList();
        try {
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            IDsQuery query = QueryHelper.newWhereClause("ConfigRuleKey", DsQueryOperators.EQUALS, m_ruleBean.getConfigRuleKey());
            ConfigRuleXFiringPhaseListBean assignedFiringPhaseList =  (ConfigRuleXFiringPhaseListBean)OMWrapper.getObject(ConfigRuleXFiringPhaseListBean.class);
            assignedFiringPhaseList.restore(dc, query);
            ListIterator li = assignedFiringPhaseList.getIterator();
            while(li.hasNext()) {
                ConfigRuleXFiringPhaseBean assignedPhase = (ConfigRuleXFiringPhaseBean)li.next();
                assignedPhases.add(assignedPhase.getFiringPhaseKey());
            }
        } catch (ObjMgrException ex) {
            log.error(ex.getMessage(), ex);
        } catch (DataServicesException ex) {
            log.error(ex.getMessage(), ex);
        }
        return assignedPhases;
    }

    public void setAssignedFiringPhases(String assignedPhases) {
        // For every known phase, the phase is treated as selected when its name occurs anywhere in
        // assignedPhases as a substring. For example, "Pre, Post" selects phases named "Pre" and
        // "Post". A selected phase that is not yet linked gets a new link row, and an unselected
        // phase that is linked has its row erased.
        ArrayList firingPhases = getFiringPhases();
        ArrayList currentlyAssigned = getAssignedFiringPhases();
        ConfigFiringPhaseBean firingPhase = null;
        for (int i=0; i<firingPhases.size(); i++) {
            firingPhase = (ConfigFiringPhaseBean)firingPhases.get(i);
            if (assignedPhases.indexOf(firingPhase.getFiringPhaseName()) >= 0) {
                if (!currentlyAssigned.contains(firingPhase.getFiringPhaseKey())) {
                    // assign to rule
                    ConfigRuleXFiringPhaseBean assign = null;
                    try {
                        assign = (ConfigRuleXFiringPhaseBean)OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
                        assign.setConfigRuleKey(m_ruleBean.getConfigRuleKey());
                        assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
                        DataContext dc = new DataContext();
                        assign.persist(dc);
                    } catch (ObjMgrException ex) {
                        log.error("Could not assign firing phase to rule", ex);
                    } catch (DataServicesException ex) {
                        log.error("Could not assign firing phase to rule", ex);
                    }
                }
            }
            else {
                if (currentlyAssigned.contains(firingPhase.getFiringPhaseKey())) {
                    // unassign from rule
                    try {
                        ConfigRuleXFiringPhaseBean assign = (ConfigRuleXFiringPhaseBean)OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
                        assign.setConfigRuleKey(m_ruleBean.getConfigRuleKey());
                        assign.setFiringPhaseKey(firingPhase.getFiringPhaseKey());
                        // The link bean is built from its two keys rather than restored, then
                        // erased and persisted. The key is also dropped from the local list, which
                        // no later step reads.
                        assign.eraseWoRestore();
                        assign.persist(new DataContext());
                        currentlyAssigned.remove(firingPhase.getFiringPhaseKey());
                    } catch (ObjMgrException ex) {
                        log.error("Could not assign firing phase to rule", ex);
                    } catch (DataServicesException ex) {
                        log.error("Could not assign firing phase to rule", ex);
                    }
                }
            }
        }
    }
    public String getFiringPhasesString() {
        // Joins the names of the assigned phases with ", ", for example "Pre, Post", and returns
        // an empty string when none are assigned or when the lookup fails. The same DataContext
        // serves both the link query and the phase query.
        StringBuffer assignedPhases = new StringBuffer("");
        try {
            ArrayList firingPhaseIDs = new ArrayList();

            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            IDsQuery query = QueryHelper.newWhereClause("ConfigRuleKey", DsQueryOperators.EQUALS, getRuleKey());
            ConfigRuleXFiringPhaseListBean assignedFiringPhaseList = (ConfigRuleXFiringPhaseListBean)OMWrapper.getObject(ConfigRuleXFiringPhaseListBean.class);
            assignedFiringPhaseList.restore(dc, query);
            ListIterator li = assignedFiringPhaseList.getIterator();
            while(li.hasNext()) {
                ConfigRuleXFiringPhaseBean assignedPhase = (ConfigRuleXFiringPhaseBean)li.next();
                firingPhaseIDs.add(assignedPhase.getFiringPhaseKey());
            }

            if (firingPhaseIDs.size() > 0) {
                ConfigFiringPhaseListBean configFiringPhases = (ConfigFiringPhaseListBean)OMWrapper.getObject(ConfigFiringPhaseListBean.class);
                query = QueryHelper.newWhereClause("FiringPhaseKey", DsQueryOperators.EQUALS, firingPhaseIDs);
                configFiringPhases.restore(dc, query);
                li = configFiringPhases.getIterator();
                while(li.hasNext()) {
                    ConfigFiringPhaseBean firingPhase = (ConfigFiringPhaseBean)li.next();
                    if (assignedPhases.length() > 0) {
                        assignedPhases.append(", ");
                    }
                    assignedPhases.append(firingPhase.getFiringPhaseName());
                }
            }
        } catch (ObjMgrException ex) {
            log.error(ex.getMessage(), ex);
        } catch (DataServicesException ex) {
            log.error(ex.getMessage(), ex);
        }

        return assignedPhases.toString();
    }

    public void cloneFiringPhases(IBizRule parentRule)
        throws ICCException
    {
        // Writes one link row per assigned phase key onto the new rule's id through a shared
        // DataContext. A failed row is logged and the loop goes on with the next key.
        Long parentRuleId = parentRule.getId();
        ArrayList assignedPhases = getAssignedFiringPhases();
        DataContext dc = new DataContext();
        for (int i=0;i<assignedPhases.size(); i++) {
            ConfigRuleXFiringPhaseBean bean = null;
            try {
                bean = (ConfigRuleXFiringPhaseBean)OMWrapper.getObject(ConfigRuleXFiringPhaseBean.class);
                bean.setConfigRuleKey(parentRuleId);
                bean.setFiringPhaseKey((Long)assignedPhases.get(i));
                bean.persist(dc);
            } catch (ObjMgrException ex) {
                log.error("Could not assign firing phase to rule", ex);
            } catch (DataServicesException ex) {
                log.error("Could not assign firing phase to rule", ex);
            }
        }
    }

}
