/*
 * Runs the application's startup steps for the Initable contract. init first looks up an extra
 * log4j properties resource on the class path, then starts the I/O services, the storefront
 * context and the cron manager, in that order. Each helper logs its own failure and rethrows it as
 * InitManagerException. init wraps any exception again, so a failure at one step skips every later
 * step. The initParams, configFragments and resourceLocator arguments are not read.
 */
package com.selnolia.apps.init;

import com.selnolia.api.appservices.email.IEmailDataDictionary;
import com.selnolia.api.dcm.io.IOServices;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.net.URL;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * AppInitHelper
 */
public class AppInitHelper implements Initable {
  private static final Logger log = LogManager.getLogger(AppInitHelper.class);

  // =============================================================
  // ======================= Constructor =========================
  // =============================================================
  public AppInitHelper() {
  }

  // =============================================================
  // ==================== Initable interface =====================
  // =============================================================

  /**
     * Application initialization
     *
     */
  public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException {
    log.info("Initializing DEBS Online...");

    try {
      // look up the additional log4j properties for debs
      configureAdditionalLog4jProperties();      
      
      // The I/O services start before the storefront context and the cron manager, the two steps
      // that follow.
      initIOServices(); 
      // A failure here stops CronManager.init from running, because the exception leaves the try
      // block.
      initHostedPartnerMap();
      CronManager.init();

    }
    catch (Exception e) {
      // Exceptions from the helpers are already InitManagerException, so they end up nested one
      // level deeper here.
      throw new InitManagerException(e);
    }
  }

  /**
   * Only reports where the resource was found. When it is absent, nothing is logged and startup
   * goes on.
   */
  private void configureAdditionalLog4jProperties() {

    URL url = null;
    String resourceName = "log4j_debs.properties";
    // getResource returns null when the class loader cannot find the name.
    url = this.getClass().getClassLoader().getResource( resourceName );

    if(url != null) {
      log.info("Configured additional log4j properties from url=" + url.toString());
    }
    
     
  }
  /**
     * Initializes the Email Data Dictionary
     *
     * @throws InitManagerException
     */
  protected void initEmailDataDictionary() throws InitManagerException {
    try {
      log.info("Initializing Email Data Dictionary...");

      // Initialize the Email Data Dictionary Service
      ObjManager om = OMFactory.getObjManager();
      om.getObject(IEmailDataDictionary.class);

      log.info("Email Data Dictionary initialized");
    }
    catch(Exception e) {
      log.error(e.toString());
      log.error(e);
      throw new InitManagerException(e);
    }
  }

  /**
     *  initializes the StorefrontContext
     */
  protected void initHostedPartnerMap() throws InitManagerException {
    // Logs only a start message. Success is shown by the absence of an error.
    try {
      log.info("Initializing HostedPartnerMap...");

      // Initialize the Storefront Context
      StorefrontContext.getStorefrontContext();

    }
    catch(Exception e) {
      log.error(e.toString());
      log.error(e);
      throw new InitManagerException(e);
    }
  }


  /**
     * Initializes the I/O Services
     *
     *
     * @throws InitManagerException
     */
  protected void initIOServices() throws InitManagerException {
    try {
      // IOServices.init is called once per init run. The success message is logged only if it
      // returns normally.
      log.info("Initializing I/O Services...");

      // Initialize the I/O Services
      IOServices.init();

      log.info("I/O Services initialized");
    }
    catch(Exception e) {
      log.error(e.toString());
      log.error(e);
      throw new InitManagerException(e);
    }
  }

} // END AppInitHelper
