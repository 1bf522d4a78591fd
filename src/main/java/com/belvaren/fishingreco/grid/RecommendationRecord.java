/*
 * Holds one stored fish recommendation: row id, type, creation time, location, grid rows, columns
 * and resolution, species code, days of validity, and one byte per grid cell. Each number uses -1
 * and each object uses null to mean unset. The no-argument constructor starts with every field
 * unset, and RecommendationStore fills fields from a cursor row. isValid says whether all fields
 * are set and the cell list fits the grid.
 */
package com.belvaren.fishingreco.grid;

import android.location.Location;

import java.util.List;

public class RecommendationRecord {

    // the row id
    private long id;
    // the row type
    private String type;
    // when created
    private long creationDate;
    // one byte per grid cell
    private List<Byte> encodedGridElements;
    /**
     * Stays null when read from the store unless both latitude and longitude were present.
     */
    private Location location;
    /**
     * Both are -1 while unset. getGridCellCount and isValid test for exactly -1, so any other
     * value, even 0, counts as set.
     */
    private int gridRows, gridColumns;
    private float gridResolution;
    private String speciesCode;
    private short daysFromCreationValid;

    /**
     * Keeps the given list reference itself, so later changes to that list show up in the record.
     */
    public RecommendationRecord(long id, String type, long creationDate, Location location,
                                int gridRows, int gridColumns, float gridResolution,
                                String speciesCode, short daysFromCreationValid,
                                List<Byte> encodedGridElements) {
        this.id = id;
        this.type = type;
        this.creationDate = creationDate;
        this.location = location;
        this.gridRows = gridRows;
        this.gridColumns = gridColumns;
        this.gridResolution = gridResolution;
        this.speciesCode = speciesCode;
        this.daysFromCreationValid = daysFromCreationValid;
        this.encodedGridElements = encodedGridElements;
    }

    public RecommendationRecord() {
        // A new record fails isValid, and getGridCellCount returns null until rows and columns are
        // set.
        this(-1, null, -1, null, -1, -1, -1, null, (short)-1, null);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getGridRows() {
        return gridRows;
    }

    public void setGridRows(int gridRows) {
        this.gridRows = gridRows;
    }

    public int getGridColumns() {
        return gridColumns;
    }

    public void setGridColumns(int gridColumns) {
        this.gridColumns = gridColumns;
    }

    public float getGridResolution() {
        return gridResolution;
    }

    public void setGridResolution(float gridResolution) {
        this.gridResolution = gridResolution;
    }

    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    public short getDaysFromCreationValid() {
        return daysFromCreationValid;
    }

    public void setDaysFromCreationValid(short daysFromCreationValid) {
        this.daysFromCreationValid = daysFromCreationValid;
    }

    public List<Byte> getEncodedGridElements() {
        return encodedGridElements;
    }

    public void setEncodedGridElements(List<Byte> encodedGridElements) {
        this.encodedGridElements = encodedGridElements;
    }

    // Number of grid cells, or null while rows or columns are unset.
    public Integer getGridCellCount() {
        // For 4 rows and 5 columns this gives 20; if either is still -1 the result is null.
        if (this.gridRows != -1 && this.gridColumns != -1) {
            return this.gridRows * this.gridColumns;
        }
        return null;
    }

    /**
     * Besides every field being set, the element list must hold exactly rows times columns bytes,
     * e.g. 12 for a 3 by 4 grid. A creation date of 0 passes, because only -1 means unset.
     */
    public boolean isValid() {
        return this.type != null && this.creationDate != -1 && location != null &&
                gridRows != -1 && gridColumns != -1 &&
                gridResolution != -1 && speciesCode != null &&
                daysFromCreationValid != -1 && encodedGridElements != null &&
                encodedGridElements.size() == (gridRows * gridColumns);
    }


}
