package com.selnolia.reference.apps.mktMgr.bean;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.mktMgr.bizAPI.PromotionUtilities;
import com.selnolia.bean.simple.IRdLocaleNameDataList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper for the promotion pages, giving JSPs shortcuts to values they need.
 */
public class PromotionDisplayConstraintsBean {

	public static String getDisplayURL(String strPromoKey) throws ICCException {
		return PromotionUtilities.getPromoViewURL(strPromoKey);
	}

	public static LookupResult[] getArrayOfMonthLookupResults() throws ICCException {
		return AppsLookupHelper.getArrayOfMonthLookupResults();
	}

  public IRdLocaleNameDataList getLocaleNameDataList() throws ICCException {
    return LocaleNameHelper.getNameListBean();

	}

	public static Long[] getStringArrayOfPriorities() throws ICCException {
    // get the preferences for the max and min values
      int HIGHPRIORITY = 1;  // highest priority is the lowest number
      int LOWPRIORITY = 5;   // i.e. 1 = high.  2 == lower priority.  5= lowest priority
      try {
        LOWPRIORITY = Integer.parseInt(LegacyPreferences.getProperty("BusinessRule.C3_Marketing.promotionLow")); 
        HIGHPRIORITY = Integer.parseInt(LegacyPreferences.getProperty("BusinessRule.C3_Marketing.promotionHigh"));
      } catch (Exception e) { 
        // fall back to defaults
          try {
            LOWPRIORITY = Integer.parseInt("5"); 
            HIGHPRIORITY = Integer.parseInt("1");
          } catch (Exception E) { }
      }

      // in case the preferences came backwards, dumb but possible
      if(LOWPRIORITY < HIGHPRIORITY) {
        int temp = LOWPRIORITY;
         LOWPRIORITY = HIGHPRIORITY;
         HIGHPRIORITY = temp;
      }

      int arraySize = LOWPRIORITY - HIGHPRIORITY + 1;
      Long[] priorityArray = new Long[arraySize];

      int count = 0;
      for( int i = HIGHPRIORITY; i<= LOWPRIORITY; i++) {
        priorityArray[count] = new Long(i);
        count++;
      }

  return priorityArray;

	}

	private static final Logger log = LogManager.getLogger(PromotionDisplayConstraintsBean.class);
}
