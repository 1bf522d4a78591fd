/*
 * Gives a numeric zone code for a latitude and longitude taken from two answers, returned as
 * binary text. The constructor takes exactly two comma-separated question names. render converts
 * both answers with GeoUtils and maps them onto a grid of 2-degree cells starting at 4°N, 102°E,
 * then reads the code from ZONE_TABLE. The code is "0" outside the grid, for a table cell of 0, or
 * when the answers are not north and east; it is then converted with
 * BinaryAsciiField.asciiToBinary and padded by padBits.
 */
package com.belvaren.forms;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;

import java.util.Map;

import org.raltalor.collect.android.utilities.GeoUtils;

public class VietnamZoneField extends FormField
{
	private static final String TAG = VietnamZoneField.class.getName();

	private static final int MIN_LATITUDE = 4;
	private static final int MIN_LONGITUDE = 102;
	private static final String NORTH = "N";
	private static final String EAST = "E";
	private static final String ZERO_CODE = "0";
	// The array is indexed as ZONE_TABLE[latitude][longitude]
	private static final int [][]ZONE_TABLE =
	{
		// 102     104     106     108     110     112     114     116 118
		{  0,     82,     83,     84,     85,    86,      0,      0,    0},	// 4
		{ 71,     72,     73,     74,     75,    76,     77,      0,    0},	// 6
		{ 61,     62,     63,     64,     65,    66,     67,     68,    0},	// 8
		{  0,      0,     53,     54,     55,    56,     57,     58,   59},	// 10
		{  0,      0,      0,     44,     45,    46,     47,     48,   49},	// 12
		{  0,      0,      0,     34,     35,    36,     37,     38,   39},	// 14
		{  0,      0,     23,     24,     25,    26,     27,     28,   29},	// 16
		{  0,     12,     13,     14,     15,    16,     17,     18,   19},	// 18
		{  0,      0,      3,      4,      5,     6,      7,      8,    9},	// 20
	};
	private String latitudeQuestion;
	private String longitudeQuestion;

	VietnamZoneField(String part) throws FormProcessingException
	{
		super(21);

		if (part == null)
		{
			throw new FormProcessingException("vietnam_zone field not defined");
		}

		String [] bits = part.split(",");

		if (bits.length != 2)
		{
			throw new FormProcessingException("vietnam_zone field requires three parts in definition: " + part);
		}

		// Names are not trimmed, so the definition 'lat, lon' looks up ' lon'.
		latitudeQuestion = bits[0];
		longitudeQuestion = bits[1];
	}

	@Override
	public String render(Map<String, String> answers)
			throws FormProcessingException
	{
		if (!answers.containsKey(latitudeQuestion) || !answers.containsKey(longitudeQuestion))
		{
			return("");
		}

		String latString = answers.get(latitudeQuestion);
		String longString = answers.get(longitudeQuestion);

		double lat = GeoUtils.convertDMSToDecimalDegrees(latString);
		double lon = GeoUtils.convertDMSToDecimalDegrees(longString);

		String code;

		// The hemisphere is read from the raw answer text, not from the sign of the converted
		// number.
		if (latString.contains(NORTH) && longString.contains(EAST))
		{
			// For lat 10.5 and lon 107, latPos is floor(6.5/2) = 3 and lonPos is floor(5/2) = 2,
			// so ZONE_TABLE[3][2] gives 53.
			int latPos = (int) Math.floor((lat - MIN_LATITUDE) / 2);       // Skip increments of two degrees
			int lonPos = (int) Math.floor((lon - MIN_LONGITUDE) / 2); // Array is indexes 0 to 8

			// Is latitude and longitude within zones?

			if ((latPos < 0) || (latPos >= ZONE_TABLE.length) || (lonPos < 0) || (lonPos >= ZONE_TABLE.length))
			{
				// Both indices are bounded by 9, the table's row count, which also equals each
				// row's width.
				code = ZERO_CODE;
			}
			else
			{
				code = Integer.toString(ZONE_TABLE[latPos][lonPos]);
			}
		}
		else
		{
			AppLogger.debug(TAG, "Bad hemisphere");
			code = ZERO_CODE;
		}

		code = padBits(code, BinaryAsciiField.asciiToBinary(code));

		AppLogger.debug(TAG, "Binary value with offset : " + code);

		return(code);
	}

	private String padBits(@NonNull String ascii, @NonNull String binary)
	{
		// Prepends one block of eight zeros per character needed to reach a multiple of three
		// characters: "53" gets one block, "0" gets two, and a three-character code gets none.
		int leadingZeros = (ascii.length() % 3 == 0) ? 0 : 3 - (ascii.length() % 3);
		StringBuilder s = new StringBuilder(binary);

		for(int i=0; i<leadingZeros; ++i)
		{
			s = s.insert(0, "00000000");
		}

		return(s.toString());
	}
}
