package com.selnolia.api.appservices.availability;

import com.selnolia.api.exception.ICCException;
import java.util.List;
import java.util.Map;

/**
 * Details of the stores of a storefront.
 */
public interface IStoreDetails {

  Map get(List storeIds) throws ICCException;
}
