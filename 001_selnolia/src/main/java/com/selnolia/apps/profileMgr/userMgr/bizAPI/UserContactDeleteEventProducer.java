package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventBusException;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.objmgr.OMWrapper;

/**
 * Raises the UserDeleteEvent once a user has been deleted (made by UserMgrBizAPI.deleteUser with the
 * pre-delete copy of the user and the helper of the deleted user).
 */
public class UserContactDeleteEventProducer implements EventProducer {

    private final IRdUserContactHelper oldUserContactHelper;
    private final IRdUserContactHelper deletedUserContactHelper;

    public UserContactDeleteEventProducer(IRdUserContactHelper oldUserContactHelper,
            IRdUserContactHelper deletedUserContactHelper) {
        this.oldUserContactHelper = oldUserContactHelper;
        this.deletedUserContactHelper = deletedUserContactHelper;
    }

    /**
     * Fires the event named "UserDeleteEvent" in the object map (arguments: this producer, the
     * pre-delete copy, the deleted user) on the event bus.
     *
     * @throws EventBusException when the event cannot be made or a consumer cannot be created
     */
    public void raiseEvent() throws EventBusException {
        SelnoliaEvent event;
        try {
            event = (SelnoliaEvent) OMWrapper.getObjectByName("UserDeleteEvent",
                    new Object[] {this, oldUserContactHelper, deletedUserContactHelper});
        } catch (Exception e) {
            throw new EventBusException("Cannot create UserDeleteEvent", e);
        }
        EventBus.getInstance().fireEvent(event);
    }
}
