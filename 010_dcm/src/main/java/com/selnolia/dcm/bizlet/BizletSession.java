package com.selnolia.dcm.bizlet;

import com.selnolia.api.context.IUser;

/**
 * What a bizlet knows of the caller.
 */
public interface BizletSession {

    /**
     * The user the bizlet works for, or null.
     */
    public IUser getUser();
}
