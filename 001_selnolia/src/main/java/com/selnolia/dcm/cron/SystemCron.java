package com.selnolia.dcm.cron;

/**
 * Base of the system crons: jobs that do their work inside the program (service()), as opposed
 * to application crons that send a message (ApplicationCron).
 */
public abstract class SystemCron extends AbstractCronJob {

  public SystemCron() {
  }
}
