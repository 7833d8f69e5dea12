package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.visualModeler.IBizProdRuleItem;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.ProductRuleSetBean;
import com.selnolia.bean.simple.ProductRuleSetListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  <P>This class is a controller for creating and editing an IBizProdRuleSet
 *  and the rule items attached to it.  An acceptable input is name,
 *  description, start date and end date of the rule set, and for each
 *  attached rule its priority, sequence number and dates.</P>
 *  <P>After the rule set is saved, the controller loops back through the jsp
 *  with the rule set put in scope, so that it can be edited further.</p>
 *
 */
public class CreateNewRuleSetController extends ForwardController {
    private static final Logger log = LogManager.getLogger(CreateNewRuleController.class);
    
    /** The key used to lookup the rule set id associated with the value */
    public static final String VM_RULE_SET_ID = "VM_RuleSetId";
    
    /** The key used to lookup the list of rulesets associated with the product */
    public static final String VM_LIST_OF_RULESETS = "VM_ListOfRulesets";
    
    /** The key used to lookup the name associated with the value */
    public static final String VM_RULE_SET_NAME = "VM_RuleSetName";
    
    /** The key used to lookup the description associated with the value */
    public static final String VM_RULE_SET_DESCR = "VM_RuleSetDescr";
    
    /** The key used to lookup the tab name associated with the value */
    public static final String VM_TABNAME = "VM_TabName";
    
    /** Creates a new instance of CreateNewRuleSetController */
    public CreateNewRuleSetController() {
        m_curRuleSet= null;
    }
    
    /**
     *	Entry point to this class.  This method checks the operation, obtains
     *	the current session information, and gets parameters according
     * 	to the operation.
     *
     *	Valid operations are saveNewRuleandReturn, saveNewRule, cancel, update, editRule,
     *	attach, saveAll, remove and reset.
     *
     */
    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        String op = request.getParameter("op");
        
        request.getParameter("tabName");
        SelnoliaAppEnv.getCurrentSession();
        
        if (op != null) {
            if (op.equals("saveNewRule")) {
                saveNewRule();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
            }
            else if (op.equals("saveNewRuleandReturn")) {
                saveAndEditNewRule();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
            }
            else if (op.equals("cancel")) {
                cancelChanges();
            }
            else if (op.equals("update")) {
                m_curRuleSet= getCurrentRuleSet();
                updateRuleSet();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
            }
            
            else if (op.equals("editRule")) {//  Edit Existing, editRule
                // The return value is ignored because getCurrentRuleSet stores the loaded set in
                // m_curRuleSet. If ruleSetId is absent or not positive, the field keeps its
                // previous value, which is null unless set earlier.
                getCurrentRuleSet();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
                request.setAttribute("VM_RuleSetId", m_curRuleSet.getProductRuleSetKey());
            }
            else if (op.equals("attach")) {//  Creating a new rule for rule set.
                getCurrentRuleSet();
                createNewProdRuleItem();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
                request.setAttribute("VM_TabName", "Edit Rule Set");
            }
            else if (op.equals("saveAll")) {// When user hits Save Changes button, this case is called.
                getCurrentRuleSet();
                doSave();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
                request.setAttribute("VM_TabName", "Edit Rule Set");
            }
            else if (op.equals("remove")) {// removeExistingItemRule
                getCurrentRuleSet();
                removeExistingItemRule();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
                request.setAttribute("VM_TabName", "Edit Rule Set");
            }
            else if (op.equals("reset")) {// Reset
                getCurrentRuleSet();
                request.setAttribute("IRdProductRuleSet", m_curRuleSet.getRuleSet());
                request.setAttribute("VM_TabName", "Edit Rule Set");
            }
        }
        
        // This runs after the operation, so the attributes reflect whatever rule set the operation
        // loaded or created. With no rule set, empty name and description are published.
        setRuleSetAttributes();
        ArrayList existingRulesets = getRuleSetList();
        request.setAttribute(VM_LIST_OF_RULESETS, existingRulesets);
        request.setAttribute("rulesInScope", getRuleList());
        if(m_curRuleSet != null) {
            request.setAttribute("itemRules", m_curRuleSet.getValues());
            request.setAttribute("unattachedRules", m_curRuleSet.getUnattachedRules());
        }
        
        callJSP();
    }
    
    
    /**
     * removes the existing record at ItemRule table
     */
    private void removeExistingItemRule() throws ICCException {
        Long itemRuleId=null;
        com.selnolia.api.apps.visualModeler.IBizProdRuleItem ir=null;
  
             // removeRuleId must be numeric. Otherwise NumberFormatException propagates unwrapped.
             itemRuleId = new Long(request.getParameter("removeRuleId"));
             ir = (com.selnolia.api.apps.visualModeler.IBizProdRuleItem) OMWrapper.getObject(com.selnolia.api.apps.visualModeler.IBizProdRuleItem.class, itemRuleId);
             ir.remove();
             // Renumbers the remaining items so a gap left by the removal closes, e.g. 1, 3, 4
             // become 1, 2, 3.
             reArrangeSequenceNo();
    }
   
   private void reArrangeSequenceNo() throws ICCException{
        ArrayList itemRules= m_curRuleSet.getValues();
        for(int k=0;k<itemRules.size();k++)
        {
         com.selnolia.api.apps.visualModeler.IBizProdRuleItem rule = (com.selnolia.api.apps.visualModeler.IBizProdRuleItem)itemRules.get(k);
         // Numbers follow the order returned by getValues, starting at 1. Every item is updated,
         // even one whose number did not change.
         rule.setSequenceNumber(new Long(k+1));
         rule.update();
        }
   }

    /**
     * Save changes made by user.
     */
    private void doSave() throws ICCException{
    	editExistingItemRules();
    }
    /**
     * edits existing itemRules
     */
    private void editExistingItemRules() throws ICCException {
       
        String editSequence=request.getParameter("editSequence");
        String sequenceChanged=request.getParameter("sequenceChanged");
        
    
        TreeMap tm =null;
        Long sno =null;
	if(editSequence!=null && editSequence.length() >0)
        {
             // editSequence lists the item rule ids to edit. If it is absent or empty, no item is
             // touched.
             ArrayList al = FormattingUtilities.cvtToLongArrayList(editSequence);
             int size=al.size();
             Long itemRuleId=null;
             // sequenceChanged must be sent whenever editSequence is non-empty. When it is "true",
             // the typed numbers only decide the order. Otherwise each typed number is stored
             // exactly as given.
             if(sequenceChanged.equals("true"))
             {
               computeSequenceAndEditRule(al);
             }
             else
             {
               for(int i=0;i<size;i++)
               {
                   itemRuleId=(Long)al.get(i);
                   sno=new Long(request.getParameter("existingItemRule"+itemRuleId+"Sequence"));
                   editItemRule(itemRuleId,sno);
               }
             }
        }
    }
    private void editItemRule(Long itemRuleId,Long sequenceno) throws ICCException {
        
        java.sql.Timestamp effective, expiration;
        
        com.selnolia.api.apps.visualModeler.IBizProdRuleItem ir=null;
        String irId=itemRuleId.toString();
        String cp=request.getParameter("existingCheckPoint"+irId);
        String priority=request.getParameter("existingItemRule"+irId+"Priority");
       
        try
        {
           ir = (com.selnolia.api.apps.visualModeler.IBizProdRuleItem) OMWrapper.getObject(com.selnolia.api.apps.visualModeler.IBizProdRuleItem.class,itemRuleId);
       
           // Only the value "1" disables the item. A missing checkbox or any other value enables
           // it.
           if(cp != null && cp.equals("1"))
            ir.setIsEnabled(false);
           else
           
            ir.setIsEnabled(true); 
           ir.setSequenceNumber( sequenceno); 
        }
        catch(NumberFormatException e)
        {
            throw new ICCException(e);
        }
	// Priority is parsed outside the try. A missing or non-numeric value therefore throws
	// NumberFormatException itself rather than an ICCException.
	ir.setPriority(new Long(priority));
       
       // The start date is set to the first second of its day and the end date to 23:59:59, so the
       // item is active through its whole end day.
       effective=FormattingUtilities.getValidTimeStamp( request.getParameter("existingItemRule"+irId+"StartDate"),
			request.getParameter("existingItemRule"+irId+"StartMonth"), request.getParameter("existingItemRule"+irId+"StartYear"), "0", "0", "0");
       ir.setRuleItemStartDate(effective);
        
       expiration=FormattingUtilities.getValidTimeStamp( request.getParameter("existingItemRule"+irId+"EndDate"),
			request.getParameter("existingItemRule"+irId+"EndMonth"), request.getParameter("existingItemRule"+irId+"EndYear"), "23", "59", "59");
       ir.setRuleItemEndDate(expiration);
       
       User user = User.getCurrentUser();
       ir.setUpdatedBy(user.getUserKey());
       ir.setUpdateDate( new Timestamp (System.currentTimeMillis()) );
        
       ir.update();
            
    }
    /**
     * Orders the item rules by their requested sequence numbers, shifting
     * colliding entries up, and renumbers them from 1.
     */
    private void computeSequenceAndEditRule(ArrayList al) throws ICCException    
    {
        Long itemRuleId=null;
        Long sno=null;
        // Keys are zero-based slots and values are item rule ids. Iterating the TreeMap in key
        // order gives the final order, and any gaps between keys are closed by the renumbering
        // below.
        TreeMap tm=new TreeMap();
        ArrayList als= new ArrayList();
       
        for(int i=0;i<al.size(); ++i)
        {
            itemRuleId=(Long)al.get(i);
            sno=new Long(request.getParameter("existingItemRule"+itemRuleId+"Sequence"));
            
            // Each requested number is ranked only among the numbers seen so far. lastIndexOf puts
            // a repeated request after earlier equal ones. For requests A=2, B=1, C=2, A gets slot
            // 0, B gets rank 0, and C gets rank 2.
            als.add(sno);
            Collections.sort(als);
            sno= new Long(als.lastIndexOf(sno));
            if(tm.containsKey(sno))
            {
               // The newcomer takes an occupied slot, and the old occupant moves to the next slot.
               // This repeats until a free slot ends the chain. In the example, B takes slot 0 and
               // A moves to 1, so the result is B, A, C.
               for(;(itemRuleId=(Long)tm.put(sno,itemRuleId))!=null;sno=new Long(sno.intValue()+1));
            
            }
            else
            {
               tm.put(sno,itemRuleId); 
                
            }
            
        }
        
        Iterator itr=tm.values().iterator();
        // Renumbering from 1 in slot order means the stored numbers are always 1..n, whatever
        // numbers were typed. In the example, B, A and C become 1, 2 and 3.
        int sequenceno=1;
        
        while(itr.hasNext())
        {
            editItemRule((Long)itr.next(),new Long(sequenceno));
            ++sequenceno;
        }
        
    }
    /**
     * A rule set does not have a priority. Instead, each rule item under a rule set
     * has priority.  We store the attachment of a rule under a rule set.
     */
    private void createNewProdRuleItem() throws ICCException {
       
        java.sql.Timestamp effective, expiration;
        Long curRuleId=null;
        String curPriority=null;
        Long curSeqNum=null;
        com.selnolia.api.apps.visualModeler.IBizProdRuleItem ir=null;
         
        ir = (com.selnolia.api.apps.visualModeler.IBizProdRuleItem) OMWrapper.getObject(com.selnolia.api.apps.visualModeler.IBizProdRuleItem.class);
        
        try
        {
            // Both ids must be numeric, and a bad value is wrapped in ICCException. The priority
            // below is parsed without that wrapping.
            curRuleId = new Long(request.getParameter("UnattachedRulesList"));
            curSeqNum = new Long(request.getParameter("newSequenceNo"));
        }
        catch(NumberFormatException e)
        {
            throw new ICCException(e);
        }
        curPriority=request.getParameter("rulepriority");
        
        ir.setIsEnabled(true);
        // The new item is tied to the rule set loaded from ruleSetId, so that id must name an
        // existing rule set.
        ir.setRuleSetId(m_curRuleSet.getProductRuleSetKey());
        ir.setRuleId( curRuleId );
        ir.setPriority(new Long(curPriority));
        ir.setSequenceNumber( curSeqNum ); 
        
       effective=FormattingUtilities.getValidTimeStamp( request.getParameter("newItemRuleStartDate"),
			request.getParameter("newItemRuleStartMonth"), request.getParameter("newItemRuleStartYear"), "0", "0", "0");
       ir.setRuleItemStartDate(effective);
        
       expiration=FormattingUtilities.getValidTimeStamp( request.getParameter("newItemRuleEndDate"),
			request.getParameter("newItemRuleEndMonth"), request.getParameter("newItemRuleEndYear"), "23", "59", "59");
       ir.setRuleItemEndDate(expiration );
       
        User user = User.getCurrentUser();
        if ( ir.getCreatedBy() == null) {
            ir.setCreatedBy(user.getUserKey() );
            ir.setUpdatedBy(user.getUserKey() );
            ir.setCreationDate( new Timestamp (System.currentTimeMillis()) ) ;
            ir.setUpdateDate(  new Timestamp (System.currentTimeMillis()) );
        } else {
            ir.setUpdatedBy(user.getUserKey() );
            ir.setUpdateDate( new Timestamp (System.currentTimeMillis()));
        }

        // create() inserts the item with its sequence number as typed. The other items are not
        // renumbered.
        ir.create();
        
        
        
    }
    /**
     * Commits changes to the dbase.
     * First saves some other changes made by user and calls update.
     */
    private void updateRuleSet() throws ICCException {
        // Fields are copied from the request before update() writes the rule set.
        saveOtherChanges();
        m_curRuleSet.update();
    }
    /**
     * Has some name, description, timestamps.
     */
    private void saveOtherChanges() throws ICCException {

        String name = request.getParameter("NewName");
        if (name != null) {
            name = name.trim();
            if (name.length() >0) {
                m_curRuleSet.setRuleSetName( name );
            }
        }

        String descr = request.getParameter("NewDescription");
        // not required; set to blank.
        if (descr == null) {
            descr = "";
        }
        // A missing description is stored as an empty string, not null.
        m_curRuleSet.setRuleSetDescription( descr );

        int month = new Integer( request.getParameter("EffectiveMonth") ).intValue();
        int day = new Integer( request.getParameter("EffectiveDate") ).intValue();
        int year = new Integer( request.getParameter("EffectiveYear") ).intValue();
        // GregorianCalendar months count from 0, so EffectiveMonth must be sent zero-based: month
        // 0, day 15 is January 15. The calendar is lenient, so day 31 of month 3 rolls over to May
        // 1. A missing or non-numeric field throws NumberFormatException.
        Timestamp effective = new Timestamp(new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
        m_curRuleSet.setRuleSetStartDate(effective);

        month = new Integer( request.getParameter("ExpirationMonth") ).intValue();
        day = new Integer( request.getParameter("ExpirationDate") ).intValue();
        year = new Integer( request.getParameter("ExpirationYear") ).intValue();
        // Ending at 23:59:59 keeps the expiration day inclusive.
        Timestamp expiration = new Timestamp(new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
        m_curRuleSet.setRuleSetEndDate(expiration);
    }
    /**
     * Previously saved rule set is found through the ruleSetId and instantiated.
     *
     * @return IBizProdRuleSet currently edited rule set
     */
    private IBizProdRuleSet getCurrentRuleSet() throws ICCException {
        String ruleSetId = request.getParameter("ruleSetId");
        if (ruleSetId != null) {
            try {
                Long rId = new Long(ruleSetId);
                // An id of zero or less loads nothing and leaves m_curRuleSet unchanged. A
                // non-numeric id becomes an ICCException.
                if (rId.longValue() >0) {
                    m_curRuleSet = (IBizProdRuleSet) OMWrapper.getObject(IBizProdRuleSet.class, rId);
                }
            }
            catch(NumberFormatException e) {
                throw new ICCException("ruleSetId NumberFormatException");
            }
        }
        return m_curRuleSet;
    }
    /**
     *  Names, descriptions and time stamps are saved to the dbase.
     */
    private void saveNewRule() throws ICCException {

        m_curRuleSet = (IBizProdRuleSet) OMWrapper.getObject(IBizProdRuleSet.class);
        // Keys are generated before any field is set. The update() call at the end is what
        // persists the new rule set.
        m_curRuleSet.generateKeys();

        String name = request.getParameter("NewName");
        if (name != null) {
            name = name.trim();
            // A blank or missing name leaves the name unset rather than storing an empty string.
            if (name.length() >0) {
                m_curRuleSet.setRuleSetName( name );
            }
        }

        String descr = request.getParameter("NewDescription");
        // not required; set to blank.
        if (descr == null) {
            descr = "";
        }
        m_curRuleSet.setRuleSetDescription( descr );

        int month = new Integer( request.getParameter("EffectiveMonth") ).intValue();
        int day = new Integer( request.getParameter("EffectiveDate") ).intValue();
        int year = new Integer( request.getParameter("EffectiveYear") ).intValue();
        Timestamp effective = new Timestamp(new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
        m_curRuleSet.setRuleSetStartDate(effective);

        month = new Integer( request.getParameter("ExpirationMonth") ).intValue();
        day = new Integer( request.getParameter("ExpirationDate") ).intValue();
        year = new Integer( request.getParameter("ExpirationYear") ).intValue();
        Timestamp expiration = new Timestamp(new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
        m_curRuleSet.setRuleSetEndDate(expiration);

        User user = User.getCurrentUser();
        request.getParameter("op");
        // A freshly obtained rule set has no creator, so this branch sets both the creation and
        // the update stamps.
        if ( m_curRuleSet.getCreatedBy() == null) {
            m_curRuleSet.setCreatedBy(user.getUserKey() );
            m_curRuleSet.setUpdatedBy(user.getUserKey() );
            m_curRuleSet.setCreationDate( new Timestamp (System.currentTimeMillis()) ) ;
            m_curRuleSet.setUpdateDate(  new Timestamp (System.currentTimeMillis()) );
        } else {
            m_curRuleSet.setUpdatedBy(user.getUserKey() );
            m_curRuleSet.setUpdateDate( new Timestamp (System.currentTimeMillis()));
        }

        m_curRuleSet.update();
    }
    /**
     * Save the rule to database but still keep the scope so we can edit the rule set.
     */
    private void saveAndEditNewRule() throws ICCException {
        saveNewRule();
    }

    /**
     *  Get a list of rulesets from dbase.
     *
     * @return arraylist of IBizProdRuleSet
     */
    private ArrayList getRuleSetList() throws ICCException {
        ProductRuleSetListBean listbean = null;
        try {
            listbean = (ProductRuleSetListBean)
            OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleSetListBean");
            listbean.restore();
        }
        catch (Exception ex) {
            log.error("could not instantiate ruleListBean");
            throw new ICCException(ex.getMessage(), ex);
        }
        ListIterator li = listbean.getIterator();
        ArrayList ruleSetDefs = new ArrayList();
        while(li.hasNext()){
            ProductRuleSetBean pv = (ProductRuleSetBean) li.next();
            // Each bean is wrapped in a new IBizProdRuleSet, so the page receives business objects
            // rather than beans.
            IBizProdRuleSet prop = (IBizProdRuleSet) OMWrapper.getObject(IBizProdRuleSet.class);
            prop.setRuleSet( pv );
            ruleSetDefs.add(prop);
        }
        return ruleSetDefs;
    }
    
    /**
     * Get rules from the dbase.
     * @return arraylist of IBizRule
     */
    private ArrayList getRuleList() throws ICCException {
        ConfigRuleListBean ruleListBean = null;
        try {
            ruleListBean = (ConfigRuleListBean)
            OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
            // Rules are sorted by Name ascending before the list is restored.
            ruleListBean.addSort("Name", true);
            ruleListBean.restore();
        }
        catch (Exception ex) {
            log.error("could not instantiate ruleListBean");
            throw new ICCException(ex.getMessage(), ex);
        }
        ListIterator li = ruleListBean.getIterator();
        ArrayList ruleIDs = new ArrayList();
        ArrayList ruleDefs = new ArrayList();
        while(li.hasNext()){
           
            ConfigRuleBean pv = (ConfigRuleBean) li.next();
            IBizRule prop = (IBizRule)OMWrapper.getObject(IBizRule.class);
            prop.setConfigRuleBean(pv);
            ruleIDs.add(pv.getConfigRuleKey());
            ruleDefs.add(prop);
            
        }
        return ruleDefs;
    }
    /**
     * Set attribute to scope.  This is for a new ruleset.
     * If user is still editing, things have been saved to dbase
     * so they can be retrieved for display on the page.
     */
    protected void setRuleSetAttributes() throws ICCException {
        if( m_curRuleSet != null) {
            request.setAttribute(VM_RULE_SET_ID, m_curRuleSet.getId());
            String name = m_curRuleSet.getRuleSetName();
            if (name == null) name = "";
            request.setAttribute(VM_RULE_SET_NAME, name);
            String descr = m_curRuleSet.getRuleSetDescription();
            if (descr == null) descr = "";
            request.setAttribute(VM_RULE_SET_DESCR, descr);
            
            Timestamp startDate = m_curRuleSet.getRuleSetStartDate();
            // A missing date defaults to the current time, so the page always receives a value.
            if (startDate == null) startDate = new java.sql.Timestamp(System.currentTimeMillis());
            request.setAttribute("StartDate", startDate);
            Timestamp endDate = m_curRuleSet.getRuleSetEndDate();
            if (endDate == null) endDate = new java.sql.Timestamp(System.currentTimeMillis());
            request.setAttribute("EndDate", endDate);
            
            ArrayList ruleItems = m_curRuleSet.getValues();
            if (ruleItems == null) ruleItems = new ArrayList();
            request.setAttribute("ruleItems", ruleItems);

        }
        else {
            request.setAttribute(VM_RULE_SET_NAME, "");
            request.setAttribute(VM_RULE_SET_DESCR, "");
        }
        
        // The tabName is passed through from the JSP, encoded as HTML text.
        request.setAttribute(VM_TABNAME,escapeHtml(request.getParameter("tabName")));
    }
    
    /**
     * Encodes the HTML special characters of a plain text value.
     */
    private static String escapeHtml(String value) {
        // Null passes through unchanged. Only the five characters below are replaced, e.g. a<b
        // becomes a&lt;b.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Does nothing.
     */
    private void cancelChanges() {
    }
    
    com.selnolia.api.apps.visualModeler.IBizProdRuleSet m_curRuleSet = null;
}
