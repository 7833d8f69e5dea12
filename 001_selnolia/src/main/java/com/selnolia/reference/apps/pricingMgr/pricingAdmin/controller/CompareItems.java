/*
 * Sorts a price list's assignment rules. Each call to compare reads the controller's sortBy
 * afresh, so the sort column is whatever the controller holds when a sort runs.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.bean.simple.IRdPriceListAssignment;

import java.util.Comparator;

/**
 * Orders the assignment rules of a price list for the rule definition screen by the column the
 * controller's sortBy names: rulename (the default), description, startdate, enddate, trigger or
 * status. Missing values sort first.
 */
public class CompareItems implements Comparator {

  private PricingRuleDefinitionController controller;

  public CompareItems(PricingRuleDefinitionController controller) {
    this.controller = controller;
  }

  public int compare(Object o1, Object o2) {
    IRdPriceListAssignment r1 = (IRdPriceListAssignment) o1;
    IRdPriceListAssignment r2 = (IRdPriceListAssignment) o2;
    // Case is ignored, so "StartDate" picks the start date. A null or unlisted sortBy falls
    // through to the rule name.
    String sortBy = (controller.sortBy == null) ? "rulename" : controller.sortBy.toLowerCase();
    if (sortBy.equals("description")) {
      return compareText(r1.getDescription(), r2.getDescription());
    } else if (sortBy.equals("startdate")) {
      return compareValues(r1.getStartDate(), r2.getStartDate());
    } else if (sortBy.equals("enddate")) {
      return compareValues(r1.getEndDate(), r2.getEndDate());
    } else if (sortBy.equals("trigger")) {
      return compareValues(r1.getTrigger(), r2.getTrigger());
    } else if (sortBy.equals("status")) {
      return compareValues(r1.getPrStatus(), r2.getPrStatus());
    }
    return compareText(r1.getName(), r2.getName());
  }

  private static int compareText(String s1, String s2) {
    if (s1 == null || s2 == null) {
      // Null sorts before any text and two nulls are equal. Otherwise case is ignored, so "alpha"
      // comes before "Beta" (a negative result).
      return (s1 == null) ? ((s2 == null) ? 0 : -1) : 1;
    }
    return s1.compareToIgnoreCase(s2);
  }

  /**
   * Uses the same null order as compareText. Non-null values use their own compareTo, so both
   * values must be comparable with each other.
   */
  private static int compareValues(Comparable c1, Comparable c2) {
    if (c1 == null || c2 == null) {
      return (c1 == null) ? ((c2 == null) ? 0 : -1) : 1;
    }
    return c1.compareTo(c2);
  }
}
