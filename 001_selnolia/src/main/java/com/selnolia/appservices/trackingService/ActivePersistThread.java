/*
 * Runs one daemon thread that drains ActivePersistQueue in batches and hands each batch to every
 * registered IPersistor. getInstance creates the single thread, addPersistor registers targets,
 * start launches it, and shutdown sets a volatile flag that run checks between sleeps and batches.
 */
package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.IPersistor;
import com.selnolia.api.appservices.trackingService.ITrackingEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * this is a background thread that will run and actively persist tracking events
 * that are in the queue; events are removed from the head of the queue. 
 *
 */
public class ActivePersistThread extends Thread {

    private ActivePersistQueue activePersistQueue;
    private ArrayList<IPersistor> persistorList;
    private final long SLEEP_TIME = 5000; // 5 seconds
    private volatile boolean shouldEnd = false;
    private static ActivePersistThread instance = null;
    private static Logger log = LogManager.getLogger(
    		ActivePersistThread.class);
    
    private ActivePersistThread() {
        setDaemon(true);
        persistorList = new ArrayList<IPersistor>();
        activePersistQueue = ActivePersistQueue.getInstance();
    }
	
	public static synchronized ActivePersistThread getInstance(){
		if(instance == null)
			instance = new ActivePersistThread();
		return instance;
	}
	
	private int getPersistSize(){
		return 25;
	}
	
	public void run() {
	    while (!shouldEnd) {
	    	// While the queue is empty the loop sleeps 5 seconds per check, so a shutdown
	    	// requested during a sleep is seen only when the sleep ends.
	    	while(!shouldEnd && !activePersistQueue.hasMoreEvents()) {
	    		try {
	    			Thread.sleep(SLEEP_TIME);
	    		}
	    		catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
	        
	    	// Each pass takes at most 25 events, e.g. 60 queued events go out as 25, 25 and 10 on
	    	// three passes with no sleep between them.
	    	List<ITrackingEvent> eventList = activePersistQueue.getTrackingEventList(getPersistSize());
	    	
	    	if(eventList != null && eventList.size() > 0){
	    		// take all events which are to be persisted and invoke doPersist 
	    		try {
	    			doPersist(eventList.toArray(new ITrackingEvent[eventList.size()]));
	    		}
	    		catch(Exception e){
	    				e.printStackTrace();
	    		}
	    	}
	    	
	    }
	}
	
	private void doPersist(ITrackingEvent[] eventList) {
		// Each persistor receives the same array in registration order, and an exception from one
		// does not stop the rest; with no persistors added, the batch is taken off the queue and
		// dropped.
		for(IPersistor persistor : persistorList) {
			try {
				persistor.persist(eventList);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}    
   
  public void shutdown() {
	  shouldEnd = true;
  }
  
  public void start() {
	  try {
		  	// The isAlive check keeps a second call from starting the running thread again.
		  	if(!isAlive())
		  		super.start();
	  }
	  catch(Exception e){
                    e.printStackTrace();
                }
	  
  }
   public void addPersistor(IPersistor persistor){
	  	persistorList.add(persistor);
	  	if(log.isDebugEnabled())
	  		log.debug(persistor.getClass().getName() + " added to Active Persisit thread");
  }

  public ArrayList<IPersistor> getPersistorList(){
	  return persistorList;
  }
}
