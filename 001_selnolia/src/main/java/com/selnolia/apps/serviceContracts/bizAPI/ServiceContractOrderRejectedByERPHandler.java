/*
 * Handles a state-machine input event for an order the ERP rejected, passing the order to the
 * service contract helper, which sends the rejection into each linked contract. An event is logged
 * and dropped if it is not an InputPerformedEvent, does not carry an IOrder, or has no hashtable.
 * Any exception from the helper is logged as well.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.serviceContracts.IServiceContractFromOrderHelper;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractOrderRejectedByERPHandler extends ServiceContractEventHandler implements EventConsumer {
	
	private static final Logger log = LogManager.getLogger(ServiceContractOrderRejectedByERPHandler.class);
	
	/**
	 * Returns true on every path, including dropped events and helper failures, so problems show
	 * only in the log. The hashtable must be present, but its contents are never read.
	 */
	public boolean handleEvent(SelnoliaEvent event) {
		boolean returnVal = true;
		if(!(event instanceof InputPerformedEvent)) {
			handleErrorCondition(bundle.getString("scorbehReceivedNonInputPerformedEvent"));
			return returnVal;
		}
		InputPerformedEvent ipe = (InputPerformedEvent)event;
		if(!(ipe.getObject() instanceof IOrder)) {
			handleErrorCondition(bundle.getString("scorbehReceivedNoOrder"));
			return returnVal;
		}
		IOrder order = (IOrder)ipe.getObject();
		Hashtable ht = ipe.getHT();
		if(ht == null) {
			handleErrorCondition(bundle.getString("scorbehReceivedNoHT"));
			return returnVal;
		}
		try {
			IServiceContractFromOrderHelper helper = ServiceContractAPI.getServiceContractFromOrderHelper(order);
			helper.processOrderRejectedByERPEvent();
		} catch (Exception e) {
			handleErrorCondition(e.getMessage(), e);
		}
		return returnVal;
	}
	
}
