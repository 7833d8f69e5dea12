package com.selnolia.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Effective dates of new product service beans: from the start of today until the same day 100
 * years later.
 */
public class EffectiveHelper
{
    public static void initStartEndDate(ProdServEffectiveResource bean) throws DataServicesException
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        bean.setStartDate(new Timestamp(c.getTimeInMillis()));
        c.add(Calendar.YEAR, 100);
        bean.setEndDate(new Timestamp(c.getTimeInMillis()));
    }
}
