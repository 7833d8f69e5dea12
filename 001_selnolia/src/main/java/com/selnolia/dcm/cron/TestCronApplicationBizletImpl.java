/*
 * Test bizlet whose cron work only waits, ten sleeps of five seconds each (about 50 seconds), and
 * then reports success; an interrupted sleep is rethrown as ICCException.
 */
package com.selnolia.dcm.cron;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCronApplicationBizletImpl extends AbstractBizlet implements TestCronApplicationBizlet
{

    private static final Logger log = LogManager.getLogger(TestCronApplicationBizletImpl.class);
	public TestCronApplicationBizletImpl() {}
	int numLoops = 10;
	int numSecsWait = 5;
	public String doCronWork() throws ICCException {
		try {
			for (int i=0; i<numLoops; i++) {
				Thread.sleep(1000 * numSecsWait);
			}
		} catch (InterruptedException ie) {
			throw new ICCException(ie);
		}
		
		return "CRON_EXEC_STATUS_SUCCESS";
	}
}
