package com.selnolia.api.apps.commerce;

import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDataList;

/**
 * Creates, finds and searches the inquiry lists of one list type (CommerceAPI.getFactory).
 */
public interface IInquiryListFactory {

  /**
   * The list; a list being changed in this session comes as the session holds it, else it is read
   * from the database.
   */
  IInquiryList getInquiryList(Long listKey, boolean fillWithPrices) throws InquiryListAPIException;

  /** The list as stored in the database. */
  IInquiryList getInquiryListFromDB(Long listKey, boolean fillWithPrices) throws InquiryListAPIException;

  /** A new list of the current user, saved at once. */
  IInquiryList createNewInquiryList(String name) throws InquiryListAPIException;

  /** A new list of the current user in the currency and customer type, saved at once. */
  IInquiryList createNewInquiryList(String name, Long currencyCode, Long customerTypeCode)
      throws InquiryListAPIException;

  /** A new list that is not saved until its save is called. */
  IInquiryList createNewInquiryListTransient(String name, Long currencyCode, Long customerTypeCode,
      Long createdBy, Long ownedBy) throws InquiryListAPIException;

  /** The lists that match the query, one page of them as the context asks. */
  IDataList getLists(DataContext context, ICommerceQuery query) throws CommerceException;

  /** A new query over lists of the list bean's kind. */
  ICommerceQuery getNewCommerceQuery(IDataList listBean) throws CommerceException;

  /** The subject prefix of mails that send a list. */
  String getSubjectForMail();
}
