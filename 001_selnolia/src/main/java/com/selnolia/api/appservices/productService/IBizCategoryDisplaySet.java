/*
 * Declares the record of one category product-count run, which the IBizCategoryDisplayInfo counts
 * point to through their display set key. It carries a name, a status, a valid date and a
 * completion date, and is written through persist, update or erase.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.ITransaction;

import java.sql.Timestamp;

/**
 * One run of the category product-count calculation. A set is INVALID while it is filled and
 * VALID once complete.
 */
public interface IBizCategoryDisplaySet
{
    /**
     * Long objects, so compare a status with equals rather than ==.
     */
    public static final Long INVALID = new Long(0);
    public static final Long VALID = new Long(1);

    Long getDisplaySetKey();

    void setName(String name) throws DataServicesException;

    Long getDisplaySetStatus();

    void setDisplaySetStatus(Long status) throws DataServicesException;

    Timestamp getValidDate();

    void setValidDate(Timestamp validDate) throws DataServicesException;

    Timestamp getCompletionDate();

    void setCompletionDate(Timestamp completionDate) throws DataServicesException;

    void persist(DataContext context) throws DataServicesException;

    void update(ITransaction transaction) throws DataServicesException;

    void erase() throws DataServicesException;
}
