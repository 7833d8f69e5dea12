package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the segmentation event listeners named in the preference
 * CustomerSegmentation.EventListeners (class names separated by commas or blanks) with the
 * SegmentationManager; each is created through the object manager and registers itself.
 */
public class SegmentationEventListenerLoader {

  public static final String EVENT_LISTENERS = "CustomerSegmentation.EventListeners";

  private static final Logger log = LogManager.getLogger(SegmentationEventListenerLoader.class);

  /**
   * A listener that cannot be created or registered is logged; the others are still loaded.
   */
  public void load() {
    String names = LegacyPreferences.getString(EVENT_LISTENERS, null);
    if (names == null) {
      log.info("No segmentation event listeners configured (" + EVENT_LISTENERS + ")");
      return;
    }
    StringTokenizer st = new StringTokenizer(names, ", \t\n\r");
    while (st.hasMoreTokens()) {
      String className = st.nextToken();
      try {
        SegmentationEventListener listener = (SegmentationEventListener) OMWrapper.getObjectByName(className);
        listener.register();
        log.debug("Segmentation event listener registered: " + className);
      } catch (Exception e) {
        log.error("Cannot register segmentation event listener " + className, e);
      }
    }
  }
}
