package com.selnolia.appservices.productService;

import com.selnolia.bean.simple.IRdConfigLine;

import java.util.Comparator;

/**
 * Orders configuration lines by their parent line key; lines without a parent come first.
 */
public class ConfigLineComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Long k1 = ((IRdConfigLine) o1).getParentLineKey();
        Long k2 = ((IRdConfigLine) o2).getParentLineKey();
        if (k1 == null)
        {
            return (k2 == null) ? 0 : -1;
        }
        if (k2 == null)
        {
            return 1;
        }
        return k1.compareTo(k2);
    }
}
