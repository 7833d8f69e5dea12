package com.selnolia.api.apps.appUtils;

import com.selnolia.api.exception.ICCException;
import javax.servlet.http.Cookie;

/**
 * Reads and writes the cookies of the current request and response; cookie names carry the current
 * storefront key (implemented by CookieManager).
 */
public interface ICookieManager {

  public Cookie getCookie(String name);

  public void setCookie(String name, String value, int age);

  public void deleteCookie(String name);

  public String getCookieName() throws ICCException;

  public String getCookieName(int cookieType) throws ICCException;
}

