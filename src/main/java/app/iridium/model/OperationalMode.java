/*
 * Two modes, staying in or leaving operational mode, each pairing a readable description with a
 * code, 0 for staying and 1 for leaving.
 */
package app.iridium.model;

public enum OperationalMode {
    STAY_OPERATIONAL_MODE("Say in operational mode", 0),
    LEAVE_OPERATIONAL_MODE("Leave operational mode", 1);

    private String description;
    private int code;

    OperationalMode(String description, int code) {
        this.description = description;
        this.code = code;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCode() {
        return this.code;
    }
}
