package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccContract;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccPartnerDistributors;
import com.selnolia.bean.simple.IAccPartnerProductCategory;
import com.selnolia.bean.simple.IAccPartnerService;
import com.selnolia.bean.simple.IAccPartnerSkills;
import com.selnolia.bean.simple.IAccPartnerTerritory;
import com.selnolia.bean.simple.IAccPartnerVertical;
import com.selnolia.bean.simple.IAccPhone;

/**
 * Read and write access to a partner of the partner manager; changes are stored with
 * IPartnerMgrAPI.savePartnerHelper (implemented by
 * com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerHelper). The addNew... methods add an
 * initialized child bean to the partner, created and updated by the user.
 */
public interface IAccPartnerHelper extends IRdPartnerHelper {

  public IAccPartner getIAccDataBean();

  public void setReasonForStatusChange(String reason);

  public void setReasonForCreditLimitChange(String reason);

  public IAccAddress addNewInitializedAddress(Long userKey) throws ProfileMgrException;

  /**
   * Adds a phone of the type (lookup PhoneType) with the number.
   */
  public IAccPhone addNewInitializedPhone(Long userKey, int phoneType, String phoneNumber) throws ProfileMgrException;

  public IAccContract addNewContract(Long userKey) throws ProfileMgrException;

  public IAccPartnerService addNewService(Long userKey) throws ProfileMgrException;

  public IAccPartnerSkills addNewSkill(Long userKey) throws ProfileMgrException;

  public IAccPartnerProductCategory addNewProductCategory(Long userKey) throws ProfileMgrException;

  public IAccPartnerTerritory addNewTerritory(Long userKey) throws ProfileMgrException;

  public IAccPartnerVertical addNewVertical(Long userKey) throws ProfileMgrException;

  public IAccPartnerDistributors addNewDistributor(Long userKey) throws ProfileMgrException;

  public void addAvailablePaymentType(Long userKey, LookupResult paymentType) throws ProfileMgrException;

  public void deleteAvailablePaymentType(Long userKey, LookupResult paymentType) throws ProfileMgrException;

  public void addAvailableCreditCard(Long userKey, LookupResult creditCard) throws ProfileMgrException;

  public void deleteAvailableCreditCard(Long userKey, LookupResult creditCard) throws ProfileMgrException;

  public void addAvailableShippingMethod(Long userKey, LookupResult shippingMethod) throws ProfileMgrException;

  public void deleteAvailableShippingMethod(Long userKey, LookupResult shippingMethod) throws ProfileMgrException;

  /**
   * The currency of the partner's credit limit.
   */
  public Long getCreditCurrencyCode();

  /**
   * Reads the uploaded forecast file into the partner's forecast.
   */
  public void uploadForecast(Long userKey, String uploadedFileId) throws ProfileMgrException;

  /**
   * The message context to reach the partner's system (its MessageURL and XMLMessageVersion).
   */
  public MsgContext getMsgContext() throws ProfileMgrException;
}
