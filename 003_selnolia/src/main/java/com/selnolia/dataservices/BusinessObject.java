/*
 * Wraps a single IData bean in a Serializable holder; only code in the same package can read it
 * back.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IData;

import java.io.Serializable;

public class BusinessObject
implements Serializable
{
    public BusinessObject(IData bean)
    {
        m_bean = bean;
    }

    IData getDataBean()
    {
        return m_bean;
    }

    private IData m_bean;
}
