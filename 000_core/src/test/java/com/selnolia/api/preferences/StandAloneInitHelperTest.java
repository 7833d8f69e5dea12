/*
 * Starts the platform once with core-test/init.xml and core-test/prefs.xml, then checks what that
 * start produced: the arguments given to an Initable, preference lookups, object-map creation and
 * internationalization settings. The expected values depend on the contents of those test
 * resources.
 */
package com.selnolia.api.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.resourceLocator.ResourceLocator;

public class StandAloneInitHelperTest {

    /**
     * Keeps its last init arguments in static fields, so a test can read them even though
     * InitManager created the instance by reflection.
     */
    public static class Recorder implements Initable {
        static List params;
        static List fragments;

        public void init(List initParams, List configFragments, ResourceLocator locator) {
            params = initParams;
            fragments = configFragments;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Runs once, so all tests share this started state; the prefs file is added before the
        // preferences reload.
        new StandAloneInitHelper().init("core-test/init.xml", "core-test/prefs.xml");
    }

    @Test
    public void initRunsTheInitablesWithTheirParametersAndFragments() {
        // Compares the list's text form, so it relies on KeyValuePair printing as Name=Value.
        assertEquals("[Mode=test]", Recorder.params.toString());
        assertEquals(Collections.singletonList("core-test/prefs.xml"), Recorder.fragments);
    }

    @Test
    public void preferencesReadNestedKeysIncludesAndNamedNodes() {
        Preferences prefs = Preferences.getPreferences();
        // Each default differs from the expected value (125 against 50), so a pass proves the key
        // was found.
        assertEquals(50, prefs.getInt("DataServices.General.MaxResults", 125));
        assertEquals("ISO-8859-1", prefs.getString("I18N.General.charEncoding", null));
        assertEquals("A, B,C", Preferences.getPreferences("com.selnolia.authentication").getString("authority-list", ""));
        // An unknown node still gives "plain" rather than the empty default.
        assertEquals("plain", Preferences.getPreferences("no.such.node").getString("authority-list", ""));
        assertEquals(50, Preferences.getPreferences(Object.class).getInt("DataServices.General.MaxResults", 0));
        assertEquals(3, Collections.list(LegacyPreferences.getEnumeration("com.selnolia.authentication.authority-list")).size());
        assertTrue(LegacyPreferences.getBoolean("missing.key", true));
        assertNull(LegacyPreferences.getString("missing.key"));
    }

    @Test
    public void objectManagerGivesMappedImplementationsWithConstructorArguments() throws Exception {
        assertTrue(OMWrapper.getObject(List.class) instanceof ArrayList);
        assertEquals("hi", OMWrapper.getObjectByName("Greeting", new Object[] { "hi" }).toString());
        assertEquals("x", OMWrapper.getObject(StringBuilder.class, "x").toString());
        assertTrue(OMWrapper.getObject(java.util.HashMap.class, 16, 0.5f) instanceof java.util.HashMap);
        try {
            // Runnable has no object-map entry, so the lookup must throw ObjMgrException.
            OMWrapper.getObject(Runnable.class);
            fail();
        } catch (ObjMgrException e) {
            assertTrue(e.getMessage().contains("missing from ObjectMap"));
        }
    }

    @Test
    public void i18nGivesBundlesAndEncodingOfTheStore() {
        assertEquals("Hello {0}", SelnoliaI18N.getBundle("core-test.TestResourceBundle").getString("CMGT_HELLO"));
        assertEquals("ISO-8859-1", SelnoliaI18N.getSelnoliaEncoding());
        assertEquals("en_US", SelnoliaI18N.getSelnoliaLocaleString());
        assertEquals("M/d/yyyy", SelnoliaI18N.getFourDigitYearLocaleDatePattern());
    }
}
