package com.belvaren.map.model;

import java.util.Calendar;

/**
 * Read access to a zone's metadata, plus the active flag, which is the only value that can be
 * changed through this interface.
 */
public interface MapZone {
	/*
	 * @return the description
	 */
	public String getDescription();

	/*
	 * @return the id
	 */
	public String getId();

	/*
	 * @return the name
	 */
	public String getName();

	/*
	 * @return the pointOfContact
	 */
	public String getPointOfContact();

	/*
	 * @return the relevantRegion
	 */
	public String getRelevantRegion();

	/*
	 * @return the family
	 */
	public String getFamily();

	/**
	 * @return the expiry date
	 */
	public Calendar getExpiryDate();

	/**
	 * @return the dateStart
	 */
	public Calendar getStartDate();

	/*
	 * @return the active
	 */
	public boolean isActive();

	/*
	 * @param active the active to set
	 */
	public void setActive(boolean active);

	/**
	 * Implementations create and cache their map overlays from the zone points.
	 */
	public void buildOverlays();

	public String getType();

	public int getVersion();

	public String getLabel();

}
