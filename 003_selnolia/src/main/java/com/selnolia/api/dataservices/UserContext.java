package com.selnolia.api.dataservices;

import java.io.Serializable;
import java.util.Locale;

/**
 * UserContext provides a Map interface (getProperty/putProperty)
 *  for object to hold information derived from the incoming
 *  HTTP request.<br>
 * This object provides a means for objects to get information
 *  like SessionID, and other incoming header attributes
 *  from objects that don't have access to the HTTPRequestContext.
 */

public interface UserContext extends Serializable
{

  String getSessionId();
  Long getUserKey();
  Locale getLocale();

  Object putProperty( String key, Object value );
  Object getProperty( String key );
};
