/*
 * Pairs a looked-up resource name with the URL where it was found; callers read the URL, and
 * toString prints name=url.
 */
package com.selnolia.api.resourceLocator;

import java.net.URL;

/**
 * A resource found by the ResourceLocator.
 */
public class ResourceEntry {

  private final String m_name;
  private final URL m_url;

  public ResourceEntry(String name, URL url) {
    m_name = name;
    m_url = url;
  }

  public URL getUrl() {
    return m_url;
  }

  public String toString() {
    return m_name + "=" + m_url;
  }
}
