package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

/**
 * Fired after an existing user (user contact) has been saved (object map name "UserUpdateEvent";
 * arguments: the producer, the user as it was in the database before the save, the user as saved).
 */
public class UserUpdateEvent extends AbstractSelnoliaEvent {

    private final transient IRdUserContactHelper oldUserContactHelper;
    private final transient IRdUserContactHelper newUserContactHelper;

    public UserUpdateEvent(EventProducer source, IRdUserContactHelper oldUserContactHelper,
            IRdUserContactHelper newUserContactHelper) {
        super(source);
        this.oldUserContactHelper = oldUserContactHelper;
        this.newUserContactHelper = newUserContactHelper;
    }

    /** The user before the save (may be null when it could not be read). */
    public IRdUserContactHelper getOldIRdUserContactHelper() {
        return oldUserContactHelper;
    }

    /** The user as saved. */
    public IRdUserContactHelper getNewIRdUserContactHelper() {
        return newUserContactHelper;
    }
}
