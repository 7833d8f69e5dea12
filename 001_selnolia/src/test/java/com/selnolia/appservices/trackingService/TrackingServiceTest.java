/*
 * Drives the tracking service end to end. Events are published through the service that
 * TrackingServiceFactory returns. They are then polled for in the user-activity table by their
 * EVENT_DATA text, because the persist thread stores them asynchronously. Each case tags its
 * events with a nanoTime-based string, so rows from earlier runs or other cases do not match its
 * queries. A second case gives TrackingServiceInitHelper a temporary configuration that names a
 * persistor class which does not exist, and expects the init to fail.
 */
package com.selnolia.appservices.trackingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.appservices.trackingService.AbstractTrackingEvent;
import com.selnolia.api.appservices.trackingService.ITrackingService;
import com.selnolia.api.appservices.trackingService.TrackingServiceFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.bean.simple.UserActivityTrackingEventBean;
import com.selnolia.bean.simple.UserActivityTrackingEventListBean;
import com.selnolia.reference.appservices.trackingService.DataServicesPersistor;
import com.selnolia.test.WebHarness;

/**
 * The tracking service as the web program starts it (init.xml: TrackingServiceInitHelper with its
 * fragment): events go through the service of the object map to the persist thread, which stores
 * them with the DataServicesPersistor.
 */
public class TrackingServiceTest {

  /** A shopper event of type 10 on storefront -1 with its EVENT_DATA. */
  static class Event extends AbstractTrackingEvent {
    Event(String sessionId, Long userKey, boolean loggedIn, String data) {
      // Storefront -1 and type 10 are fixed here. Only the session, user, login flag and data vary
      // between events.
      super(sessionId, Long.valueOf(-1), Long.valueOf(10), userKey, loggedIn);
      // A raw map holding the single EVENT_DATA key. stored() queries that value through the
      // TrackingEventData column.
      trackingEventData = new HashMap();
      trackingEventData.put("EVENT_DATA", data);
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Starts the program, and with it the persist thread, before any test of the class publishes.
    WebHarness.start();
  }

  /** The rows stored with the event data, waiting up to 20 s for the persist thread. */
  static UserActivityTrackingEventListBean stored(String data, int expected) throws Exception {
    UserActivityTrackingEventListBean list = null;
    // Stops at the first query with at least the expected count. With an expected count of 0 it
    // returns after one query, which is why the anonymous case sleeps first.
    for (int i = 0; i < 40; i++) {
      list = new UserActivityTrackingEventListBean();
      DataContext dc = new DataContext();
      // Access checks are disabled, so rows owned by any user are visible to the query.
      dc.disableAccessCheck();
      list.restore(dc, QueryHelper.newWhereClause("TrackingEventData", DsQueryOperators.EQUALS, data));
      if (list.getUserActivityTrackingEventCount() >= expected) {
        break;
      }
      Thread.sleep(500);
    }
    return list;
  }

  @Test
  public void eventsAreStoredOnceTheirUserIsKnown() throws Exception {
    ITrackingService service = TrackingServiceFactory.getService();
    // The first persistor of the persist thread must be a DataServicesPersistor. Otherwise the
    // table queries below could not see the events.
    assertSame(DataServicesPersistor.class, ActivePersistThread.getInstance().getPersistorList().get(0).getClass());

    String data = "search-" + System.nanoTime();
    service.publishTrackingEvent(new Event("mkt-s1", Long.valueOf(1), true, data));
    UserActivityTrackingEventListBean rows = stored(data, 1);
    assertEquals(1, rows.getUserActivityTrackingEventCount());
    UserActivityTrackingEventBean row = (UserActivityTrackingEventBean) rows.getUserActivityTrackingEventIterator().next();
    assertEquals(Long.valueOf(1), row.getUserKey());
    assertEquals(Long.valueOf(10), row.getTrackingEventType());
    // The stored session id differs from the raw one, which shows that a digest is written in its
    // place.
    assertNotEquals("the session id is stored as its digest", "mkt-s1", row.getUserSessionID());

    // An anonymous session's events wait until its user logs in, then carry that user.
    String anon = "browse-" + System.nanoTime();
    // The same anonymous event is published twice with user key -2 and the login flag false, so
    // two rows are expected once the user is known.
    service.publishTrackingEvent(new Event("mkt-s2", Long.valueOf(-2), false, anon));
    service.publishTrackingEvent(new Event("mkt-s2", Long.valueOf(-2), false, anon));
    // The fixed one-second pause gives the persist thread time to act before the check that
    // nothing was stored.
    Thread.sleep(1000);
    assertEquals(0, stored(anon, 0).getUserActivityTrackingEventCount());
    // Binds session mkt-s2 to user 1. After that, both held events must appear, each carrying user
    // key 1.
    service.handleUserLogin("mkt-s2", Long.valueOf(1));
    rows = stored(anon, 2);
    assertEquals(2, rows.getUserActivityTrackingEventCount());
    for (Iterator it = rows.getUserActivityTrackingEventIterator(); it.hasNext(); ) {
      assertEquals(Long.valueOf(1), ((UserActivityTrackingEventBean) it.next()).getUserKey());
    }

    // An event without its data is dropped by the persistor; the others of its batch are stored.
    String kept = "kept-" + System.nanoTime();
    // The event without data cannot be queried by data. Its loss shows only through the kept event
    // still being stored exactly once.
    service.publishTrackingEvent(new Event("mkt-s3", Long.valueOf(1), true, null));
    service.publishTrackingEvent(new Event("mkt-s3", Long.valueOf(1), true, kept));
    assertEquals(1, stored(kept, 1).getUserActivityTrackingEventCount());
  }

  @Test
  public void anUnknownPersistorFailsTheInit() throws Exception {
    File config = File.createTempFile("TrackingService", ".xml");
    config.deleteOnExit();
    // The persistor class cannot be loaded, so init must throw InitManagerException.
    Files.write(config.toPath(), "<TrackingService><persistor class=\"no.such.Persistor\"/></TrackingService>".getBytes("UTF-8"));
    try {
      new TrackingServiceInitHelper().init(Collections.emptyList(), Collections.singletonList(config.getAbsolutePath()),
          ResourceLocator.getDefaultResourceLocator());
      // Reached only if init returned normally.
      fail("the init returned although its persistor cannot be made");
    } catch (InitManagerException expected) {
    }
  }
}
