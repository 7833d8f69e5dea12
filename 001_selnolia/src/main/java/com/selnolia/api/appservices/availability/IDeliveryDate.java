package com.selnolia.api.appservices.availability;

import com.selnolia.api.exception.ICCException;
import java.util.List;

/**
 * Estimated ship and delivery dates of a list's lines.
 */
public interface IDeliveryDate {

  ShippingDateDetail get(ShippingContext oShippingCtx, List oShippingLineList) throws ICCException;
}
