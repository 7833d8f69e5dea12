package com.selnolia.apps.configurator.main;

import java.util.ArrayList;

/**
 * A tab of the configurator's page: a name, a guiding text and its controls (option classes).
 */
public class Tab {

    private String m_name;
    private String m_text;
    private ArrayList m_controls = new ArrayList();

    public Tab(String name, String text) {
        m_name = name;
        m_text = text;
    }

    public String getName() {
        return m_name;
    }

    public String getText() {
        return m_text;
    }

    public ArrayList getControls() {
        return m_controls;
    }

    public String toString() {
        return m_name;
    }
}
