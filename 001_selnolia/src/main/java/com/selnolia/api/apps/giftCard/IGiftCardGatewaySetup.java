package com.selnolia.api.apps.giftCard;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.GiftCardGatewayBean;

/**
 * The gift card gateway settings of partners.
 */
public interface IGiftCardGatewaySetup {

  /** The partner's gift card gateway, or null when none is set up. */
  GiftCardGatewayBean loadGatewayInformation(Long partnerKey) throws ICCException;
}
