package com.selnolia.reference.appservices.uiComponent;

import com.selnolia.api.appservices.uiComponent.IBreadCrumb;

import java.io.Serializable;

/**
 * The crumb of the page the shopper came from (its URL), and the base of the other crumbs.
 */
public class DefaultRootBreadCrumb implements IBreadCrumb, Serializable
{
    private String m_value;
    private String m_url;
    private String m_name;
    private String m_classActionString = null;
    private boolean m_root = false;

    public DefaultRootBreadCrumb()
    {
        this(null, null, null);
    }

    protected DefaultRootBreadCrumb(String value, String url, String name)
    {
        m_value = value;
        m_url = url;
        m_name = name;
    }

    public String getType()
    {
        return IBreadCrumbType._BREAD_CRUMB_TYPE_DEFAULT_ROOT_;
    }

    public IBreadCrumb newBreadCrumb(String value, String url, String name)
    {
        return new DefaultRootBreadCrumb(value, url, name);
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    /** The URL of the crumb's page: the one given, else the action string. */
    public String getURL()
    {
        return (m_url != null) ? m_url : m_classActionString;
    }

    public void setClassActionString(String classActionString)
    {
        m_classActionString = classActionString;
    }

    public String getClassActionString()
    {
        return m_classActionString;
    }

    public void setRootBreadCrumb(boolean root)
    {
        m_root = root;
    }

    public boolean isRootBreadCrumb()
    {
        return m_root;
    }
}
