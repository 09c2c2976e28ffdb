/*
 * Holds the lookup key, display name and contact id read from one phone-lookup row. The fields are
 * set only in the constructor and exposed through getters.
 */
package com.evtetor.vvm.contacts;

public class ContactResult {
    private String lookupKey;
    private String displayName;
    private long id;

    public ContactResult(String lookupKey, String displayName, long id) {
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.id = id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }
}
