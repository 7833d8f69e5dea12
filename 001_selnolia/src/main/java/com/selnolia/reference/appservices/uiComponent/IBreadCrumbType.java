package com.selnolia.reference.appservices.uiComponent;

/**
 * The types of the catalog's bread crumbs; the product category type is also the refine filter
 * type of category filters.
 */
public interface IBreadCrumbType
{
    public static final String _BREAD_CRUMB_TYPE_DEFAULT_ROOT_ = "defaultRoot";
    public static final String _BREAD_CRUMB_TYPE_ADVANCED_SEARCH_ = "advancedSearch";
    public static final String _BREAD_CRUMB_TYPE_PRODUCT_COMPARE_ = "productCompare";
    public static final String _BREAD_CRUMB_TYPE_PRODUCT_DETAIL_ = "productDetail";
    public static final String _BREAD_CRUMB_TYPE_PRODUCT_CATEGORY_ = "productCategory";
}
