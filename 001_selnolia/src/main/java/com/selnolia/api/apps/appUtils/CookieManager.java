package com.selnolia.api.apps.appUtils;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CookieManager implements ICookieManager {
	private static final Logger LOGGER = LogManager.getLogger(CookieManager.class);
	
	protected static final String PREFIX_COOKIE_TYPE_AU_CART_KEY = "CartID";
	protected static final String PREFIX_COOKIE_TYPE_IDENTITY = "UserID";
	protected static final String PREFIX_COOKIE_TYPE_IDENTITY_VERIFICATION = "N1TRAM1TNA";
	
	@Override
	public Cookie getCookie(String name) {
		Cookie[] cookies = null;
		
		SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
		
		cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie thisCookie = cookies[i];
				if (thisCookie.getName().equals(name)) {
					return thisCookie;
				}
			}
		}
		return null;
	}
	
	@Override
	public void setCookie(String name, String value, int age) {
		SelnoliaResponse response = SelnoliaResponse.getCurrentResponse();
		SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
		
		if (value != null) {
			Cookie myCookie = new Cookie(name, value);
			myCookie.setPath(request.getContextPath());
			myCookie.setMaxAge(age);

			response.addCookie(myCookie);
		}
	}
	
	@Override
	public void deleteCookie(String name) {		
		SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
		SelnoliaResponse response = SelnoliaResponse.getCurrentResponse();

		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie thisCookie = cookies[i];
				thisCookie.setPath(request.getContextPath());
				if (thisCookie.getName().equals(name)) {
					thisCookie.setMaxAge(0);
					response.addCookie(thisCookie);
				}
			}
		}
	}
	
	/**
	 * This method is maintained for backwards-compatibility.
	 * It functions the same way as if you had passed 10 (cart ID)
	 * to getCookieName(int).
	 */
	public String getCookieName() throws ICCException {
		return this.getCookieName(10);
	}
	
	/**
	 * Returns the appropriate cookie name, built from the prefix of the
	 * specified cookieType and the current Storefront Key.
	 * @param cookieType - 10 means cart ID, 20 user identity, 30 identity verification
	 * @return a String which can be used for a Cookie's name
	 */
	@Override
	public String getCookieName(int cookieType) throws ICCException {
		// prepare ResourceBundle for reporting errors.
		ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
		
		StringBuffer cookieNameBuffer = new StringBuffer();
		
		Long lStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
		if (lStorefrontKey == null) {
			LOGGER.error("The user does not have a store front key.");
			String error = bundle.getString("noStorefrontKey");
			throw new ICCException(error);
		}
		
		// Get the proper prefix for what kind of cookie we are.
		String prefix = null;
		switch(cookieType) {
			case 10:
				prefix = PREFIX_COOKIE_TYPE_AU_CART_KEY;
				break;
			case 20:
				prefix = PREFIX_COOKIE_TYPE_IDENTITY;
				break;
			case 30:
				prefix = PREFIX_COOKIE_TYPE_IDENTITY_VERIFICATION;
				break;
			default:
				MessageFormat mf = new MessageFormat(bundle.getString("invalidCookieType"));
				
				Object[] args = { String.valueOf(cookieType)};
				
				String fullErrorMessage = mf.format(args);
				
				throw new ICCException(fullErrorMessage);				 
		}
		
		cookieNameBuffer.append(prefix);
		cookieNameBuffer.append("_");
		cookieNameBuffer.append(lStorefrontKey);

		return cookieNameBuffer.toString();
	}
}
