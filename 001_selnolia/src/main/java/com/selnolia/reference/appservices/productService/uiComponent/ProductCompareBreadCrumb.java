/*
 * Root breadcrumb type for the product comparison page. The no-argument constructor makes an empty
 * crumb, and newBreadCrumb creates a filled crumb of the same class with the given value, URL and
 * name.
 */
package com.selnolia.reference.appservices.productService.uiComponent;

import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.DefaultRootBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

/**
 * The crumb of the product comparison page; its value is the compared product IDs.
 */
public class ProductCompareBreadCrumb extends DefaultRootBreadCrumb
{
    public ProductCompareBreadCrumb()
    {
        super(null, null, null);
    }

    protected ProductCompareBreadCrumb(String value, String url, String name)
    {
        super(value, url, name);
    }

    public String getType()
    {
        // This type code tells comparison crumbs apart from the other crumb types.
        return IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_COMPARE_;
    }

    public IBreadCrumb newBreadCrumb(String value, String url, String name)
    {
        return new ProductCompareBreadCrumb(value, url, name);
    }
}
