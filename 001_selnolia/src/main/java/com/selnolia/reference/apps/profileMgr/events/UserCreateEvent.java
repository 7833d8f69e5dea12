package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

/**
 * Fired after a new user (user contact) has been saved (object map name "UserCreateEvent";
 * arguments: the producer, the new user's helper).
 */
public class UserCreateEvent extends AbstractSelnoliaEvent {

    private final transient IRdUserContactHelper userContactHelper;

    public UserCreateEvent(EventProducer source, IRdUserContactHelper userContactHelper) {
        super(source);
        this.userContactHelper = userContactHelper;
    }

    /** The user as saved. */
    public IRdUserContactHelper getIRdUserContactHelper() {
        return userContactHelper;
    }
}
