/*
 * Shows one payment-account transaction. It reads the operation and the transaction key from
 * request parameters and, for the display operation, loads the transaction through the object
 * manager. It stores the result as the request attribute Trx and forwards to the view through
 * callJSP. Subclasses override only getTrxData, which reads the parsed key through getTrxKey, so
 * execute must set m_trxKey before getTrxData runs.
 */
package com.selnolia.reference.apps.profileMgr.paymentAccounts.controller;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountTransactionDisplayController extends ForwardController {
  static final private Logger log = LogManager.getLogger(AccountTransactionDisplayController.class);
  public AccountTransactionDisplayController() {}

  public void execute() throws IOException, ICCException, ControllerException {

    // A missing or blank operation falls back to display, so a request carrying only the key still
    // loads the transaction.
    m_operation = request.getParameter("operation");
    if(m_operation == null || m_operation.trim().length() == 0)
      m_operation = "display";

    String key = request.getParameter("AccountTransactionKey");
    try{
      // A missing key also lands in the catch, because parsing null throws NumberFormatException,
      // so both an absent key and a non-numeric one such as "12a" produce the required-field
      // message naming AccountTransactionKey.
      m_trxKey = new Long(key);
    }catch(NumberFormatException ne){
      String resourceString = m_rb.getString("CMGT_E_REQUIRED_FIELD_MISSING");
      Object[] args = { "AccountTransactionKey" };
      String message = MessageFormat.format(resourceString, args);
      throw new ICCException(message);
    }
    try {
      IAccountTransaction trx = null;
      // Any other operation leaves trx null, yet the null is still stored as Trx and the view
      // still runs.
      if(m_operation.equalsIgnoreCase("display")) {
        trx = getTrxData();
      }

      request.setAttribute("Trx", trx);
      callJSP();
    }
    catch(Exception e) {
      // Failures from loading or forwarding, including PaymentAccountException, are rewrapped as
      // ICCException keeping the original message and cause.
      throw new ICCException(e.getMessage(), e);
    }
  }

  protected IAccountTransaction getTrxData() throws PaymentAccountException {
    try{
      return (IAccountTransaction)OMWrapper.getObject(IAccountTransaction.class, getTrxKey());
    }
    catch(ICCException ie) {
      // Object-manager failures are converted so callers see the payment-account exception type.
      throw new PaymentAccountException(ie.getMessage(), ie);
    }
  }

  protected Long getTrxKey() {
    return m_trxKey;
  }

  protected String   m_operation = null;
  /**
   * The value -1 lasts only until execute parses the request key, which either replaces it or
   * throws.
   */
  protected Long     m_trxKey = new Long(-1);
  protected ResourceBundle m_rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
}
