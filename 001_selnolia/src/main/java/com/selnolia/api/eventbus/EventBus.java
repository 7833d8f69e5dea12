package com.selnolia.api.eventbus;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delivers events to their consumers, at once, on the thread that fires them. The consumers of an
 * event are named in the preferences EventBus.&lt;name&gt; (class names separated by commas or
 * blanks), for the event's name, the short names of its class and superclasses, then of the
 * interfaces it implements:
 * <pre>
 *   &lt;EventBus&gt;&lt;PartnerCreateEvent&gt;com.selnolia.reference.apps.profileMgr.events.PartnerEventHandler&lt;/PartnerCreateEvent&gt;&lt;/EventBus&gt;
 * </pre>
 * Each delivery gets a new consumer from the object manager. A consumer that fails is logged and
 * the others still get the event.
 */
public class EventBus {

  private static final Logger log = LogManager.getLogger(EventBus.class);

  public static final String PREFERENCE_PREFIX = "EventBus.";

  private static final EventBus s_instance = new EventBus();

  private EventBus() {
  }

  public static EventBus getInstance() {
    return s_instance;
  }

  /**
   * Delivers the event to each subscribed consumer.
   *
   * @return the number of consumers that handled it
   * @throws EventBusException when a subscribed consumer cannot be created
   */
  public int fireEvent(SelnoliaEvent event) throws EventBusException {
    if (event == null) {
      throw new EventBusException("No event to fire");
    }
    int handled = 0;
    for (Iterator it = getConsumerClassNames(event).iterator(); it.hasNext();) {
      String className = (String) it.next();
      EventConsumer consumer;
      try {
        consumer = (EventConsumer) OMWrapper.getObjectByName(className);
      } catch (ICCException e) {
        throw new EventBusException("Cannot create event consumer " + className, e);
      } catch (ClassCastException e) {
        throw new EventBusException(className + " is not an EventConsumer", e);
      }
      try {
        if (consumer.handleEvent(event)) {
          handled++;
        }
      } catch (RuntimeException e) {
        log.error("Event consumer " + className + " failed on " + event.getEventName(), e);
      }
    }
    log.debug("Event " + event.getEventName() + " handled by " + handled + " consumer(s)");
    return handled;
  }

  private static void addShortName(List names, Class c) {
    String name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
    if (!names.contains(name)) {
      names.add(name);
    }
  }

  /**
   * The consumer class names subscribed to the event, each once.
   */
  Set getConsumerClassNames(SelnoliaEvent event) {
    List names = new ArrayList();
    names.add(event.getEventName());
    for (Class c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      addShortName(names, c);
    }
    // then the interfaces the event implements (e.g. IApplicationTrackingEvent), except the bus's own
    List todo = new ArrayList();
    for (Class c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      todo.addAll(java.util.Arrays.asList(c.getInterfaces()));
    }
    for (int i = 0; i < todo.size(); i++) {
      Class itf = (Class) todo.get(i);
      if (itf != SelnoliaEvent.class && itf != java.io.Serializable.class) {
        addShortName(names, itf);
      }
      todo.addAll(java.util.Arrays.asList(itf.getInterfaces()));
    }
    Set classNames = new LinkedHashSet();
    for (Iterator it = names.iterator(); it.hasNext();) {
      String value = LegacyPreferences.getString(PREFERENCE_PREFIX + it.next(), null);
      if (value != null) {
        StringTokenizer st = new StringTokenizer(value, ", \t\n\r");
        while (st.hasMoreTokens()) {
          classNames.add(st.nextToken());
        }
      }
    }
    return classNames;
  }
}
