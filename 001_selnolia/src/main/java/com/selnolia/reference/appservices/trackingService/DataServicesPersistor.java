package com.selnolia.reference.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.IPersistor;
import com.selnolia.api.appservices.trackingService.ITrackingEvent;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserActivityTrackingEventBean;
import com.selnolia.bean.simple.UserActivityTrackingEventListBean;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DataServicesPersistor is a implementation class of the IPersistor interface.
 * Retries a failed list persist up to the number given by
 * getMaxPersistRetries().
 *  
 */
public class DataServicesPersistor implements IPersistor {
	private static final Logger log = LogManager.getLogger(DataServicesPersistor.class);
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selnolia.api.appservices.trackingService.IPersistor#persist(com.selnolia.api.appservices.trackingService.ITrackingEvent)
	 */
	public void persist(ITrackingEvent event) throws Exception {
		// Events missing any required field come back as null and are dropped without error, so
		// nothing is written for them.
		UserActivityTrackingEventBean eventBean = getUserActivityTrackingEventBean(event);
		if (eventBean != null) {
			eventBean.persist(new DataContext());
		}
	}

	/*
	 * This peristor does the following exception handling:
	 * If the save fails with a DataServicesException, then it goes for a 
	 *  retry, up to getMaxPersistRetries() times. If the number of retries
	 *  exceeds that value it throws an exception back to the caller.
	 * @see
	 * com.selnolia.api.appservices.trackingService.IPersistor#persist(com
	 * .selnolia.api.appservices.trackingService.ITrackingEvent[])
	 */
	@Override
	public void persist(ITrackingEvent[] eventList) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("START:persist(List");
		}
		UserActivityTrackingEventListBean trackingEventListBean = (UserActivityTrackingEventListBean) OMWrapper
				.getObject(UserActivityTrackingEventListBean.class);

		// A null array throws NullPointerException here. An empty array, or one whose events are
		// all dropped, still reaches the persist below with an empty list bean.
		for (int i = 0; i < eventList.length; i++) {
			UserActivityTrackingEventBean eventBean = getUserActivityTrackingEventBean(eventList[i]);
			if (eventBean != null) {
				trackingEventListBean.addUserActivityTrackingEvent(eventBean);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(trackingEventListBean.toString());

		}
        
		// Only DataServicesException starts a retry. Any other exception from persist goes
		// straight to the caller.
		try {
			trackingEventListBean.persist(new DataContext());
		} catch (DataServicesException de) {
			log.warn("Exception in persist. Going for retry # 1");
			// The retries run at once, with no delay. With a maximum of 3 this gives at most four
			// persist calls: the first attempt plus retries 1, 2 and 3.
			listBeanPersistRetry(trackingEventListBean, 1);

		}
        if (log.isDebugEnabled()) {
        	log.debug("END:persist(List");
        }
	}
	/*
	 * Retry only till the max
	 */

	private int getMaxPersistRetries(){
		// This bounds the recursion in listBeanPersistRetry. Retry numbers above this value throw
		// instead of persisting.
		return 3; // return the Max Persist retries.		
	}
	/*
	 * calling a method recursively to retry persist.
	 * It calls persist() and on failure increments the retry count and recurses.
	 * Beyond the max limit it throws an exception.
	 */
	private void listBeanPersistRetry(UserActivityTrackingEventListBean listBean,
			int retryNumber) throws Exception {
		// The call that goes over the limit also logs here, as "#4" with the maximum of 3, before
		// it throws.
		log.info("Persist retry attempt #" + retryNumber);
		if (retryNumber > getMaxPersistRetries()) {
			throw new Exception("Reached maximum limit of persist retries");
		}
		try {
			listBean.persist(new DataContext());
		} catch (DataServicesException de) {
			retryNumber++;
			log.warn("Exception in persist. Going for retry # " + retryNumber);
			// Each failure adds one frame, so the nesting is at most one deeper than the maximum
			// retry count.
			listBeanPersistRetry(listBean, retryNumber);
		}
	}

	/**
	 * Returns null unless the date, event type, storefront key, EVENT_DATA entry and user key are
	 * all non-null. The session id is not checked and may be null.
	 */
	private UserActivityTrackingEventBean getUserActivityTrackingEventBean(
			ITrackingEvent event) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("START: getUserActivityTrackingEventBean()");
		}
		UserActivityTrackingEventBean userActivityBean = null;
		
		if (event.getDateTime() != null && event.getEventType() != null && 
			event.getStoreFrontKey() != null && event.getTrackingEventData("EVENT_DATA") != null 
			&& event.getUserKey() != null) {
			
			userActivityBean = (UserActivityTrackingEventBean) OMWrapper
			.getObject(UserActivityTrackingEventBean.class);
			userActivityBean.setUserSessionID(event.getSessionId());
			userActivityBean.setStorefrontKey(event.getStoreFrontKey());
			userActivityBean.setTrackingEventData(event.getTrackingEventData("EVENT_DATA"));
			// The event date is copied by its millisecond value into a new Timestamp.
			userActivityBean.setTrackingEventDate(new Timestamp(event.getDateTime().getTime()));
			userActivityBean.setTrackingEventType(event.getEventType());
			userActivityBean.setUserKey(event.getUserKey());
		}
		
		if (log.isDebugEnabled()) {
			log.debug("EventBean is :" + (userActivityBean != null? "not null":"null"));
			log.debug("END: getUserActivityTrackingEventBean()");
		}
		return userActivityBean;
	}
}
