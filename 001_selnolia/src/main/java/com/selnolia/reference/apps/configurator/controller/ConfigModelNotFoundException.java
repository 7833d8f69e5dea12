package com.selnolia.reference.apps.configurator.controller;

import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.dcm.caf.controller.ForwardController;

/**
 * Thrown by a configurator controller when the requested model cannot be had.
 */
public class ConfigModelNotFoundException extends ConfiguratorException {

    private ForwardController m_controller;

    /**
     * @param controller the controller that asked for the model
     * @param cause the failure behind it, may be null
     */
    public ConfigModelNotFoundException(ForwardController controller, String message, Exception cause) {
        super(message, cause);
        m_controller = controller;
    }

    public ForwardController getController() {
        return m_controller;
    }
}
