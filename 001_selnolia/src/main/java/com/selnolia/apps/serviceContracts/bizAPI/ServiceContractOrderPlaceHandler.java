package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.eventbus.SelnoliaEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the service contracts of a placed order: one per order line with a service-contractible
 * item (ServiceContractFromOrderHelper.createServiceContracts). It always returns true, and
 * problems are only logged.
 */
public class ServiceContractOrderPlaceHandler extends ServiceContractEventHandler implements EventConsumer {

  private static final Logger log = LogManager.getLogger(ServiceContractOrderPlaceHandler.class);

  public boolean handleEvent(SelnoliaEvent event) {
    if (!(event instanceof InputPerformedEvent) || !(((InputPerformedEvent) event).getObject() instanceof IOrder)) {
      handleErrorCondition("Service contracts are created from order events only");
      return true;
    }
    IOrder order = (IOrder) ((InputPerformedEvent) event).getObject();
    try {
      ServiceContractAPI.getServiceContractFromOrderHelper(order).createServiceContracts();
    } catch (Exception e) {
      handleErrorCondition(e.getMessage(), e);
    }
    return true;
  }
}
