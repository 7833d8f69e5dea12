/*
 * Loads the segmentation engine's message bundle, which TransferData uses to format
 * stored-procedure failure messages.
 */
package com.selnolia.segmentation;

import java.util.ResourceBundle;

public class SegmentationEngineUtil {

    final static String SE_RB_NAME = "com.selnolia.segmentation.SegmentationEngineResourceBundle";

    SegmentationEngineUtil() {
    }

    public static ResourceBundle getRBundle() {
        ResourceBundle segmentationEngineResourceBundle = ResourceBundle.getBundle(SE_RB_NAME);
        return segmentationEngineResourceBundle;
    }

}
