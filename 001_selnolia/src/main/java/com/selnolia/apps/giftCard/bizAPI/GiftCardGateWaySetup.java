/*
 * Loads the gift card gateway settings stored for one partner. A new GiftCardGatewayBean is keyed
 * by the partner key and restored, and null comes back when nothing is found.
 */
package com.selnolia.apps.giftCard.bizAPI;

import com.selnolia.api.apps.giftCard.IGiftCardGatewaySetup;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GiftCardGatewayBean;

/**
 * Reads a partner's gift card gateway settings (GiftCardGateway, one per partner).
 */
public class GiftCardGateWaySetup implements IGiftCardGatewaySetup {

  public GiftCardGatewayBean loadGatewayInformation(Long partnerKey) throws ICCException {
    GiftCardGatewayBean bean = (GiftCardGatewayBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.GiftCardGatewayBean");
    bean.setPartnerKey(partnerKey);
    try {
      bean.restore(-1, false);
    } catch (NoDataFoundException e) {
      return null;
    }
    return bean;
  }
}
