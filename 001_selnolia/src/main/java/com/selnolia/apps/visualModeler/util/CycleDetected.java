package com.selnolia.apps.visualModeler.util;

import java.util.ArrayList;

/**
 * A cycle of subassembly references found in a model: its steps (CycleNode) in order.
 */
public class CycleDetected {

    private ArrayList m_nodes = new ArrayList();

    public void add(CycleNode node) {
        m_nodes.add(node);
    }

    public ArrayList getNodes() {
        return m_nodes;
    }

    public String toString() {
        return "Cycle " + m_nodes;
    }
}
