/*
 * Applies an ERP-requested status change to a service contract. It checks that the request carries
 * a cart key and a status input code, then loads the contract for that cart key through a commerce
 * factory. It feeds the input code into the contract's state machine along with a localized
 * history comment, and returns the contract's bean. An ICCException raised during the lookup or
 * the transition is rethrown as a ServiceContractAPIException whose message names the cart key.
 */
package com.selnolia.apps.serviceContracts.bizlet;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.bean.simple.ServiceContractStatusUpdateBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractUpdateFromERPBizletImpl extends AbstractBizlet implements ServiceContractUpdateFromERPBizlet {

  private static final Logger log = LogManager.getLogger(ServiceContractUpdateFromERPBizletImpl.class);

  protected ResourceBundle bundle = SelnoliaI18N
      .getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

  // Updates the contract's status by sending the given input into its state
  // machine. The caller must supply an input that is valid for the contract's
  // current status.
  public ServiceContractBean updateStatus(ServiceContractStatusUpdateBean serviceContractStatusUpdateBean)
      throws ICCException {
    // validate the input parameters
    Long cartKey = serviceContractStatusUpdateBean.getShoppingCartKey();
    // Both checks run before any factory lookup, so a request missing either value fails with a
    // localized message and no contract is loaded.
    if (cartKey == null) {
      throw new ServiceContractAPIException(bundle.getString("missingCartKey"));
    }
    Long input = serviceContractStatusUpdateBean.getServiceContractStatusInputCode();
    if (input == null) {
      throw new ServiceContractAPIException(bundle.getString("missingStatusInput"));
    }
    // The message is built only when debug is on, and it logs both the input's display text and
    // its numeric code.
    if(log.isDebugEnabled()) log.debug("Peforming input \"" + serviceContractStatusUpdateBean.getServiceContractStatusInput() + "\" (" + input + ") on Service Contract " + cartKey);      
    try {

      IServiceContractFactory factory = (IServiceContractFactory) CommerceAPI
          .getFactory(120);
      IServiceContract contract = (IServiceContract) factory.getInquiryList(cartKey, false);

      // prepare the history comment
      Object[] args = { serviceContractStatusUpdateBean.getServiceContractStatusInput() };
      // The bundle pattern's {0} receives the input's display text, so the history entry records
      // which transition was requested.
      MessageFormat mf = new MessageFormat(bundle.getString("historyCommentForUpdate"));
      String historyComment = mf.format(args);

      // send the input into the state machine
      contract.sendInputIntoStateMachine(input.intValue(), historyComment);
      // This is read after the transition, so the bean comes from the contract once the input has
      // been applied.
      return (ServiceContractBean) contract.getAccOrderInquiryList();
    } catch (ICCException e) {
      // The key is passed as a String because MessageFormat formats a Long with number grouping,
      // so 12345 could appear as "12,345" in the message.
      Object[] args = { String.valueOf(cartKey) };
      MessageFormat mf = new MessageFormat(bundle.getString("errorOccurredProcessingMessage"));
      String errorMessage = mf.format(args);
      // The original ICCException is kept as the cause, so the state machine's own failure stays
      // visible beneath the localized message.
      throw new ServiceContractAPIException(errorMessage, e);
    }
  }

}
