/*
 * Event-bus consumer that forwards application tracking events to the tracking service obtained
 * from TrackingServiceFactory, and logs each event's type and its EVENT_DATA object at debug
 * level.
 */
package com.selnolia.reference.apps.mktAnalytics.logging;

import com.selnolia.api.apps.mktAnalytics.logging.IApplicationTrackingEvent;
import com.selnolia.api.appservices.trackingService.ITrackingService;
import com.selnolia.api.appservices.trackingService.TrackingServiceFactory;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationTrackingEventHandler implements EventConsumer {
	public boolean handleEvent(SelnoliaEvent event) {
    	// Events of any other type are logged as errors and not published; the method still
    	// returns true, as it does on every path.
    	if (!(event instanceof IApplicationTrackingEvent)) {
    		log.error("ApplicationTrackingEventHandler provided an event that is not an IApplicationTrackingEvent: " + event);
    		return true;
    	}
    	IApplicationTrackingEvent trackingEvent = (IApplicationTrackingEvent)event;
	
		ITrackingService trackingService = TrackingServiceFactory.getService();
			
		trackingService.publishTrackingEvent(trackingEvent);
		// The guard keeps the string building and the EVENT_DATA lookup from running when debug
		// logging is off.
		if (log.isDebugEnabled()) {
			log.debug("ApplicationTrackingEventHandler logged event type [" + trackingEvent.getEventType() + "] with data [" 
					+ trackingEvent.getTrackingEventDataObject("EVENT_DATA") + "]");
		}

    	return true;
	}
	
	private static final Logger log = LogManager.getLogger(ApplicationTrackingEventHandler.class);
}
