package com.selnolia.api.apps.configurator;

import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.Map;

/**
 * Turns the request parameters of the configurator's controls into picks.
 */
public interface IControlHandler {

    void handleSelnoliaRequest(IModelBean model, SelnoliaRequest request, Map picks) throws SelnoliaException;
}
