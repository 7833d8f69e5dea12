package com.selnolia.dcm.cron;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.dcm.authentication.ServletLoginManager;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.BackgroundRequest;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.LinkedList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The jobs that are due, run in order by worker threads (preference Cron.runQueueThreads,
 * default 2), so a long job does not hold up the scheduler; each in a session of its user.
 */
public class RunQueue {

  private static final Logger log = LogManager.getLogger(RunQueue.class);

  private final LinkedList m_jobs = new LinkedList();
  private final int m_threads;
  private int m_started = 0;

  public RunQueue() {
    int threads = 2;
    try {
      threads = Integer.parseInt(LegacyPreferences.getString("Cron.runQueueThreads", "2").trim());
    } catch (NumberFormatException e) {
      log.warn("Cron.runQueueThreads is not a number; 2 worker threads are used");
    }
    m_threads = Math.max(1, threads);
  }

  /**
   * Queues the job to run.
   */
  public synchronized void put(CronJob job) {
    m_jobs.addLast(job);
    if (m_started < m_threads) {
      Thread worker = new Thread(new Runnable() {
        public void run() {
          work();
        }
      }, "CronRunQueue-" + (++m_started));
      worker.setDaemon(true);
      worker.start();
    }
    notifyAll();
  }

  /**
   * The number of jobs waiting to run.
   */
  public synchronized int size() {
    return m_jobs.size();
  }

  private synchronized CronJob take() throws InterruptedException {
    while (m_jobs.isEmpty()) {
      wait();
    }
    return (CronJob) m_jobs.removeFirst();
  }

  private void work() {
    try {
      while (true) {
        CronJob job = take();
        try {
          log.debug("Running cron " + job.getCronKey());
          runAsUser(job);
        } catch (RuntimeException e) {
          log.error("Cron " + job.getCronKey() + " failed", e);
        }
      }
    } catch (InterruptedException e) {
      log.info("Cron run queue worker stopped");
    }
  }

  /**
   * Runs the job in the session a request of the program has: that of the user its configuration
   * names (USER_NAME, PASSWORD_VAL), logged in to the cron's storefront, in the user's locale. A
   * job whose configuration names no user, or whose user is refused, runs in a session without one.
   */
  private void runAsUser(CronJob job) {
    CronConfigBean config = job.getCronConfiguration();
    SelnoliaRequest request = new BackgroundRequest(SelnoliaSession.ENTERPRISE_ENTRY);
    SelnoliaSession session = request.getSelnoliaSession();
    SelnoliaRequest.registerRequest(request);
    try {
      if (config.getUserName() != null) {
        Credential credential = new ServletLoginManager(this).login(session, String.valueOf(config.getStorefrontKey()),
            config.getUserName(), config.getPassword());
        User user = credential == null || credential.hasNotifications() ? null : (User) credential.getIdentifiedObject(User.class);
        if (user == null) {
          log.error("Cron " + job.getCronKey() + ": login of " + config.getUserName() + " refused");
        } else {
          session.addCredential(credential);
          ThreadCredentialCollectionFactory.getInstance().getCollection().add(credential);
          Locale locale = SelnoliaI18N.makeLocale(user.getLocaleName());
          if (locale != null) {
            session.setLocale(locale);
          }
        }
      }
      job.run();
    } finally {
      SelnoliaRequest.registerRequest(null);
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
  }
}
