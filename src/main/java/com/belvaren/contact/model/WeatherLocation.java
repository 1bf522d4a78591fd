/*
 * Mutable holder for a named place: coordinates, radius, address, precision, region, country and
 * an int type. The no-argument constructor plus setters and the all-argument constructor are two
 * ways to fill the same fields, and nothing here validates or derives any value.
 */
package com.belvaren.contact.model;

public class WeatherLocation {
    private String name;
    private int type;
    private double latitude;
    private double longitude;
    private int radius;
    private String address;
    private int precision;
    private String region;
    private String country;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Leaves every field at its Java default, so the string getters return null and the numeric
     * getters return 0 until a setter runs.
     */
    public WeatherLocation() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRadius() {
        return radius;
    }

    public String getAddress() {
        return address;
    }

    public int getPrecision() {
        return precision;
    }

    public int getType() {
        return type;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Stores each argument exactly as given, with no range check on latitude, longitude or radius
     * and no null check on the strings.
     */
    public WeatherLocation(String name, int type, double latitude, double longitude, int radius,
                           String address, int precision, String region, String country) {
        this.name = name;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.address = address;
        this.precision = precision;
        this.region = region;
        this.country = country;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
