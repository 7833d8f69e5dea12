/*
 * Routes tracking events between two queues obtained through getInstance(). Events from logged-in
 * users go straight to the active persist queue. Anonymous events are held per session in the
 * delayed queue until a login, session expiry or shutdown moves them on; an identity switch only
 * rewrites their userKey. When the delayed queue is full, publishing an anonymous event first
 * moves its oldest event to the active queue. Shutdown drains every session, waits until the
 * active queue is empty, then stops the persist thread.
 */
package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.ITrackingEvent;
import com.selnolia.api.appservices.trackingService.ITrackingService;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrackingServiceImpl implements ITrackingService {

	private static Logger log = LogManager.getLogger(TrackingServiceImpl.class);

	private ActivePersistQueue activePersistQueue;

	private DelayedPersistQueue delayedPersistQueue;

	

	/**
	 * The queue limits are not set here; TrackingServiceInitHelper sets them on the
	 * DelayedPersistQueue.getInstance() object that init() also binds.
	 */
	public TrackingServiceImpl() {
		init();
	}

	public void handleExpiredSession(String sessionId) {
		if (log.isDebugEnabled())
			log.debug("START: handleExpiredSession");
		// Taking the list out of the delayed queue means each session's events are handed on once;
		// a null result means nothing is moved.
		ArrayList eventList = delayedPersistQueue.removeEventList(sessionId);
		if ((eventList != null) && (eventList.size() >= 0)) {
			activePersistQueue.addToTrackingList(eventList);
		}

		if (log.isDebugEnabled())
			log.debug("END: handleExpiredSession");
	}

	/**
	 * Switches the userKey of the delayed events recorded for this session.
	 */
	public void handleIdentitySwitch(String sessionId, Long userKey) {
		if (log.isDebugEnabled())
			log.debug("START: handleIdentitySwitch" + " userKey=" + userKey);
		delayedPersistQueue.changeUserIdentity(sessionId, userKey);
		if (log.isDebugEnabled())
			log.debug("END: handleIdentitySwitch" + " userKey=" + userKey);
	}

	/**
	 * This method is to be called after login
	 * 
	 * 1. Change the anonymous record present in the delayed Queue for this
	 * session to point to the current userKey. 2. Move all the events from the
	 * delayed Queue for this session to the active persistent queue to persist.
	 */
	public void handleUserLogin(String sessionId, Long userKey) {
		if (log.isDebugEnabled())
			log.debug("START: handleUserLogin()" + " userKey=" + userKey);

		// The userKey is rewritten while the events are still in the delayed queue, because once
		// removeEventList has taken them out, changeUserIdentity can no longer reach them.
		delayedPersistQueue.changeUserIdentity(sessionId, userKey);
		ArrayList eventList = delayedPersistQueue.removeEventList(sessionId);
		if ((eventList != null) && (eventList.size() >= 0)) {
			activePersistQueue.addToTrackingList(eventList);
		}
		if (log.isDebugEnabled())
			log.debug("END: handleUserLogin()" + " userKey=" + userKey);
	}

	public void publishTrackingEvent(ITrackingEvent trackingEvent) {

		if (log.isDebugEnabled()) {
			log.debug("START: publishTrackingEvent");
			log.debug("Tracking event data from caller:");
			log.debug("Timestamp: " + trackingEvent.getDateTime());
			log.debug("Event Type: " + trackingEvent.getEventType());
			log.debug("Store front key: " + trackingEvent.getStoreFrontKey());
			log
			        .debug("Event data: "
			                + trackingEvent
			                        .getTrackingEventData("EVENT_DATA"));
			log.debug("User Key: " + trackingEvent.getUserKey());
		}

		// Logged-in events skip the delayed queue entirely, so only anonymous events ever wait for
		// a login or an expiry.
		if (trackingEvent.getIsUserLoggedIn())
			activePersistQueue.addToTrackingList(trackingEvent);
		else {
			// The oldest event is forwarded to persistence rather than dropped, which makes room
			// before the new event is added.
			if (delayedPersistQueue.hasReachedStorageLimit()) {
				ITrackingEvent trckEvent1 = delayedPersistQueue.removeOldestEvent();
				if (trckEvent1 != null)
					activePersistQueue.addToTrackingList(trckEvent1);
			}

			delayedPersistQueue.addToTrackingList(trackingEvent);
		}
		if (log.isDebugEnabled())
			log.debug("END: publishTrackingEvent");
	}

	public void handleShutdown() {
		log.info("START: handleShutdown");
		// move everything pending into active queue
		while (delayedPersistQueue.getSessionCount() > 0) {
			// The loop ends only when getSessionCount() reaches zero, so each
			// removeOldestSessionEvents call must lower that count; null or empty lists are not
			// forwarded.
			ArrayList eventList = delayedPersistQueue.removeOldestSessionEvents();
			if (eventList != null && eventList.size() > 0) {
				activePersistQueue.addToTrackingList(eventList);
			}
		}

		// wait for complete persisting of all events
		while (activePersistQueue.hasMoreEvents()) {
			// Polls once per second with no timeout, so shutdown blocks until the persister has
			// drained the queue; an interrupt is printed and polling continues.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The thread is stopped only after the queue is empty, so no queued event is left behind
		// when it stops.
		ActivePersistThread.getInstance().shutdown();
		log.info("END: handleShutdown");
	}

	private void init() {		
		activePersistQueue = ActivePersistQueue.getInstance();
		delayedPersistQueue = DelayedPersistQueue.getInstance();
	}

}
