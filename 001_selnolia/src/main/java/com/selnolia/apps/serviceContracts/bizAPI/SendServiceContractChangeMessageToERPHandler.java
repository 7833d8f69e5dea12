package com.selnolia.apps.serviceContracts.bizAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the current Service Contract as-is at all times to ERP.
 */
public class SendServiceContractChangeMessageToERPHandler extends SendServiceContractMessageToERPHandler {
    private static final Logger log = LogManager.getLogger(SendServiceContractChangeMessageToERPHandler.class);
    /**
     * The base handler sets this as the MsgContext message type before posting the contract.
     */
    protected String getMessageType() {
        return "ERPServiceContractChangeRequest";
    }
}
