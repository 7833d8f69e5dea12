package com.selnolia.api.appservices.productService;

import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * The read-only view of a product that presentation and export code work with, and the codes
 * stored in a product's flag, component type and status fields.
 */
public interface IPresProduct
{
    /** Flag fields (ValidFlag, PreConfigFlag, IncludeInModelFlag ...) hold 1 for yes, 0 for no. */
    public static final Long TRUE = new Long(1);
    public static final Long FALSE = new Long(0);

    /** ComponentType codes. */
    public static final Long NORMAL = new Long(0);
    public static final Long AGGREGATED = new Long(4);
    public static final Long ASSEMBLY = new Long(2);
    public static final Long CONFIGURABLE = new Long(1);

    /** ProductStatusCode codes. */
    public static final Long IN_CREATION = new Long(1);
    public static final Long RELEASED = new Long(2);
    public static final Long NOT_ORDERABLE = new Long(3);
    public static final Long BLOCKED = new Long(4);

    /** SellableFlag of a product that may be ordered on its own. */
    public static final Long SEPARATELY_SELLABLE = new Long(1);

    /** ServiceFlag of a service product. */
    public static final Long SERVICE_TYPE = new Long(1);

    String getProductID();

    Long getRelationType();

    Long getRelatedSequenceNumber();

    List getChildProductIDs() throws ICCException;
}
