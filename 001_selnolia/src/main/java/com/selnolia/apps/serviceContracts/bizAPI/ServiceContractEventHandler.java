/*
 * Base for service-contract event consumers. Subclasses implement handleEvent and share a
 * localized message bundle, and errors go to an error-level log that carries the stack trace only
 * when an exception is passed in.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class ServiceContractEventHandler implements EventConsumer {
	
	private static final Logger log = LogManager.getLogger(ServiceContractEventHandler.class);
	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
	
	abstract public boolean handleEvent(SelnoliaEvent event);
	
	protected void handleErrorCondition(String message) {
		handleErrorCondition(message, null);
	}
	
	/**
	 * Errors are only logged and never rethrown, so the subclass alone decides what handleEvent
	 * returns.
	 */
	protected void handleErrorCondition(String message, Exception source) {
		if(source == null) {
			log.error(message);
		} else {
			log.error(message, source);
		}
	}
	
}
