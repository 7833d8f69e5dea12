/*
 * Turns a number of points into money by dividing it by a configured ratio. When a different
 * target currency is asked for, it then converts the result from the configured point currency.
 * Both preferences are read again on every call. A missing preference, a ratio that is not a
 * number or is zero, and lookup or conversion failures all surface as PaymentAccountException.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.appUtils.CurrencyConverter;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPointsHelper;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;

import java.math.BigDecimal;

/**
 * Converts the points of points-based coop accounts back to money (object map: IPointsHelper).
 * Points are accrued as amount (in C3_Payment_Accounts.CoopPointCurrency) times
 * C3_Payment_Accounts.CoopPointRatio, so a number of points is worth points / ratio in the point
 * currency, converted to the currency asked for.
 */
public class PointsHelper implements IPointsHelper {

    public PointsHelper() {
    }

    public BigDecimal convertPointsToCurrency(BigDecimal points, Long currencyKey) throws PaymentAccountException {
        if (points == null) {
            return null;
        }
        // There is no default for either preference, so an unset value stops the conversion
        // instead of guessing.
        String ratioStr = LegacyPreferences.getString("C3_Payment_Accounts.CoopPointRatio", null);
        String pointCurrencyCode = LegacyPreferences.getString("C3_Payment_Accounts.CoopPointCurrency", null);
        if (ratioStr == null || pointCurrencyCode == null) {
            throw new PaymentAccountException("C3_Payment_Accounts.CoopPointRatio and CoopPointCurrency must be set");
        }
        try {
            BigDecimal ratio = new BigDecimal(ratioStr.trim());
            if (ratio.signum() == 0) {
                throw new PaymentAccountException("C3_Payment_Accounts.CoopPointRatio must not be 0");
            }
            // The result keeps six decimals, rounded half up: 250 points at ratio 100 give
            // 2.500000, and 1 point at ratio 3 gives 0.333333.
            BigDecimal amount = points.divide(ratio, 6, BigDecimal.ROUND_HALF_UP);
            Long pointCurrencyKey = new Long(AppsLookupHelper.getCodeForCurrency(pointCurrencyCode));
            // A null currency key, or the point currency's own key, leaves the amount in the point
            // currency without calling the converter.
            if (currencyKey != null && !currencyKey.equals(pointCurrencyKey)) {
                amount = new CurrencyConverter(pointCurrencyKey, currencyKey).convert(amount);
            }
            return amount;
        } catch (NumberFormatException e) {
            throw new PaymentAccountException("C3_Payment_Accounts.CoopPointRatio is not a number: " + ratioStr);
        } catch (PaymentAccountException e) {
            throw e;
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }
}
