package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

/**
 * Fired by the partner persister after a new partner has been saved (object map name
 * "PartnerCreateEvent"; arguments: the persister, the new partner's helper).
 */
public class PartnerCreateEvent extends AbstractSelnoliaEvent {

    private final transient IRdPartnerHelper partnerHelper;

    public PartnerCreateEvent(EventProducer source, IRdPartnerHelper partnerHelper) {
        super(source);
        this.partnerHelper = partnerHelper;
    }

    /** The partner as saved. */
    public IRdPartnerHelper getPartnerHelper() {
        return partnerHelper;
    }
}
