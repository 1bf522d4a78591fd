/*
 * Decodes a bit-packed fishing recommendation into a RecommendationRecord. The payload is turned
 * into a string of bits, and parseRecommendation reads fixed-width unsigned fields from it in
 * order: month 4, day 5, hour 5, minute 6, latitude 21, longitude 22, resolution code 4, grid
 * width 8, grid height 8, three 8-bit characters of main species, and period 4. The 3-bit grid
 * cells come after these. In test mode the fields start at bit 0; otherwise they start after 64 +
 * 8 bits. The date is rebuilt in UTC, and the record is given id -1.
 */
package com.belvaren.message;

import android.location.Location;

import com.belvaren.alert.db.BinaryCodec;
import com.belvaren.fishingreco.grid.RecommendationRecord;
import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FishRecommendationMessage extends FreeFormMessage {

	private static final String TAG = "FishRecommendationMessage";

	private RecommendationRecord recommendation;

	public FishRecommendationMessage(byte[] payload) {
		// Only the first payload byte goes to the parent, but the whole array is converted to bits
		// for parsing.
		super(payload[0]);
		String payloadAsBinary = BinaryCodec.toBinaryString(payload);
		AppLogger.debug(TAG, "Binary: " + payloadAsBinary);
		recommendation = parseRecommendation(payloadAsBinary, false);
	}

	public static RecommendationRecord parseRecommendation(String payloadAsBinary, boolean test) {
		int startBit = 0;
		int nbOfGridBits = 0;
		int nbOfGridElementBits = 0;

		if (!test) {
			// In message mode the fields start at bit 72 (64 skipped plus 8) and the grid at bit
			// 183, that is 64 + 119, since the fields take 111 bits.
			startBit = 64;
			nbOfGridBits = 119 + startBit;
			nbOfGridElementBits = 8;
			String cellExtensionToken = Integer.toHexString(Integer.parseInt(payloadAsBinary.substring(0, nbOfGridElementBits), 2));
		} else {
			// Test mode has no prefix, so the grid starts right after the 111 bits of fields.
			nbOfGridBits = 111 + startBit;
		}

		int startMonth = startBit + nbOfGridElementBits;
		int endMonth = startMonth + 4;
		int month = Integer.parseInt(payloadAsBinary.substring(startMonth, endMonth), 2);
		int startDay = endMonth;
		int endDay = startDay + 5;
		int day = Integer.parseInt(payloadAsBinary.substring(startDay, endDay), 2);
		int startHour = endDay;
		int endHour = startHour + 5;
		int hour = Integer.parseInt(payloadAsBinary.substring(startHour, endHour), 2);
		int startMinute = endHour;
		int endMinute = startMinute + 6;
		int minute = Integer.parseInt(payloadAsBinary.substring(startMinute, endMinute), 2);
		int startLatitude = endMinute;
		int endLatitude = startLatitude + 21;
		int latitude = Integer.parseInt(payloadAsBinary.substring(startLatitude, endLatitude), 2);
		int startLongitude = endLatitude;
		int endLongitude = startLongitude + 22;
		int longitude = Integer.parseInt(payloadAsBinary.substring(startLongitude, endLongitude), 2);
		Location location = new Location("testFishRecommendations");
		// Coordinates are unsigned ten-thousandths of a degree: 1065000 becomes 106.5.
		location.setLatitude(latitude/10000d);
		location.setLongitude(longitude/10000d);
		int startResolution = endLongitude;
		int endResolution = startResolution + 4;
		// The 4-bit code is mapped to a resolution by parseAmount.
		float resolution = parseAmount(payloadAsBinary.substring(startResolution, endResolution));

		int startGridSizeX = endResolution;
		int endGridSizeX = startGridSizeX + 8;
		int gridSizeX = Integer.parseInt(payloadAsBinary.substring(startGridSizeX, endGridSizeX), 2);
		int startGridSizeY = endGridSizeX;
		int endGridSizeY = startGridSizeY + 8;
		int gridSizeY = Integer.parseInt(payloadAsBinary.substring(startGridSizeY, endGridSizeY), 2);
		int startMainSpecies = endGridSizeY;
		int endMainSpecies = startMainSpecies + 24;
		String mainSpeciesAsBinary = payloadAsBinary.substring(startMainSpecies, endMainSpecies);
		StringBuilder mainSpeciesBuilder = new StringBuilder();
		// Each 8 bits becomes one char, so the 24 bits give a 3-character string.
		for(int i = 0; i< mainSpeciesAsBinary.length(); i += 8) {
			mainSpeciesBuilder.append((char)Integer.parseInt(mainSpeciesAsBinary.substring(i, i+8), 2));
		}

		int startPeriod = endMainSpecies;
		int endPeriod = startPeriod + 4;
		short period = (short)Integer.parseInt(payloadAsBinary.substring(startPeriod, endPeriod), 2);
		int nbOfFields = gridSizeX * gridSizeY;
		// This rounds header plus grid up to a whole byte: 183 + 10×10×3 = 483, so 5 bits of
		// padding make 488. When already aligned it gives 0.
		int nbOfPadding = (8 - ((nbOfGridBits + (nbOfFields * 3)) % 8)) % 8;

		// The grid runs from the end of the header to the end of the bits, minus the padding;
		// trailing bits too few for a whole cell are dropped by the loop below.
		String gridAsBinary = payloadAsBinary.substring(nbOfGridBits, payloadAsBinary.length() - nbOfPadding);

		// Each grid cell is a 3-bit value
		List<Byte> grid = new ArrayList<>(nbOfFields);
		for(int i = 0; i < gridAsBinary.length(); i += 3) {
			if(i + 3 <= gridAsBinary.length()) {
				grid.add(Byte.parseByte(gridAsBinary.substring(i, i + 3), 2));
			}
		}

		TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
		Calendar recoDate = Calendar.getInstance(utcTimeZone);

		Calendar now = Calendar.getInstance(utcTimeZone);
		now.setTimeInMillis(System.currentTimeMillis());

		// The year is not transmitted. The current UTC year is used, except that a December
		// recommendation received in January takes the previous year.
		if (month == 12 && now.get(Calendar.MONTH) == 0) {
			recoDate.set(Calendar.YEAR, now.get(Calendar.YEAR) - 1);
		} else {
			recoDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
		}
		// Calendar months start at 0, so the transmitted month 1 to 12 is shifted down by one.
		recoDate.set(Calendar.MONTH, month - 1);
		recoDate.set(Calendar.DAY_OF_MONTH, day);
		recoDate.set(Calendar.HOUR_OF_DAY, hour);
		recoDate.set(Calendar.MINUTE, minute);
		recoDate.set(Calendar.SECOND, 0);
		recoDate.set(Calendar.MILLISECOND, 0);

		return new RecommendationRecord(-1L,
				"FISH_RECOMMENDATIONS_TYPE_VIETNAM_DEFAULT",
				recoDate.getTimeInMillis(),
				location,
				gridSizeX,
				gridSizeY,
				resolution,
				mainSpeciesBuilder.toString(),
				period,
				grid);
	}

	public RecommendationRecord getRecommendation() {
		return recommendation;
	}

	/**
	 * Maps the 4-bit resolution code to a value; codes 1100 to 1111, or any other string, give 0.
	 */
	public static float parseAmount(String binary) {
		switch (binary) {
			case "0000":
				return 0.01f;
			case "0001":
				return 0.03f;
			case "0010":
				return 0.05f;
			case "0011":
				return 0.1f;
			case "0100":
				return 0.125f;
			case "0101":
				return 0.25f;
			case "0110":
				return 0.5f;
			case "0111":
				return 1f;
			case "1000":
				return 1.5f;
			case "1001":
				return 2.5f;
			case "1010":
				return 5f;
			case "1011":
				return 10f;
			default:
				return 0f;
		}
	}
}
