package com.selnolia.api.apps.commerce;

/**
 * What a page shows of an inquiry list.
 */
public interface IInquiryListPresentation {

  boolean verifyLineItems() throws InquiryListAPIException;
}
