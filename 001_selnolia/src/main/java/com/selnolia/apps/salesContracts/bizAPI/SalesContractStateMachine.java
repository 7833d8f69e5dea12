/*
 * Reads a sales contract's status for the generic state machine, which is built from the given DOM
 * Document. The status is the Long held in the contract's data bean. Its display name comes from
 * the SalesContractStatus lookup, and the start state is the first one the base class reports.
 */
package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractStateMachine;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.stateMachine.StateMachine;
import com.selnolia.bean.simple.IRdSalesContract;
import com.selnolia.bean.simple.SalesContractBean;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This is the concrete implementation of IStateMachine
 * for the sales contracts.
 */

public class SalesContractStateMachine
    extends StateMachine implements ISalesContractStateMachine
     {


    public SalesContractStateMachine(Document stateMachineDef)
        throws StateMachineLoadException
    {
        super(stateMachineDef);
    }

    public Long getObjectState(Object obj) {
        ISalesContract scBizObj = (SalesContract)obj;
        IRdSalesContract scBean = (SalesContractBean) scBizObj.getDataBean();

        return scBean.getSalesContractStatus();
    }


    public String getObjectStateName(Object obj)  {
        try
        {
            Long state = getObjectState(obj);
            // Converts the Long status to int for the lookup. On ICCException the error is logged
            // and null is returned instead of being rethrown.
            return AppsLookupHelper.getLookupDescription(
                            "SalesContractStatus",
                            state.intValue()
                            );
        }
        catch (ICCException e)
        {
            log.error("Exception - " + e);
            return null;
        }
    }

    /**
     * Returns the id of the first start state.
     */
    public Long getStartState( )
    {
        ArrayList startStates = getStartStates();
        // Takes index 0, so at least one start state must be defined; an empty list makes
        // ArrayList.get throw IndexOutOfBoundsException.
        IState startState = (IState)startStates.get(0);
        return startState.getStateId();
    }

    private static final Logger log = LogManager.getLogger(SalesContractStateMachine.class);
}
