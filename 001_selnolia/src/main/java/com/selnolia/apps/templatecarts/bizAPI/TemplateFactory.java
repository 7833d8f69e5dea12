/*
 * Inherits all behaviour from OrderInquiryListFactory and only supplies Template as the list class
 * that factory works with.
 */
package com.selnolia.apps.templatecarts.bizAPI;

import com.selnolia.api.apps.templatecarts.ITemplateFactory;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;

/**
 * The factory of template carts (list type 140).
 */
public class TemplateFactory extends OrderInquiryListFactory implements ITemplateFactory {

  protected Class getListClass() {
    return Template.class;
  }
}
