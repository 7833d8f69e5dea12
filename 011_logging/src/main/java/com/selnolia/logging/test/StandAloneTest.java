/*
 * Calls the project's own LogManager.reset with this class before anything is logged, then writes
 * one info message through a Log4j logger.
 */
package com.selnolia.logging.test;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandAloneTest {
	
    private static final Logger log = LogManager.getLogger(StandAloneTest.class);
    	
	public static void main(String[] args) {
		com.selnolia.logging.LogManager.reset(StandAloneTest.class);
		log.info("Hello world");
	}
}
