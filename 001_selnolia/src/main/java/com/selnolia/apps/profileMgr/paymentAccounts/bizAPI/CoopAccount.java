package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.appUtils.CurrencyConverter;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.CoopAccountBean;
import com.selnolia.bean.simple.CoopAccountTransactionBean;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountConstants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A partner submits a base amount that reflects the purchase that has been
 * made.  This amount gets multiplied by the percentage
 * assigned the partner to arrive at the "base" amount for the coop account.
 * Under normal (non-points-based) conditions in which all amounts submitted
 * are in the same currency, this is the amount that is added to the balance.  
 * However, if points based accounts have been implemented, then this "base" 
 * amount is multiplied by the configuration point ratio, and the product 
 * gets added to the balance.   
 * Amounts exceeding the maximum to be accrued to an account are retracted.
 */
public class CoopAccount
extends PaymentAccount
implements ICoopAccount, IPaymentAccount {
  
  /**
   * A null key is rejected; a positive key restores the stored account and takes its partner; zero
   * or a negative key starts a new unsaved bean for the given partner.
   */
  public CoopAccount(Long accountKey, Long partnerKey) throws PaymentAccountException {
    m_partnerKey = partnerKey;
    // Points mode is on only when the preference equals "true", ignoring case. It is read once per
    // instance.
    if ("true".equalsIgnoreCase(LegacyPreferences.getString("C3_Payment_Accounts.CoopAccountsUsePoints"))) {
      m_usesPoints = true;
    }
    try {
      if (null == accountKey) {
        ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
        String message = rb.getString("CMGT_E_PROGRAM_OBJECT_CREATE_FAILED");
        throw new PaymentAccountException(message);
      } else {
        m_accountBean = (CoopAccountBean) OMWrapper.getObject(CoopAccountBean.class);
        if (accountKey > 0) {
          // Find the Account Bean that corresponds to the key passed in
          m_accountBean.setPaymentAccountKey(accountKey);
          m_accountBean.restore();
          m_partnerKey = m_accountBean.getPaymentAccountPartnerKey();
          // A null partner key skips the ownership check. Otherwise the restored account must
          // belong to the given partner.
          if ((null != partnerKey) && !m_partnerKey.equals(partnerKey)) {
            throw new PaymentAccountException("Attempt to restore CoopAccount for wrong partner");
          }
          if (null == m_currencyKey) {
            m_currencyKey = m_accountBean.getPaymentAccountCurrencyKey();
          }
          if (null != m_currencyKey) {
            this.setCoopAccountPercentageAndMax(m_currencyKey);
          }
        } else {
        	// set default account bean values
        	m_accountBean = (CoopAccountBean) setDefaultBeanValues(m_accountBean);
        	m_accountBean.setPaymentAccountTypeCode(PaymentAccountConstants.ACCOUNT_TYPE_COOP);
        	m_accountBean.setPaymentAccountPartnerKey(m_partnerKey);
			// Get the root partner key and set it in the transient property
          IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
          Long rootPartnerKey = iPartnerMgrAPI.getRootPartnerKey(m_partnerKey);
          // The root partner key is set only on a new account; a restored bean is left as loaded.
          m_accountBean.setTempPaymentAccountRootPartnerKey(rootPartnerKey);
        }
      }
    } catch (ICCException e) {
      throw new PaymentAccountException(e.getMessage(), e);
    }
  } // constructor
  
  
  /**
   * Indicates whether this is one of the accounts that uses the accrual 
   * of points instead of straight currency amounts.
   * @return true of the accrual of points is used, false otherwise.
   */
  @Override
  public boolean usesPoints() {
    return m_usesPoints;
  }
  
  /**
   * Loads the CoopPercentage and CoopMax for the current account and partner,
   * using the currency of the account.  
   * These values get loaded into the current account object.  
   * @throws PaymentAccountException
   */
  protected void setCoopAccountPercentageAndMax() throws PaymentAccountException {
    this.setCoopAccountPercentageAndMax(m_currencyKey);
  }
  
  /**
   * Loads the CoopPercentage and CoopMax for the current account and partner.  
   * These values get loaded into the current account object.  
   * @param currencyKey - the currency in which the CoopAccountMax is to be 
   * calculated; ignored if usesPoints() returns true.
   * @throws PaymentAccountException
   */
  protected void setCoopAccountPercentageAndMax(Long currencyKey) throws PaymentAccountException {
    if (m_usesPoints) {
      // In points mode, the configured point currency replaces the passed currency for converting
      // the max.
      String currencyCode = LegacyPreferences.getString("C3_Payment_Accounts.CoopPointCurrency");
      try {
        currencyKey = new Long(AppsLookupHelper.getCodeForCurrency(currencyCode));
      } catch (ICCException ie) {
        throw new PaymentAccountException(ie.getMessage(), ie);
      }
      if (null == currencyKey) {
        throw new PaymentAccountException("C3_Payment_Accounts.CoopPointCurrency contains invalid value.");
      }
    }
    
    try {
      // Load the coop max and percentage from the partner record
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      IRdLightWeightPartner partnerBean = iPartnerMgrAPI.getLightWeightPartner(m_partnerKey);
      m_coopPercentage = partnerBean.getCoopPercentage();
      m_coopMax = partnerBean.getCoopAccountMax();
      // Convert the coop max to the currency of the coop account
      Long coopMaxCurrencyKey = this.getCoopMaxCurrency();
      // Objects.equals lets a null currency on either side be compared without an exception.
      if (!Objects.equals(currencyKey, coopMaxCurrencyKey)) {
        // The converter is built from the max's currency to the account currency.
        CurrencyConverter converter = (CurrencyConverter) OMWrapper.getObject(CurrencyConverter.class, coopMaxCurrencyKey, currencyKey);
        m_coopMax = converter.convert(m_coopMax);
      }
      // Only a non-points account with a non-negative max keeps 6 decimal places. Points accounts
      // and negative maxima are rounded to whole numbers.
      if (! m_usesPoints && m_coopMax.compareTo(new BigDecimal(0)) != -1) {
        m_coopMax = m_coopMax.setScale(6, BigDecimal.ROUND_HALF_UP);
      } else {
        // Since points are whole numbers, drop the decimal places
        m_coopMax = m_coopMax.setScale(0, BigDecimal.ROUND_HALF_UP);
      }
    } catch (ProfileMgrException pme) {
      throw new PaymentAccountException(pme.getMessage(), pme);
    } catch (ICCException ie) {
      throw new PaymentAccountException(ie.getMessage(), ie);
    }
  }
  
  /**
   * Returns the CoopMax for the current partner.  
   * @return the calculated maximum amount that may be accrued to this 
   * co-op account
   * @throws PaymentAccountException
   */
  protected BigDecimal getCoopAccountMax() throws PaymentAccountException {
    if (null == m_coopMax) {
      this.setCoopAccountPercentageAndMax();
    }
    return m_coopMax;
  }
  
  
  /**
   * @see com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccount#createNewAccount(java.lang.Long, java.math.BigDecimal, java.lang.Long, java.lang.String, java.sql.Timestamp, java.sql.Timestamp, java.lang.Long)
   */
  @Override
  public void createNewAccount(Long currencyKey, BigDecimal baseAmount, Long trxCurrencyKey, String description, Timestamp availableDate, Timestamp expirationDate, Long partnerKey)
  throws PaymentAccountException {
    if (m_usesPoints) {
      this.setCreateOnlyFields(PaymentAccountConstants.ACCOUNT_TYPE_COOP, currencyKey, partnerKey);
    } else {
      this.setCreateOnlyFields(PaymentAccountConstants.ACCOUNT_TYPE_COOP, currencyKey, partnerKey);
    }
    // The partner's percentage and max are loaded before the starting balance is calculated from
    // them.
    this.setCoopAccountPercentageAndMax();
    
    String name = "Co-op Account";
    if (null == description) {
      description = "Co-op Account";
    }
    if (null == availableDate) {
      availableDate = calculateDefaultAvailableDate();
    }
    if (null == expirationDate) {
      expirationDate = calculateDefaultExpirationDate();
    }
    this.setCreateAndUpdateFields(name, description, PaymentAccountConstants.ACCOUNT_STATUS_ACTIVE, availableDate, expirationDate);
    // This stores the base amount for the starting balance transaction; it throws if the account
    // already has a key.
    this.addCreationFields(baseAmount, trxCurrencyKey);
  }
  
  public CoopAccount(CoopAccountBean mBean) throws PaymentAccountException {
    super(mBean);
  }
  
  @Override
  public void setCreateOnlyFields(Long typeCode, Long currencyKey, Long partnerKey) throws PaymentAccountException {
    super.setCreateOnlyFields(typeCode, currencyKey, partnerKey);
    if (m_usesPoints) {
      // Have to pass in the currency of the base amount so we can convert
      // it into the points for the coop account 
      // If we store the origin currency in the currency key field, we 
      // would interfere with finding transactions to settle against.  
      try {
        m_accountBean.setPaymentAccountCurrencyKey(null);
        m_trxCurrencyKey = currencyKey;
      } catch (ICCException e) {
        throw new PaymentAccountException(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Records the amount to be used as base amount for the calculation 
   * of the points to be accrued to the account.
   * @param baseAmount - the amount to be used as base amount in the calculation
   * @param trxCurrencyKey - the currency key of the base amount
   * @throws PaymentAccountException
   */
  public void addCreationFields(BigDecimal baseAmount, Long trxCurrencyKey)
  throws PaymentAccountException {
    // Only accepted while the bean has no key, i.e. before the account has been persisted.
    if (null == m_accountBean.getPaymentAccountKey()) {
      m_baseAmount = baseAmount;
      m_trxCurrencyKey = trxCurrencyKey;
    } else {
      throw new PaymentAccountException("Can't use this unless creating the account");
    }
  }
  
  /**
   * The amount to be added is calculated by multiplying the base amount 
   * times the percentage from the partner record for the partner to which 
   * the account belongs.  For accounts in which points accrue, this amount 
   * is converted into the point currency and then multiplied times the 
   * configured point ratio.  Any part of the resulting balance that exceeds
   * the maximum is retracted afterwards.
   * 
   * <p>The C3_Payment_Accounts.CoopPercentagePrecision determines the 
   * scale of the percentage used to multiply the base amount to arrive 
   * at the amount to be added to the account.</p>
   * 
   * @param baseAmount - the amount to be used as base amount in the calculation
   * @param currencyKey - the currency key for the base amount
   * @throws PaymentAccountException - the calculation of the points may fail
   * on configuration errors in addition to normal persistence errors.
   */
  @Override
  public void updateBalanceFromBaseAmount(BigDecimal baseAmount, Long currencyKey) throws PaymentAccountException {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
    String description = rb.getString("CMGT_UPDATE_BALANCE_TRX_DESCRIPTION");
    String precisionStr = LegacyPreferences.getString("C3_Payment_Accounts.CoopPercentagePrecision");
    // The default is overwritten whenever parsing succeeds. A missing or non-numeric preference
    // aborts with a PaymentAccountException instead.
    int precision = 2;
    try {
      precision = Integer.parseInt(precisionStr);
    } catch (NumberFormatException e) {
      throw new PaymentAccountException(e.getMessage(), e);
    }
    // The percentage and max are loaded lazily from the partner record on first use.
    if ( null == m_coopMax || null == m_coopPercentage ) {
      this.setCoopAccountPercentageAndMax();
    }
    
    // The percentage is rounded to the configured precision before multiplying. For example, 7.125
    // at precision 2 becomes 7.13.
    BigDecimal percentage = m_coopPercentage.setScale(precision, BigDecimal.ROUND_HALF_UP);
    // Calculate with usual rounding factor
    BigDecimal amount = baseAmount.multiply(percentage).divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
    
    if (m_usesPoints) {
      try {
        String pointCurrencyCode = LegacyPreferences.getString("C3_Payment_Accounts.CoopPointCurrency");
        // Any failure in the lookup, conversion or ratio parsing is wrapped in a
        // PaymentAccountException.
        Long pointCurrencyKey = new Long(AppsLookupHelper.getCodeForCurrency(pointCurrencyCode));
        if (! pointCurrencyKey.equals(currencyKey)) {
          CurrencyConverter converter = (CurrencyConverter) OMWrapper.getObject(CurrencyConverter.class, currencyKey, pointCurrencyKey);
          amount = converter.convert(amount);
        }
        // The ratio comes from the preference as a decimal string and multiplies the converted
        // amount.
        BigDecimal pointRatio = new BigDecimal(LegacyPreferences.getString("C3_Payment_Accounts.CoopPointRatio"));
        amount = amount.multiply(pointRatio);
      } catch (Exception e) {
        throw new PaymentAccountException(e);
      }
      // Round away the decimal places as we don't need fractional points
      amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);
      // Points transactions carry no currency, matching the null currency kept on a points account
      // bean.
      currencyKey = null;
    }
    
    // An account with no recorded balance counts as zero.
    BigDecimal existingBalance = m_accountBean.getEndingBalance();
    if (null == existingBalance) {
      existingBalance = new BigDecimal(0);
    }
    
    CoopAccountTransactionBean trxBean = (CoopAccountTransactionBean) 
    createSettleTransaction(true, PaymentAccountConstants.TRX_REF_TYPE_BALANCE_UPDATE, null,
			    amount, currencyKey, description);
    try {
      trxBean.setBaseAmount(baseAmount);
      trxBean.setCoopPercentage(m_coopPercentage);
      // If the max is not loaded yet, it is loaded here.
      trxBean.setCoopAccountMax(this.getCoopAccountMax());
      ITransaction transaction = (ITransaction) OMWrapper.getObject(ITransaction.class);
      persistTransaction(trxBean);
      // This runs after the credit is persisted, so the ending balance it checks already includes
      // the new amount.
      retractExcessAmount(trxBean);
      transaction.commit();
    } catch (ICCException ie) {
      throw new PaymentAccountException(ie.getMessage(), ie);
    }
  } // updateBalanceFromBaseAmount()
  
  /**
   * Coop Accounts do not allow negative balances, unless the system preference 
   * C3_Payment_Accounts.CoopAllowNegativeBalance is set to the String "true".
   * @return true if negative balances are allowed for this account, 
   * false otherwise.
   * 
   * @see com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.PaymentAccount#isNegBalanceAllowed()
   */
  protected boolean isNegBalanceAllowed() {
    // The preference is re-read on every call, so changes apply without recreating the account.
    if ("true".equalsIgnoreCase(LegacyPreferences.getString("C3_Payment_Accounts.CoopAllowNegativeBalance"))) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the co-op account type code.
   */
  public Long getAccountType() {
    return PaymentAccountConstants.ACCOUNT_TYPE_COOP;
  } //getAccountType()
 
  /**
   * Returns the expiration date for the account
   * @return the date and time the default number of 
   * active days after the current date and time, or null if
   * no positive number of days is configured.  
   */
  protected Timestamp calculateDefaultExpirationDate() {
    Timestamp expDate = null;
    String numDaysStr = LegacyPreferences.getString("C3_Payment_Accounts.CoopDefaultActiveDays");
    // On a bad format the day count stays at 0, so no default expiration is set.
    int numDays = 0;
    try {
      numDays = Integer.parseInt(numDaysStr);
    } catch (NumberFormatException nfe) {
      log.error("System setting C3_Payment_Accounts.CoopDefaultActiveDays has bad format.");
    }
    // Zero or negative days means the account gets no expiration date (null).
    if (numDays > 0) {
      expDate = addDaysToDate(numDays);
    }
    return expDate;
  }
  
  /**
   * Creates the starting balance as a transaction for a coop account, 
   * using percentages and points if applicable.  
   */
  @Override
  protected void createStartingBalanceTrx() throws PaymentAccountException {
    // This relies on addCreationFields having stored the base amount and its currency beforehand.
    updateBalanceFromBaseAmount(m_baseAmount, m_trxCurrencyKey);
  }
  
  /*
   * Overrides the parent method to retract any amount exceeding the
   * coop maximum after the transaction is created.  
   */
  @Override
  protected AccountTransactionBean createUpdateBalanceTransaction(
								  BigDecimal amount, 
								  Long currencyKey, 
								  boolean isCredit, 
								  String description)
  throws PaymentAccountException {
    CoopAccountTransactionBean trxBean = (CoopAccountTransactionBean)
    super.createUpdateBalanceTransaction(amount, currencyKey, isCredit, description);
    // Check for excess credit, as we add that branch into both credit 
    //  and debit operations.
    retractExcessAmount(trxBean);
    return trxBean;
  }
  
  /**
   * If a credit in excess of the maximum has been generated, relative 
   * to the account occurs, a debit is entered for the excess amount, thus
   * preserving previous debit and credit amounts for audit purposes. 
   * The coop max, coop percentage, and base amount from the previously 
   * generated credit transaction are included for reference.  
   * @param trxBean - The credit transaction just generated
   * @throws PaymentAccountException if an error occurs accessing the persistence
   * mechanism
   */
  protected void retractExcessAmount(CoopAccountTransactionBean trxBean)
  throws PaymentAccountException {
    BigDecimal endingBal = trxBean.getEndingBalance();
    endingBal = endingBal.setScale(6, BigDecimal.ROUND_HALF_UP);
    BigDecimal coopMax = this.getCoopAccountMax();
    coopMax = coopMax.setScale(6, BigDecimal.ROUND_HALF_UP);
    if (null != coopMax) {
      // A negative max means no cap, so nothing is retracted.
      if (coopMax.compareTo(new BigDecimal(0)) >= 0) {
	if (endingBal.compareTo(coopMax) > 0) {
	  String description = "Retracting amount exceeding the coop maximum";
	  // For example, an ending balance of 1200 against a max of 1000 produces a debit of 200, and
	  // the original credit stays on record.
	  BigDecimal amount = endingBal.subtract(coopMax);
	  amount = amount.setScale(6, BigDecimal.ROUND_HALF_UP);
          trxBean = (CoopAccountTransactionBean)
          this.createSettleTransaction(false, PaymentAccountConstants.TRX_REF_TYPE_BALANCE_UPDATE, null, amount, m_accountBean.getPaymentAccountCurrencyKey(), description);
	  try {
	    trxBean.setBaseAmount(m_baseAmount);
	    trxBean.setCoopPercentage(m_coopPercentage);
	    trxBean.setCoopAccountMax(coopMax);
	    // generate a debit for the excess amount
	    persistTransaction(trxBean);
	  } catch (ICCException ie) {
	    throw new PaymentAccountException(ie.getMessage(), ie);
	  }
        } // ending balance exceeds program level maximum
      } // coop max is not negative
    } // coop max has been returned
  }
  
  /**
   * @return currency code for use in evaluating program max
   */
  protected Long getCoopMaxCurrency() throws PaymentAccountException {
    IAccLightWeightPartner partner = null;
    try {
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      partner = iPartnerMgrAPI.getLightWeightPartner(m_partnerKey);
    } catch (ObjMgrException oe) {
      throw new PaymentAccountException(oe.getMessage(), oe);
    } catch (ProfileMgrException pe) {
      throw new PaymentAccountException(pe.getMessage(), pe);
    }
    // The partner's credit currency is the currency in which the max is stated.
    return partner.getCreditCurrencyCode();
  }

  /**
   * @see com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.PaymentAccount#getTransactionBean()
   */
  protected AccountTransactionBean getTransactionBean()
  throws PaymentAccountException
  {
	  CoopAccountTransactionBean trxBean = null;
	  try
	  {
		  trxBean = (CoopAccountTransactionBean)OMWrapper.getObject(CoopAccountTransactionBean.class);
		  return( trxBean );
	  } catch ( ICCException ie ) {
		  throw new PaymentAccountException( ie.getMessage(), ie );
	  }
  }

  
  protected BigDecimal m_baseAmount = null;
  protected BigDecimal m_coopPercentage = null;
  protected BigDecimal m_coopMax = null;
  protected boolean m_usesPoints = false;
  /**
   * Needed to capture the currency in which the base amount was provided.
   * PaymentAccount expects this to be the currency for the account, but
   * points based accounts will store their currency as null but need to 
   * track the currency in which the points are based
   */
  protected Long m_trxCurrencyKey = null;
  /**
   * Loaded once per instance with the same bundle name the methods use.
   */
  protected ResourceBundle m_rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");	  

private static final Logger log = LogManager.getLogger(CoopAccount.class);
}
