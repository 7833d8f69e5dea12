package com.selnolia.api.appservices.productService.suppressPC;

import com.selnolia.api.exception.ICCException;

import java.sql.Timestamp;

/**
 * Which category display set (the per price list product counts that hide empty categories)
 * applies at a given time. SuppressPCCalcMgr does the work; SuppressProductCategoryAPI hands it
 * out through the object map.
 */
public interface ISuppressProductCategoryAPI
{
    Long getLatestDisplaySetKey(Timestamp aTime) throws ICCException;
}
