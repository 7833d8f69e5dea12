package com.selnolia.appservices.productService.suppressPC;

import com.selnolia.api.appservices.productService.suppressPC.ISuppressProductCategoryAPI;
import com.selnolia.api.exception.ICCException;

import java.sql.Timestamp;

/**
 * The ISuppressProductCategoryAPI of the object map: the display set answers of SuppressPCCalcMgr.
 */
public class SuppressProductCategoryAPI implements ISuppressProductCategoryAPI
{
    public Long getLatestDisplaySetKey(Timestamp aTime) throws ICCException
    {
        return SuppressPCCalcMgr.getInstance().getLatestDisplaySetKey(aTime);
    }
}
