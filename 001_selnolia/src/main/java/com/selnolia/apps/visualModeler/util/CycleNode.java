package com.selnolia.apps.visualModeler.util;

/**
 * One step of a subassembly cycle: the item that refers to a subassembly, the model group path of
 * its model, and the name of the subassembly it refers to.
 */
public class CycleNode {

    private String m_itemPath;
    private String m_mgPath;
    private String m_subassemblyName;

    public CycleNode(String itemPath, String mgPath, String subassemblyName) {
        m_itemPath = itemPath;
        m_mgPath = mgPath;
        m_subassemblyName = subassemblyName;
    }

    public String getItemPath() {
        return m_itemPath;
    }

    public String getMGPath() {
        return m_mgPath;
    }

    public String getSubassemblyName() {
        return m_subassemblyName;
    }

    public String toString() {
        return m_mgPath + ":" + m_itemPath + " -> " + m_subassemblyName;
    }
}
