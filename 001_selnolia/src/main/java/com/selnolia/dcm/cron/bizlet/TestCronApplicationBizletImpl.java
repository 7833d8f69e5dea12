/*
 * Runs a timing job for cron: doTestCronAppWork prints a start line, then numLoops numbered
 * progress lines, each followed by a sleep, and an end line, so with the defaults it takes about
 * 50 seconds.
 */
package com.selnolia.dcm.cron.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCronApplicationBizletImpl extends AbstractBizlet implements TestCronApplicationBizlet  {

	private static final Logger log = LogManager.getLogger(TestCronApplicationBizletImpl.class);

	
	int numLoops = 10;
	int numSecsWait = 5;
	
	public void doTestCronAppWork() throws ICCException {
		System.out.println("Startingggggggggg TestCronApplicationBizletImpl.doTestCronAppWork");
		try {
			for (int i = 0; i < numLoops; i++) {
				 System.out.println("In TestCronApp - " + i);
				 // Multiplying by 1000 turns seconds into the milliseconds Thread.sleep expects,
				 // so the default of 5 becomes 5000 ms.
				 Thread.sleep (1000 * numSecsWait);
			}
		} catch (InterruptedException e) {
			// An interrupt stops the loop early and is rethrown inside ICCException, so the end
			// line is not printed.
			throw new ICCException(e);
		}
		System.out.println("Endinggggggggg TestCronApplicationBizletImpl.doCronWork");
	}
	
}
