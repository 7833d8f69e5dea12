package com.selnolia.dcm.cron;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.dcm.hosting.IStorefront;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the cron manager: where application crons post their messages, and which crons run
 * in this program.
 */
public class CronManagerHelper {

  private static final Logger log = LogManager.getLogger(CronManagerHelper.class);

  /** Preference: false stops every cron of this program (for example on all but one node). */
  public static final String CRON_ENABLED = "Cron.enabled";

  private CronManagerHelper() {
  }

  /**
   * The URL XML messages of the storefront are posted to: the preference Cron.cronMsgURL (the
   * application URL, for example http://127.0.0.1:8080/enterpriseMgr) followed by the storefront's
   * main facade. A null key or an unknown storefront gives the default storefront's facade.
   *
   * @throws CronServiceException when the preference is not set
   */
  public static String getCronMessageURL(Long storefrontKey) throws CronServiceException {
    if (LegacyPreferences.getProperty(CronManager.CRON_MSG_URL) == null) {
      throw new CronServiceException("The preference " + CronManager.CRON_MSG_URL + " is not set");
    }
    String url = CronManager.getCronMessageURL();
    String facadeId = findFacadeId(storefrontKey);
    if (facadeId == null) {
      return url;
    }
    return url.endsWith("/") ? url + facadeId : url + "/" + facadeId;
  }

  private static String findFacadeId(Long storefrontKey) {
    IStorefrontContext context = StorefrontContext.getStorefrontContext();
    IStorefront def = context.getDefaultStorefront();
    if (def == null) {
      return null;
    }
    IStorefront found = def;
    if (storefrontKey != null && !storefrontKey.equals(def.getStorefrontKey())) {
      List all = new ArrayList(context.getDescendantStorefronts(def.getStorefrontKey()));
      for (int i = 0; i < all.size(); i++) {
        IStorefront sf = (IStorefront) all.get(i);
        if (sf != null && storefrontKey.equals(sf.getStorefrontKey())) {
          found = sf;
          break;
        }
      }
      if (found == def) {
        log.warn("Unknown storefront " + storefrontKey + ": messages go to the default storefront");
      }
    }
    return found.getFacades().length > 0 ? found.getFacades()[0].getId() : null;
  }

  /**
   * Whether the cron may run in this program: crons are enabled (preference Cron.enabled, default
   * true) and the configuration names a job class.
   */
  public static boolean isCronAllowed(CronConfigBean config) {
    if (!LegacyPreferences.getBoolean(CRON_ENABLED, true)) {
      return false;
    }
    return config != null && config.getImplClass() != null && config.getImplClass().trim().length() > 0;
  }
}
