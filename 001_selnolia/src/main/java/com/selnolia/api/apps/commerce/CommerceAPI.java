package com.selnolia.api.apps.commerce;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point of the commerce lists: the factory of each list type.
 */
public class CommerceAPI {

  private static final Logger log = LogManager.getLogger(CommerceAPI.class);

  /** Object map name of the factory of list type n is this prefix followed by n. */
  public static final String FACTORY_NAME_PREFIX = "InquiryListFactory_";

  /**
   * The factory of the list type (for example 100 for order inquiry lists, the object map name
   * "InquiryListFactory_100"); null when none is registered for it.
   */
  public static IInquiryListFactory getFactory(int listType) {
    try {
      return (IInquiryListFactory) OMWrapper.getObjectByName(FACTORY_NAME_PREFIX + listType);
    } catch (ICCException e) {
      log.error("No inquiry list factory for list type " + listType + ": " + e.getMessage());
      return null;
    }
  }
}
