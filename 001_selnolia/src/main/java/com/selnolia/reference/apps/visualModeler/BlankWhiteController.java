package com.selnolia.reference.apps.visualModeler;

import com.selnolia.dcm.caf.controller.ForwardController;

/**
 * Shows an empty page, or the subassembly cycles a page found (request attribute CYCLECONFLICTS:
 * a list of CycleDetected) in place of its content.
 */
public class BlankWhiteController extends ForwardController {

    /**
     * Request attribute with the cycles found.
     */
    public static final String CYCLECONFLICTS = "VM_CycleConflicts";
}
