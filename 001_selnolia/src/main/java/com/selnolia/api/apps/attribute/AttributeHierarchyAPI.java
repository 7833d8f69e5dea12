/*
 * Hands out a factory for one of two attribute parent kinds, chosen by an integer code and created
 * through OMWrapper on first use; code 0 gives the AttributeParentAttribGroupFactory object, code
 * 1 the AttributeParentCategoryFactory object, and any other code or a creation failure gives
 * null.
 */
package com.selnolia.api.apps.attribute;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.AttributeParentAttribGroupFactory;
import com.selnolia.apps.attribute.bizAPI.AttributeParentCategoryFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * General static methods related to catalog structure.
 */
public class AttributeHierarchyAPI {
    private static final Logger log = LogManager.getLogger(AttributeHierarchyAPI.class);

    /**
     * Each field stays null until its code is first requested and then holds the object for later
     * calls; a failed creation leaves it null, so the next call tries again.
     */
    private static IAttributeParentFactory attribGroupFactory = null;
    private static IAttributeParentFactory categoryFactory = null;

    public static IAttributeParentFactory getFactory(int parentType) {
        try {
            switch (parentType) {
                // attribute group parent
                case 0:
                    if (attribGroupFactory == null) {
                        attribGroupFactory = (IAttributeParentFactory) OMWrapper.getObject(AttributeParentAttribGroupFactory.class);
                    }
                    return attribGroupFactory;
                // category parent
                case 1:
                    if (categoryFactory == null) {
                        categoryFactory = (IAttributeParentFactory) OMWrapper.getObject(AttributeParentCategoryFactory.class);
                    }
                    return categoryFactory;
                default:
                    return null;
            }
        } catch (ICCException e) {
            // The exception is only logged, so callers must handle a null factory both for unknown
            // codes and for creation failures.
            log.error(e);
            return null;
        }
    }
}
