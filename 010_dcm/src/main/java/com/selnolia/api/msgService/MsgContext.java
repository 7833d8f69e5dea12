package com.selnolia.api.msgService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where and how one message goes: the URL (or queue name) of the service, the message category
 * (it picks the MsgService, see MsgServiceFactory), the message type, the remote login, the
 * content type, a timeout, the mode (synchronous unless set asynchronous) and named attributes that
 * a service sends along (FormPostMsgService: one form parameter each).
 */
public class MsgContext {

  protected String m_msgURL = null;
  protected String m_messageCategory = null;
  protected String m_messageType = null;
  protected String m_remoteUserName = null;
  protected String m_remotePassword = null;
  protected String m_contentType = null;
  protected String m_queueName = null;
  protected int m_timeout = 0;
  protected boolean m_asyncMode = false;
  protected Map m_attributes = new LinkedHashMap();

  public String getMsgURL() {
    return m_msgURL;
  }

  public void setMsgURL(String msgURL) {
    m_msgURL = msgURL;
  }

  public String getMessageCategory() {
    return m_messageCategory;
  }

  public void setMessageCategory(String messageCategory) {
    m_messageCategory = messageCategory;
  }

  public String getMessageType() {
    return m_messageType;
  }

  public void setMessageType(String messageType) {
    m_messageType = messageType;
  }

  public String getRemoteUserName() {
    return m_remoteUserName;
  }

  public void setRemoteUserName(String remoteUserName) {
    m_remoteUserName = remoteUserName;
  }

  public String getRemotePassword() {
    return m_remotePassword;
  }

  public void setRemotePassword(String remotePassword) {
    m_remotePassword = remotePassword;
  }

  /**
   * The content type of the posted message; null for the service's own.
   */
  public String getContentType() {
    return m_contentType;
  }

  public void setContentType(String contentType) {
    m_contentType = contentType;
  }

  public String getQueueName() {
    return m_queueName;
  }

  public void setQueueName(String queueName) {
    m_queueName = queueName;
  }

  /**
   * Connect and read timeout in milliseconds; 0 (the default) waits without limit.
   */
  public int getTimeout() {
    return m_timeout;
  }

  public void setTimeout(int timeout) {
    m_timeout = timeout;
  }

  public void setSyncMode(boolean syncMode) {
    m_asyncMode = !syncMode;
  }

  public void setAsyncMode(boolean asyncMode) {
    m_asyncMode = asyncMode;
  }

  public boolean IsAsyncMode() {
    return m_asyncMode;
  }

  /**
   * Sets an attribute; a null value removes it.
   */
  public void setAttribute(String name, String value) {
    if (value == null) {
      m_attributes.remove(name);
    } else {
      m_attributes.put(name, value);
    }
  }

  public String getAttribute(String name) {
    return (String) m_attributes.get(name);
  }

  /**
   * The attribute names in the order they were first set.
   */
  public Iterator getAttributeNames() {
    return m_attributes.keySet().iterator();
  }
}
