/*
 * Reuses the base controller's request handling and changes only how the transaction is loaded:
 * getTrxData asks the object manager for an IMDFAccountTransaction with the key parsed by the base
 * execute and returns it as IAccountTransaction. The view therefore receives the MDF-specific
 * object under the same Trx attribute, and a lookup failure becomes PaymentAccountException, which
 * execute rewraps.
 */
package com.selnolia.reference.apps.profileMgr.paymentAccounts.controller;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IMDFAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDFAccountTransactionDisplayController extends AccountTransactionDisplayController {
  static final private Logger log = LogManager.getLogger(MDFAccountTransactionDisplayController.class);
  public MDFAccountTransactionDisplayController() {}

  protected IAccountTransaction getTrxData() throws PaymentAccountException {
    IMDFAccountTransaction trx = null;
    try{
      trx = (IMDFAccountTransaction)OMWrapper.getObject(IMDFAccountTransaction.class, getTrxKey());
      return trx;
    }
    catch(ICCException ie) {
      throw new PaymentAccountException(ie.getMessage(), ie);
    }
  }
}
