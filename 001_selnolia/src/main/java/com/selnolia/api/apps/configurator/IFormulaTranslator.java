package com.selnolia.api.apps.configurator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Checks formulas written for the configurator's rules.
 */
public interface IFormulaTranslator {

    /**
     * @param properties names of the properties in scope to their type names
     * @return the errors found (RuleSyntaxError), or null when the formula is good
     */
    ArrayList checkFormulaSyntax(Map properties, String formula);
}
