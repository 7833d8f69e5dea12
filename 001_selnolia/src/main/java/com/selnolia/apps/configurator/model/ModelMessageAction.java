/*
 * Represents a rule action of type 1 that carries a message text, a severity code (suggestion 0,
 * warning 1, error 2) and the items that contributed to it.
 */
package com.selnolia.apps.configurator.model;

import com.selnolia.api.apps.configurator.IItemBean;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelMessageAction implements ModelAction {
    private static final Logger log = LogManager.getLogger(ModelMessageAction.class);
    public static final int SUGGESTION_ACTION = 0;
    public static final int WARNING_ACTION = 1;
    public static final int ERROR_ACTION = 2;
    /**
     * Stays 0, the suggestion code, when the no-argument constructor is used and setMessageType is
     * never called.
     */
    private int m_messageType;
    private String m_message = null;
    private ArrayList m_contributingItems = new ArrayList();

    public ModelMessageAction() {
    }

    public ModelMessageAction(int type) {
        this.m_messageType = type;
    }

    public ModelMessageAction(int type, String message) {
        this.m_messageType = type;
        this.m_message = message;
    }

    /**
     * Action kind used by ModelActions.getActions to filter, separate from the severity returned
     * by getMessageType.
     */
    public int getType() {
        return 1;
    }

    public void setMessageType(int type) {
        this.m_messageType = type;
    }

    public int getMessageType() {
        return this.m_messageType;
    }

    public String getMessage() {
        return this.m_message;
    }

    public void setMessage(String message) {
        this.m_message = message;
    }

    public void printData() {
        log.debug(" <MessageAction type=" + this.getMessageType() + " message=" + this.getMessage() + "/>");
    }

    /**
     * Appends even if the item is already listed; isContributingItem relies on the list's
     * contains, so it matches by equals.
     */
    public void setContributingItem(IItemBean anItem) {
        this.m_contributingItems.add(anItem);
    }

    public boolean isContributingItem(IItemBean anItem) {
        return this.m_contributingItems.contains(anItem);
    }
}
