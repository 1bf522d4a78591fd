/*
 * Converts a coordinate answer between three text forms: decimal degrees, degrees with decimal
 * minutes, and degrees-minutes-seconds. The definition gives the question, a target format
 * pattern, and 'lat' or another word for longitude. render picks the input class from the number
 * of spaces in the trimmed answer, and that class's constructor parses the text. It then asks that
 * object for the target form chosen by detectFormat and prints it with toString. A conversion a
 * class does not offer returns null and becomes a FormProcessingException, and output decimal
 * places come from counting 'D' or 'M' letters in the pattern.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CoordinatesField extends FormField
{

	/**
	 * Compared case-insensitively with the third definition part; any other value means longitude.
	 */
	private static final String LATITUDE_TAG = "lat";

	private static final String TAG = CoordinatesField.class.getSimpleName();
	private String question;
	private String format;
	private boolean isLatitude;

	/**
	 * The one-argument constructor builds a value directly, while the three-argument one calls the
	 * subclass parse during construction. Subclass fields keep what parse sets only because they
	 * have no initializers; adding one would reset them after super returns.
	 */
	private abstract class CoordinateFormat
	{
		protected int kind;
		protected String text;
		protected boolean isLatitude;
		/**
		 * Parse errors set this flag instead of propagating, so construction always completes;
		 * parseCoordinate checks the flag and throws.
		 */
		protected boolean parseFailed;

		/**
		 * Basic constructor for new instances of a coordinate
		 * @param kind type of format of the coordinate
		 */
		CoordinateFormat(int kind)
		{
			this.kind = kind;
		}

		abstract void parse(String text) throws NumberFormatException, FormProcessingException;
		abstract DegreesMinutesSeconds toDegreesMinutesSeconds();
		abstract DecimalDegrees toDecimalDegrees(int decimals);
		abstract DegreesMinutes toDegreesMinutes(int decimals);

		/**
		 * Parses a coordinate so it can be converted into different formats
		 * @param kind type of format of the coordinate
		 * @param text the coordinate in string format
		 */
		CoordinateFormat(int kind, String text, boolean isLatitude)
		{
			super();
			this.kind = kind;
			this.text = text;
			this.isLatitude = isLatitude;

			try
			{
				parse(text);    //separates space separated information
			}
			catch (NumberFormatException|FormProcessingException e)
			{
				AppLogger.errorWithStackTrace(TAG, "Cannot parse " + text, e);
				parseFailed = true;
			}
		}

		protected boolean isHemisphere(String hemisphere)
		{
			return(hemisphere != null && (hemisphere.startsWith("N") || hemisphere.startsWith("S")));
		}

		protected String formatNumber(int number)
		{
			// Degrees are zero-padded to two digits for latitude and three for longitude, so 5
			// prints as "05" or "005".
			String format = "%0" + (isLatitude ? "2d" : "3d");

			return(String.format(format, number));
		}
	}

	private class DegreesMinutesSeconds extends CoordinateFormat
	{
		private String hemisphere;
		private int degrees;
		private int minutes;
		private int seconds;

		DegreesMinutesSeconds(String hemisphere, int degrees, int minutes, int seconds)
		{
			super(3);
			// Here latitude is derived from an N or S hemisphere rather than from the field
			// definition.
			this.isLatitude = isHemisphere(hemisphere);
			this.degrees = degrees;
			this.minutes = minutes;
			this.seconds = seconds;
		}

		DegreesMinutesSeconds(String text, boolean isLatitude)
		{
			super(3, text, isLatitude);
		}

		@Override
		DegreesMinutesSeconds toDegreesMinutesSeconds()
		{
			return(this);
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals)
		{
			// E and N are positive and any other hemisphere is negative, so 'S 33° 30' 00''' gives
			// 33 + 0.5 = 33.5, then -33.5.
			double signed = (hemisphere.equals("E") || hemisphere.equals("N")) ?  1.0 : -1.0;
			double result = degrees + ((float) minutes) / 60 + ((float) seconds) / 3600;

			return(new DecimalDegrees(result * signed, decimals));
		}

		@Override
		DegreesMinutes toDegreesMinutes(int decimals)
		{
			// Seconds fold into fractional minutes, so 1' 30'' becomes 1.5 minutes.
			return(new DegreesMinutes(hemisphere, degrees, minutes + ((float) seconds) / 60, decimals));
		}

		@Override
		public String toString()
		{
			// Examples: N 51° 01' 01'' (Latitude)
			//           E 114° 01' 01'' (Longitude)

			return hemisphere  + " " + formatNumber(degrees) + "° " +
					String.format(Locale.ENGLISH, "%02d" + "'" + " " + "%02d''", minutes, seconds);
		}

		@Override
		protected void parse(String text) throws FormProcessingException
		{
			// Removes the ' and ° marks and splits on single spaces, so "N 51° 01' 01''" becomes
			// ["N","51","01","01"]. Exactly four tokens are required.
			String [] bits = text.replace("'", "").replace("°", "").split(" ");
			int i = bits.length;

			if  (i != 4)
			{
				throw(new FormProcessingException("Cannot parse " + text + " to DMS format"));
			}

			hemisphere = bits[0];
			// A non-integer token throws NumberFormatException, which the constructor turns into
			// parseFailed.
			degrees = Integer.valueOf(bits[1]);
			minutes = Integer.valueOf(bits[2]);
			seconds = Integer.valueOf(bits[3]);
		}
	}

	private class DegreesMinutes extends CoordinateFormat
	{
		private String hemisphere;
		private int degrees;
		private double minutes;
		private int decimals;

		public DegreesMinutes(String text, boolean isLatitude)
		{
			super(2, text, isLatitude);
		}

		public DegreesMinutes(String hemisphere, int degrees, double minutes, int decimals)
		{
			super(2);
			this.isLatitude = isHemisphere(hemisphere);
			this.hemisphere = hemisphere;
			this.degrees = degrees;
			this.minutes = minutes;
			this.decimals = decimals;
		}

		@Override
		DegreesMinutesSeconds toDegreesMinutesSeconds()
		{
			// We don't handle this conversion!!

			return(null);
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals)
		{
			double signed = (hemisphere.equals("E") || hemisphere.equals("N")) ?  1.0 : -1.0;

			// 'N 10° 30.0'' gives 10 + 30/60 = 10.5.
			return(new DecimalDegrees(signed * (degrees + minutes / 60), decimals));
		}

		@Override DegreesMinutes toDegreesMinutes(int decimals)
		{
			return(this);
		}

		@Override
		void parse(String text) throws FormProcessingException
		{
			String [] bits = text.replace("'", "").replace("°", "").split(" ");

			if (bits.length != 3)
			{
				throw(new FormProcessingException("Cannot parse " + text + " to DMS format"));
			}

			hemisphere = bits[0];
			degrees = Integer.valueOf(bits[1]);
			minutes = Double.valueOf(bits[2]);

			if (text.contains("."))
			{
				// Counts the digits after the last '.' in the minutes token, so "30.25" gives 5 -
				// 2 - 1 = 2. Degrees are parsed as an int, so only the minutes can carry the dot.
				decimals = (bits[2].length() - bits[2].lastIndexOf(".") - 1);
			}

			else
			{
				decimals = 0;
			}
		}


		@Override
		public String toString()
		{
			// Examples: N 51° 1.50' (Latitude)
			//           E 114° 1.50' (Longitude)

			return hemisphere  + " " + formatNumber(degrees) + "° " +
					(decimals > 0 ? String.format(Locale.ENGLISH, "%." + decimals + "f", minutes) : "" + (int) minutes) + "'";
		}
	}

	private class DecimalDegrees extends CoordinateFormat
	{
		private double degrees;
		private int decimals;

		public DecimalDegrees(String text, boolean isLatitude)
		{
			super(2, text, isLatitude);
		}

		public DecimalDegrees(double degrees, int decimals)
		{
			// The superclass constructor runs parse on this text first; the two assignments below
			// then overwrite degrees and decimals with the given values.
			super(0, String.valueOf(degrees), false); // text is only used on error reporting.
			this.degrees = degrees;
			this.decimals = decimals;
		}

		@Override
		DegreesMinutesSeconds toDegreesMinutesSeconds()
		{
			// This conversion cannot be handle by this class

			return(null);
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals)
		{
			return(this);
		}

		@Override
		DegreesMinutes toDegreesMinutes(int decimals)
		{
			return(null);
		}

		@Override
		void parse(String text)
		{
			// "-12.345" gives degrees -12.345 and decimals 3.
			degrees = Double.valueOf(text);

			if  (text.contains("."))
			{
				decimals = (text.length() - text.lastIndexOf(".") - 1);
			}
			else
			{
				decimals = 0;
			}
		}

		@Override
		public String toString()
		{
			if (decimals > 0)
			{
				// Locale.US keeps '.' as the decimal separator; with no decimals, String.valueOf
				// prints a form such as "12.0".
				return(String.format(Locale.US, "%." + decimals + "f", degrees));
			}
			else
			{
				return (String.valueOf(degrees));
			}
		}
	}

	public CoordinatesField(String part) throws FormProcessingException
	{
		super(21);

		String [] bits = part.trim().split(",");

		if (bits.length != 3)
		{
			// The definition must be exactly 'question,format,lat|long'.
			throw new FormProcessingException("Coordinates field requires three parts in definition: " + part);
		}

		question = bits[0].trim();
		format = bits[1].trim();
		isLatitude = bits[2].trim().equalsIgnoreCase(LATITUDE_TAG);  // lat or anything else (need to use lat or long)

	}

	private int countSpaces(String answer)
	{
		// The answer is trimmed first, so leading and trailing spaces do not change which class
		// parses it.
		answer = answer.trim();

		return(StringUtils.countMatches(answer, " "));
	}

	private String convertedText(CoordinateFormat converted, String answer) throws FormProcessingException
	{
		if (converted == null)
		{
			// Null comes from a conversion the source class lacks: DM to DMS, and DD to DM or DMS.
			throw new FormProcessingException("The answer " + answer + " cannot be converted to " + format);
		}

		return(converted.toString());
	}

	@Override
	public String render(Map<String, String> answers) throws FormProcessingException
	{
		String out;

		if (answers.containsKey(question))
		{
			String answer = answers.get(question);

			CoordinateFormat dms = parseCoordinate(answer, countSpaces(answer));

			int conversionTo = detectFormat(format);

			if (conversionTo == 0)
			{
				AppLogger.debug(TAG, "Conversion to Decimal Degrees");

				// How many decimal (D) places do we have?.

				int decimals = StringUtils.countMatches(format, "D") - 2;

				out = convertedText(dms.toDecimalDegrees(decimals), answer);
			}
			else if (conversionTo == 2)
			{
				AppLogger.debug(TAG, "Conversion to Decimal Minutes");

				// How many decimal (M) places do we have?.

				int decimals = StringUtils.countMatches(format, "M") - 2;

				out = convertedText(dms.toDegreesMinutes(decimals), answer);
			}
			else
			{
				// No decimal places.

				AppLogger.debug(TAG, "Conversion to DMS");
				// Only a DMS input offers this conversion.
				out = convertedText(dms.toDegreesMinutesSeconds(), answer);
			}
		}

		else
		{
			return("");
		}

		return(out);
	}

	// 0: decimal degrees, 2: degrees and decimal minutes, 3: degrees, minutes and seconds
	private int detectFormat(String format)
	{
		// "DD." is tested first, so a pattern containing both "DD." and "MM." converts to decimal
		// degrees.
		if (format.toUpperCase().contains("DD."))
		{
			return(0);
		}
		else if (format.toUpperCase().contains("MM."))
		{
			return(2);
		}
		else
		{
			return(3);
		}
	}

	// The number of spaces in the answer tells its format
	private CoordinateFormat parseCoordinate(String answer, int spaces) throws FormProcessingException
	{
		CoordinateFormat dms;

		// Zero spaces means decimal degrees, two means degrees and minutes, and three means DMS;
		// one space or four or more throws.
		switch (spaces)
		{
			case 0:
				dms = new DecimalDegrees(answer, isLatitude);
				break;
			case 2:
				dms = new DegreesMinutes(answer, isLatitude);
				break;
			case 3:
				dms = new DegreesMinutesSeconds(answer, isLatitude);
				break;
			default:
				throw (new FormProcessingException("The answer " + answer + " does not have a valid format"));
		}

		if (dms.parseFailed)
		{
			throw (new FormProcessingException("Cannot parse " + answer));
		}

		return(dms);
	}
}
