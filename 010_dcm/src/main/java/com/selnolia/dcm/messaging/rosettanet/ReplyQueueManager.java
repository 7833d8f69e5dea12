package com.selnolia.dcm.messaging.rosettanet;

import com.selnolia.api.preferences.LegacyPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Matches incoming replies to the senders waiting for them, by id(). A sender that waits longer
 * than the preference RosettaNet.replyTimeout (seconds, default 300) is notified with null.
 */
public class ReplyQueueManager {

  private static final Logger log = Logger.getLogger(ReplyQueueManager.class);

  private static ReplyQueueManager s_rosettaNetManager = null;

  private final List m_waiting = new ArrayList();

  private final int m_timeout;

  private Timer m_timer = null;

  protected ReplyQueueManager(int timeoutSeconds) {
    m_timeout = timeoutSeconds;
  }

  public static synchronized ReplyQueueManager getRosettaNetReplyQueueManager() {
    if (s_rosettaNetManager == null) {
      int timeout = Integer.parseInt(LegacyPreferences.getString("RosettaNet.replyTimeout", "300"));
      s_rosettaNetManager = new ReplyQueueManager(timeout);
    }
    return s_rosettaNetManager;
  }

  /**
   * Adds a sender to wait for its reply.
   */
  public synchronized void register(ReplyQueueNotifier notifier) {
    m_waiting.add(notifier);
    if (m_timer == null) {
      m_timer = new Timer("ReplyQueueManager", true);
      m_timer.schedule(new TimerTask() {
        public void run() {
          expire();
        }
      }, 1000, 1000);
    }
  }

  /**
   * Gives a reply to the sender waiting for it.
   *
   * @return false when no sender waits for this reply's id
   */
  public boolean deliver(ReplyQueueObject reply) {
    ReplyQueueNotifier found = null;
    String id = reply.id();
    synchronized (this) {
      for (Iterator it = m_waiting.iterator(); it.hasNext(); ) {
        ReplyQueueNotifier n = (ReplyQueueNotifier) it.next();
        if (id.equals(n.id())) {
          it.remove();
          found = n;
          break;
        }
      }
    }
    if (found == null) {
      log.warn("No sender waits for the reply to " + id);
      return false;
    }
    found.doNotify(reply);
    return true;
  }

  /** Notifies with null the senders that waited too long. */
  void expire() {
    List expired = new ArrayList();
    synchronized (this) {
      for (Iterator it = m_waiting.iterator(); it.hasNext(); ) {
        ReplyQueueNotifier n = (ReplyQueueNotifier) it.next();
        if (n.hasExpired(m_timeout)) {
          it.remove();
          expired.add(n);
        }
      }
    }
    for (Iterator it = expired.iterator(); it.hasNext(); ) {
      ReplyQueueNotifier n = (ReplyQueueNotifier) it.next();
      log.warn("No reply in " + m_timeout + " seconds to " + n.id());
      n.doNotify(null);
    }
  }
}
