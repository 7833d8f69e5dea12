package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.appservices.rulesEngine.IRule;

import java.util.ArrayList;

/**
 * The compiled rules of one model: the class ModelMaker generates.
 */
public interface IRuleContainer {

    ArrayList getRules();

    IRule getRule(int i);
}
