/*
 * Represents a claim for market development funds, either loaded by key or started from an
 * approved preapproval request. It fills in the claim's cost and refund amounts from configured
 * line items. As a state-machine action handler it records each status change. When a claim moves
 * out of Allocating Funds, it places holds on one or more payment accounts inside a transaction
 * and sets the approved refund to their total. isWritable decides who may edit a claim from its
 * status and whether the editor's partner is enterprise.
 */
package com.selnolia.apps.mktMgr.mdf.bizAPI;

import com.selnolia.api.apps.mktMgr.mdf.IApprovalRequest;
import com.selnolia.api.apps.mktMgr.mdf.IClaim;
import com.selnolia.api.apps.mktMgr.mdf.MDFException;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IMDFAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccountsMgr;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccMDFClaim;
import com.selnolia.bean.simple.IRdAccountTransaction;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.MDFClaimBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.mktMgr.mdf.MDFConstants;
import com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountConstants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Claim extends ActivityRequest implements IClaim, IActionHandler {

    /**
     * Shared by every method. It is null after the empty constructor until performInputAction
     * assigns it from the state machine's object.
     */
    protected MDFClaimBean m_claimBean = null;
    /**
     * Supplies the error messages and account-transaction descriptions used during allocation.
     */
    protected ResourceBundle m_rb = 
        SelnoliaI18N.getBundle(
          "com.selnolia.reference.apps.mktMgr.mdf.ProgramsResourceBundle");

      /** Create an empty object of Claim class */
      public Claim() {
        // Leaves the bean unset, so getDataBean returns null until a bean is assigned.
        m_claimBean = null;
      }
    
      /** Create an object of Claim class and load the data using the given Claim Key */
      public Claim(Long claimKey) throws MDFException {
        try {
          // A null key is rejected before unboxing, and negative keys are rejected too. A key of 0
          // is accepted.
          if (claimKey == null || claimKey < 0) {
              ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.mdf.ProgramsResourceBundle");
              String message = rb.getString("CMGT_E_CLAIM_OBJECT_CREATE_FAILED");
              throw new MDFException(message);
            }

          // The key must be set before restore so that restore loads that claim. super.init runs
          // last so the parent works on the loaded data.
          m_claimBean = (MDFClaimBean) OMWrapper.getObject(MDFClaimBean.class);
          m_claimBean.setActivityReqKey(claimKey);
          m_claimBean.restore(null, null);
          super.init(m_claimBean);
        } catch (ICCException e) {
          // Failures from the object manager or from restore reach callers as MDFException, with
          // the cause kept.
          throw new MDFException(e.getMessage(),e);
        }
      }
    
      /** Create an object of Claim class using the given APPROVAL REQUEST */
      public Claim(IApprovalRequest approvalRequest) throws MDFException {
        try {
          if (approvalRequest == null) {
              ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.mdf.ProgramsResourceBundle");
              String message = rb.getString("CMGT_E_CLAIM_OBJECT_CREATE_FAILED");
              throw new MDFException(message);
            }

          // Create Activity Request with Preapproval data
          m_claimBean = (MDFClaimBean) OMWrapper.getObject(MDFClaimBean.class);
          // Copies program, activity, currency and approval number from the preapproval. Its
          // request key becomes ApprovalReqKey, which allocation later uses to find the
          // preapproval hold to reverse.
          m_claimBean.setProgramKey(approvalRequest.getDataBean().getProgramKey());
          m_claimBean.setActivityKey(approvalRequest.getDataBean().getActivityKey());
          m_claimBean.setPartnerKey(User.getCurrentUser().getPartnerKey());
          m_claimBean.setApprovalReqKey(approvalRequest.getDataBean().getActivityReqKey());
          m_claimBean.setActivityCurrencyCode(approvalRequest.getDataBean().getActivityCurrencyCode());
          m_claimBean.setClaimApprovalNumber(approvalRequest.getDataBean().getRequestApprovalNumber());
          // A new claim starts In Creation, which is one of the statuses a partner user may edit.
          m_claimBean.setClaimStatusCode(MDFConstants.CLM_STATUS_IN_CREATION);
          //store components in bean   
          m_claimBean.setTempProgramName(approvalRequest.getDataBean().getProgramName());
          m_claimBean.setTempProgramTypeCode(approvalRequest.getDataBean().getProgramTypeCode());
          m_claimBean.setTempActivityName(approvalRequest.getDataBean().getActivityName());
          // The same session user is recorded as updater, creator and owner.
          m_claimBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
          m_claimBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
          m_claimBean.setOwnedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
          m_claimBean.setActiveFlag("Y");
          super.init(m_claimBean);
        } catch (ICCException e) {
          throw new MDFException(e.getMessage(),e);
        }
      }
    
      /** return the Data Bean */
      public IAccMDFClaim getDataBean() {
        return m_claimBean;
      }
    
      /**
       * Maps three exactly-named lines, matched case-sensitively, onto bean amounts. A null value
       * leaves the field unchanged and a blank value clears it to null. Otherwise the trimmed text
       * is parsed, so " 1500.50 " becomes 1500.50. Text that is not a number makes BigDecimal
       * throw NumberFormatException, which is not an ICCException.
       */
      protected void postProcessLine(ILineItem configLine) throws ICCException {
        String lineName = configLine.getName();
        String value = configLine.getValue();

        if((lineName != null) && (lineName.trim().length()!= 0 )){      
          if (lineName.equals("Total Cost of Activity")) {
            if (value != null) {
              if (value.trim().length() == 0) {
                m_claimBean.setActualActivityCost(null);
              }
              else
                m_claimBean.setActualActivityCost(new BigDecimal(value.trim()));
            }
          }
          else if (lineName.equals("Total Request for Funds")) {
            if (value != null) {
              if (value.trim().length() == 0) {
                m_claimBean.setRequestedRefund(null);
              }
              else
                m_claimBean.setRequestedRefund(new BigDecimal(value.trim()));
            }
          }
          else if (lineName.equals("Claim Approved Funds")) {
            if (value != null) {
              if (value.trim().length() == 0) {
                m_claimBean.setApprovedRefund(null);
              }
              else
                m_claimBean.setApprovedRefund(new BigDecimal(value.trim()));
            }
          }
        }
      }
    
      @Override
      public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht) throws InputFailedException {
      
        // Replaces the held bean with the object the state machine supplies, so later steps and
        // the restore act on that claim.
        m_claimBean = (MDFClaimBean)obj;
        Long nextState = input.getNextStateId();

        try {
          // The old status is read before it is overwritten, because the checks below compare old
          // against new.
          Long currentState = m_claimBean.getClaimStatusCode();
          // get the date the claim was submitted, if its being submitted.
          m_claimBean.setClaimStatusCode(nextState);
          // The submission date is stamped only on a real move into Pending Approval that does not
          // come from Allocating Funds. In Creation to Pending Approval stamps the date, while
          // Allocating Funds to Pending Approval keeps the earlier one.
          if ((!nextState.equals(currentState))
              && (nextState.equals(MDFConstants.CLM_STATUS_PENDING_APPROVAL))
              && (!currentState.equals(MDFConstants.CLM_STATUS_ALLOCATING_FUNDS))) {
            m_claimBean.setSubmissionDate(new Timestamp(new Date().getTime()));
          }

          // From any other source state the new status is just saved, and no funds are touched.
          if (!currentState.equals(MDFConstants.CLM_STATUS_ALLOCATING_FUNDS))
              m_claimBean.persist();
          else{
              ITransaction transaction = (ITransaction) OMWrapper.getObject(ITransaction.class);
              // The finally block rolls back whenever commit was not reached, including on an
              // InputFailedException thrown inside the loop.
              boolean committed = false;
              try {
              int i = 0;
              BigDecimal allocatedVal = null;
              Long allocAccountKey = null;      
              BigDecimal sumAllocated = new BigDecimal(0);
              Long accountType = null;
              // Reads entries Acc0, Acc1 and so on, stopping at the first missing AccN. Each AccN
              // needs matching HoldFundsN and AccTypeN entries. i advances only after a hold
              // succeeds.
              while((allocAccountKey = (Long)ht.get("Acc" + i))!= null){               
                  allocatedVal = (BigDecimal)ht.get("HoldFunds" + i);
                  accountType = (Long)ht.get("AccType" + i);
                  // Every amount must be above zero, and one bad entry aborts the whole
                  // allocation. For example, HoldFunds0=100 and HoldFunds1=50 give a total of 150,
                  // while HoldFunds1=0 fails with a message showing 0.
                  if(allocatedVal.compareTo(new BigDecimal(0))>0) {
                      //allocated amount is positive
                      sumAllocated = sumAllocated.add(allocatedVal);

                      try{
                        this.createAllocateFundsTransactions(allocAccountKey, accountType, allocatedVal);
                        i++;
                      }catch (com.selnolia.api.apps.mktMgr.mdf.MDFException me){
                        throw new InputFailedException(me.getMessage(),me);
                      }
                  } else {
                      //throw exception since can't allocate negative or zero funds
                      String resourceString = m_rb.getString("CMGT_E_INVALID_AMOUNT");
                      Object[] args = { allocatedVal };
                      String message = MessageFormat.format(resourceString, args);
                      throw new InputFailedException(message);
                  }                                    
              }
              // Overwrites any approved refund taken from line items with the sum actually held.
              m_claimBean.setApprovedRefund(sumAllocated);
              m_claimBean.persist();

              transaction.commit();          
              committed = true;
              } finally {
                  if (!committed)
                      transaction.rollback();
              }
          }
          // Reloads the bean after saving so it reflects the stored state.
          m_claimBean.restore(null, null);          
        } catch (ICCException e) {
          // Errors from persist, restore or the transaction reach the state machine as
          // InputFailedException.
          throw new InputFailedException(e.getMessage(),e);
        }
      }
    
    /**
     * Picks the account implementation from the account type. For coop accounts that use points,
     * the amount is rounded half up to a whole number, so 12.5 becomes 13 before both the reversal
     * and the claim hold.
     */
    protected void createAllocateFundsTransactions( 
                                                    Long pmtAccountKey,
                                                    Long accountType,
                                                    BigDecimal amount) throws MDFException
    {
       IPaymentAccount paymentAccount = null;

      try {
             if(accountType.equals(PaymentAccountConstants.ACCOUNT_TYPE_COOP)){
                   paymentAccount = (IPaymentAccount) OMWrapper.getObject(ICoopAccount.class,pmtAccountKey,null);
                   if(paymentAccount.usesPoints())
                        amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);
             }else if(accountType.equals(PaymentAccountConstants.ACCOUNT_TYPE_MDF)){
                  paymentAccount = (IPaymentAccount) OMWrapper.getObject(IMDFAccount.class,pmtAccountKey,null);
             }
            
        } catch (ICCException ie) {
            throw new MDFException(ie.getMessage(),ie);
        }
    
        try {

            String revPreappDescription = m_rb.getString("CMGT_PREAPPROVAL_REVERSE_TRX_DESCRIPTION");
            String placeClaimHoldDescription = m_rb.getString("CMGT_CLAIM_HOLD_TRX_DESCRIPTION");
            Long preapprovalKey  = m_claimBean.getApprovalReqKey();
            
            IApprovalRequest approvalReq = ((IApprovalRequest)OMWrapper.
                                    getObject(IApprovalRequest.class,  
                                              preapprovalKey)
            );

            //also, reverse the amount held in the preapproval transaction up to the amount you are allocating.  
            //if the amount you are allocating is less than the held amount, reverse the amount you are allocating.
            //if the amount you are allocating is more than the held amount, reverse the held amount.
            IPaymentAccountsMgr iPMgr = (IPaymentAccountsMgr)OMWrapper.getObject(IPaymentAccountsMgr.class);
          
            // Looks up the hold that the preapproval placed on this specific account.
            IRdAccountTransaction trx  = iPMgr.getApprovalRequestHoldTransaction(preapprovalKey, pmtAccountKey);
  
            // When no hold is found nothing is reversed, but the claim hold below is still placed
            // for the full amount.
            if (trx != null) {
                 BigDecimal trxAmount = trx.getTransactionAmount();

                 // A hold with no amount is only logged, and the claim hold still follows.
                 if (trxAmount == null) {
                     log.info("Preapproval hold requested for approval request " + 
                                 preapprovalKey + " whose Approved Funds field is null.");
                 } else {
                      BigDecimal amountToReverse = null;
                      // With 100 held and 60 allocated, 60 is reversed. With 40 held and 60
                      // allocated, 40 is reversed. Equal amounts reverse the held value.
                      if (trxAmount.compareTo(amount) > 0)
                         amountToReverse = amount;
                      else
                        amountToReverse = trxAmount;
                    
                      //Reverse preapproval hold
                      paymentAccount.reversePreapprovalHold(preapprovalKey, amountToReverse, 
                                                 m_claimBean.getActivityCurrencyCode(), revPreappDescription);
                 }
            }
          
            //  Place a hold for the amount on the claim
            paymentAccount.placeClaimHold(m_claimBean.getActivityReqKey(), amount, 
                                          m_claimBean.getActivityCurrencyCode(), placeClaimHoldDescription);

        } catch (PaymentAccountException pe) {
          // Both account and object-manager failures become MDFException, which performInputAction
          // turns into InputFailedException.
          throw new MDFException(pe.getMessage(),pe);
        } catch (ICCException ie) {
          throw new MDFException(ie.getMessage(),ie);
        }   
    }
    
    private static final Logger log = LogManager.getLogger(Claim.class);
    
    /**
     * Returns true only for three cases: a partner user on an In Creation or Denied claim, or an
     * enterprise user on a Pending Approval claim.
     */
    public boolean isWritable(IRdUser user) throws MDFException {
        
        boolean isWritable = false;
        boolean editorIsEnterpriseUser = false;
        
        //get the root partner and since the claims editor can be Partner also
        Long rootPartnerKey = user.getRootPartnerKey();        
        
        // A user with no root partner is judged by their own partner.
        if (rootPartnerKey == null) {            
            rootPartnerKey = user.getPartnerKey();
        }
        
        //Implies editor is enterprise user
        if(isEnterprisePartner(rootPartnerKey)){
            // Enterprise status comes from the root partner, so every user under an enterprise
            // root gets enterprise rights here.
            editorIsEnterpriseUser = true;
        } 

        //Enterprise users will be allowed to edit only the claims for which:
        // 1. claim status is 'Pending Approval'
        Long claimStatus = m_claimBean.getClaimStatusCode();
        
        // Enterprise Users - Only allowed to edit claims that are sent for approval.
        // Partner Users - Only allowed to edit claims that are 'In Creation' or 'Denied'
        // No one can write a claim that is in 'Allocating' state
        if ((MDFConstants.CLM_STATUS_IN_CREATION.equals(claimStatus)   && !editorIsEnterpriseUser) ||
            (MDFConstants.CLM_STATUS_DENIED.equals(claimStatus)        && !editorIsEnterpriseUser) ||
            (MDFConstants.CLM_STATUS_PENDING_APPROVAL.equals(claimStatus) && editorIsEnterpriseUser))
            isWritable = true;

        // For example, an enterprise user on a Denied claim gets false, and every user gets false
        // on an Allocating Funds claim.
        return isWritable;
    }

}
