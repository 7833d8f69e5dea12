/*
 * Consumes a system-shutdown event by fetching the tracking service from its factory and calling
 * its handleShutdown method.
 */
package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.ITrackingService;
import com.selnolia.api.appservices.trackingService.TrackingServiceFactory;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will handle events of type system shutdown. 
 */
public class SystemShutdownEventHandler implements EventConsumer {
	private static final Logger log = LogManager.getLogger(SystemShutdownEventHandler.class);

	public boolean handleEvent(SelnoliaEvent event)
	{
		log.info("START: handleEvent");
		
		ITrackingService service = TrackingServiceFactory.getService();
		service.handleShutdown();
		
		log.info("END: handleEvent");
		// Returns true whatever handleShutdown did; an exception from it propagates instead of
		// returning.
		return true;
	}
}
