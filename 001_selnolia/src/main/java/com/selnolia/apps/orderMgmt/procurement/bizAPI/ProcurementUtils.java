/*
 * Static helpers that send procurement messages to one Log4j logger at error, info or debug level,
 * each prefixed with "Procurement:".
 */
package com.selnolia.apps.orderMgmt.procurement.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcurementUtils {
	private static final Logger log = LogManager.getLogger(ProcurementUtils.class);

	private static final String PROCUREMENT_LOG_PREFIX = "Procurement";

	public static void logError( String message ) {
		log.error(PROCUREMENT_LOG_PREFIX + ":" + message);
	}

	public static void logInfo( String message ) {
		log.info(PROCUREMENT_LOG_PREFIX + ":" + message);
	}

	/**
	 * Writes at debug level, so these lines appear only when the logger is set to show debug
	 * output.
	 */
	public static void logVerbose( String message ) {
		log.debug(PROCUREMENT_LOG_PREFIX + ":" + message);
	}

	public static void logVerbose( String message, String objectDump ) {
		log.debug(objectDump);
	}

}
