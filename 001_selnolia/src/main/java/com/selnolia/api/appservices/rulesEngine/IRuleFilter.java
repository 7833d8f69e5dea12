package com.selnolia.api.appservices.rulesEngine;

/**
 * Decides whether the rules engine offers a rule in the current run.
 */
public interface IRuleFilter {

    boolean accept(IRule rule);
}
