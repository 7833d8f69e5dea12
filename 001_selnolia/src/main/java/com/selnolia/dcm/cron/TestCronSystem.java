/*
 * Test system cron whose work logs the cron name and key through five sleeps of three seconds each
 * and then reports success.
 */
package com.selnolia.dcm.cron;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCronSystem extends SystemCron {

    private static final Logger log = LogManager.getLogger(TestCronSystem.class);
	int numLoops = 5;
	int numSecsWait = 3;

    /**
     * Passes the status string to setExecutionOutcome and always returns true.
     */
    public boolean service() {
        boolean repeatFlag = true;
        String status = doCronWork();
        setExecutionOutcome(status);
        return repeatFlag;
    }

    protected String doCronWork() {
		System.out.println("Startingggggggggg TestCronSystem.doCronWork");
		try {
			for (int i=0; i<numLoops; i++) {
				log.info(getCronName() + ":" + getCronKey() + " - " + i);
				Thread.sleep(1000 * numSecsWait);
			}
		} catch (InterruptedException ie) {
			log.error(getCronKey() + " - has an exception - " + ie );
		}
		
		log.info(getCronKey() + " - Done");
		System.out.println("Endingggggggggg TestCronSystem.doCronWork");
		return "CRON_EXEC_STATUS_SUCCESS";
    }
}
