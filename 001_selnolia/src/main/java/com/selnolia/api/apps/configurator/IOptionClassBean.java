package com.selnolia.api.apps.configurator;

import java.util.ArrayList;

/**
 * An option class: a group of option items shown through one control.
 */
public interface IOptionClassBean extends IItemBean, IItemContainerBean, IPresOptionClassBean {

    int getSelectedChildren();

    boolean getIsSingleSelect();

    void setIsRendered(boolean isRendered);

    int getControlType();

    void setIsOverridden(boolean isOverridden);

    /**
     * Allowed quantities (Integer), or null.
     */
    ArrayList getAllowedValues();

    boolean getHasAllowedValues();

    boolean getIsRequired();
}
