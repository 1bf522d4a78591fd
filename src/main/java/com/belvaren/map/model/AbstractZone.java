/*
 * Holds the shared attributes of a map zone and turns its label, a JSON string of point lists,
 * into nested GeoPoint lists that subclasses draw or test against. The constructor routes every
 * argument through the protected setters, and only setActive is public, so after construction
 * callers can change just the active flag. loadZonePoints parses with Gson once, using
 * ZoneTypeToken for the nested generic type and the inner deserializer to read lat and lon
 * objects, then keeps the result for later calls. Overlay building and geometry checks in the
 * subclasses all go through that cached list.
 */
package com.belvaren.map.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Subclasses supply buildOverlays from MapZone; every other member of the interface is answered
 * from the fields here.
 */
public abstract class AbstractZone implements MapZone
{
    protected String id;

    protected String name;

    protected String description;

    protected String family;

    protected String type;

    /**
     * Stored by reference: the getter returns this same Calendar object, so changing it changes
     * this zone's expiry.
     */
    protected Calendar expiryDate;

    protected String relevantRegion;

    protected Calendar startDate;

    protected String pointOfContact;

    protected int version;

    /**
     * Holds the JSON text of the zone geometry, which loadZonePoints parses, rather than display
     * text.
     */
    protected String label;

    protected boolean active;

    /**
     * Null until loadZonePoints first parses the label; after that the cached lists are returned
     * and a later setLabel does not refresh them.
     */
    protected List<List<GeoPoint>> zonePoints;

    /**
     * The db_file_label argument is stored as the label, so it must carry the geometry JSON.
     */
    public AbstractZone(String id, String name, String description, String family, String type, String relevantRegion, String pointOfContact,
            Calendar dateStart, Calendar dateExpires, int version, String db_file_label, boolean active)
    {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setFamily(family);
        this.setType(type);
        this.setRelevantRegion(relevantRegion);
        this.setPointOfContact(pointOfContact);
        this.setStartDate(dateStart);
        this.setExpiryDate(dateExpires);
        this.setVersion(version);
        this.setLabel(db_file_label);
        this.setActive(active);
    }

    @Override
    public String getDescription()
    {
        return this.description;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    /**
     * @param id
     *            the id to set
     */
    protected void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * @param name
     *            the name to set
     */
    protected void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getPointOfContact()
    {
        return this.pointOfContact;
    }

    /**
     * @param pointOfContact
     *            the pointOfContact to set
     */
    protected void setPointOfContact(String pointOfContact)
    {
        this.pointOfContact = pointOfContact;
    }

    @Override
    public String getRelevantRegion()
    {
        return this.relevantRegion;
    }

    /**
     * @param relevantRegion
     *            the relevantRegion to set
     */
    protected void setRelevantRegion(String relevantRegion)
    {
        this.relevantRegion = relevantRegion;
    }

    @Override
    public String getFamily()
    {
        return this.family;
    }

    @Override
    public Calendar getExpiryDate()
    {
        return this.expiryDate;
    }

    @Override
    public String getType()
    {
        return this.type;
    }

    @Override
    public int getVersion()
    {
        return this.version;
    }

    /**
     * @param type
     *            the type to set
     */
    protected void setType(String type)
    {
        this.type = type;
    }

    /**
     * @param expiryDate
     *            the expiryDate to set
     */
    protected void setExpiryDate(Calendar expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    /**
     * @param version
     *            the version to set
     */
    protected void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * @param description
     *            the description to set
     */
    protected void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @param family
     *            the family to set
     */
    protected void setFamily(String family)
    {
        this.family = family;
    }

    @Override
    public Calendar getStartDate()
    {
        return this.startDate;
    }

    /**
     * @param dateStart
     *            the dateStart to set
     */
    protected void setStartDate(Calendar dateStart)
    {
        this.startDate = dateStart;
    }

    /*
     * @return the active
     */
    @Override
    public boolean isActive()
    {
        return this.active;
    }

    /*
     * (non-Javadoc)
     * @see com.belvaren.map.model.MapZone#setActive(boolean)
     */
    @Override
    public void setActive(boolean active)
    {
        this.active = (active);
    }

    /**
     * Lazily parses the JSON held in the label into lists of points.
     *
     * @return the zone points
     */
    protected List<List<GeoPoint>> loadZonePoints()
    {
        // Parsing happens only while the cache is null; Gson returns null for a null label, so in
        // that case the next call parses again.
        if (this.zonePoints == null)
        {
            /*
             * List<List<GeoPoint>> is a nested generic type, so it is captured
             * with a type token; the custom deserializer is registered for that
             * type and the same type is passed to fromJson.
             */
            final GsonBuilder gson = new GsonBuilder();
            final Type type = new ZoneTypeToken(this).getType();
            gson.registerTypeAdapter(type, new ZoneFileDeserializer());
            final String jsonZoneFileContents = this.getLabel();
            final Gson g = gson.create();
            // Example: [[{"lat":1.5,"lon":2.5},{"lat":3,"lon":4}]] becomes one list holding two
            // GeoPoints, (1.5, 2.5) then (3, 4).
            this.zonePoints = g.fromJson(jsonZoneFileContents, type);
        }
        return this.zonePoints;
    }

    /**
     * @return the label
     */
    @Override
    public String getLabel()
    {
        return this.label;
    }

    /**
     * @param label
     *            the label to set
     */
    protected void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        // Example output: Id : 7 R : East F : Air T : Temp N : Alpha; a null field appears as the
        // word null.
        return "Id : " + this.getId() + " R : " + this.getRelevantRegion() + " F : " + this.getFamily() + " T : " + this.getType() + " N : " + this.getName();
    }

    /**
     * Expects the root to be an array of arrays of point objects; each inner array becomes one
     * point list.
     */
    private class ZoneFileDeserializer implements JsonDeserializer<List<List<GeoPoint>>>
    {
        @Override
        public List<List<GeoPoint>> deserialize(JsonElement aRootLevelObj, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            final List<List<GeoPoint>> retVal = new ArrayList<List<GeoPoint>>();

            // These casts throw ClassCastException if the root or an inner element is not a JSON
            // array, so a malformed label aborts the parse and zonePoints stays null.
            final JsonArray innerCoords = (JsonArray) aRootLevelObj;
            for (final Iterator<JsonElement> innerIter = innerCoords.iterator(); innerIter.hasNext();)
            {
                final JsonArray numbersList = (JsonArray) innerIter.next();
                final List<GeoPoint> polyPoints = new ArrayList<GeoPoint>();
                for (final Iterator<JsonElement> numIter = numbersList.iterator(); numIter.hasNext();)
                {
                    final JsonObject coords = (JsonObject) numIter.next();
                    // Each point object needs numeric lat and lon members; JsonObject.get returns
                    // null for a missing key, so getAsDouble then fails with NullPointerException.
                    final double lat = coords.get("lat").getAsDouble();
                    final double lon = coords.get("lon").getAsDouble();

                    final GeoPoint gp = new GeoPoint(lat, lon);
                    polyPoints.add(gp);
                }
                // Inner arrays keep their JSON order, and an empty inner array still adds an empty
                // point list.
                retVal.add(polyPoints);
            }
            return retVal;
        }

    }
}
