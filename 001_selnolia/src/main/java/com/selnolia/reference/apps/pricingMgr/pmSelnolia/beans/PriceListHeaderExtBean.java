package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import com.selnolia.bean.simple.PriceListHeaderBean;

import java.io.Serializable;

/**
 * A price list header as offered for assignment to a partner: whether it is checked (assigned)
 * and whether the assignment is shared with the partner's child partners.
 */
public class PriceListHeaderExtBean implements Serializable {

  private PriceListHeaderBean header;
  private boolean checked;
  private boolean sharable;

  public PriceListHeaderExtBean(PriceListHeaderBean header, boolean checked, boolean sharable) {
    this.header = header;
    this.checked = checked;
    this.sharable = sharable;
  }

  /** @return the header data */
  public PriceListHeaderBean getDataBean() {
    return header;
  }

  public Long getPriceListKey() {
    return header.getPriceListKey();
  }

  public boolean getChecked() {
    return checked;
  }

  public boolean isSharable() {
    return sharable;
  }
}
