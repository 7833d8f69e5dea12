/*
 * Creates cron configurations through CronManager in the running program and checks the status and
 * history it records. Each configuration gets a unique name built from nanoTime in base 36, so
 * runs never reuse a cron. Inactive configurations are run directly by key. The active one, set to
 * start a second ahead, is polled until the scheduler has run it and is then switched back to
 * inactive.
 */
package com.selnolia.dcm.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.CronStatusHistoryBean;
import com.selnolia.test.WebHarness;

/**
 * The cron manager of the running program (CronManager.init at start): a system cron run on demand
 * records its outcome and a history line; an active cron is scheduled and run by the scheduler.
 */
public class CronManagerTest {

  @BeforeClass
  public static void start() throws Exception {
    WebHarness.start();
  }

  /**
   * The active flag and start offset come from the caller, and the end is one day ahead. Type and
   * frequency are fixed. Callers read the key that createCronConfig sets on the bean.
   */
  private static CronConfigBean config(String implClass, long active, long startInMillis) throws Exception {
    CronConfigBean config = new CronConfigBean();
    config.setCronName("SecTest" + Long.toString(System.nanoTime(), 36));
    config.setCronStatus(active);
    config.setCronType(1L);
    config.setFrequencyType(4L);
    config.setFrequencyValue(1L);
    config.setStartDate(new Timestamp(System.currentTimeMillis() + startInMillis));
    config.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
    config.setImplClass(implClass);
    CronManager.createCronConfig(config);
    return config;
  }

  @Test
  public void systemCronRunOnDemandRecordsItsOutcome() throws Exception {
    // Inactive, with a start a minute in the past, so only the call on demand runs it.
    CronConfigBean config = config("com.selnolia.dcm.cache.CacheCleaner", 0, -60000);
    CronManager.runCronConfigByKey(config.getCronKey());
    assertEquals("Success", CronManager.restoreCron(config.getCronKey()).getLastExecStatus());
    // The configuration is new, so the first of up to five history lines can only come from this
    // run.
    CronStatusHistoryBean line = (CronStatusHistoryBean) CronManager.getCronStatusHistoryList(config.getCronKey(), 5)
        .getIterator().next();
    assertEquals("Success", line.getLastExecStatus());
    assertEquals(config.getCronName(), line.getCronName());
  }

  /** A system cron whose work fails. */
  public static class FailingTestCronSystem extends SystemCron {
    public boolean service() {
      // Throws instead of returning, so the case covers work that ends in an exception.
      throw new IllegalStateException("work failed");
    }
  }

  @Test
  public void failingCronRunOnDemandRecordsTheFailure() throws Exception {
    CronConfigBean config = config(FailingTestCronSystem.class.getName(), 0, -60000);
    CronManager.runCronConfigByKey(config.getCronKey());
    assertEquals("Failed", CronManager.restoreCron(config.getCronKey()).getLastExecStatus());
    CronStatusHistoryBean line = (CronStatusHistoryBean) CronManager.getCronStatusHistoryList(config.getCronKey(), 5)
        .getIterator().next();
    assertEquals("Failed", line.getLastExecStatus());
  }

  @Test
  public void activeCronIsRunByTheScheduler() throws Exception {
    // Active, starting one second from now, so the scheduler must pick it up on its own.
    CronConfigBean config = config(QuickTestCronSystem.class.getName(), 1, 1000);
    long end = System.currentTimeMillis() + 60000;
    String status = null;
    // Polls every 500 ms for up to 60 s and stops at the first Success.
    while (System.currentTimeMillis() < end && !"Success".equals(status)) {
      Thread.sleep(500);
      status = CronManager.restoreCron(config.getCronKey()).getLastExecStatus();
    }
    assertEquals("Success", status);
    assertNotNull(CronManager.restoreCron(config.getCronKey()).getLastExecDate());
    // inactive: taken off the schedule
    config.setCronStatus(0L);
    // The status is set to 0 and saved. The check below reads back only the stored status.
    CronManager.updateCronConfig(config);
    assertTrue(CronManager.getCronConfigByKey(config.getCronKey()).getCronStatus() == 0L);
  }
}
