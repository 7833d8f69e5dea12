package com.selnolia.api.appservices.email;

import java.util.ArrayList;

/**
 * The emails registered per storefront and event.
 */
public interface IEmailDataDictionary {

  /**
   * The IEmailData registered for the event in the storefront (or in the default storefront "1"
   * when the storefront has none).
   *
   * @throws EmailDataNotFoundException when nothing is registered
   */
  public ArrayList getEmailDataList(String eventName, Long sfKey) throws EmailDataNotFoundException;
}
