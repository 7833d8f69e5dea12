/*
 * Builds a tracking event that captures the current session, storefront and user when it is
 * constructed, and records the producer it came from. The constructor reads the session's HTTP id,
 * storefront key and login state. It then takes the user key from the current flow's effective
 * user, falling back to the identified user if that lookup throws. Subclasses supply only the
 * event type.
 */
package com.selnolia.apps.mktAnalytics.logging;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.mktAnalytics.logging.IApplicationTrackingEvent;
import com.selnolia.api.appservices.trackingService.AbstractTrackingEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ApplicationTrackingEvent extends AbstractTrackingEvent
    implements IApplicationTrackingEvent {

  private static final Logger log = LogManager.getLogger(ApplicationTrackingEvent.class);
  protected EventProducer eventProducer = null;

  public ApplicationTrackingEvent(EventProducer producer, HashMap trackingEventData) {
    super(null, null, null, null, false);
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    sessionId = session.getHttpId();
    storeFrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    // getEventType runs here, before any subclass constructor, so an override must not depend on
    // its own instance fields.
    eventType = getEventType();
    isUserLoggedIn = !session.isAnonymous();
    this.trackingEventData = trackingEventData;

    try {
      IFlowManager flowManager = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
      IFlowContext currentFlow = flowManager.getCurrentFlow();
      User effectiveUser = currentFlow.getEffectiveUser();
      Long userKey = effectiveUser.getUserKey();
      String userType = effectiveUser.getUserType();

      // Every anonymous user gets the same pseudo key instead of their own key.
      if ("AnonymousUser".equals(userType))
        userKey = ANONYMOUS_USER_PSEUDO_KEY;
      this.userKey = userKey;
    } catch (SelnoliaException e) {
      log.error("ApplicationTrackingEvent.init - unable to obtain effective user", e);
      // Fallback when the flow lookup fails; if no identified user is found, userKey is left null.
      User bestApproximateUser = User.getIdentifiedUser(false);
      if (bestApproximateUser != null)
        this.userKey = bestApproximateUser.getUserKey();
      else
        this.userKey = null;
    }
    this.eventProducer = producer;
  }

  @Override
  public abstract Long getEventType();

  @Override
  public EventProducer getSource() {
    return this.eventProducer;
  }

  @Override
  public Object getTrackingEventDataObject(Object key) {
    // A null data map yields null for any key rather than an exception.
    if (trackingEventData == null)
      return null;
    else
      return trackingEventData.get(key);
  }
}
