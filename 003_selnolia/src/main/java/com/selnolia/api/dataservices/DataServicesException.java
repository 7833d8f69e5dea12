/*
 * Checked data services exception that either takes a ready message or a cause, or builds its
 * message by looking an error ID up in a ResourceBundle and filling in arguments with
 * MessageFormat.
 */
package com.selnolia.api.dataservices;

import com.selnolia.api.exception.ICCException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DataServicesException extends com.selnolia.api.exception.ICCException {
   
   public DataServicesException(String msg) {
      super(msg);
   }
   public DataServicesException(String errorID, ResourceBundle bundle) {
     super(formatMessage(bundle, errorID, new String[0]));     
   }
   public DataServicesException(String errorID, ResourceBundle bundle, String[] argList) {
     super(formatMessage(bundle, errorID, argList));     
   }   
   /**
    * For example, the pattern "Field {0} is missing" with argList {"NAME"} gives "Field NAME is
    * missing". With the empty array the {0} stays literal, and a single quote in a pattern acts as
    * MessageFormat's quote character.
    */
   private static String formatMessage(ResourceBundle bundle, String errorID, String[] argList) {
     String s = java.text.MessageFormat.format(bundle.getString(errorID), (Object[])argList);
     return s;
   }
   
  public DataServicesException( Exception exception) {
    super( exception);
  }
  public DataServicesException( String message, 
			    Exception exception) {
    super( message, exception);
  }
}
