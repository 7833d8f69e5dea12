/*
 * Carries optional details in args: getLocale, getLookUpCategory and getLookUpSourceValue read
 * indexes 0, 1 and 2, or return null while args is null.
 */
package com.selnolia.api.dataservices;

public class NoLookEntryExistForSourceException extends DataServicesException {
    public NoLookEntryExistForSourceException(String message) {
        super(message);
    }

    /**
     * Package-private and null by default; once it is set, it needs at least three entries, or the
     * getters throw ArrayIndexOutOfBoundsException.
     */
    String[] args = null;

    public String getLocale() {
        if (args != null) {
            return args[0];
        } else {
            return null;
        }
    }

    public String getLookUpCategory() {
        if (args != null) {
            return args[1];
        } else {
            return null;
        }
    }

    public String getLookUpSourceValue() {
        if (args != null) {
            return args[2];
        } else {
            return null;
        }
    }
}
