package com.selnolia.dcm.hosting;

import java.io.Serializable;
import java.util.List;

/**
 * A storefront made of its partner and facades (HostedPartnerMap builds them through the object
 * map from the StorefrontInfo and StoreFacade beans).
 */
public class StorefrontImpl implements IStorefront, Serializable {

  private final IStorefrontPartner m_partner;
  private final IStorefrontFacade[] m_facades;
  private final Long m_storefrontKey;
  private final Long m_parentStorefrontKey;

  /**
   * @param partner the storefront's partner
   * @param facades its IStorefrontFacade list, the first one being the main facade
   */
  public StorefrontImpl(IStorefrontPartner partner, List facades) {
    m_partner = partner;
    m_facades = (IStorefrontFacade[]) facades.toArray(new IStorefrontFacade[facades.size()]);
    if (partner instanceof StorefrontPartnerImpl) {
      m_storefrontKey = ((StorefrontPartnerImpl) partner).getStorefrontKey();
      m_parentStorefrontKey = ((StorefrontPartnerImpl) partner).getParentStorefrontKey();
    } else {
      m_storefrontKey = partner.getPartnerKey();
      m_parentStorefrontKey = StorefrontPartnerImpl.DEFAULT_STOREFRONT_KEY;
    }
  }

  public Long getStorefrontKey() {
    return m_storefrontKey;
  }

  public Long getParentStorefrontKey() {
    return m_parentStorefrontKey;
  }

  public IStorefrontPartner getPartner() {
    return m_partner;
  }

  public IStorefrontFacade[] getFacades() {
    return m_facades;
  }

  public IStorefrontFacade getFacadeById(String facadeId) {
    for (int i = 0; i < m_facades.length; i++) {
      if (m_facades[i].getId() != null && m_facades[i].getId().equalsIgnoreCase(facadeId)) {
        return m_facades[i];
      }
    }
    return null;
  }

  public boolean getIsDefault() {
    return StorefrontPartnerImpl.DEFAULT_STOREFRONT_KEY.equals(m_storefrontKey);
  }

  public String toString() {
    return "Storefront[" + m_storefrontKey + ", " + m_partner + "]";
  }
}
