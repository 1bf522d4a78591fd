/*
 * Plain holder for a named map point with a description, timestamp, osmdroid GeoPoint and address.
 * No constructor takes values, so every field starts null or 0 until its setter is called.
 */
package com.belvaren.contact.model;

import org.osmdroid.util.GeoPoint;

public class Waypoint {
    private String name;
    private String description;
    private long timestamp;
    private GeoPoint point;
    private String address;


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    public String getName() {
        return name;
    }


    public void setPoint(GeoPoint point) {
        this.point = point;
    }


    public String getAddress() {
        return address;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public GeoPoint getPoint() {
        return point;
    }


    public void setAddress(String address) {
        this.address = address;
    }
}
