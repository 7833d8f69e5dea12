/*
 * Drives order line statuses with a state machine built from a DOM document, reading and writing
 * the status on line item beans. The first start state found at construction is used for new
 * lines. Each status change also marks the matching OrderLineItem dirty. Any state code this
 * machine does not define is handed to the order state machine for input lookup and validation.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.stateMachine.StateMachine;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IRdOrderLineItem;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class OrderLineStateMachine extends StateMachine implements IOrderLineStateMachine {

    // Log4j  logging object
    private static final Logger log = LogManager.getLogger(OrderLineStateMachine.class);
    protected ResourceBundle OrdersBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");
    protected IState startState=null;
    protected Long startStateId=new Long(-1);
    /**
     * Creates a new instance of OrderLineStateMachine
     */
    public OrderLineStateMachine(Document doc) throws StateMachineLoadException {
        super(doc);
        findStartState();
    }
    
    
    public Long getObjectState(Object obj) {
        IRdOrderLineItem oBean=(IRdOrderLineItem)obj;
        return oBean.getOrderLineStatus();
    }
        
    /**
     * Returns null when the status lookup throws ICCException. A null status is not caught and
     * throws NullPointerException.
     */
    public String getObjectStateName(Object obj) {
        try {
            Long status=getObjectState(obj);
            return AppsLookupHelper.getOrderStatusForCode(status.intValue());
        } catch (ICCException e) {
            log.debug("Exception - "+e);
            return null;
        }
    }
    
    /**
     * Takes the first start state in the list; if there is none, construction fails with
     * IndexOutOfBoundsException.
     */
    private void findStartState(){
        ArrayList startStates = getStartStates();
        startState = (IState) startStates.get(0);
        startStateId = startState.getStateId();       
    }
    
    /**
     * Sets the status and updater on the bean, then wraps it as an OrderLineItem and marks that
     * wrapper dirty, so the change is flagged as a modification.
     */
    private void setNewStateAndUpdatedByAndDirty(IAccOrderLineItem olib, Long new_state, Long userKey) throws ICCException{
        olib.setOrderLineStatus(new_state);        
        olib.setUpdatedBy(userKey);
        OrderLineItem oli=(OrderLineItem)OMWrapper.getObject(OrderLineItem.class, olib);
        oli.setDirty(true);
    }
    
    public void setGivenState(Long new_state, IAccOrderLineItem olib, Long userKey) throws ICCException {
        setNewStateAndUpdatedByAndDirty(olib,new_state,userKey);        
    }
    
    /**
     * Uses the id of the start state found at construction.
     */
    public void setInitialState(IAccOrderLineItem olib, Long userKey) throws ICCException {
        Long sId=startState.getStateId();
        setNewStateAndUpdatedByAndDirty(olib,sId,userKey);
    }
    
    /**
     * Returns the input for a state and input code, or null when there is none; that case is only
     * logged at debug level with the looked-up names. Codes that are not line states go to the
     * order state machine.
     */
    public IInput getInput(Long stateCode, Long input) {
        IInput inp = null;
        IState lineState = getState(stateCode);
        if (lineState == null){
            // Not a line state, so delegate to the order state machine
            IOrderStateMachine osm=OrdersAPI.getOrderStateMachine();
            osm.getState(stateCode);
        
            inp = osm.getInput(stateCode, input);
            if(inp==null) {
                try {
                    String oInput=AppsLookupHelper.getOrderInputForCode(input.intValue());
                    String oState = AppsLookupHelper.getOrderStatusForCode(stateCode.intValue());
                    log.debug("Invalid Input " + input + "(" + oInput + ") for State " + stateCode + "(" + oState + ")");
                } catch(ICCException e) {
                    log.debug(e.getMessage());
                }
            }
        }
        else {
            inp=super.getInput(stateCode, input);
            if(inp==null) {
                try {
                    String orderInput=AppsLookupHelper.getOrderInputForCode(input.intValue());
                    String orderState = AppsLookupHelper.getOrderStatusForCode(stateCode.intValue());
                    log.debug("Invalid Input " + input + "(" + orderInput + ") for State " + stateCode + "(" + orderState + ")");
                } catch(ICCException e) {
                    log.debug(e.getMessage());
                }
            }
        }
        
        return inp;
    }
    
    /**
     * Follows the same delegation rule as getInput: a code with no line state is validated by the
     * order state machine.
     */
    public boolean isValidInput(Long stateCode, Long input) {
        boolean valid=false;
        IState state = getState(stateCode);
        if (state != null){
            valid = super.isValidInput(stateCode, input);
        }
        else {
            valid=OrdersAPI.getOrderStateMachine().isValidInput(stateCode, input);
        }
        return valid;
    }
}
