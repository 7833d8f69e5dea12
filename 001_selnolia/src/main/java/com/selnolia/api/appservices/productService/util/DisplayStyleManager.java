package com.selnolia.api.appservices.productService.util;

/**
 * The catalog display styles (name, message type, description per locale).
 * DisplayStyleManagerImpl is the implementation.
 */
public interface DisplayStyleManager
{
}
