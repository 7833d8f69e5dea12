/*
 * Root breadcrumb type for a product's detail page. The empty crumb from the no-argument
 * constructor yields filled crumbs of this same class through newBreadCrumb.
 */
package com.selnolia.reference.appservices.productService.uiComponent;

import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.DefaultRootBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

/**
 * The crumb of a product's detail page; its value is the product ID.
 */
public class ProductDetailBreadCrumb extends DefaultRootBreadCrumb
{
    public ProductDetailBreadCrumb()
    {
        super(null, null, null);
    }

    protected ProductDetailBreadCrumb(String value, String url, String name)
    {
        super(value, url, name);
    }

    public String getType()
    {
        // This type code tells detail crumbs apart from the other crumb types.
        return IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_DETAIL_;
    }

    public IBreadCrumb newBreadCrumb(String value, String url, String name)
    {
        return new ProductDetailBreadCrumb(value, url, name);
    }
}
