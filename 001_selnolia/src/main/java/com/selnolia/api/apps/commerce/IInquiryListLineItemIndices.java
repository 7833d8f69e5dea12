/*
 * Declares lookups over a list's lines, handed out by IRdInquiryList.getIndexHelper: one line by
 * key, a map of all lines, and the minor lines under a major line. It also gives sorted lists of
 * the major lines (all of them, products only or coupons only) and of the product lines that
 * contain a SKU. deleteLineItemIndices drops the indices.
 */
package com.selnolia.api.apps.commerce;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Indices of the lines of an inquiry list by key and by container.
 */
public interface IInquiryListLineItemIndices {

  IInquiryListLineItem getLine(Long lineKey) throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  ArrayList getSortedListOfMajorCouponLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  ArrayList getSortedListOfMajorProductLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  ArrayList getSortedListOfMajorLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  void deleteLineItemIndices();

  ArrayList getMinorLinesForMajorLine(Long lineKey) throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  HashMap getIndexOfAllLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException;

  ArrayList getSortedListOfProductLinesContainingSKU(String sku) throws com.selnolia.api.apps.commerce.InquiryListAPIException;
}
