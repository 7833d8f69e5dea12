/*
 * Supplies the task name for the inherited task-creation action from the changeRejectedByERP
 * bundle key. Everything else is inherited, including the null summary.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractRejectedTaskCreationHandler extends ServiceContractTaskCreationHandler {
	
	private static final Logger log = LogManager.getLogger(ServiceContractRejectedTaskCreationHandler.class);
	
	protected String getTaskName() {
		String name = bundle.getString("changeRejectedByERP");
		return name;
	}
	
}
