package com.selnolia.apps.serviceContracts.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a verify request for the current Service Contract to ERP.
 */
public class SendServiceContractVerifyMessageToERPHandler extends SendServiceContractMessageToERPHandler {
    private static final Logger log = LogManager.getLogger(SendServiceContractVerifyMessageToERPHandler.class);
 
    /**
     * The only difference from the change handler is this message type, which the base class
     * posts.
     */
    protected String getMessageType() { 
        return "ERPServiceContractVerifyRequest";
    }
}
