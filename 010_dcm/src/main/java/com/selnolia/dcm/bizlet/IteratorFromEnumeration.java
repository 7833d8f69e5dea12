/*
 * Adapts an Enumeration to the Iterator interface by forwarding hasNext and next to it, while
 * remove does nothing.
 */
package com.selnolia.dcm.bizlet;

import java.util.Enumeration;
import java.util.Iterator;

class IteratorFromEnumeration implements Iterator {
    Enumeration m_en;
    public IteratorFromEnumeration(Enumeration en) {
	m_en = en;
    }

    public boolean hasNext() {
	return m_en.hasMoreElements();
    }

    public Object next() {
	return m_en.nextElement();
    }

    public void remove() { return; }

}
