package com.selnolia.apps.profileMgr.userMgr.sync;

import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserSyncRecordIdentifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the user a synchronization event is about (object map: IUserSyncRecordIdentifier). The
 * user event handlers set "UserKey" to the user's UserContactBean, which UserSyncHandler reads.
 */
public class UserSyncRecordIdentifier implements IUserSyncRecordIdentifier, Serializable {

    private final Map identifiers = new LinkedHashMap();

    public UserSyncRecordIdentifier() {
    }

    public void setIdentifier(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("identifier name is null");
        }
        identifiers.put(name, value);
    }

    public Map getIdentifiers() {
        return Collections.unmodifiableMap(identifiers);
    }

    public String toString() {
        return "UserSyncRecordIdentifier" + identifiers.keySet();
    }
}
