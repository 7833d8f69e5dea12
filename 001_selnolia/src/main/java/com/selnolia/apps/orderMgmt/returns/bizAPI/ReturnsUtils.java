/*
 * Static helpers that write returns messages to one Log4j logger at error or debug level, each
 * prefixed with "C3Returns:".
 */
package com.selnolia.apps.orderMgmt.returns.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReturnsUtils {
	private static final Logger log = LogManager.getLogger(ReturnsUtils.class);

	public static void logError( String message ) {
		log.error("C3Returns:" + message);
	}

	public static void logVerbose( String message ) {
		log.debug("C3Returns:" + message);
	}

}
