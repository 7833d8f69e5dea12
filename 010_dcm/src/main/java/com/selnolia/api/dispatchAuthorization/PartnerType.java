package com.selnolia.api.dispatchAuthorization;

import java.util.Collection;

public interface PartnerType {

  /**
   * The user types allowed for partners of this type.
   */
  public Collection getUserTypes();
}
