package com.selnolia.dcm.hosting;

import com.selnolia.bean.simple.StorefrontInfoBean;

import java.io.Serializable;

/**
 * The partner of a storefront, read from its StorefrontInfo bean; it also keeps the storefront
 * keys of the bean for the storefront built on it.
 */
public class StorefrontPartnerImpl implements IStorefrontPartner, Serializable {

  /** The storefront key of the default storefront, the parent of the top-level storefronts. */
  static final Long DEFAULT_STOREFRONT_KEY = new Long(-1);
  /** The parent key of the default storefront itself (the default partner key, where ancestor
   * walks stop). */
  static final Long DEFAULT_PARENT_KEY = new Long(99);

  private final Long m_partnerKey;
  private final String m_partnerName;
  private final Long m_storefrontKey;
  private final Long m_parentStorefrontKey;

  public StorefrontPartnerImpl(StorefrontInfoBean bean) {
    m_partnerKey = bean.getPartnerKey();
    m_partnerName = bean.getPartnerName();
    m_storefrontKey = bean.getStorefrontKey();
    m_parentStorefrontKey = bean.getParentStorefrontKey();
  }

  public Long getPartnerKey() {
    return m_partnerKey;
  }

  public String getPartnerName() {
    return m_partnerName;
  }

  Long getStorefrontKey() {
    return m_storefrontKey;
  }

  Long getParentStorefrontKey() {
    if (m_parentStorefrontKey != null) {
      return m_parentStorefrontKey;
    }
    return DEFAULT_STOREFRONT_KEY.equals(m_storefrontKey) ? DEFAULT_PARENT_KEY : DEFAULT_STOREFRONT_KEY;
  }

  public String toString() {
    return "StorefrontPartner[" + m_partnerKey + ", " + m_partnerName + "]";
  }
}
