/*
 * Fetches the Preferences object once at class load and returns that same instance to every
 * caller.
 */
package com.selnolia.segmentation;

import com.selnolia.api.preferences.Preferences;

/**
 * The segmentation engine preferences.
 */
public class SegmentationEnginePrefs {

    private static final Preferences m_prefs = Preferences.getPreferences();

    public static Preferences getPrefs() {
        return m_prefs;
    }

}
