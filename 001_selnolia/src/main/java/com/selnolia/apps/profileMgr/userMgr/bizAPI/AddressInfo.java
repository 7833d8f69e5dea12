/*
 * Holds nine optional address strings by position and compares them loosely. Both equals and
 * hashCode go through the same normalisation (null becomes "", the text is trimmed and
 * upper-cased), so infos that are equal also hash alike. Equality accepts any IAddressInfo,
 * reading the other side only through getField.
 */
package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo;

import java.io.Serializable;

/**
 * The fields of an address for comparison (object map: IAddressInfo): 0 Address1, 1 Address2,
 * 2 Address3, 3 MailStop, 4 City, 5 State, 6 PostalCode, 7 County, 8 Country. Two infos are equal
 * when every field is, trimmed and regardless of case; a missing field equals an empty one.
 */
public class AddressInfo implements IAddressInfo, Serializable {

    public static final int FIELD_COUNT = 9;

    /**
     * The array has a fixed size, and a slot stays null until it is set or after reset.
     */
    private final String[] fields = new String[FIELD_COUNT];

    public AddressInfo() {
    }

    public void setField(int index, String value) {
        // Indexes outside 0..8 are rejected with a message naming the allowed range, instead of
        // the bare array error.
        if (index < 0 || index >= FIELD_COUNT) {
            throw new IndexOutOfBoundsException("Address field " + index + " (0.." + (FIELD_COUNT - 1) + ")");
        }
        fields[index] = value;
    }

    public String getField(int index) {
        if (index < 0 || index >= FIELD_COUNT) {
            throw new IndexOutOfBoundsException("Address field " + index + " (0.." + (FIELD_COUNT - 1) + ")");
        }
        return fields[index];
    }

    public void reset() {
        for (int i = 0; i < FIELD_COUNT; i++) {
            fields[i] = null;
        }
    }

    private static String norm(String s) {
        // For example, " main st " and "MAIN ST" both become "MAIN ST", while null and "   " both
        // become "".
        return s == null ? "" : s.trim().toUpperCase();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IAddressInfo)) {
            return false;
        }
        IAddressInfo other = (IAddressInfo) o;
        for (int i = 0; i < FIELD_COUNT; i++) {
            // The other side's getField is called for every index 0..8, so that implementation
            // must accept this whole range.
            if (!norm(fields[i]).equals(norm(other.getField(i)))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < FIELD_COUNT; i++) {
            // The normalised field hashes are folded with 31, which keeps this consistent with
            // equals.
            h = 31 * h + norm(fields[i]).hashCode();
        }
        return h;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("AddressInfo[");
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (i > 0) {
                sb.append('|');
            }
            // The raw, unnormalised values are shown, with null printed as empty: only Address1 "1
            // Main St" set gives "AddressInfo[1 Main St||||||||]".
            sb.append(fields[i] == null ? "" : fields[i]);
        }
        return sb.append(']').toString();
    }
}
