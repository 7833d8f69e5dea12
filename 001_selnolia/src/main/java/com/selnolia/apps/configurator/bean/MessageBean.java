package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IMessageBean;

import java.io.Serializable;

/**
 * A message raised on a model item while configuring. Types: 0 suggestion, 1 warning,
 * 2 error.
 */
public class MessageBean implements IMessageBean, Serializable {

    private IItemBean m_contributingItem;
    private IItemBean m_parentItem;
    private int m_type;
    private String m_message;
    private int m_messageId = -1;
    private boolean m_showInConfigurator = true;

    /**
     * @param contributingItem the item the message is about
     * @param parentItem the item under which it is shown, may be null
     */
    public MessageBean(IItemBean contributingItem, IItemBean parentItem, int type, String message) {
        m_contributingItem = contributingItem;
        m_parentItem = parentItem;
        m_type = type;
        m_message = message;
    }

    public IItemBean getContributingItem() {
        return m_contributingItem;
    }

    public IItemBean getParentItem() {
        return m_parentItem;
    }

    public int getType() {
        return m_type;
    }

    public String getMessage() {
        return m_message;
    }

    public boolean getIsError() {
        return m_type == 2;
    }

    public int getMessageId() {
        return m_messageId;
    }

    public void setMessageId(int id) {
        m_messageId = id;
    }

    public boolean getShowInConfigurator() {
        return m_showInConfigurator;
    }

    public void setShowInConfigurator(boolean show) {
        m_showInConfigurator = show;
    }

    public String toString() {
        return m_message;
    }
}
