package com.selnolia.appservices.advisorServices;

/**
 * Values shared by the product advisor (the wizard and its pages).
 */
public interface WizardConst
{
    /** Answer modifier: the products should have the answer's feature. */
    public static final long WIZARD_MODIFIER_PREFER = 0L;

    /** Answer modifier: no preference; the answer does not limit the products. */
    public static final long WIZARD_MODIFIER_NO_PREFERENCE = 1L;

    /** Answer modifier: the products must not have the answer's feature. */
    public static final long WIZARD_MODIFIER_EXCLUDE = 2L;

    /** Commands of the advisor pages (parameter advisorCmd). */
    public static final String WIZARD_CMD_CONTINUE = "continue";
    public static final String WIZARD_CMD_FINDMATCHES = "findmatches";
    public static final String WIZARD_CMD_BACK = "back";

    /** The session attribute of the advisor path. */
    public static final String WIZARD_PATH_ATTRIBUTE = "catalog.advisor.path";
}
