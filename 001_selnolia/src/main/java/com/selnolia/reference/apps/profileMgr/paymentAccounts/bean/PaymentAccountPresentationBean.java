/*
 * Wraps one payment account data bean for display and formats its balances either as prices or as
 * whole points. The one-argument constructor formats in the account's own currency. The
 * two-argument constructor targets a given currency: it builds a CurrencyConverter from the
 * account currency when there is one, and otherwise marks the account's points for conversion
 * through a points helper. formatAmountAsPrice applies whichever conversion construction set up,
 * then formats in the target currency. Preapproved and approved amounts are separate values set by
 * callers, each with its own currency key, and are not read from the account.
 */
package com.selnolia.reference.apps.profileMgr.paymentAccounts.bean;

import com.selnolia.api.apps.appUtils.CurrencyConverter;
import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPointsHelper;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPaymentAccount;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaymentAccountPresentationBean implements Serializable

{
  private static final Logger log = LogManager.getLogger( PaymentAccountPresentationBean.class);

  /**
   * Sets up no conversion, so balances show in the account currency, or as points when the account
   * has none. accountBean must be non-null because it is dereferenced at once.
   */
  public PaymentAccountPresentationBean( IRdPaymentAccount accountBean) {
    m_accountBean = accountBean;
    m_formatCurrencyKey = m_accountBean.getPaymentAccountCurrencyKey();
  }
  
  public PaymentAccountPresentationBean( IRdPaymentAccount accountBean, Long currencyKey)
    throws ICCException
  {
    m_accountBean = accountBean;
    m_formatCurrencyKey = currencyKey;
    // The key is stored before this check, but a null target still fails construction with a
    // localized message.
    if ( currencyKey == null)
      throw new ICCException( getObjectCreationFailedMsg());
    if ( getPaymentAccountCurrencyKey() != null) {
      // The converter is fetched for the account-currency to target-currency pair; a null result
      // also fails construction.
      m_currencyConverter = (CurrencyConverter)OMWrapper.getObject( CurrencyConverter.class, getPaymentAccountCurrencyKey(), currencyKey);
      if ( m_currencyConverter == null)
        throw new ICCException( getObjectCreationFailedMsg());
    } else {
      // A points account has no source currency, so conversion is deferred to formatting time,
      // where the points helper does it.
      m_convertPointsToCurrency = true;
      m_targetCurrencyKey = currencyKey;
    }
  }
  
  public IRdPaymentAccount getDataBean()
  {
    return m_accountBean;
  }
  
  public String getFormattedAvailableBalance() {
    BigDecimal bal = m_accountBean.getAvailableBalance();
    // Price formatting applies when the account has a currency or points are to be converted. Raw
    // points appear only for a points account built with the one-argument constructor.
    if ( m_accountBean.getPaymentAccountCurrencyKey() != null || m_convertPointsToCurrency)
      return formatAmountAsPrice( bal);
    else
      return formatAmountAsPoints( bal);
  }
  
  public BigDecimal getAvailableBalance() {
    return m_accountBean.getAvailableBalance();
  }
  
  public String getFormattedEndingBalance() {
    BigDecimal bal = m_accountBean.getEndingBalance();
    if ( m_accountBean.getPaymentAccountCurrencyKey() != null || m_convertPointsToCurrency)
      return formatAmountAsPrice( bal);
    else
      return formatAmountAsPoints( bal);
  }

  public BigDecimal getEndingBalance() {
    return m_accountBean.getEndingBalance();
  }

  /**
   * Reflects the account currency even when balances are formatted in a target currency; points
   * accounts give "".
   */
  public String getCurrencyCode() throws ICCException {
    Long currencyKey = m_accountBean.getPaymentAccountCurrencyKey();
    if ( currencyKey != null)
      return AppsLookupHelper.getCurrencyForCode( currencyKey.intValue());
    else
      return "";
  }
  
  public Long getCurrencyKey() throws ICCException {
    return m_accountBean.getPaymentAccountCurrencyKey();
  }
  
  public Long getPaymentAccountKey() throws ICCException {
    return m_accountBean.getPaymentAccountKey();
  }
  
  public Long getPaymentAccountStatusCode() throws ICCException {
    return m_accountBean.getPaymentAccountStatusCode();
  }
  
  public String getPaymentAccountStatusString() throws ICCException {
    return m_accountBean.getPaymentAccountStatusString();
  }
  
  public Long getPaymentAccountTypeCode() throws ICCException {
    return m_accountBean.getPaymentAccountTypeCode();
  }
  
  public String getPaymentAccountTypeString() throws ICCException {
    return m_accountBean.getPaymentAccountTypeString();
  }
  
  public Timestamp getCreateDate() throws ICCException {
    return m_accountBean.getCreateDate();
  }
  
  public Timestamp getAvailableDate() throws ICCException {
    return m_accountBean.getAvailableDate();
  }
  
  public Timestamp getExpirationDate() throws ICCException {
    return m_accountBean.getExpirationDate();
  }
  
  public String getPaymentAccountName() throws ICCException {
    return m_accountBean.getPaymentAccountName();
  }
  
  public Long getPaymentAccountCurrencyKey() throws ICCException {
    return m_accountBean.getPaymentAccountCurrencyKey();
  }
  
  public Long getPaymentAccountPartnerKey() throws ICCException {
    return m_accountBean.getPaymentAccountPartnerKey();
  }

  public String getDescription() throws ICCException {
    return m_accountBean.getDescription();
  }
  
  public String getProgramName() throws ICCException {
    String programName = m_accountBean.getProgramName();
    // A null name becomes "" so display code never receives null.
    if ( programName == null)
      programName = "";
    return programName;
  }
  
  public Long getProgramKey() throws ICCException {
    return m_accountBean.getProgramKey();  
  }

  public String getActivityName() throws ICCException {
    String activityName = m_accountBean.getActivityName();
    if ( activityName == null)
      activityName = "";
    return activityName;
  }

  public void setPreapprovedAmount( BigDecimal amount) {
    m_preapprovedAmount = amount;
  }
  
  public void setPreapprovedAmountCurrencyKey( Long key) {
    m_preapprovedAmountCurrencyKey = key;
  }
  
  public BigDecimal getPreapprovedAmount() {
    return m_preapprovedAmount;
  }
  
  /**
   * Formats with whatever key was set separately. The amount defaults to zero, but the key stays
   * null until a caller sets it.
   */
  public String getFormattedPreapprovedAmount() {
    return FormattingUtils.formatPrice( m_preapprovedAmountCurrencyKey, m_preapprovedAmount);
  }
  
  public void setApprovedAmount( BigDecimal amount) {
    m_approvedAmount = amount;
  }
  
  public void setApprovedAmountCurrencyKey( Long key) {
    m_approvedAmountCurrencyKey = key;
  }
  
  public BigDecimal getApprovedAmount() {
    return m_approvedAmount;
  }
  
  public String getFormattedApprovedAmount() {
    return FormattingUtils.formatPrice( m_approvedAmountCurrencyKey, m_approvedAmount);
  }
  

  /**
   * Fetches the localized creation-failure message used by the two-argument constructor.
   */
  protected String getObjectCreationFailedMsg()
  {
    ResourceBundle rb = SelnoliaI18N.getBundle( "com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
    return rb.getString( "CMGT_E_OBJECT_CREATE_FAILED");
  }

  /**
   * A null amount gives "". A failed currency or points conversion gives "".
   */
  protected String formatAmountAsPrice( BigDecimal amount) {
    if ( amount == null) 
      return "";
    // A converter takes precedence over points conversion. Construction sets at most one of the
    // two, so only one conversion path ever runs.
    if ( m_currencyConverter != null) {
      try {
        amount = m_currencyConverter.convert( amount);
      } catch ( ICCException e) {
        log.error( "Currency conversion failed", e);
        return "";
      }
    } else if (m_convertPointsToCurrency) {
      try {
        IPointsHelper pHelper = (IPointsHelper)OMWrapper.getObject( IPointsHelper.class);
        amount = pHelper.convertPointsToCurrency( amount, m_targetCurrencyKey);
      } catch ( ICCException ie) {
        // Both points-helper failures give "" without logging, unlike a converter failure.
        return "";
      } catch ( PaymentAccountException pe) {
        return "";
      }
    }
    if ( amount == null) { //if amount is still null after point conversion
      amount =  new BigDecimal( 0.00);
    }
    // Formats in the target key from construction, or in the account currency for the one-argument
    // constructor.
    return FormattingUtils.formatPrice( m_formatCurrencyKey, amount);
  }

  protected String formatAmountAsPoints( BigDecimal amount)
  {
    if ( amount == null) 
      return "";
    // A null amount gives "", unlike the transaction bean, which shows null as "0".
    return amount.setScale( 0, BigDecimal.ROUND_HALF_UP).toString();
  }

   // not serialized
   protected transient CurrencyConverter m_currencyConverter = null;
   protected Long m_formatCurrencyKey = null;
   /**
    * True only for a points account built with a target currency.
    */
   protected boolean m_convertPointsToCurrency = false;
   protected Long m_targetCurrencyKey = null;
   
   protected IRdPaymentAccount m_accountBean = null;
   
   /**
    * Starts at zero, so the approved getters return a number until a caller sets one.
    */
   protected BigDecimal m_preapprovedAmount = new BigDecimal(0);
   protected Long m_preapprovedAmountCurrencyKey = null;
   
   protected BigDecimal m_approvedAmount = new BigDecimal(0);
   protected Long m_approvedAmountCurrencyKey = null;
}
