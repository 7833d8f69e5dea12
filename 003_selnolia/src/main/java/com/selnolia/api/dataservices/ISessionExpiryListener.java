package com.selnolia.api.dataservices;

/**
 * A SessionExpiryListener is notified when the session with the given ID is destroyed.
 */
public interface ISessionExpiryListener {
    /**
     * Called with the destroyed session's ID; the session itself is not passed.
     */
    public void sessionDestroyed(String sessionId);
}
