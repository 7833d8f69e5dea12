package com.selnolia.api.appservices.rulesEngine;

/**
 * A function rules call by name, such as count(prop) or sum(prop).
 */
public interface IRuleFunctionHandler {

    /**
     * The name rules use, in lower case.
     */
    String getFuncName();

    /**
     * The type code of the values it returns (as in IValue).
     */
    int getType();

    /**
     * Whether modelers may use the function in their own rules.
     */
    boolean isPublicHandler();

    /**
     * @return the value of the function for the argument, or null when there is none
     */
    IValue handle(IState state, String argument);
}
