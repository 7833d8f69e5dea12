package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

/**
 * Fired by the partner persister after an existing partner has been saved (object map name
 * "PartnerUpdateEvent"; arguments: the persister, the partner as it was in the database before the
 * save, the partner as saved).
 */
public class PartnerUpdateEvent extends AbstractSelnoliaEvent {

    private final transient IRdPartnerHelper oldPartnerHelper;
    private final transient IRdPartnerHelper newPartnerHelper;

    public PartnerUpdateEvent(EventProducer source, IRdPartnerHelper oldPartnerHelper, IRdPartnerHelper newPartnerHelper) {
        super(source);
        this.oldPartnerHelper = oldPartnerHelper;
        this.newPartnerHelper = newPartnerHelper;
    }

    /** The partner before the save (may be null when it could not be read). */
    public IRdPartnerHelper getOldPartnerHelper() {
        return oldPartnerHelper;
    }

    /** The partner as saved. */
    public IRdPartnerHelper getNewPartnerHelper() {
        return newPartnerHelper;
    }
}
