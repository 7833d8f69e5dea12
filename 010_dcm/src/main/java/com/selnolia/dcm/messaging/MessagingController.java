package com.selnolia.dcm.messaging;

import com.selnolia.dcm.caf.controller.Controller;

/**
 * Base of the controllers that serve XML messages: their request is an XMLRequest and their
 * response an XMLResponse.
 */
public abstract class MessagingController extends Controller {
}
