package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.ArrayList;

/**
 * Expands a ${name(args)} token of a configurator string.
 */
public interface IExpansionHandler {

    String handle(IState state, ArrayList args);
}
