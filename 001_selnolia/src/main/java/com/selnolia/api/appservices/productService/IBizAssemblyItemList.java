package com.selnolia.api.appservices.productService;

import com.selnolia.api.exception.ICCException;

import java.util.Iterator;
import java.util.List;

/**
 * The assembly items of one parent product.
 */
public interface IBizAssemblyItemList
{
    void addSort(String fieldName, boolean ascending);

    void restoreByParentSKUName(String parentSKUName) throws ICCException;

    /** Drops the items outside their start and end dates. */
    void checkEffectivity() throws ICCException;

    /** Drops the items whose component product may not be shown in the catalog. */
    void checkShowable() throws ICCException;

    /** Replaces each superseded component by the product that supersedes it. */
    void findSupersedingProductIDs() throws ICCException;

    void sort();

    int getAssemblyItemCount();

    List getAssemblyItems();

    Iterator getIterator();
}
