/*
 * Plain holder for a key and a scope string, each null until its setter runs.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Property {
    private String mKey;
    private String mScope;

    public Property() {

    }

    public String getKey() {
        return mKey;
    }

    public String getScope() {
        return mScope;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setScope(String scope) {
        mScope = scope;
    }
}
