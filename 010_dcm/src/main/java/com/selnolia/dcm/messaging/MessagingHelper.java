package com.selnolia.dcm.messaging;

import com.selnolia.api.preferences.LegacyPreferences;

/**
 * Settings shared by the XML messaging classes.
 */
public class MessagingHelper {

  /** Root element of the native messages. */
  public static final String NATIVE_ROOT = "dXML";

  /** MessageVersion written into the native messages. */
  public static final String MESSAGE_VERSION = "4.0";

  /** ResponseStatusCode of a reply that succeeded. */
  public static final long STATUS_SUCCESS = 0;

  /** ResponseStatusCode of a reply to a message whose login the service refused. */
  public static final long STATUS_LOGIN_INVALID = 19;

  /** ResponseStatusCode of a reply to a message that could not be read or served. */
  public static final long STATUS_PROCESSING_FAILURE = 1;

  /**
   * The message category of the program's own XML messages (preference
   * Messaging.nativeMessageCategory, default "dXML").
   */
  public static String getNativeMessageCategory() {
    return LegacyPreferences.getString("Messaging.nativeMessageCategory", NATIVE_ROOT);
  }
}
