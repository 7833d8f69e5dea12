package com.selnolia.apps.configurator.util;

import java.io.File;
import java.util.Vector;

/**
 * Lists a folder and all folders below it.
 */
public class DirLister {

    private File m_root;

    public DirLister(String root) {
        m_root = new File(root);
    }

    /**
     * The root folder followed by every folder below it (File), parents before children; empty
     * when the root is not a folder.
     */
    public Vector listDirs() {
        Vector ret = new Vector();
        if (m_root.isDirectory()) {
            addDirs(m_root, ret);
        }
        return ret;
    }

    private void addDirs(File dir, Vector ret) {
        ret.addElement(dir);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                addDirs(children[i], ret);
            }
        }
    }
}
