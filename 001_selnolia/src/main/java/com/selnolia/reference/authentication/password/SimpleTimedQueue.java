package com.selnolia.reference.authentication.password;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Remembers events by key (a user login) for a time: an event older than the expiry interval no
 * longer counts.
 */
public class SimpleTimedQueue {

  /** One event: its key and when it happened. */
  static class Event {
    final String key;
    final long time;

    Event(String key, long time) {
      this.key = key;
      this.time = time;
    }

    public String toString() {
      return key + "@" + time;
    }
  }

  private final long m_expiryIntervalMS;
  private final List m_events = new ArrayList();

  public SimpleTimedQueue(long expiryIntervalMS) {
    m_expiryIntervalMS = expiryIntervalMS;
  }

  public long getExpiryIntervalMS() {
    return m_expiryIntervalMS;
  }

  /**
   * Records an event for the key now.
   */
  public synchronized void add(String key) {
    expire();
    m_events.add(new Event(key, System.currentTimeMillis()));
  }

  /**
   * The number of events of the key that have not expired.
   */
  public synchronized int inListCount(String key) {
    expire();
    int count = 0;
    for (Iterator it = m_events.iterator(); it.hasNext();) {
      if (((Event) it.next()).key.equals(key)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Forgets the events of the key.
   */
  public synchronized void remove(String key) {
    for (Iterator it = m_events.iterator(); it.hasNext();) {
      if (((Event) it.next()).key.equals(key)) {
        it.remove();
      }
    }
  }

  /**
   * The events that have not expired, oldest first.
   */
  public synchronized List getEventList() {
    expire();
    return new ArrayList(m_events);
  }

  private void expire() {
    long limit = System.currentTimeMillis() - m_expiryIntervalMS;
    while (!m_events.isEmpty() && ((Event) m_events.get(0)).time <= limit) {
      m_events.remove(0);
    }
  }
}
