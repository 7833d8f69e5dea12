package com.selnolia.api.appservices.stateMachine;

import com.selnolia.api.appservices.email.EmailDataNotFoundException;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.email.IEmailDataDictionary;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the handlers of input-performed events. handleEvent keeps the event in m_event and sends
 * every email that the email data dictionary registers for the event's name in the current
 * storefront, one doEmail call each. Subclasses build and send the mail in doEmail.
 */
public abstract class InputPerformedEventHandler implements EventConsumer {

  private static final Logger log = LogManager.getLogger(InputPerformedEventHandler.class);

  /** The event being handled. */
  protected IInputPerformedEvent m_event = null;

  /**
   * A missing email registration or a failed lookup is logged; the event still counts as handled.
   */
  public boolean handleEvent(SelnoliaEvent event) {
    m_event = (IInputPerformedEvent) event;
    try {
      IEmailDataDictionary edd = (IEmailDataDictionary) OMWrapper.getObject(IEmailDataDictionary.class);
      Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
      ArrayList edl = edd.getEmailDataList(m_event.getEventName(), sfKey);
      for (int i = 0; i < edl.size(); i++) {
        doEmail((IEmailData) edl.get(i));
      }
    }
    catch (ICCException e) {
      log.info(e.getMessage());
    }
    catch (EmailDataNotFoundException e) {
      log.info(e.getMessage());
    }
    return true;
  }

  /**
   * Sends one email of the event; the base sends nothing.
   */
  public void doEmail(IEmailData ed) {
  }
}
