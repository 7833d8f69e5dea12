package com.selnolia.reference.apps.mktMgr.bean;

import com.selnolia.bean.simple.PromotionBean;
import com.selnolia.bean.simple.PromotionSkuBean;

import java.util.Iterator;

/**
 * A promotion on the promotion page.
 */
public class PromotionDisplayBean {

  protected PromotionBean promoBean;

  public PromotionDisplayBean(PromotionBean promoBean) {
    this.promoBean = promoBean;
  }

  public PromotionBean getPromotionBean() {
    return promoBean;
  }

  /**
   * The promotion's SKUs separated by ", " ("*" for every SKU), as the page enters them.
   */
  public String getSkuList() {
    StringBuffer buf = new StringBuffer();
    for (Iterator it = promoBean.getPromotionSkuIterator(); it.hasNext();) {
      String sku = ((PromotionSkuBean) it.next()).getSKU();
      if ("MATCHALL".equals(sku)) {
        return "*";
      }
      if (buf.length() > 0) {
        buf.append(", ");
      }
      buf.append(sku);
    }
    return buf.toString();
  }

  /** Whether the promotion is enabled ("true"). */
  public boolean isEnabled() {
    return "true".equals(promoBean.getEnabledFlag());
  }
}
