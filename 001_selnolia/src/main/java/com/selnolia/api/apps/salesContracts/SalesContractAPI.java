package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Sales Contract API Class.
 */
public class SalesContractAPI {

    /**
     * Cached in a static field together with the partner key it was loaded for; access is
     * synchronized and a caller from another storefront loads its own machine.
     */
    private static ISalesContractStateMachine m_scsm=null;
    private static Long m_scsmPartnerKey=null;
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
    public static synchronized ISalesContractStateMachine getSalesContractStateMachine() {

        // On any failure the error is logged with its stack trace and null is returned, so the
        // next call tries again.
        try {
            Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
            if(m_scsm!= null && Objects.equals(partnerKey, m_scsmPartnerKey)) {
                return m_scsm;
            }
            IStateMachineFactory smf = (IStateMachineFactory)OMWrapper.getObject(IStateMachineFactory.class);
            m_scsm =  (ISalesContractStateMachine)smf.getStateMachine("SalesContractStateMachine", partnerKey);
            m_scsmPartnerKey = partnerKey;
        } catch (Exception e) {
            log.error("Could not get the Sales Contract state machine", e);
            return null;
        }
        return m_scsm;
    }
}
