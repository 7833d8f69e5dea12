/*
 * Test application cron: its work logs a counter and sleeps five times for 10 seconds each, about
 * 50 seconds in all, then reports success.
 */
package com.selnolia.dcm.cron;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCron extends ApplicationCron {

    private static final Logger log = LogManager.getLogger(TestCron.class);
	int numLoops = 5;
	int numSecsWait = 10;

	protected String doCronWork() throws CronServiceException {
		try {
			for (int i=0; i<numLoops; i++) {
				log.info("TTTTTTTTTestCron - " + i);
				Thread.sleep(1000 * numSecsWait);
			}
		} catch (InterruptedException ie) {
			throw new CronServiceException(ie);
		}
		log.info("TTTTTTTTTestCron - Done");
		
		return "CRON_EXEC_STATUS_SUCCESS";
	}
}
