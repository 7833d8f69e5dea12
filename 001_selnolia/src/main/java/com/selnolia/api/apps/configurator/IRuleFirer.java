package com.selnolia.api.apps.configurator;

import java.util.ArrayList;

/**
 * The result of firing a model's rules.
 */
public interface IRuleFirer {

    boolean getHasErrors();

    ArrayList getMessages();

    int getTotalNumberOfRules();

    int getNumberOfFiredRules();
}
