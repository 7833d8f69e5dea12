package com.selnolia.api.apps.configurator;

import java.io.Serializable;

/**
 * One line of the configurator's trace log (the log list of a configuration state).
 */
public class ConfigLog implements Serializable {

    private String m_message = null;

    public ConfigLog(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public String toString() {
        return m_message;
    }
}
