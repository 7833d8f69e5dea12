package com.selnolia.api.apps.appUtils;

import java.io.Serializable;

/**
 * A punch-in from a buyer's procurement system, kept in the session under "PunchInSession": the
 * operation asked for ("create", "edit", "inspect") and where the cart goes back to.
 */
public class PunchInSession implements Serializable {

  private String m_operation;
  private String m_returnURL;

  public PunchInSession(String operation, String returnURL) {
    m_operation = operation;
    m_returnURL = returnURL;
  }

  public String getOperation() {
    return m_operation;
  }

  public String getReturnURL() {
    return m_returnURL;
  }
}
