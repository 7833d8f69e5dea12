/*
 * Configures the new-assignment flow for organizations: entity type ORG, and the forward message
 * type AttributeOrganization after a save, while the inherited controller does the rest.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeOrgNewAssignmentController extends
        AttributeNewAssignmentController {


    private static final Logger log = LogManager
            .getLogger(AttributeOrgNewAssignmentController.class);

    protected Long getEntityType() {
        return IAttributeAssignmentAPI.ORG;
    }

    protected String getFwdMessageTypeOnSave() {
        return "AttributeOrganization";
    }
}
