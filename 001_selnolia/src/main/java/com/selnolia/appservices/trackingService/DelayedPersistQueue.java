package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.ITrackingEvent;
import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.Digester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This singleton class will maintain a list in maps. 
 * Each list will contain all tracking events that are related via a user session.
 * Thus sessionid0 ==> List0 (containing all events related to session 0)
 * 		sessionid1 ==> List1 ...
 * 
 * Additionally a list will be maintained that will contain the order of events (session) 
 * in which they came in. This will facilitate correct ordering of events during cleanup.
 */
public class DelayedPersistQueue {
	/**
	 * sessionList holds each session id once, in order of its first event, and the map holds that
	 * session's events; eventCount is the total over all lists.
	 */
	private HashMap<String, List<ITrackingEvent>> sessionEventListMap;
	private ArrayList<String> sessionList;
	private static DelayedPersistQueue instance;
	private long eventCount;
	
	private Digester sessionDigester = null;	
	private int MAX_SESSION = -1;
	private int MAX_EVENT_PER_SESSION = -1;
	
	private static Logger log = LogManager.getLogger(
			DelayedPersistQueue.class);
	
	 private DelayedPersistQueue(){
		sessionEventListMap = new HashMap<String, List<ITrackingEvent>>();		
		sessionList = new ArrayList<String>();
		eventCount = 0;
		sessionDigester = CryptoFactory.getInstance().findDigester("DefaultDigester");
	}
	
	public static DelayedPersistQueue getInstance(){
		synchronized (DelayedPersistQueue.class) {
			if(instance == null)
				instance = new DelayedPersistQueue();
		}
		return instance;
	}
	
	/**
     * 
     * Adds the tracking event to the queue depending on its session id
     * 
     * @param event
     */
	public synchronized void addToTrackingList(ITrackingEvent event) {
		if(log.isDebugEnabled())
			log.debug("START:addToTrackingList()");
		
		String sessionId = event.getSessionId();

		// Events with a null or empty session id are dropped, not queued.
		if(sessionId != null && sessionId.length() > 0){
			// A known id appends to its list and keeps the session's original position in the
			// order.
			if(sessionList.contains(sessionId)) {
				addToExistingSessionList(event);
				if(log.isDebugEnabled())
					log.debug("This is an existing session. Event added in existing queue.");
			}
			else {
				addToNewSessionList(event);
				if(log.isDebugEnabled())
					log.debug("This is a new session. Event added in new queue.");
			}
		}
		else {
			log.warn("Event contains invalid (null or empty) session id. Thus event not added to queue");
		}
		
		if(log.isDebugEnabled())
			log.debug("END:addToTrackingList()");
		
	}

	/**
	 * remove the oldest events (of a session) and return it
	 */
	public synchronized ArrayList removeOldestSessionEvents() {
		// The queue must hold at least one session; on an empty queue get(0) throws
		// IndexOutOfBoundsException.
		return removeEventList(sessionList.get(0));
	}

	/**
	 * remove the oldest event and return it
	 * @return the oldest event, or null if there is none
	 */
	public synchronized ITrackingEvent removeOldestEvent() {
		if(log.isDebugEnabled())
			log.debug("START: removeOldestEvent()");
		
		ITrackingEvent retEvent = null;
		
		// Returns null on an empty queue instead of throwing.
		String oldestSession = (sessionList.size() > 0 ? sessionList.get(0) : null);
	    
		if(oldestSession == null) {
		    log.error("Error: session list is empty");
		} 
		else {
			ArrayList eventList = (ArrayList) sessionEventListMap.get(oldestSession);
		    if(eventList != null && eventList.size() > 0) {
		    	retEvent = (ITrackingEvent) eventList.remove(0);
		    	updateEventCount(-1);
		        // A session whose last event is taken leaves both the map and the order list, so
		        // the next call moves on to the next session.
		        if(eventList.size() == 0) {
		        	removeEventList(oldestSession);
		        }
		    }
		    else {
		    	// A session with no events is dropped from the order so later calls are not stuck
		    	// on it; this call returns null.
		    	log.warn("session list contains a session for which there is no event");
		    	sessionList.remove(0);
		    }
		}
		
		if(log.isDebugEnabled())
			log.debug("END: removeOldestEvent()");
		return retEvent;
	}

	/**
	 * remove all event based on the specified session id; (thus remove all events of one session)
	 */
	public synchronized ArrayList removeEventList(String sessionId) {
		if(log.isDebugEnabled())
			log.debug("START: removeEventList()");
		
		ArrayList retList = null;
		
		if(sessionId == null || sessionId.length() == 0) {
		    log.warn("Invalid session id:" + sessionId + ". Thus returning null.");
		} 
		else {
		       // Unknown ids return null and change nothing.
		       if(sessionList.contains(sessionId)) {
				    try {
				    	retList = (ArrayList) sessionEventListMap.remove(sessionId);
						sessionList.remove(sessionId);
							// Keeps eventCount equal to the events still held; e.g. removing a
							// 3-event session from 10 leaves 7.
							if(retList != null)
								updateEventCount(-1*retList.size());
				    }
				    catch(Exception e){
				        e.printStackTrace();
				    }
				}
		       else {
		    	   if(log.isDebugEnabled()){
		    		   // Only the digest of the session id is written to the log.
		    		   log.debug("User Activity Events for this session:" 
		    				   + sessionDigester.computeDigest(sessionId) + " don't exist");
		    	   }
		       }
		}
		
		if(log.isDebugEnabled()){
			log.debug("Total events removed=" +(retList != null ? retList.size() : 0));
			log.debug("END: removeEventList()");
		}
		
		return retList;
	}

	/**
	 * Adds tracking event in existing session's list
	 * 
	 * @param event
	 */
	private void addToExistingSessionList(ITrackingEvent event){

		if(log.isDebugEnabled())
			log.debug("START:addToExistingSessionList()");
		
		String sessionId = event.getSessionId();
		List<ITrackingEvent> eventList = sessionEventListMap.get(sessionId);
		if(eventList == null){
			log.error("Event list of an existing session in DelayedPersistQueue should not be null");
			eventList = new ArrayList<ITrackingEvent>();
		}
		
		eventList.add(event);
		updateEventCount(1);

		if(log.isDebugEnabled())
			log.debug("END:addToExistingSessionList()");
	}

	/**
	 * Adds tracking event in a new session's list
	 * 
	 * @param event
	 */
	private void addToNewSessionList(ITrackingEvent event){
		if(log.isDebugEnabled())
			log.debug("START:addToNewSessionList()");
		
		List<ITrackingEvent> eventList = new ArrayList<ITrackingEvent>();
		String sessionId = event.getSessionId();
		eventList.add(event);
		// The new session goes to the end of the order list, making it the newest.
		sessionList.add(sessionId);
		sessionEventListMap.put(sessionId, eventList);
		updateEventCount(1);

		if(log.isDebugEnabled())
			log.debug("END:addToNewSessionList()");
	}

	/** change user id of all the previous events of this session
	 * 
	 * @param sessionId
	 * @param userKey
	 */
	public synchronized void changeUserIdentity(String sessionId, Long userKey) {
		if(log.isDebugEnabled())
			log.debug("START: changeUserIdentity()");
		
		try {
			ArrayList eventList = (ArrayList)sessionEventListMap.get(sessionId);
	        
	        // A session with no events is also cleared from the order list and nothing is changed.
	        if(eventList == null || eventList.size() == 0){
	        	log.info("Event list for session " + sessionDigester.computeDigest(sessionId) + " is null or empty");
				removeEventList(sessionId);
				return;
	        }
	        
			// Only events still held are changed; events already removed keep their old user key.
			for(int i = 0; i < eventList.size(); i++){
				ITrackingEvent event = (ITrackingEvent) eventList.get(i);
				event.setUserKey(userKey);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(log.isDebugEnabled())
			log.debug("END: changeUserIdentity()");
		
	}

	/**
	 * get # of sessions in the queue
	 * @return number of sessions
	 */
	public synchronized int getSessionCount() {
		return sessionList.size();
	}

	/**
	 * get total number of events currently held in the queue
	 * @return number of events
	 */
	private synchronized long getTotalEventCount() {
		return eventCount;
	}
	
	/** update the counter that holds the total event count
	 * based on the count that just got processed
	 * @param number
	 */
	private void updateEventCount(long number) {
		// All callers hold the instance lock, which keeps the counter consistent with the lists.
		eventCount += number;
		if(log.isDebugEnabled())
			log.debug("Current event count=" + eventCount);
	}

	/** this method decides if the log/storage has crossed the max-limit 
	 * MAX_SESSION * MAX_EVENT_PER_SESSION
	 * @return true if the limit is set and reached
	 */
	public boolean hasReachedStorageLimit() {
		// A negative value in either limit (the -1 default) disables the check. The limit is on
		// total events across sessions: with 100 sessions and 50 per session, true once 5000 or
		// more events are held, however they are spread.
		if(MAX_SESSION < 0 || MAX_EVENT_PER_SESSION < 0)
			return false;
		else
			return (MAX_SESSION * MAX_EVENT_PER_SESSION <= getTotalEventCount());		
	}
	
	/**
	 * Returns the maximum number of sessions allowed
	 * @return
	 */
	protected int getMaxSession(){
		return MAX_SESSION;
	}
	
	/**
	 * Sets the maximum number of sessions allowed
	 * for tracking
	 * @param value
	 */
	public void setMaxSession(int value){
		MAX_SESSION = value;
	}
	
	/**
	 * returns the maximum number of events allowed per session
	 * @return
	 */
	protected int getMaxEventPerSession(){
		return MAX_EVENT_PER_SESSION;
	}
	
	/**
	 * set the maximum number of events allowed per session
	 * for tracking
	 * @param value
	 */
	public void setMaxEventPerSession(int value){
		MAX_EVENT_PER_SESSION = value;
	}
}
