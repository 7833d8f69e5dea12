/*
 * Holds a named recipe: a list of data object names, plus parallel lists of data sources,
 * ordinality strings and access strings that are all read by the same index, and a flag for
 * showing inactive entries. The vectors are stored and returned as given, not copied, so callers
 * and clones see the same lists.
 */
package com.selnolia.dataservices;

import java.util.Vector;

/** 
 * Recipe Class (package scope only) 
 */
class Recipe {
    private String m_name;
    private boolean m_showInactive;
    private Vector m_dataObjects;
    private Vector m_dataSources;
    private Vector m_ordinalityStrs;
    private Vector m_accessStrs;

    String getName() {
        return m_name;
    }

    boolean equalsName(String name) {
        if (m_name.equalsIgnoreCase(name)) {
            return true;
        }
        return(false);
    }

    int getNumObjects() {
        return(m_dataObjects.size());
    }

    /**
     * The index must be below the size of the vector read, or Vector.elementAt throws
     * ArrayIndexOutOfBoundsException; getNumObjects counts data objects only.
     */
    String getDataObject(int index) {
        return (String) m_dataObjects.elementAt(index);
    }

    String getDataSource(int index) {
        return (String) m_dataSources.elementAt(index);
    }

    boolean showInactive() {
        return(m_showInactive);
    }

    String getOrdinalityStr(int index) {
        return (String) m_ordinalityStrs.elementAt(index);
    }

    String getAccessStr(int index) {
        return (String) m_accessStrs.elementAt(index);
    }

    /**
     * Constructor
     *
     */
    Recipe(String name, boolean showInactive, Vector dataObjects, Vector dataSources, 
            Vector ordinalityStrs, Vector accessStr) {
        m_name = name;
        m_showInactive = showInactive;
        m_dataObjects = dataObjects;
        m_dataSources = dataSources;
        m_ordinalityStrs = ordinalityStrs;
        m_accessStrs = accessStr;
    }

    /**
     * Returns clone given new Recipe name.
     *
     * @param newRecipeName   new recipe name
     * @param newDoName       the only data object of the clone
     *
     * @return Clone of Recipe with new name
     */
    Recipe cloneRecipe(String newRecipeName, String newDoName) {
        Vector dataObjects = new Vector();
        if (m_dataObjects != null) {
            dataObjects = new Vector();
        }
	// The clone has exactly one data object, newDoName, at index 0. Its data sources, ordinality
	// strings and access strings are the original vectors, so index 0 lines up with the original
	// first entries.
	dataObjects.addElement(newDoName);
        return(new Recipe(newRecipeName, m_showInactive, dataObjects, m_dataSources, 
            m_ordinalityStrs, m_accessStrs));
    }

    Vector getDataSources() {
        return(m_dataSources);
    }

    Vector getOrdinalityStrs() {
        return(m_ordinalityStrs);
    }

    Vector getAccessStrs() {
        return(m_accessStrs);
    }
}
