package com.selnolia.api.appservices.productService.sync;

import com.selnolia.bean.simple.IRdAssemblyItem;

import java.util.Comparator;

/**
 * Orders assembly item rows by SKU name, so a stored and an incoming row of the same component
 * compare equal. Rows without a SKU (text items) sort first.
 */
public class AssemblyItemSKUNameComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        String s1 = ((IRdAssemblyItem) o1).getSKUName();
        String s2 = ((IRdAssemblyItem) o2).getSKUName();
        if (s1 == null)
        {
            return (s2 == null) ? 0 : -1;
        }
        if (s2 == null)
        {
            return 1;
        }
        return s1.compareTo(s2);
    }
}
