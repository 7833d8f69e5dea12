package com.selnolia.dcm.cron;

import com.selnolia.bean.simple.CronConfigBean;

import java.util.Calendar;

/**
 * A scheduled job of the cron manager, configured by a CronConfig row (ImplClass names the job
 * class). The scheduler asks it for its next run time and hands it to the run queue when due.
 */
public interface CronJob extends Runnable {

  /**
   * Computes the schedule from the configuration; false if the job cannot run.
   */
  public boolean init();

  public void setCronConfiguration(CronConfigBean config);

  public CronConfigBean getCronConfiguration();

  /**
   * The next run time.
   */
  public Calendar getSchedule();

  /**
   * Whether the last run asked to run again at the time it set.
   */
  public boolean retry();

  /**
   * Whether the job is to be taken off the schedule.
   */
  public boolean stopRun();

  /**
   * Computes the schedule again from the configuration.
   */
  public void reschedule();

  /**
   * Moves the schedule to the next run time.
   */
  public void computeNextSchedule();

  /**
   * Whether the job is neither running nor failed.
   */
  public boolean isOKtoRun();

  /**
   * Runs the job once and reports it to the cron manager.
   */
  public void run();

  /**
   * Whether the next run time is after the configured end date.
   */
  public boolean isExpired();

  public String getCronName();

  public Long getCronKey();
}
