package com.selnolia.dcm.caf.controller;

import com.selnolia.api.context.IUser;
import com.selnolia.api.dispatchAuthorization.DispatchAuthorizationObjectFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.JSPObjectID;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.dcm.caf.MessageTypeDispatcher;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Base of the controllers: the front servlet creates one per request for the message type,
 * calls init, preExecuteCheck and execute.
 */
public abstract class Controller {

  private static final Logger log = Logger.getLogger(Controller.class);

  protected SelnoliaContext application;
  protected SelnoliaSession session;
  protected SelnoliaRequest request;
  protected SelnoliaResponse response;

  /**
   * Takes the request's context, session, request and response, then runs preExecuteCheck.
   */
  public void init(SelnoliaContext application, SelnoliaSession session,
                   SelnoliaRequest request, SelnoliaResponse response)
      throws ControllerException, ICCException {
    this.application = application;
    this.session = session;
    this.request = request;
    this.response = response;
    preExecuteCheck();
  }

  /**
   * Runs before execute; controllers override it to check or prepare what execute needs.
   */
  protected void preExecuteCheck() throws ControllerException, ICCException {
  }

  public abstract void execute() throws ControllerException, ICCException, IOException;

  /**
   * Renders the JSP of the message type being served.
   */
  protected void callJSP() throws IOException, ControllerException, ICCException {
    callJSP(request.getMessageType());
  }

  /**
   * Renders the JSP of the named message type (forward).
   */
  protected void callJSP(String messageType) throws IOException, ControllerException {
    try {
      new MessageTypeDispatcher(messageType).forward(request, response);
    } catch (ControllerException e) {
      throw e;
    } catch (ServletException e) {
      throw new ControllerException(e);
    }
  }

  /**
   * The JSP path of the named message type, localized when a session exists; null when the
   * catalog gives none.
   */
  protected String getJSPName(String messageType) {
    try {
      String mapping = MessageTypeObjectFactory.getMessageTypeObjectFactory()
          .getRawMapping(new JSPObjectID(messageType));
      return session != null ? SelnoliaI18N.getLocaleBasedResource(mapping) : mapping;
    } catch (ICCException e) {
      log.debug("No JSP for " + messageType + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Whether the user of this session may request the message type in the session's domain; an
   * unknown message type may not be requested.
   */
  protected boolean canRequest(String messageType) {
    MessageType mt = MessageTypeObjectFactory.getMessageTypeObjectFactory().getMessageType(messageType);
    if (mt == null) {
      log.warn("Attempt to test entitlement on unknown message type: \"" + messageType + "\"");
      return false;
    }
    IUser user = session.getUser();
    return DispatchAuthorizationObjectFactory.getDispatchAuthorizationObjectFactory().isEntitled(mt,
        user != null ? user.getRoleNameSet().iterator() : Collections.EMPTY_SET.iterator(),
        session.getDomain());
  }
}
