package com.selnolia.reference.apps.serviceContracts.bean;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.reference.apps.commerce.bean.DataListPresentation;

/**
 * The list of service contracts a workspace page shows.
 */
public class LightWeightServiceContractListPresentationBean extends DataListPresentation {

  public LightWeightServiceContractListPresentationBean(IDataList list) {
    super(list);
  }
}
