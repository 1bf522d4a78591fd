/*
 * Enumerates message form kinds, each with a display label and a numeric code from 1 to 5
 * following declaration order.
 */
package app.iridium.model;

public enum FormType {


    MAIL("Mail", 1),
    EFORM("E-Form", 2),
    FREEFORM("FreeForm", 3),
    ALERT("Alert", 4),
    NO_MESSAGE("NoMessage", 5);


    private String label;
    private int code;

    FormType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return this.label;
    }
    public int getCode() {
        return this.code;
    }
}
