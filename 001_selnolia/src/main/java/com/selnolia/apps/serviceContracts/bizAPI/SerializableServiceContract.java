package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.apps.orderMgmt.oil.bizAPI.SerializableOrderInquiryList;
import com.selnolia.bean.simple.ServiceContractBean;

/**
 * What the session keeps of a service contract that is being changed.
 */
public class SerializableServiceContract extends SerializableOrderInquiryList {

  public SerializableServiceContract(ServiceContract contract) {
    super(contract);
  }

  public ServiceContractBean getServiceContractBean() {
    return (ServiceContractBean) getOrderInquiryListBean();
  }
}
