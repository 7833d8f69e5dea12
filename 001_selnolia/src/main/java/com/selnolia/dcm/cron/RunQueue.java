package com.selnolia.dcm.cron;

import com.selnolia.api.preferences.LegacyPreferences;

import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The jobs that are due, run in order by worker threads (preference Cron.runQueueThreads,
 * default 2), so a long job does not hold up the scheduler.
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
          job.run();
        } catch (RuntimeException e) {
          log.error("Cron " + job.getCronKey() + " failed", e);
        }
      }
    } catch (InterruptedException e) {
      log.info("Cron run queue worker stopped");
    }
  }
}
