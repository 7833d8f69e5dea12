/*
 * Standalone entry point. It initialises the engine once per JVM from the init-manager file given
 * as the first argument, looks up the ISegmentBuilder by its interface name and builds all
 * segments.
 */
package com.selnolia.test;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.segmentation.ISegmentBuilder;

import java.util.Properties;

public class SegmentationEngineTest {
    Properties m_props;
    /**
     * Static, so later instances in the same JVM skip initialisation.
     */
    private static StandAloneInitHelper initHelper = null;

    public SegmentationEngineTest(String initMgrFileLoc) throws Exception {
        try {
            if (initHelper == null) {
                // Set before the init helper is created so that the init it runs reads this
                // preferences location, and only the engine's own preferences besides it.
                System.setProperty("selnolia.preferences.store", "/nonexistent/path/to/avoid/influence/of/default/preferences/on/test/execution.");
                initHelper = new StandAloneInitHelper();
                try {
                    initHelper.init(initMgrFileLoc, "com/selnolia/segmentation/SegmentationEngine.xml");
                }
                catch (InitManagerException e) {
                    throw e;
                }
            }
        }
        catch (InitManagerException e) {
            throw e;
        }
    }

    /**
     * args[0] must hold the init-manager file location; with no arguments, indexing it throws
     * before anything runs.
     */
    public static void main(String[] args) throws Exception {
        new SegmentationEngineTest(args[0]);
        // The object manager is queried by the interface's fully qualified name, and the result is
        // cast to ISegmentBuilder.
        ISegmentBuilder segBuilder = (ISegmentBuilder)(OMWrapper.getObjectByName(ISegmentBuilder.class.getName()));
        segBuilder.buildAllSegments();
    }
}
