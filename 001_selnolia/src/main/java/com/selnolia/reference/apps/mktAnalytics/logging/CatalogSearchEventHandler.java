/*
 * Event-bus consumer that publishes catalog search events to the tracking service. When the event
 * carries an AdvancedSearchTermList, the event itself is not published. Instead, one new catalog
 * search event is built through OMWrapper for each qualifying term, using the original event's
 * source and that term's value as EVENT_DATA, and each is published on its own. A failure while
 * building or publishing one sub-event is logged, and the loop goes on with the next term.
 */
package com.selnolia.reference.apps.mktAnalytics.logging;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogSearchEvent;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.trackingService.ITrackingService;
import com.selnolia.api.appservices.trackingService.TrackingServiceFactory;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogSearchEventHandler implements EventConsumer {

  @SuppressWarnings("unchecked")
  public boolean handleEvent(SelnoliaEvent event) {
    if (!(event instanceof ICatalogSearchEvent)) {
      log.error("CatalogSearchEventHandler provided an event that is not an ICatalogSearchEvent: " + event);
      return true;
    }
    ICatalogSearchEvent trackingEvent = (ICatalogSearchEvent) event;

    ITrackingService trackingService = TrackingServiceFactory.getService();
    // The unchecked cast assumes the data object is an ArrayList of SearchTerm; a null result
    // selects the plain single-event path below.
    ArrayList<SearchTerm> searchTermList = (ArrayList<SearchTerm>) trackingEvent.getTrackingEventDataObject("AdvancedSearchTermList");

    if (searchTermList == null) {
      trackingService.publishTrackingEvent(trackingEvent);
      if (log.isDebugEnabled()) {
        log.debug("CatalogSearchEventHandler logged event type [" + trackingEvent.getEventType() + "] with data [" + trackingEvent.getTrackingEventDataObject("EVENT_DATA") + "]");
      }
    } else {
      for (int i = 0; i < searchTermList.size(); i++) {
        SearchTerm searchTerm = searchTermList.get(i);
        // Only terms of type 1 produce a sub-event; all other terms are skipped.
        if (searchTerm.getType() == 1) {
          String value = searchTerm.getValue();
          String fieldName = searchTerm.getFieldName();
          // For the prod.ftr.VID field, the term's featurePath parameter replaces the term value
          // when present, so the tracked data is the path rather than the raw value.
          if ("prod.ftr.VID".equals(fieldName)) {
            String featurePath = (String) searchTerm.getParameter("featurePath");
            if (featurePath != null) {
              value = featurePath;
            }
          }
          if (value != null) {
            HashMap paramMap = new HashMap();
            paramMap.put("EVENT_DATA", value);
            try {
              ICatalogSearchEvent subEvent = (ICatalogSearchEvent)OMWrapper.getObject(ICatalogSearchEvent.class, event.getSource(), paramMap);
              trackingService.publishTrackingEvent(subEvent);
              if (log.isDebugEnabled()) {
                log.debug("CatalogSearchEventHandler logged event type [" + subEvent.getEventType() + "] with sub-data ["
                    + subEvent.getTrackingEventDataObject("EVENT_DATA") + "]");
              }
            } catch (Exception e) {
              log.error("CatalogSearchEventHandler: error creating and publishing subevents", e);
            }
          }
        }
      }
    }

    return true;
  }



  private static final Logger log = LogManager.getLogger(CatalogSearchEventHandler.class);
}
