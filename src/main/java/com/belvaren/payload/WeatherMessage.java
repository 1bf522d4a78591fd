/*
 * Describes a weather message by type, id, and either a zone name or a coordinate pair, and copies
 * these to and from a Bundle. Setting coordinates clears the zone. A null zone is left out of the
 * bundle. Missing keys read back as 0 or null, which matches the field defaults.
 */
package com.belvaren.payload;

import android.os.Bundle;

import app.iridium.model.ConnectionMode;

public class WeatherMessage extends BaseMessage
{
    private long id;
    private int type;
    private String zone = null;
    private double latitude = 0;
    private double longitude = 0;


    public WeatherMessage()
    {
    }


    public WeatherMessage(int type, long id, String zone, double latitude, double longitude, ConnectionMode connectionMode)
    {
        this.type = type;
        this.zone = zone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.id = id;

        this.connectionMode = connectionMode;
    }

    public WeatherMessage(ConnectionMode connectionMode)
    {
        this.connectionMode = connectionMode;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public long getId()
    {
        return id;
    }

    public int getType()
    {
        return type;
    }

    public String getZone()
    {
        return zone;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setZone(String zone)
    {
        this.zone = zone;
    }

    /**
     * Clears zone so the coordinates take its place. setZone does not reset the coordinates, so
     * calling it afterwards leaves both set.
     */
    public void setCoordinates(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zone = null;
    }

    /**
     * connectionMode is not restored here, and only its channel code is ever written out.
     */
    public void readFromBundle(Bundle bundle)
    {
        if(bundle == null)
        {
            return;
        }

        type = bundle.getInt("key_weather_type");
        id = bundle.getLong("key_weather_id");
        // These defaults match the field initializers, so a bundle written with a null zone reads
        // back as a null zone with unchanged defaults.
        zone = bundle.getString("key_weather_zone", null);
        latitude = bundle.getDouble("key_weather_lat", 0.0);
        longitude = bundle.getDouble("key_weather_lon", 0.0);
    }

    public void writeToBundle(Bundle bundle)
    {
        if(bundle == null) return;

        bundle.putInt("key_weather_type", type);
        bundle.putLong("key_weather_id", id);
        if(zone != null)bundle.putString("key_weather_zone", zone);
        // Latitude and longitude are always written, even when they are 0.
        bundle.putDouble("key_weather_lat", latitude);
        bundle.putDouble("key_weather_lon", longitude);

        if(connectionMode != null)bundle.putInt("key_cm_channel_strategy_type", connectionMode.getCode());
    }

}
