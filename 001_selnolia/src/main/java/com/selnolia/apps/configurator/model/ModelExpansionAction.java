/*
 * Groups ModelExpansion entries and an optional formula string into a rule action whose type code
 * is 0. Entries are added either ready-made or built from four strings, and getExpansions returns
 * the live list in insertion order.
 */
package com.selnolia.apps.configurator.model;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelExpansionAction implements ModelAction {
    private static final Logger log = LogManager.getLogger(ModelExpansionAction.class);
    private ArrayList expansionList = new ArrayList(10);
    private String expansionFormula = null;

    public ModelExpansionAction() {
    }

    public void addExpansionObject(ModelExpansion expansionObject) {
        this.expansionList.add(expansionObject);
    }

    /**
     * min and max go through Double.parseDouble, so non-numeric text throws NumberFormatException
     * and nothing is added; qty stays a string and uses the formula constructor.
     */
    public void addExpansionObject(String min, String max, String qty, String item) {
        this.expansionList.add(new ModelExpansion(Double.parseDouble(min), Double.parseDouble(max), qty, item));
    }

    public ArrayList getExpansions() {
        return this.expansionList;
    }

    public void setFormula(String formula) {
        this.expansionFormula = formula;
    }

    public String getFormula() {
        return this.expansionFormula;
    }

    public int getType() {
        return 0;
    }

    public void printData() {
        log.debug("<ExpansionAction>");

        for(int i = 0; i < this.expansionList.size(); ++i) {
            ((ModelExpansion)this.expansionList.get(i)).printData();
        }

        log.debug("</ExpansionAction>");
    }
}
