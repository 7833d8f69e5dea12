package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IRdInquiryList;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIndices;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Line indices of an order inquiry list. When the list asks for its major lines to be re-sorted
 * (needsReSortingOfMajorLineItems), the sorted lists of major lines and major product lines are
 * ordered by the list's sort field: the name of a getter of the line (for example "getName" or
 * "getUnitSubtotal"), else of the line's data bean. Lines with no value for it come last; the
 * list's sort order tells ascending (true) from descending.
 */
public class OrderInquiryListLineItemIndices extends ShoppingCartLineItemIndices {

  private static final Logger log = LogManager.getLogger(OrderInquiryListLineItemIndices.class);

  public OrderInquiryListLineItemIndices(IRdInquiryList list) {
    super(list);
  }

  public void doPostProcessing() {
    if (!(list instanceof OrderInquiryList)) {
      return;
    }
    OrderInquiryList oil = (OrderInquiryList) list;
    if (!oil.needsReSortingOfMajorLineItems()) {
      return;
    }
    Comparator comparator = new LineComparator(oil.getSortField(), oil.getSortOrder());
    Collections.sort(sortedListOfMajorLines, comparator);
    Collections.sort(sortedListOfMajorProductLines, comparator);
  }

  /**
   * Compares lines by the value of one getter.
   */
  private static class LineComparator implements Comparator {
    private final String getter;
    private final boolean ascending;

    LineComparator(String getter, boolean ascending) {
      this.getter = getter;
      this.ascending = ascending;
    }

    public int compare(Object o1, Object o2) {
      Comparable v1 = value((IInquiryListLineItem) o1);
      Comparable v2 = value((IInquiryListLineItem) o2);
      if (v1 == null || v2 == null) {
        return (v1 == null) ? ((v2 == null) ? 0 : 1) : -1;
      }
      int c = v1.compareTo(v2);
      return ascending ? c : -c;
    }

    private Comparable value(IInquiryListLineItem line) {
      Object v = invoke(line);
      if (v == null) {
        v = invoke(line.getDataBean());
      }
      return (v instanceof Comparable) ? (Comparable) v : null;
    }

    private Object invoke(Object target) {
      try {
        Method m = target.getClass().getMethod(getter, new Class[0]);
        return m.invoke(target, new Object[0]);
      } catch (NoSuchMethodException e) {
        return null;
      } catch (Exception e) {
        log.debug("Cannot read " + getter + ": " + e);
        return null;
      }
    }
  }
}
