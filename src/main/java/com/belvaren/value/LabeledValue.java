/*
 * Mutable holder pairing an Integer number and a label with an untyped payload. The no-argument
 * constructor leaves all three null, and because number is boxed, null is a valid value for it.
 */
package com.belvaren.value;

public class LabeledValue {

    private Integer number;
    private Object payload;
    private String label;

    public LabeledValue() {
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Object getPayload() {
        return payload;
    }

    public Integer getNumber() {
        return number;
    }

    public LabeledValue(Integer textNumber, Object payload, String label) {
        this.number = textNumber;
        this.payload = payload;
        this.label = label;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
