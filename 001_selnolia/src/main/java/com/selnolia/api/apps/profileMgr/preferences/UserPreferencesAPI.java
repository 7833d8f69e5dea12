package com.selnolia.api.apps.profileMgr.preferences;

import com.selnolia.api.objmgr.OMWrapper;

/**
 * Entry point to the user preferences (user properties) of the profile manager.
 */
public class UserPreferencesAPI {

    private static IUserPropertyMgr userPropertyMgr;

    private UserPreferencesAPI() {
    }

    /**
     * The user property manager named by the object map (IUserPropertyMgr), made once and shared.
     *
     * @throws IllegalStateException when the object map has no usable IUserPropertyMgr
     */
    public static synchronized IUserPropertyMgr getUserPropertyMgr() {
        if (userPropertyMgr == null) {
            try {
                userPropertyMgr = (IUserPropertyMgr) OMWrapper.getObject(IUserPropertyMgr.class);
            } catch (Exception e) {
                throw new IllegalStateException("No IUserPropertyMgr in the object map: " + e.getMessage(), e);
            }
        }
        return userPropertyMgr;
    }
}
