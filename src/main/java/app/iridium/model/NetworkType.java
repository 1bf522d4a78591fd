/*
 * Enumerates the network kinds a connection can use, each with a display label and an id from 0 to
 * 3 that fromId maps back.
 */
package app.iridium.model;

import androidx.annotation.Nullable;

public enum NetworkType {
    IRIDIUM("Iridium", 0),
    CELLULAR("Cellular", 1),
    INTERNET("Internet", 2),
    ANY("Any", 3);


    private String label;
    private int id;

    NetworkType(String label, int id) {
        this.label = label;
        this.id = id;
    }

    @Nullable
    public static NetworkType fromId(int id) {
        // Ids outside 0 to 3 return null, so callers must handle a missing type.
        switch(id) {
            case 0:
                return IRIDIUM;
            case 1:
                return CELLULAR;
            case 2:
                return INTERNET;
            case 3:
                return ANY;
            default:
                return null;
        }
    }

    public String getLabel() {
        return this.label;
    }

    public int getId() {
        return this.id;
    }
}
