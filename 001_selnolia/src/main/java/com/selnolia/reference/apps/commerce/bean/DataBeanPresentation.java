package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.dataservices.IData;

/**
 * A data bean as a page shows it. Subclasses add what the page needs beyond the bean's own
 * fields.
 */
public class DataBeanPresentation {

  protected IData dataBean;

  public DataBeanPresentation(IData dataBean) {
    this.dataBean = dataBean;
  }

  public IData getDataBean() {
    return dataBean;
  }
}
