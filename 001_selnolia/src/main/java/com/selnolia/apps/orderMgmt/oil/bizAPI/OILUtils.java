package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IRdLightWeightCurrency;
import com.selnolia.bean.simple.IRdShippingCosts;
import com.selnolia.bean.simple.IRdTaxes;
import com.selnolia.bean.simple.LightWeightCurrencyBean;
import com.selnolia.bean.simple.LightWeightCurrencyListBean;
import com.selnolia.bean.simple.LocaleCurrencyBean;
import com.selnolia.bean.simple.LocaleCurrencyListBean;
import com.selnolia.bean.simple.ShippingCostsListBean;
import com.selnolia.bean.simple.TaxesListBean;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every map here is filled only in the static initializers, once per class load. Later changes to
 * currencies or rates in the data store are not seen.
 */
public class OILUtils {

    private static final Logger logger = LogManager.getLogger(OILUtils.class);

	protected static final ResourceBundle oilResourceBundle =  SelnoliaI18N.getBundle("com.selnolia.reference.apps.orderMgmt.oil.OILResourceBundle");

	public static Long getCurrentSellerKey() throws ICCException {
		return StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
	}

	/**
	 * Keyed by currency key. The map declarations must stay above the static block that fills
	 * them.
	 */
	private static HashMap currencyMap = new HashMap();
	
	/**
	 * Keyed by locale string. A value is null when the locale's currency key is missing from
	 * currencyMap.
	 */
	private static HashMap localeCurrencyMap = new HashMap();
	
	static {
		// Load failures are logged and swallowed, so the class still loads with an empty or partly
		// filled map.
		try {
			// Get the list of currencies
			LightWeightCurrencyListBean lightWeightCurrencyListBean = (LightWeightCurrencyListBean) OMWrapper.getObject(LightWeightCurrencyListBean.class);
			DataContext currencyContext = new DataContext();
			lightWeightCurrencyListBean.restore(currencyContext, null);
	
			Iterator iterCurrencies = lightWeightCurrencyListBean.getIterator();
			while( iterCurrencies.hasNext() ) {
				IRdLightWeightCurrency iRdLightWeightCurrency = (IRdLightWeightCurrency) iterCurrencies.next();
				currencyMap.put( iRdLightWeightCurrency.getCurrencyKey(), iRdLightWeightCurrency );
			}
		} catch(DataServicesException de) {
			logger.error("The following DataServicesException was caught while trying to restore the list of currencies: " + de);
		} catch(ObjMgrException oe) {
			logger.error("The following exception was caught while trying to restore the list of currencies: " + oe);
		}

		// This depends on currencyMap being filled first. If the currency load failed, every
		// locale maps to null and lookups report InvalidCurrencyCode.
		try {
			// Get the list of all of the LocaleCurrencyBeans
			LocaleCurrencyListBean localeCurrencyListBean = (LocaleCurrencyListBean) OMWrapper.getObject(LocaleCurrencyListBean.class);
			DataContext localeCurrencyContext = new DataContext();
			localeCurrencyListBean.restore(localeCurrencyContext, null);
	
			// loop over the LocaleCurrencyBean List, putting each entry into the localeCurrencyMap
			Iterator iterLocaleCurrencies = localeCurrencyListBean.getIterator();
			while (iterLocaleCurrencies.hasNext()) {
				LocaleCurrencyBean localeCurrency = (LocaleCurrencyBean) iterLocaleCurrencies.next();
				// getCurrencyBeanForGivenLocale casts these values to LightWeightCurrencyBean, so
				// each currency entry must be that type.
				localeCurrencyMap.put(localeCurrency.getLocale(), currencyMap.get(localeCurrency.getCurrencyKey()));
			}
		} catch (DataServicesException de) {
			logger.error("The following DataServicesException was caught while trying to restore the list of locale currencies: " + de);
		} catch (ObjMgrException oe) {
			logger.error("The following exception was caught while trying to restore the list of locale currencies: " + oe);
		}

	}

	// we also have two maps listing the tax and shipping percentages for various States.
	private static HashMap stateTaxRatesMap = new HashMap();
	/**
	 * Like the tax map, this must be declared above the static block that fills it.
	 */
	private static HashMap stateShippingRatesMap = new HashMap();

	static {
		try {
			// get the list of Tax rates by state
			TaxesListBean taxRatesListBean = (TaxesListBean) OMWrapper.getObject(TaxesListBean.class);
			DataContext context = new DataContext();
			IDsQuery dsQuery = null;
			taxRatesListBean.restore(context, dsQuery);
	
			// loop over the Taxes rates List by state, putting each entry into the stateTaxRatesMap
			Iterator iterTaxRates = taxRatesListBean.getIterator();
			while (iterTaxRates.hasNext()) {
				IRdTaxes iRdTaxes = (IRdTaxes) iterTaxRates.next();
				// getStateTaxRate looks up by a Long state code. getKey() must return an equal
				// Long, or HashMap lookups never match.
				stateTaxRatesMap.put(iRdTaxes.getKey(), iRdTaxes);
			}
		} catch (DataServicesException de) {
			logger.error("The following DataServicesException was caught while trying to restore the list of taxes: " + de);
		} catch (ObjMgrException oe) {
			logger.error("The following exception was caught while trying to restore the list of taxes: " + oe);
		}


		try {
			// get the list of Shipping Costs rates by state
			ShippingCostsListBean shippingCostsListBean = (ShippingCostsListBean) OMWrapper.getObject(ShippingCostsListBean.class);
			DataContext context = new DataContext();
			shippingCostsListBean.restore(context, null);
	
			// loop over the Shipping Costs rates list by state, putting each entry into the stateShippingRatesMap
			Iterator iterShipCosts = shippingCostsListBean.getIterator();
			while (iterShipCosts.hasNext()) {
				IRdShippingCosts iRdShippingCosts = (IRdShippingCosts) iterShipCosts.next();
				// getStateShippingRate looks up by a Long state code. getKey() must return an
				// equal Long.
				stateShippingRatesMap.put(iRdShippingCosts.getKey(), iRdShippingCosts);
			}
		} catch (DataServicesException de) {
			logger.error("The following DataServicesException was caught while trying to restore the list of shipping rates: " + de);
		} catch (ObjMgrException oe) {
			logger.error("The following exception was caught while trying to restore the list of shipping rates: " + oe);
		}

	}


	/**
	 * Returns null for an unknown state code, or when the load failed. Nothing is thrown.
	 */
	public static IRdTaxes getStateTaxRate( Long stateCode ) throws ICCException {
		return (IRdTaxes)stateTaxRatesMap.get(stateCode);
	}

	/**
	 * Returns null for an unknown state code, or when the load failed. Nothing is thrown.
	 */
	public static IRdShippingCosts getStateShippingRate( Long stateCode ) throws ICCException {
		return (IRdShippingCosts)stateShippingRatesMap.get(stateCode);
	}

	/**
	 * This method returns the enterprise partner.  This partner could be used 
	 * for processing all execution specific purposes such as authorizations, etc.
	 * 
	 * @return Long
	 */
	public static Long getEnterprisePartnerKey() throws ICCException {

		try {
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
			return iPartnerMgrAPI.getRootEnterprisePartnerKey();
		} catch (ProfileMgrException e) {
			// Wrapped so callers deal only with ICCException.
			throw new ICCException(e);
		}
	}

	/**
	 * Checks if the cKey is for a EU currency
	 * @param cKey - LWC_CURR_KEY
	 * @return boolean
	 * @throws ICCException
	 */
	public static boolean isEUCurrency(Long cKey) throws ICCException {
		// A null key, an unknown key or a null flag all give false.
		IRdLightWeightCurrency lwc = (IRdLightWeightCurrency) currencyMap.get(cKey);
		
		boolean valid = false;
		
		if( lwc != null && lwc.getEuroFlag() != null)
			valid = lwc.getEuroFlag().booleanValue();
		
		return valid;
   	}


	/**
	 * Checks if the cKey is for the EURO currency
	 * @param cKey - LWC_CURR_KEY
	 * @return boolean
	 * @throws ICCException
	 */
	public static boolean isEuroCurrency(Long cKey) throws ICCException {
		boolean isEuro = false;
		// Only the single key 24 counts. A null key gives false.
		final int euroKey = 24;

		if( cKey != null)
			isEuro = ( cKey.intValue() == euroKey );

		return isEuro;
   	}
	
	/**
	 * Checks if the currency for the current locale is a EU currency.
	 * @return boolean
	 * @throws ICCException
	 */
	public static boolean isEULocale() throws ICCException {
		boolean isEULocale = false;
		// The lookup throws instead of returning null, so an unconfigured locale gives
		// ICCException, not false.
		LightWeightCurrencyBean lwc = getCurrencyBeanForCurrentLocale(); 
		
		if ( lwc != null  && lwc.getEuroFlag() != null && lwc.getEuroFlag().booleanValue() )
				isEULocale = true;

		return isEULocale;
	}

	/**
	 * This method returns the LightWeightCurrencyBean representing the configured currency for the user's current
	 * locale.
	 * @return LightWeightCurrencyBean
	 * @throws ICCException
	 */
	public static LightWeightCurrencyBean getCurrencyBeanForCurrentLocale() throws ICCException {
		String currLocale = SelnoliaI18N.getSelnoliaLocaleString();
		return getCurrencyBeanForGivenLocale(currLocale);
	}
	
	/**
	 * This method returns the LightWeightCurrencyBean representing the configured currency for a user-specified locale.
	 * @param gLocale
	 * @return LightWeightCurrencyBean
	 * @throws ICCException, if the locale is not configured, or if the locale's currency is not in the currency code map.
	 */
	public static LightWeightCurrencyBean getCurrencyBeanForGivenLocale(String gLocale) throws ICCException {
		LightWeightCurrencyBean lwc = (LightWeightCurrencyBean) localeCurrencyMap.get(gLocale);

		// The two cases are told apart. A missing key gives InvalidLocale. A key present with a
		// null value means its currency was not loaded, giving InvalidCurrencyCode. The locale is
		// the message argument.
		if ( lwc == null ) {
			Object[] params = {gLocale};
			if (!localeCurrencyMap.containsKey(gLocale)) {
				// the locale is invalid
				MessageFormat mf = new MessageFormat(oilResourceBundle.getString("InvalidLocale"));
				throw new ICCException(mf.format(params));
			} else {
				// the currencyCode for the locale is invalid
				MessageFormat mf = new MessageFormat(oilResourceBundle.getString("InvalidCurrencyCode"));
				throw new ICCException(mf.format(params));
			}
		}
		return lwc;
	}   
	
	/**
	 * This method returns a String representing the configured currency for the user's current locale.
	 * 
	 * @return String 
	 * @throws ICCException
	 */
	public static String getLocalEuropeanCurrency() throws ICCException {
		// For an unconfigured locale the lookup throws ICCException, which propagates to the
		// caller.
		LightWeightCurrencyBean lwc = getCurrencyBeanForCurrentLocale();
		if( lwc != null)
			return(lwc.getName());
		
		return "INVALID CURRENCY";
	}
      /**
       * Accessor for the current level of OIL's log4j logger
       *
       * @return Level
       */
      public static Level logLevel() {
    	  return logger.getLevel();
      }
      
      /**
       * 
       * Convenient Throw-error logger
       *
       * @param s
       */
      public static void logError(String s) {
    	  // The "C3OIL:" prefix marks these messages in a shared log.
    	  logger.error("C3OIL:"+s);
      }
      /**
       * 
       * Convenient Throw-info logger
       *
       * @param s
       */
      public static void logInfo(String s) {
    	  logger.info("C3OIL:"+s);
      }
      /**
       * 
       * Convenient Throw-debug logger
       *
       * @param s
       */
      public static void logVerbose(String s) {
    	  logger.debug("C3OIL:"+s);
      }
      
      /**
       * Logs the message at debug level and prints the current stack trace.
       *
       * @param s
       */
      public static void showStack(String s) {
    	  logVerbose(s);
    	  try {
    		  // Throwing and catching captures the current call stack. It is printed to standard
    		  // error, not through the logger, whatever the log level.
    		  throw new Exception();
    	  }
    	  catch (Exception e) {
    		  e.printStackTrace();
    	  }
      }
      
}
