package com.selnolia.dcm.bizlet;

/**
 * Abstract helper class to provide some reusable functionality to all
 * Bizlet.
 *
 */
public abstract class AbstractBizlet implements Bizlet
{
    /**
     * Holds the session passed to init; null until init runs.
     */
    protected BizletSession m_session = null;

    public void init(BizletSession session)
    {
        m_session = session;
    }
}
