package com.selnolia.dcm.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held softly: the garbage collector may drop a value when memory runs
 * short, after which its key is gone from the map. Null values are not kept.
 */
public class SoftHashMap extends AbstractMap {

  private final Map m_map;

  private final ReferenceQueue m_queue = new ReferenceQueue();

  /** A value reference that remembers its key, so a cleared value also removes its key. */
  private static class SoftValue extends SoftReference {
    private final Object key;

    SoftValue(Object key, Object value, ReferenceQueue queue) {
      super(value, queue);
      this.key = key;
    }
  }

  public SoftHashMap(int initialCapacity) {
    m_map = new HashMap(initialCapacity);
  }

  /** Drops the entries whose values the collector has cleared. */
  private void expunge() {
    SoftValue ref;
    while ((ref = (SoftValue) m_queue.poll()) != null) {
      // Only the entry still holding this very reference is removed; a newer value stays.
      if (m_map.get(ref.key) == ref) {
        m_map.remove(ref.key);
      }
    }
  }

  public Object get(Object key) {
    expunge();
    SoftValue ref = (SoftValue) m_map.get(key);
    return ref == null ? null : ref.get();
  }

  public Object put(Object key, Object value) {
    expunge();
    if (value == null) {
      return remove(key);
    }
    SoftValue old = (SoftValue) m_map.put(key, new SoftValue(key, value, m_queue));
    return old == null ? null : old.get();
  }

  public Object remove(Object key) {
    expunge();
    SoftValue old = (SoftValue) m_map.remove(key);
    return old == null ? null : old.get();
  }

  public boolean containsKey(Object key) {
    return get(key) != null;
  }

  public int size() {
    expunge();
    return m_map.size();
  }

  public void clear() {
    m_map.clear();
  }

  /**
   * A snapshot of the entries whose values are still held; changes to it do not reach the map.
   */
  public Set entrySet() {
    expunge();
    Set entries = new HashSet();
    for (Iterator it = m_map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      Object value = ((SoftValue) entry.getValue()).get();
      if (value != null) {
        entries.add(new SimpleEntry(entry.getKey(), value));
      }
    }
    return entries;
  }
}
