package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.ITrackingEvent;
import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.Digester;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This singleton class will maintain a list of tracking events that are to be
 * actively persisted. There will another thread running that will actively
 * (immediately) persist the events available to it.
 * 
 */
public class ActivePersistQueue {
	private List<ITrackingEvent> eventList;
	private static ActivePersistQueue instance;

	private static final Logger log = LogManager.getLogger(ActivePersistQueue.class);
	private Digester sessionDigester = null;	
	
	 private ActivePersistQueue(){
		eventList = new ArrayList<ITrackingEvent>();
	}
	
	/**
	 * Lazy creation under the class lock, so concurrent first callers share one instance.
	 */
	public static ActivePersistQueue getInstance(){
		synchronized (ActivePersistQueue.class) {
			if(instance == null)
				instance = new ActivePersistQueue();
		}
		return instance;
	}

	/**
	 * Adds the
	 * events to the queue.
	 * 
	 * @param eventList
	 *            an ArrayList of event
	 */
	public void addToTrackingList(ArrayList eventList) {
		if(log.isDebugEnabled())
			log.debug("START: addToTrackingList(list)");
		
		int size = (eventList != null ? eventList.size() : 0);
		if(size == 0) 
			log.warn("Tryig to add a null or empty event list");
		for(int i = 0; i < size; i++) {
			// Always takes the head, so the caller's list is drained in order and is left empty
			// afterwards.
			addToTrackingList((ITrackingEvent) eventList.remove(0));
		}
		eventList = null;
		
		if(log.isDebugEnabled()){
			log.debug("Events added to active persist queue=" + size);
			log.debug("END: addToTrackingList(list)");
		}
	}

	/**
	 * Adds tracking event in the queue. Replaces the session id with its digest here itself.
	 * 
	 * @param event
	 */
	public void addToTrackingList(ITrackingEvent event) {
		synchronized (this) {
			// The digester is looked up on first use, under the same lock that guards the list.
			if(sessionDigester == null){
				sessionDigester = CryptoFactory.getInstance().findDigester("DefaultDigester"); 
			}
			// The session id is replaced by its digest before queuing, so queued events never
			// carry the raw id.
			event.setSessionId(sessionDigester.computeDigest(event.getSessionId()));
			eventList.add(event);
		}
	}
	
	/**
	 * this method returns the list of tracking events to actively persisted.
	 * 
	 * @return up to eventCount events, or null if the queue is empty
	 */
	public List<ITrackingEvent> getTrackingEventList(int eventCount) {
		if(log.isDebugEnabled()){
			log.debug("START:getTrackingEventList()");		
			log.debug(eventCount + " events requested");
		}
		
		List<ITrackingEvent> retList = null;
		synchronized (this) {
			// Returns null rather than an empty list when nothing is queued.
			if(eventList == null || eventList.size() == 0)
				retList = null;
			else {
				retList = new ArrayList<ITrackingEvent>();
				// Takes at most eventCount events from the head in arrival order; e.g. with 40
				// queued and 25 requested, 25 are returned and 15 stay.
				int maxSize = eventCount;
				if(eventList.size() < maxSize)
					maxSize = eventList.size();
				for(int i = 0; i < maxSize; i++)
					retList.add(eventList.remove(0));
			}
		}
		
		if(log.isDebugEnabled()){
			log.debug("# of events returned =" + (retList != null ? retList.size() : 0));		
			log.debug("END:getTrackingEventList()");			
		}
		
		return retList;
	}
	
	public synchronized boolean hasMoreEvents() {
		return eventList.size() > 0;
	}
}
