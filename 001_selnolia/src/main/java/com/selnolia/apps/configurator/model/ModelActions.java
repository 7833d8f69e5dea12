/*
 * Collects rule actions in insertion order and returns either all of them or only those whose
 * getType matches a given code.
 */
package com.selnolia.apps.configurator.model;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelActions {
    private static final Logger log = LogManager.getLogger(ModelActions.class);
    private ArrayList actionsList = new ArrayList(10);

    public ModelActions() {
    }

    /**
     * Builds a new list on every call and keeps the original order: with actions of types 0, 1, 0,
     * getActions(0) returns the first and third. An unmatched type gives an empty list, not null.
     */
    public ArrayList getActions(int type) {
        ArrayList toReturn = new ArrayList(10);

        for(int i = 0; i < this.actionsList.size(); ++i) {
            if (((ModelAction)this.actionsList.get(i)).getType() == type) {
                toReturn.add(this.actionsList.get(i));
            }
        }

        return toReturn;
    }

    /**
     * Returns the live internal list, unlike the filtered overload.
     */
    public ArrayList getActions() {
        return this.actionsList;
    }

    public void addAction(ModelAction action) {
        this.actionsList.add(action);
    }

    public void printData() {
        log.debug("<ACTIONS>");

        for(int i = 0; i < this.actionsList.size(); ++i) {
            ((ModelAction)this.actionsList.get(i)).printData();
        }

        log.debug("</ACTIONS>");
    }
}
