/*
 * Test application cron that names its request message type and reports success for every
 * response.
 */
package com.selnolia.dcm.cron;

import com.selnolia.api.dataservices.IData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCronApplication extends ApplicationCron {

    private static final Logger log = LogManager.getLogger(TestCronApplication.class);
    private static final String MSG_NAME = "TestCronApplicationRequest";

	protected String getMessageType() {
		return MSG_NAME;
	}

	/**
	 * The response is not inspected.
	 */
	protected String checkResponse(IData response) throws CronServiceException {
		return "CRON_EXEC_STATUS_SUCCESS";
	}
}
