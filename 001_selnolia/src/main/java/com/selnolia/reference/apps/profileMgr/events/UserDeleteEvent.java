package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

/**
 * Fired after a user (user contact) has been deleted (object map name "UserDeleteEvent";
 * arguments: the producer, a copy of the user as it was stored before the delete, the helper of
 * the deleted user whose local update flag tells whether the delete was made here ("Y") or came from
 * a remote system ("N")).
 */
public class UserDeleteEvent extends AbstractSelnoliaEvent {

    private final transient IRdUserContactHelper userContactHelper;
    private final transient IRdUserContactHelper deletedUserContactHelper;

    public UserDeleteEvent(EventProducer source, IRdUserContactHelper userContactHelper,
            IRdUserContactHelper deletedUserContactHelper) {
        super(source);
        this.userContactHelper = userContactHelper;
        this.deletedUserContactHelper = deletedUserContactHelper;
    }

    /** The user as stored before the delete. */
    public IRdUserContactHelper getIRdUserContactHelper() {
        return userContactHelper;
    }

    /** The deleted user (its local update flag set by the delete). */
    public IRdUserContactHelper getIRdDeletedUserContactHelper() {
        return deletedUserContactHelper;
    }
}
