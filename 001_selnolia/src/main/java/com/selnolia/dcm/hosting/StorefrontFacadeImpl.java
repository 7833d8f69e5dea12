/*
 * Copies the URL name and logo URL of one storefront facade from its StoreFacade bean once, at
 * construction, and keeps them unchanged.
 */
package com.selnolia.dcm.hosting;

import com.selnolia.bean.simple.StoreFacadeBean;

import java.io.Serializable;

/**
 * A facade read from its StoreFacade bean (URLName, LogoURL).
 */
public class StorefrontFacadeImpl implements IStorefrontFacade, Serializable {

  private final String m_id;
  private final String m_logoURL;

  public StorefrontFacadeImpl(StoreFacadeBean bean) {
    m_id = bean.getURLName();
    m_logoURL = bean.getLogoURL();
  }

  /**
   * StorefrontImpl.getFacadeById skips a facade whose id is null and matches the others ignoring
   * case.
   */
  public String getId() {
    return m_id;
  }

  public String getLogoURL() {
    return m_logoURL;
  }

  public String toString() {
    return "Facade[" + m_id + "]";
  }
}
