/*
 * Wraps one account transaction data bean and turns its amounts, dates and codes into display
 * strings. An amount is formatted as a price when a currency key is present, and otherwise as
 * whole points rounded half up. The credit and debit getters share one transaction amount, and the
 * debit/credit flag decides which of the two shows it. Co-op and MDF fields are read only when the
 * wrapped bean implements the matching sub-interface; for any other bean those getters return
 * null. The wrapped bean is fixed at construction, and the constructor rejects null.
 */
package com.selnolia.reference.apps.profileMgr.paymentAccounts.bean;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdAccountTransaction;
import com.selnolia.bean.simple.IRdCoopAccountTransaction;
import com.selnolia.bean.simple.IRdMDFAccountTransaction;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountTransactionPresentationBean
{
  
  private static final Logger log = LogManager.getLogger( AccountTransactionPresentationBean.class);

// message key constants
 public final static String FORMATTED_AVAILABLE_BALANCE = "FormattedAvailableBalance";
 public final static String FORMATTED_ENDING_BALANCE = "FormattedEndingBalance";
 public final static String FORMATTED_CREDIT_AMOUNT = "FormattedCreditAmount";
 public final static String FORMATTED_DEBIT_AMOUNT = "FormattedDebitAmount";
 
  /**
   * Set by the constructor, which refuses null, so the getters below dereference it without
   * checking.
   */
  protected IRdAccountTransaction trxBean = null;
  
  public AccountTransactionPresentationBean( IRdAccountTransaction trxBean) throws PaymentAccountException {
    if ( trxBean == null)
      throw new PaymentAccountException( "AccountTransactionPresentationBean: Can't create with a null bean.");
    this.trxBean = trxBean;
     }
     
     public IRdAccountTransaction getDataBean() {
       return trxBean;
     }
     
     /**
      * Balances use the payment account's currency key, not the transaction's. With no account
      * currency the balance is shown as rounded points, so 12.5 becomes "13".
      */
     public String getFormattedAvailableBalance() {
       BigDecimal bal = trxBean.getAvailableBalance();
       if ( trxBean.getPaymentAccountCurrencyKey() != null) {
         Long currencyKey = trxBean.getPaymentAccountCurrencyKey();
         return formatAmountAsPrice( currencyKey, bal);
       } else
         // if the currency is null -> report in points
         return formatAmountAsPoints( bal);
     }
     
     /**
      * Follows the same currency-or-points rule as the available balance, applied to the ending
      * balance.
      */
     public String getFormattedEndingBalance() {
       BigDecimal bal = trxBean.getEndingBalance();
       if ( trxBean.getPaymentAccountCurrencyKey() != null) {
         Long currencyKey = trxBean.getPaymentAccountCurrencyKey();
         return formatAmountAsPrice( currencyKey, bal);
       } else
         // if the currency is null -> report in points
         return formatAmountAsPoints( bal);
     }
     
     /**
      * Uses the transaction's own currency key, not the account's, and looks it up by its int
      * value. A missing key yields "" rather than null.
      */
     public String getCurrencyCode() throws ICCException {
       Long currencyKey = trxBean.getAccountTransactionCurrencyKey();
       if ( currencyKey != null)
         return AppsLookupHelper.getCurrencyForCode( currencyKey.intValue());
       else
         return "";
     }
     
     public Long getAccountTransactionKey() {
       return trxBean.getAccountTransactionKey();
     }
     
     public Long getReferenceTypeCode() {
       return trxBean.getReferenceTypeCode();
     }
     
     public String getReferenceTypeString() {
       return trxBean.getReferenceTypeString();
     }
     
     public Long getReferenceKey() {
       return trxBean.getReferenceKey();
     }
     
     public String getAccountTransactionTypeString() {
       return trxBean.getAccountTransactionTypeString();
     }
     
     /**
      * The amount is kept only when the flag marks a credit, so a debit yields null. A null flag
      * is unboxed directly and throws NullPointerException here.
      */
     public String getFormattedCreditAmount() {
       BigDecimal cAmount = null;
       Boolean isCredit = trxBean.getDebitOrCreditFlag();
       if ( isCredit.booleanValue())
         cAmount = trxBean.getTransactionAmount();
       if ( cAmount != null) {
         // Credit and debit amounts are priced in the transaction currency, while the balances
         // above use the account currency.
         if ( trxBean.getAccountTransactionCurrencyKey() != null) {
           Long currencyKey = trxBean.getAccountTransactionCurrencyKey();
           return formatAmountAsPrice( currencyKey, cAmount);
         } else
           // if the currency is null -> report in points
           return formatAmountAsPoints( cAmount);
       } else
         return null;
     }
     
     /**
      * Mirrors the credit getter with the flag test inverted, so for any transaction at most one
      * of the two returns text.
      */
     public String getFormattedDebitAmount() {
       BigDecimal cAmount = null;
       Boolean isCredit = trxBean.getDebitOrCreditFlag();
       if ( !isCredit.booleanValue())
         cAmount = trxBean.getTransactionAmount();
       if ( cAmount != null) {
         if ( trxBean.getAccountTransactionCurrencyKey() != null) {
           Long currencyKey = trxBean.getAccountTransactionCurrencyKey();
           return formatAmountAsPrice( currencyKey, cAmount);
         } else
           // if the currency is null -> report in points
           return formatAmountAsPoints( cAmount);
       } else
         return null;
     }
     
     // this getter will be used for display
     public String getFormattedBaseAmount() {
       // Only co-op transactions carry a base amount. Any other bean returns null, while a co-op
       // bean with no base amount returns "", so callers can tell the two cases apart.
       IRdCoopAccountTransaction coopTrxBean = null;
       IRdAccountTransaction tBean = getDataBean();
       if ( tBean instanceof IRdCoopAccountTransaction)
         coopTrxBean = (IRdCoopAccountTransaction)tBean;
       else
         return null;
       
       BigDecimal cAmount = null;
       cAmount = coopTrxBean.getBaseAmount();
       if ( cAmount != null) {
         Long currencyKey = coopTrxBean.getAccountTransactionCurrencyKey();
         if ( trxBean.getAccountTransactionCurrencyKey() != null) {
           return formatAmountAsPrice( currencyKey, cAmount);
         } else
           // if the currency is null -> report in points
           return formatAmountAsPoints( cAmount);
       } else
         return "";
     }
     
     /**
      * Has the same null-versus-empty split as the base amount: a non-co-op bean gives null and a
      * missing percentage gives "".
      */
     public String getFormattedCoopPercentage() {
       IRdCoopAccountTransaction coopTrxBean = null;
       IRdAccountTransaction tBean = getDataBean();
       if ( tBean instanceof IRdCoopAccountTransaction)
         coopTrxBean = (IRdCoopAccountTransaction)tBean;
       else
         return null;
       
       BigDecimal perc = null;
       perc = coopTrxBean.getCoopPercentage();
       if ( perc == null)
         return "";
       return FormattingUtils.formatPercentageWithFraction( perc);
     }
     
     public String getAccountTransactionDate() {
       return FormattingUtils.formatDateTime( trxBean.getAccountTransactionDate());
     }
     
     public String getUserName() {
       return trxBean.getUserName();
     }
     
    /**
     * True exactly when the transaction has a reference key; the reference type is not consulted.
     */
    public Boolean getExistsReferenceObject() {
      boolean exists = true;
      IRdAccountTransaction tBean = getDataBean();
      if ( tBean.getReferenceKey() == null) {
        exists = false;
      }
      return new Boolean( exists);
    }
    
    public String getPaymentAccountName() {
      return trxBean.getPaymentAccountName();
    }
    
    public Long getPaymentAccountTypeCode() {
      return getDataBean().getPaymentAccountTypeCode();
    }
    
    public String getPaymentAccountTypeString() {
      return trxBean.getPaymentAccountTypeString();
    }

    /**
     * Reads a global preference rather than anything on this transaction. Any value other than
     * "true", in any letter case, gives false.
     */
    public boolean getCoopAccountUsesPoints() {
      String usesPointsStr = LegacyPreferences.getString( "C3_Payment_Accounts.CoopAccountsUsePoints");
      if ( usesPointsStr.equalsIgnoreCase( "true"))
        return true;
      else
        return false;
    }

    /**
     * Unboxes the flag without a null check. True means credit, which matches
     * getFormattedCreditAmount.
     */
    public boolean getIsCredit() {
      IRdAccountTransaction tBean = getDataBean();
      Boolean flagVal = tBean.getDebitOrCreditFlag();
      return flagVal.booleanValue();
    }

    public String getProgramName() {
      IRdMDFAccountTransaction mdfTrxBean = null;
      IRdAccountTransaction tBean = getDataBean();
      // Program and activity names exist only on MDF transactions. Any other bean logs an error
      // and returns null.
      if ( tBean instanceof IRdMDFAccountTransaction)
        mdfTrxBean = (IRdMDFAccountTransaction)tBean;
      else {
        log.error( "Account Transaction: tBean is not an IRdMDFAccountTransaction: returning null ");
        return null;
      }
      log.debug( "AccountTransaction: program name is " + mdfTrxBean.getProgramName());
      return mdfTrxBean.getProgramName();
    }
    
    public String getActivityName() {
      IRdMDFAccountTransaction mdfTrxBean = null;
      IRdAccountTransaction tBean = getDataBean();
      if ( tBean instanceof IRdMDFAccountTransaction)
        mdfTrxBean = (IRdMDFAccountTransaction)tBean;
      else {
        log.error( "Account Transaction: tBean is not an IRdMDFAccountTransaction: returning null ");
        return null;
      }
      log.debug( "AccountTransaction: activity name is " + mdfTrxBean.getActivityName());
      return mdfTrxBean.getActivityName();
    }
    public String getAccountTransactionDescription() {
      return getDataBean().getAccountTransactionDescription();
    }
    
    /**
     * A null amount is formatted as zero in the given currency instead of failing.
     */
    protected String formatAmountAsPrice( Long currencyKey, BigDecimal amount) {
      if ( amount == null)
        amount =  new BigDecimal( 0.00);
      return FormattingUtils.formatPrice( currencyKey, amount);
    }

    protected String formatAmountAsPoints( BigDecimal amount)
    {
      // A null amount shows as "0" here, whereas the account bean's points formatter returns "".
      if ( amount == null)
        amount = BigDecimal.ZERO;
      // Points are whole numbers: scale 0 with half-up rounding rounds ties away from zero, so 2.5
      // gives "3" and -2.5 gives "-3".
      return amount.setScale( 0, BigDecimal.ROUND_HALF_UP).toString();
    }

}
