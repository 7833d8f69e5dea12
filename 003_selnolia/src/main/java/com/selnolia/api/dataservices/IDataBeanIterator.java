package com.selnolia.api.dataservices;

import java.util.ListIterator;

/**
 * An IDataBeanIterator provides iteration over the beans stored in a list. It extends the
 * ListIterator interface.
 */
public interface IDataBeanIterator extends ListIterator {
    /**
     * Adds last, erase and prune to the standard ListIterator operations.
     */
    public Object last();

    public void erase();

    public void prune();
}
