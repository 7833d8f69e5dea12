/*
 * Builds the page that shows every item rule that fires for a selected item, in a chosen order,
 * after optionally saving priority and sequence edits and deletions posted from that page. execute
 * reads entityId, loads the item into the item field, and runs doSave first when op is "0". It
 * then runs cycle detection on the item's model. If cycles are found, only the conflicts go to the
 * request. Otherwise it collects the rules in scope and the item rules, recursing into subassembly
 * models, then builds rule and item-path maps, fills in missing priorities, sorts, and publishes
 * the results. The JSP is rendered in both cases.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresModel;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.CycleDetection;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the conditions under which all the rules for the selected
 * item are fired.  
 *
 */
public class FiringSequenceController extends ForwardController{

    private static final Logger log = LogManager.getLogger(FiringSequenceController.class);
    //alias of log
    private static final Logger logRef;

    static {
        logRef = log;
    }

    //alias of log
    private static final Logger logRef2;

    static {
        logRef2 = log;
    }
    /**
     * Sort key read through the controller passed to CompareItems; execute resets it on each
     * request, to sortType when present and to "priority" otherwise.
     */
    String sortBy = "priority";
    private IBizItem item = null;
    private IPresModel model = null;
    /**
     * Filled by addItemRules across all its recursive calls; it holds the rules of the item and of
     * every subassembly root reached from it.
     */
    private ArrayList itemRules = new ArrayList();
    private ArrayList newItemRules = new ArrayList();
    private ArrayList rulesInScope = null;
    /**
     * Item rule id to sequence number, parsed lazily from the itemRuleSequence parameter; it stays
     * null when that parameter is absent or empty.
     */
    private Hashtable irSeq = null;

    public void execute() throws ControllerException, ICCException, IOException {
        
        log.info("entering controller");
        String entityType = request.getParameter("entityType");
        Long entityId = getEntityId();
        // Must run before setRulesInScope, which reads the item field set here.
        setItem(entityType, entityId);
        String op = request.getParameter("op");
        // Saving runs before anything is read, so the page shows the edits and deletions just
        // posted.
        if (op != null && op.equals("0")) {
            doSave(entityType, entityId);
        }
        IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, entityId);

        //detect whether the item and all its rules in the selected model 
        //comprise a cycle or not 
        
        IBizModel m = (IBizModel)item.getModel();
        CycleDetection cycledetection = new CycleDetection();
        ArrayList errors = cycledetection.detectCycle(m);
        // A non-null list means conflicts; the rule data is then skipped entirely and only the
        // conflicts reach the JSP.
        if(errors != null) {
        	
        	request.setAttribute(BlankWhiteController.CYCLECONFLICTS, errors);
        } else {

	        setRulesInScope();
	        addItemRules(item);
	
	        // Keyed by each in-scope rule's key; the loop below adds an entry under an item rule's
	        // rule id when nothing is stored under that id yet.
	        HashMap ruleMap = buildRuleDefMap();
	        HashMap itemLocMap = buildItemLocationMap();
	        request.setAttribute("itemLocations", itemLocMap);
	
	        //set the priority if it's not assigned
	        log.info("munging priority");
	        Iterator itr = itemRules.iterator();
	        // Walks backwards, so newItemRules starts in reverse; Collections.sort is stable, so
	        // rules that compare equal keep this reversed order.
	        for(int ii = itemRules.size()-1; ii >= 0; ii--) {
	            IBizItemRule ipir = (IBizItemRule)itemRules.get(ii);
	            Long ruleId = ipir.getRuleId();
	            if (ruleMap.get(ruleId) == null){
	                ruleMap.put(ruleId, ipir.getRule());
	            }
	            // A missing priority is replaced by the default and saved at once, so the sort
	            // below never sees a null priority.
	            if (ipir.getRulePriority() == null) {
	                ipir.setRulePriority(VMConstants.DEFAULT_PRIORITY);
	                ipir.update();
	            }
	            newItemRules.add(ipir);
	        }
	        
	        log.info("sorting item rules");
	        String sortType = request.getParameter("sortType");
	        if (sortType != null && !sortType.equals("")) {
	            this.sortBy = sortType;
	        } else {
	            this.sortBy = "priority";
	        }
	        // CompareItems receives this controller, which gives it access to the sortBy value set
	        // just above.
	        Collections.sort(newItemRules, new CompareItems(this));
	
	        log.info("sorting again");
	        
	        log.info("setting request attributes");
	        request.setAttribute("ruleMap", ruleMap);
	        request.setAttribute("rulesInScope", rulesInScope);
	        request.setAttribute("itemRules", newItemRules);
	        request.setAttribute("sortBy", sortBy);
        }
        log.info("leaving controller");        
        callJSP();
    }

    /**
     * A missing or non-numeric entityId raises NumberFormatException, which is rethrown as
     * ICCException.
     */
    private Long getEntityId() throws ICCException {
        String entityId = request.getParameter("entityId");
        try{
            return new Long(entityId);
        }catch(NumberFormatException e){
            throw new ICCException(e);
        }
    }

    /**
     * Leaves rulesInScope null when no item was loaded; buildRuleDefMap then returns an empty map.
     */
    private void setRulesInScope() throws ICCException {
        if(item != null) {
            rulesInScope = item.getRulesInScope();
        }
    }

    private HashMap buildRuleDefMap(){
        HashMap map = new HashMap();
        if( this.rulesInScope != null ){
            for (int i = 0; i < rulesInScope.size() ; i++ ){
                IBizRule aRule = (IBizRule)rulesInScope.get(i);
                map.put(aRule.getRuleKey(), aRule);
            }
        }
        return map;
    }

    /**
     * Maps each distinct item id among the collected item rules to its dotted path; when an item
     * cannot be loaded, the error is logged and that id is left out.
     */
    private HashMap buildItemLocationMap(){
        HashMap itemMap = new HashMap();
        for(int i = 0; i < this.itemRules.size(); i++ ){
            IBizItemRule itemRule = (IBizItemRule)itemRules.get(i);
            if( itemMap.get(itemRule.getItemId()) == null ){
                IBizItem parent=null;
                try{
                    parent= (IBizItem)OMWrapper.getObject(IBizItem.class, itemRule.getItemId());
                    itemMap.put(itemRule.getItemId(), getItemPath(itemMap, parent));
                }catch(ICCException ex){
                    log.error(ex.getMessage(), ex);
                }
            }
        }
        return itemMap;
    }   
    
    /**
     * Builds the path recursively, caching every ancestor's path in the same map so that later
     * lookups stop early; a parent id of -1 ends the recursion. Example: root "Car" with child
     * "Engine" and grandchild "Piston" gives "Car.Engine.Piston". If a parent fails to load, only
     * the item's own name is returned.
     */
    private String getItemPath(HashMap map, IBizItem item){
        String parentPath = (String)map.get(item.getParentId());
        if( parentPath == null ){
            if (item.getParentId().longValue() == -1){
                return item.getItemName();
            }
            IBizItem parent=null;
            try{
                parent= (IBizItem)OMWrapper.getObject(IBizItem.class, item.getParentId());
                parentPath= getItemPath(map, parent);
                map.put(parent.getId(), parentPath);
            }catch(ICCException ex){
                log.error(ex.getMessage(), ex);
                return item.getItemName();
            }
        }
        String itemPath = parentPath + "." + item.getItemName();
        return itemPath;
    }

    private void setItemRules() throws ICCException{
        if( this.item != null ){
            addItemRules( item );
        }
    }

    private void setItem(String entityType, Long entityId) throws ICCException {
        if(validateEntityType(entityType)) {
            item = (IBizItem)OMWrapper.getObject(IBizItem.class, entityId);
        }
    }

    /**
     * Edits run before deletions, so an id in both lists is updated first and then deleted.
     */
    private void doSave(String entityType, Long parentId) throws ICCException {
        editExistingItemRules();
        removeExistingItemRules();
    }
    
    /**
     * Expects "ruleId;seq" pairs separated by commas, e.g. "12;3,15;1" gives {12=3, 15=1}; a pair
     * without exactly two parts, or a non-numeric part, throws ICCException.
     */
    private void buildItemRuleSequence() throws ICCException{
        String itemRuleSequence = request.getParameter("itemRuleSequence");
        if (itemRuleSequence != null && itemRuleSequence.length() > 0) {
            StringTokenizer stk = new StringTokenizer(itemRuleSequence, ",");
            String token = null;
            StringTokenizer stk1 = null;
            irSeq = new Hashtable(stk.countTokens());
            while (stk.hasMoreTokens()) {
                token = stk.nextToken();
                stk1 = new StringTokenizer(token, ";"); 
                if (stk1.countTokens() != 2) {
                    throw new ICCException();
                }
                try{
                    irSeq.put(new Long(stk1.nextToken()), new Long(stk1.nextToken()));
                }catch(NumberFormatException e){
                    throw new ICCException(e);
                }
            }
        } 
    }
    
    private Long getItemRuleSequence(Long idx) throws ICCException{
        // The parse is attempted again on each call while irSeq is null; without the parameter
        // every lookup returns null.
        if (irSeq == null) buildItemRuleSequence();
        return irSeq == null ? null : (Long)irSeq.get(idx);
    }

    
    private void editItemRule(Long itemRuleId) throws ICCException{
        IBizItemRule ir = null;
        String irId = itemRuleId.toString();
        // The priority parameter name embeds the id, e.g. id 42 reads
        // "existingItemRule42Priority".
        String priority = 
                request.getParameter("existingItemRule" + 
                                     irId + "Priority");
        priority = priority.trim();
        try{
            ir = (IBizItemRule)OMWrapper.getObject(IBizItemRule.class, itemRuleId);
            // Sets the sequence number posted for this id, or null when none was posted.
            ir.setSequenceNo(this.getItemRuleSequence(itemRuleId));
        }catch(NumberFormatException e){
            throw new ICCException(e);
        }
        ir.setRulePriority(new Long(priority));
        ir.update();
    }

    private void editExistingItemRules() throws ICCException{
        String editSequence = request.getParameter("editSequence");
        if (editSequence != null && editSequence.length()  > 0) {
            // Each id listed in editSequence is updated by editItemRule, in list order.
            ArrayList al = FormattingUtilities.cvtToLongArrayList(editSequence);
            int size = al.size();
            Long itemRuleId = null;
            for (int i = 0; i < size; i++) {
                itemRuleId = (Long)al.get(i);
                this.editItemRule(itemRuleId);                
            }
        }
    }

    private void removeExistingItemRules() throws ICCException{
        String deleteSequence = request.getParameter("deleteSequence");
        if (deleteSequence != null  && deleteSequence.length() > 0) {
            // Each id listed in deleteSequence is loaded and deleted.
            ArrayList al = FormattingUtilities.cvtToLongArrayList(deleteSequence);
            int size = al.size();
            Long itemRuleId = null;
            IBizItemRule ir = null;
            for (int i = 0; i < size; i++) {
                itemRuleId = (Long)al.get(i);
                ir = (IBizItemRule)OMWrapper.getObject(IBizItemRule.class, itemRuleId);
                ir.delete();
            }
        }
    }

    private boolean validateEntityType(String entityType){
        return true;
    }
    
    protected void addItemRules(IBizItem item) throws ICCException {
        // Appends the item's own rules first, then descends into subassemblies.
        ArrayList allItemRules = item.getAllItemRulePerModel();
        if(allItemRules != null) {
        	itemRules.addAll(allItemRules);
        }
        
        IPresItem eachItem;
        Long itemType;
        ArrayList itemList = item.getItemsPerModel();
        
        for(Iterator itr1 = itemList.iterator(); itr1.hasNext();) {
            eachItem = (IPresItem)itr1.next(); 
            itemType = eachItem.getItemType();
            // Only items of types 5, 6 and 7 that carry a subassembly id are followed. The
            // subassembly's presentation model is loaded, and its root item is recursed into as a
            // business item.
            if(itemType.intValue() == 6 || itemType.intValue() == 7 || itemType.intValue() == 5) {
                Long subassemblyId = eachItem.getSubassemblyId();
                if(subassemblyId != null) {
                    // The model field is overwritten at each level of the recursion and ends up
                    // holding the last model visited.
                    this.model = (IPresModel) OMWrapper.getObject(IPresModel.class, subassemblyId);
                    if(model != null) {
                        IPresItem itm = model.getRootItem();
                        IBizItem m_Item = (IBizItem) OMWrapper.getObject(IBizItem.class, itm.getItemId());
                        addItemRules(m_Item);
                    }
                }
            }
        }
    }


}
