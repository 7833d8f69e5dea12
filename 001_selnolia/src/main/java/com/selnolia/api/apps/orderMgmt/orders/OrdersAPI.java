package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrdersAPI{
    private static final Logger log = LogManager.getLogger(OrdersAPI.class);
    private static final Logger logger = log;

	public static IOrderFactory getFactory(){
		return (IOrderFactory) CommerceAPI.getFactory(2);
	}

	public static IOrderStateMachine getOrderStateMachine(){
		// Once a lookup succeeds, m_osm is returned to every later caller, whichever storefront is
		// current at that time.
		if (m_osm!=null) return m_osm;

		// A failed lookup is only logged at info level and leaves m_osm null, so null is returned
		// and the next call tries again.
		try {
			IStateMachineFactory smf = (IStateMachineFactory)OMWrapper.getObject(IStateMachineFactory.class);
			// the state machine is looked up for the current storefront's partner
			m_osm = (IOrderStateMachine)smf.getStateMachine("EnterpriseOrderStateMachine", StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
		}
		catch (Exception e) { logger.info(e.getMessage()); }
		return m_osm;
	}
  	private static IOrderStateMachine m_osm = null;
}
