/*
 * Failures of the product service caches, as an ICCException subtype; each constructor passes its
 * message and cause straight to ICCException.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.exception.ICCException;

/**
 * Raised by the product service caches and index builders.
 */
public class ProductServiceException extends ICCException
{
    public ProductServiceException()
    {
        super();
    }

    public ProductServiceException(String message)
    {
        super(message);
    }

    public ProductServiceException(Exception ex)
    {
        super(ex);
    }

    public ProductServiceException(String message, Exception ex)
    {
        super(message, ex);
    }
}
