/*
 * Emits one message per Log4j level, then an exception as a plain message and again with its stack
 * trace.
 */
package com.selnolia.logging.test;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Test1 {
	
    private static final Logger log = LogManager.getLogger(Test1.class);
    
	public static void main(String[] args) {
		log.info("Info message");
		if (log.isDebugEnabled()) {
			log.debug("Debug message");
		}  
		log.info("Info message");
		log.warn("Warn message");
		log.error("Error message");
		Exception e = new Exception("Logger test exception");
		log.error(e);
		// Passing e as the Throwable adds its stack trace, which the single-argument call above
		// does not print.
		log.error(e, e);
		
		// The guard keeps veryCostlyEvaluation from running when debug is off.
		if (log.isDebugEnabled()) {
			log.debug(veryCostlyEvaluation());
		}
	}
	
	private static Object veryCostlyEvaluation() {
		String value = "veryCostlyEvaluation";
		return value;
	}

}
