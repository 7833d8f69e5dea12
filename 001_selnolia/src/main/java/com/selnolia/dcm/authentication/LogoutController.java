/*
 * Logs the session out, resets both the content and presentation locales to the Selnolia default,
 * and redirects to the default message type of the app returned by getDefaultApp().
 */
package com.selnolia.dcm.authentication;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.caf.controller.Controller;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogoutController
    extends Controller
{
   static private final Logger log = LogManager.getLogger(LogoutController.class);
   
   public void execute()
        throws ControllerException, ICCException, IOException
    {
      log.debug("> Logout Controller : execute().");
      session.logout();
     
      // The locales are reset after logout, so pages after the redirect use the default locale
      // rather than the departed user's.
      session.setLocale(SelnoliaI18N.getSelnoliaLocale());
      session.setPresentationLocale(SelnoliaI18N.getSelnoliaLocale());
      
      String redirect = request.constructAppURL(getDefaultApp(), SelnoliaAppEnv.getDefaultMessageType());
      response.sendRedirect(response.encodeRedirectURL(redirect));
      log.debug("< Logout Controller : execute().");
    }

    /**
     * Subclasses can override this to send users to a different application after logout.
     */
    protected String getDefaultApp()
    {
        return "enterpriseMgr";
    }
   
}
