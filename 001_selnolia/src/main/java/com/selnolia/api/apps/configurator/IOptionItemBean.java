package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.rulesEngine.IProperty;

import java.util.ArrayList;

/**
 * An option item, possibly holding a user entered value (UEV).
 */
public interface IOptionItemBean extends IItemBean {

    String getUEVSelection();

    IProperty setUEVSelection(String uevSelection);

    int getUEVType();

    boolean hasAllowedUEVValues();

    ArrayList getAllowedUEVValues();
}
