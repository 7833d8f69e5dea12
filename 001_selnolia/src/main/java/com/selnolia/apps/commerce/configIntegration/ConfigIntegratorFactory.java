package com.selnolia.apps.commerce.configIntegration;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.w3c.dom.Document;

/**
 * Chooses the integrator of a configuration document by its root element: the preference
 * "ConfigIntegratorMap." + root element name names the class.
 */
public class ConfigIntegratorFactory {

    public ConfigIntegratorFactory() {
    }

    public ConfigIntegrator getConfigIntegrator(Document doc) throws ICCException {
        String root = doc.getDocumentElement().getNodeName();
        String className = ConfigIntegratorMap.getConfigIntegratorMap().getConfigIntegrator(root);
        if (className == null) {
            throw new ICCException("No configuration integrator for documents of type " + root);
        }
        return (ConfigIntegrator) OMWrapper.getObjectByName(className);
    }
}
