package com.selnolia.api.appservices.search;

import com.selnolia.api.exception.SelnoliaException;

/**
 * One step that an index set builder runs around its build (setting up the web environment of a
 * builder thread, recording the build status ...).
 */
public abstract class Command
{
    /**
     * @return false when the step failed; the builder logs it and goes on
     */
    public abstract boolean execute() throws SelnoliaException;

    public String getCommandName()
    {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
