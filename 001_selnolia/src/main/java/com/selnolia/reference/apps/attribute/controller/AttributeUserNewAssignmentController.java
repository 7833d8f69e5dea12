/*
 * Configures the new-assignment flow for users: entity type USER, and the forward message type
 * AttributeUser after a save, while the inherited controller does the rest.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeUserNewAssignmentController extends
        AttributeNewAssignmentController {


    private static final Logger log = LogManager
            .getLogger(AttributeUserNewAssignmentController.class);

    protected Long getEntityType() {
        return IAttributeAssignmentAPI.USER;
    }

    protected String getFwdMessageTypeOnSave() {
        return "AttributeUser";
    }
}
