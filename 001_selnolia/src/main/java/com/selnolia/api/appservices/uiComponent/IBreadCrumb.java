package com.selnolia.api.appservices.uiComponent;

/**
 * One entry of the catalog's bread-crumb trail: its type, the label shown, the value it carries
 * back to its page and the URL that page is reached by.
 */
public interface IBreadCrumb
{
    String getType();

    String getName();

    String getValue();

    String getURL();

    /** The CSS class and action text the trail renders the crumb with. */
    void setClassActionString(String classActionString);

    String getClassActionString();

    void setRootBreadCrumb(boolean root);

    boolean isRootBreadCrumb();

    /** A new crumb of this crumb's type; BreadCrumbs keeps one crumb per type to make others. */
    IBreadCrumb newBreadCrumb(String value, String url, String name);
}
