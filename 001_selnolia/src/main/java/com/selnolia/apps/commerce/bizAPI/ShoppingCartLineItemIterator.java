package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterates over the lines of a cart, wrapping an iterator over line items or over line beans: a
 * line item is given as it is, a bean is wrapped by getInquiryListLineItem (each list kind wraps
 * its beans in its own line class). Changes through the iterator reach the wrapped one.
 */
public class ShoppingCartLineItemIterator implements IInquiryListLineItemIterator {

  private static final Logger log = LogManager.getLogger(ShoppingCartLineItemIterator.class);

  protected ShoppingCart list;
  protected ListIterator iter;

  public ShoppingCartLineItemIterator(ShoppingCart list, ListIterator iter) {
    this.list = list;
    this.iter = iter;
  }

  /**
   * Wraps a line bean of the list; null when it cannot be wrapped.
   */
  protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li) {
    try {
      return list.getLineItem(li);
    } catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
  }

  private Object wrap(Object o) {
    if (o == null || o instanceof IInquiryListLineItem) {
      return o;
    }
    return getInquiryListLineItem(list, (LineItemBean) o);
  }

  public boolean hasNext() {
    return iter.hasNext();
  }

  public Object next() {
    return wrap(iter.next());
  }

  public boolean hasPrevious() {
    return iter.hasPrevious();
  }

  public Object previous() {
    return wrap(iter.previous());
  }

  public int nextIndex() {
    return iter.nextIndex();
  }

  public int previousIndex() {
    return iter.previousIndex();
  }

  public void remove() {
    iter.remove();
  }

  public void set(Object o) {
    iter.set(o);
  }

  public void add(Object o) {
    iter.add(o);
  }
}
