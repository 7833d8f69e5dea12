/*
 * Signals that rule compilation could not run, with a message, a cause, both or neither. Each of
 * the four constructors hands its arguments straight to the matching ConfiguratorException
 * constructor.
 */
package com.selnolia.apps.configurator.util;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when the rule compiler cannot be run.
 */
public class RuleCompilationException extends ConfiguratorException {

    public RuleCompilationException() {
        super();
    }

    public RuleCompilationException(String message) {
        super(message);
    }

    public RuleCompilationException(Exception exception) {
        super(exception);
    }

    public RuleCompilationException(String message, Exception exception) {
        super(message, exception);
    }
}
