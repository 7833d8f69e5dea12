/*
 * Extends the anonymous-user login controller, adding only a logger and one static data context
 * that is configured once, when the class loads.
 */
package com.selnolia.reference.apps.hosting.authentication.controller;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.reference.apps.login.controller.AnonymousUserLoginController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontAnonUserLoginController extends AnonymousUserLoginController {

  private static final Logger log = LogManager.getLogger(StorefrontAnonUserLoginController.class);

  /**
   * Static initializers run in order, so this context exists before the block below changes it,
   * and both finish before any code in the class can use it.
   */
  static final private DataContext DATA_CONTEXT = new DataContext(); 
  static {
    // shared data context with access checks turned off
    DATA_CONTEXT.disableAccessCheck() ;
  } 
    
}
