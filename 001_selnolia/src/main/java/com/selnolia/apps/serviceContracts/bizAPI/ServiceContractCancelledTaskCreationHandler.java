/*
 * Handler for cancelled service contracts that supplies only the task name and summary. Both are
 * read from the inherited bundle under the contractCancelled keys, and all other behaviour comes
 * from ServiceContractTaskCreationHandler.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractCancelledTaskCreationHandler extends ServiceContractTaskCreationHandler {
    private static final Logger log =
        LogManager.getLogger(ServiceContractCancelledTaskCreationHandler.class);

    protected String getTaskName() {
        return bundle.getString("contractCancelled"); 
    }
    
    protected String getTaskSummary() {
        return bundle.getString("contractCancelledSummary");
    }
}
