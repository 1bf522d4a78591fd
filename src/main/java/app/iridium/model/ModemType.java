/*
 * Enumerates modem models, each with a text name equal to its constant name and an id from 1 to 5;
 * fromName resolves text back to a constant.
 */
package app.iridium.model;

import androidx.annotation.NonNull;

public enum ModemType {
    LEO("LEO", 1),
    TST("TST", 2),
    TRITON("TRITON", 3),
    LEO_OR_TST("LEO_OR_TST", 4),
    THORIUMX("THORIUMX", 5);


    private String name;
    private int id;

    ModemType(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @NonNull
    public static ModemType fromName(String name) {
        // Falls back to TRITON when no name matches, including for null, since equals(null) is
        // false.
        ModemType type = TRITON;
        ModemType[] types = ModemType.values();
        int count = types.length;
        int index = 0;

        while(true) {
            if(index < count) {
                if(!types[index].getName().equals(name)) {
                    ++index;
                    continue;
                }

                type = types[index];
            }

            return type;
        }
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }
}
