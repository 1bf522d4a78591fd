package com.belvaren.contact.model;

import java.util.Map;

/**
 * One row of the ALERT_TYPE table: the type name, whether it is locked, and its category.
 */
public class AlertType {

    /**
     * The built-in alert types: type name string resource id to description string resource id.
     */
    public static final Map<Integer, Integer> TYPE_RESOURCE_IDS = new AlertTypeDescriptions();

    private final String name;
    private final int locked;
    private final int category;

    public AlertType(String name, int locked, int category) {
        this.name = name;
        this.locked = locked;
        this.category = category;
    }

    public String getName() {
        return name;
    }
}
