package com.selnolia.api.apps.commerce;

import java.util.ListIterator;

/**
 * An iterator over the lines of an inquiry list that gives each line as an IInquiryListLineItem.
 */
public interface IInquiryListLineItemIterator extends ListIterator {
}
