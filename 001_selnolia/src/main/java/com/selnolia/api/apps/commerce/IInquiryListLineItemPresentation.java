package com.selnolia.api.apps.commerce;

/**
 * What a page shows of an inquiry list line.
 */
public interface IInquiryListLineItemPresentation {
}
