package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Sales Contract API Class.
 */
public class SalesContractAPI {

    /**
     * Cached in a static field with no synchronization. The partner key of the storefront on the
     * first successful call decides the machine every later caller gets.
     */
    private static ISalesContractStateMachine m_scsm=null;
    private static final Logger log  = LogManager.getLogger(SalesContractAPI.class);

    /**
     * This method is the API to get the ISalesContractFactory
     */
    public static ISalesContractFactory getFactory() {
        return (ISalesContractFactory) CommerceAPI.getFactory(40);
    }

    /**
     * Returns the Sales Contract state machine.
     *
     * @return The Sales Contract State Machine
     */
    public static ISalesContractStateMachine getSalesContractStateMachine() {

        if(m_scsm!= null) {
            return m_scsm;
        }
        // On any failure only the message is logged, at info level, and null is returned. The
        // field stays null, so the next call tries again.
        try {
            IStateMachineFactory smf = (IStateMachineFactory)OMWrapper.getObject(IStateMachineFactory.class);
            m_scsm =  (ISalesContractStateMachine)smf.getStateMachine("SalesContractStateMachine", StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        return m_scsm;
    }
}
