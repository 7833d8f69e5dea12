package com.selnolia.apps.visualModeler.util;

/**
 * Constants shared by the visual modeler.
 */
public class VMConstants {

    /**
     * Text of each property type, indexed by the type code: 0 number, 1 string, 2 list, 3 date.
     * The texts are the type names the configurator reads from a model file.
     */
    public static final String[] PROPERTY_TYPE_TEXT = { "number", "string", "list", "date" };

    /**
     * Text written for a rule's trigger flag, indexed by the stored trigger (0 or 1).
     */
    public static final String[] RULE_TRIGGER_TEXT = { "false", "true" };

    /**
     * Value types of a user entered value; the first one is the default.
     */
    public static final String[] UI_UEV_TYPE_TEXT = { "string", "numeric", "integer", "date" };

    /**
     * The UI properties every model group tree defines at its root.
     */
    public static final String[] UIPropNames = {
        "UI: AUTOMATIC POST",
        "UI: CONSTANT GUIDING TEXT",
        "UI: CONTROL",
        "UI: DEFAULT SELECTION",
        "UI: HELP URL",
        "UI: ICON GRAPHIC",
        "UI: IGNORE IN QUOTE",
        "UI: LEAD TIME",
        "UI: OPTION CLASS VIEW",
        "UI: POST PICK GUIDING TEXT",
        "UI: POPUP-QTY ALLOWED VALUES",
        "UI: PRE PICK GUIDING TEXT",
        "UI: PRICE",
        "UI: PRICING STYLE",
        "UI: UEV ALLOWED VALUES",
        "UI: UEV POSTFIX",
        "UI: UEV PREFIX",
        "UI: UEV TYPE",
        "UI: PREVENT SELECTION",
        "UI: JSP FILENAME"
    };

    /** Priority of a rule that has none stored. */
    public static final Long DEFAULT_PRIORITY = new Long(50L);

    /** Disable flag of a rule or table that has none stored: enabled. */
    public static final String DEFAULT_STATUS = "N";

    /** Classification of a rule that has none stored. */
    public static final String DEFAULT_CLASSIFICATION = "";
}
