/*
 * Fires a catalog search event and a category browse event on the program's event bus, then counts
 * the tracking rows stored for each. The event data carries a per-run suffix so only this run's
 * rows match. The count is polled because a persist thread writes the rows after the events
 * return.
 */
package com.selnolia.reference.apps.mktAnalytics.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogCategoryBrowseEvent;
import com.selnolia.api.apps.mktAnalytics.logging.ICatalogSearchEvent;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserActivityTrackingEventListBean;
import com.selnolia.test.WebHarness;

/**
 * The tracked catalog events as the catalog fires them on the event bus (preferences EventBus.*):
 * an advanced search is stored one row per term looked up (a feature by its path), a category
 * browse as it is (CatalogSearchEventHandler, ApplicationTrackingEventHandler).
 */
public class TrackingEventHandlersTest {

  /**
   * Builds a search term of the given type on a field with a value. The search event handler
   * decides, by type, what it stores for each term.
   */
  private static SearchTerm term(int type, String field, String value) {
    SearchTerm t = new SearchTerm();
    t.setType(type);
    t.setFieldName(field);
    t.setValue(value);
    return t;
  }

  @Test
  public void catalogEventsAreStoredPerSearchTerm() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    // The suffix comes from the clock, so rows left by earlier runs never share these values.
    String run = Long.toString(System.nanoTime());
    ArrayList<SearchTerm> terms = new ArrayList<>();
    terms.add(term(SearchTerm.TYPE_TERM, "prod.name", "word" + run));
    // For this feature term the row is expected to hold its featurePath parameter, not the field
    // value 42.
    SearchTerm feature = term(SearchTerm.TYPE_TERM, "prod.ftr.VID", "42");
    feature.setParameter("featurePath", "path" + run);
    terms.add(feature);
    // A range term, which is expected to leave no row at all.
    terms.add(term(SearchTerm.TYPE_RANGE, "prod.price", "range" + run));
    EventProducer producer = new EventProducer() { };
    // The events are built and fired inside the program's context. The producer is an empty
    // implementation, since only the data map is read.
    WebHarness.during(s, "enterpriseMgr", () -> {
      HashMap data = new HashMap();
      data.put("AdvancedSearchTermList", terms);
      EventBus.getInstance().fireEvent((SelnoliaEvent) OMWrapper.getObject(ICatalogSearchEvent.class, producer, data));
      data = new HashMap();
      data.put("EVENT_DATA", "category" + run);
      EventBus.getInstance().fireEvent((SelnoliaEvent) OMWrapper.getObject(ICatalogCategoryBrowseEvent.class, producer, data));
      return null;
    });
    assertEquals(1, stored("word" + run));
    assertEquals(1, stored("path" + run));
    assertEquals(1, stored("category" + run));
    assertEquals(0, stored("range" + run));
  }

  /** The rows stored with the event data, waiting up to 10 s for the persist thread. */
  private static int stored(String data) throws Exception {
    // Polls up to 20 times, 500 ms apart, for 10 s in all, and stops at the first non-zero count.
    // For data starting with range, zero is the expected count and no sleep is taken, so its 20
    // queries run back to back.
    int count = 0;
    for (int i = 0; i < 20 && count == 0; i++) {
      UserActivityTrackingEventListBean list = new UserActivityTrackingEventListBean();
      DataContext dc = new DataContext();
      // With the access check off, rows are counted whatever the current user may read.
      dc.disableAccessCheck();
      list.restore(dc, QueryHelper.newWhereClause("TrackingEventData", DsQueryOperators.EQUALS, data));
      count = list.getUserActivityTrackingEventCount();
      if (count == 0 && !data.startsWith("range")) {
        Thread.sleep(500);
      }
    }
    return count;
  }
}
