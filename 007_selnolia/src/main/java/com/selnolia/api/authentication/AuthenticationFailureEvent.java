package com.selnolia.api.authentication;

import java.util.ArrayList;

/**
 * The interface defines additional attributes for an agentlogin failure event.
 * <p>
 */
public interface AuthenticationFailureEvent extends AuthenticationEvent {
    /**
     * This method returns notifications from the cause of the credential vailure.
     * The returned notifications should be detailed enough to determine to cuase
     * of the authentication failure.
     * @return notifications ArrayList
     */
    public ArrayList getNotifications();
}
