package com.selnolia.api.appservices.rulesEngine;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fires lists of rules against a state.
 */
public interface IRuleEngine {

    /**
     * The function handlers (name to IRuleFunctionHandler) given to every rule.
     */
    void setFunctionHandlers(HashMap handlers);

    /**
     * One pass over the rules in their order, for rules effective now.
     * @return the state
     */
    IState runRules(IState state, List rules);

    /**
     * One pass over the rules in their order, for rules effective at the given date.
     * @return the state
     */
    IState runRules(IState state, List rules, Date effectiveDate);

    /**
     * Adds a filter; a rule runs only when every filter accepts it.
     */
    void addFilter(IRuleFilter filter);

    void clearFilters();
}
