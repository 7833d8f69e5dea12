package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrdersAPI{
    private static final Logger log = LogManager.getLogger(OrdersAPI.class);

	public static IOrderFactory getFactory(){
		return (IOrderFactory) CommerceAPI.getFactory(2);
	}

	public static synchronized IOrderStateMachine getOrderStateMachine(){
		// Once a lookup succeeds, m_osm is returned to later callers while the same storefront
		// partner is current.
		// A failed lookup is logged as an error and leaves m_osm null, so null is returned
		// and the next call tries again.
		try {
			Object partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
			if (m_osm!=null && Objects.equals(partnerKey, m_osmPartnerKey)) return m_osm;
			m_osm = null;
			IStateMachineFactory smf = (IStateMachineFactory)OMWrapper.getObject(IStateMachineFactory.class);
			// the state machine is looked up for the current storefront's partner
			m_osm = (IOrderStateMachine)smf.getStateMachine("EnterpriseOrderStateMachine", StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
			m_osmPartnerKey = partnerKey;
		}
		catch (Exception e) { log.error("Order state machine lookup failed", e); }
		return m_osm;
	}
  	private static IOrderStateMachine m_osm = null;
  	private static Object m_osmPartnerKey = null;
}
