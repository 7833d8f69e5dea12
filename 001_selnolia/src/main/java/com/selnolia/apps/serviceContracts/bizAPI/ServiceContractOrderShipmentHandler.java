/*
 * Handles a state-machine input event on an order and hands the shipment update stored under the
 * "shipmentBean" key of the event's hashtable to the service contract helper. The helper then
 * updates contracts on the shipped lines. An event is logged through the inherited error routine
 * and dropped if it is not an InputPerformedEvent, does not carry an IOrder, or has no hashtable.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.serviceContracts.IServiceContractFromOrderHelper;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IAccOrderShipmentUpdate;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractOrderShipmentHandler extends ServiceContractEventHandler implements EventConsumer {
	
	private static final Logger log = LogManager.getLogger(ServiceContractOrderShipmentHandler.class);
	/**
	 * This field hides the base class's bundle, and code in this class reads this one. Both load
	 * the same bundle name.
	 */
	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
	
	/**
	 * @see EventConsumer#handleEvent(SelnoliaEvent)
	 */
	public boolean handleEvent(SelnoliaEvent event) {
		// Returns true on every path, so failures reach only the log.
		boolean returnVal = true;
		if(!(event instanceof InputPerformedEvent)) {
			handleErrorCondition(bundle.getString("scoshReceivedNonInputPerformedEvent"));
			return returnVal;
		}
		InputPerformedEvent ipe = (InputPerformedEvent)event;
		if(!(ipe.getObject() instanceof IOrder)) {
			handleErrorCondition(bundle.getString("scoshReceivedNoOrder"));
			return returnVal;
		}
		IOrder order = (IOrder)ipe.getObject();
		Hashtable ht = ipe.getHT();
		if(ht == null) {
			handleErrorCondition(bundle.getString("scoshReceivedNoHT"));
			return returnVal;
		}
		IAccOrderShipmentUpdate osu = (IAccOrderShipmentUpdate)ht.get("shipmentBean");
		if(osu == null) {
			// A missing shipment update is expected when the order started in the "Partially Shipped" state,
			// so no error is reported in that case.
			int startingState = ipe.getState().getStateId().intValue();
			if(startingState == 100) {
				log.info("handleEvent returning immediately because no OrderShipmentUpdate provided and starting OSM " +
				         "state was \"Partially Shipped\" (this is not an error).");
				return returnVal;
			}
			// if we started anywhere else, it's an error condition
			handleErrorCondition(bundle.getString("scoshReceivedNoOSUB"));
			return returnVal;
		}
		try {
			IServiceContractFromOrderHelper helper = ServiceContractAPI.getServiceContractFromOrderHelper(order);
			helper.processOrderShipmentUpdate(osu);
		} catch (Exception e) {
			handleErrorCondition(e.getMessage(), e);
		}
		return returnVal;
	}
	
}
