package com.selnolia.api.appservices.email;

import java.util.ArrayList;

/**
 * An email registered for an event: addresses, subject (a key of a resource bundle) and body (the
 * message type that renders it).
 */
public interface IEmailData {

  public String getFromAddress();

  /** The To addresses, each as written (tokens such as @OWNER@ included). */
  public ArrayList getToAddressList();

  /** The To addresses separated by ", ". */
  public String getToAddress();

  public String getCcAddress();

  public String getBccAddress();

  /** The resource key of the subject. */
  public String getSubjectId();

  /** The resource bundle of the subject. */
  public String getSubjectBundle();

  /** The message type whose page is the body. */
  public String getBody();
}
