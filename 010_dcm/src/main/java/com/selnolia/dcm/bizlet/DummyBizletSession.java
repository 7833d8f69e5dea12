package com.selnolia.dcm.bizlet;

import com.selnolia.api.context.IUser;

/**
 * Session of the dummy bizlet: counts the calls made through it.
 */
public class DummyBizletSession implements BizletSession {

    protected IUser m_user;
    protected long m_count = 0;

    public DummyBizletSession(IUser user) {
        m_user = user;
    }

    public IUser getUser() {
        return m_user;
    }

    public long getCount() {
        return m_count;
    }

    public void setCount(long count) {
        m_count = count;
    }
}
