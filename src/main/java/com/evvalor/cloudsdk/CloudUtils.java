package com.evvalor.cloudsdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.google.common.base.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudUtils
{
	/**
	 * Sentinel for a missing or unparseable date. The formatting methods return null for it, so a
	 * real instant of -1 ms also reads as missing.
	 */
	public static final long NULL_DATE = -1;
	/**
	 * No zone is set, so calendar dates parse and format in the JVM's default time zone.
	 */
	private static final SimpleDateFormat CALENDAR_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	private static final SimpleDateFormat ZULU_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	static
	{
		// The trailing Z is a quoted literal, not a parsed zone, so the format itself must be
		// pinned to UTC.
		ZULU_FORMAT.setTimeZone(TimeZone.getTimeZone("Zulu"));
	}

	/**
	 * Returns NULL_DATE for null, empty or unparseable input.
	 */
	public static long calendarDateToTimeStamp(String calendarDate)
	{
		if (Strings.isNullOrEmpty(calendarDate))
			return NULL_DATE;
		try
		{
			return CALENDAR_FORMAT.parse(calendarDate).getTime();
		}
		catch (ParseException exception)
		{
			exception.printStackTrace();
		}
		return NULL_DATE;
	}

	/**
	 * Converts a zulu stamp to a java timestamp.
	 * 
	 * MASK: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
	 * 
	 * @param zuluTime
	 *            A zulu stamp (example:
	 *            "2014-02-18T13:14:38.710Z" [Literal "Z" @ End])
	 * @return The java timestamp or NULL_DATE
	 */
	public static long zuluStampToTimeStamp(String zuluTime)
	{
		if (!Strings.isNullOrEmpty(zuluTime))
		{
			try
			{
				return ZULU_FORMAT.parse(zuluTime).getTime();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		return NULL_DATE;
	}

	/**
	 * Converts a java timestamp to a calendar date (example:
	 * 
	 * "MM/dd/yyyy").
	 * 
	 * @param timestamp
	 *            The timestamp to convert.
	 */
	public static String timeStampToCalendarDate(long timestamp)
	{
		if (timestamp == NULL_DATE)
			return null;
		else
			return CALENDAR_FORMAT.format(new Date(timestamp));

	}

	/**
	 * Accepts "/Date(ms)/" or "/Date(ms+hhmm)/". Empty, null or any other shape gives NULL_DATE.
	 */
	public static long dateStampToUnixTimeStamp(String jsonDate)
	{
		if (Strings.isNullOrEmpty(jsonDate))
			return NULL_DATE;

		return new DotNetTimeParser(jsonDate).parseUnixTime();
	}

	public static String timeStampToDateStamp(Long timestamp)
	{
		return timeStampToDateStamp(timestamp, null);
	}

	public static String timeStampToDateStamp(Long timestamp, TimeZone tz)
	{
		if (timestamp == null || timestamp == NULL_DATE)
			return null;

		// without a time zone the stamp carries no offset
		if (tz == null)
			return String.format(Locale.US, "/Date(%d)/", timestamp);

		// This is the offset at that instant, so daylight saving is included. For example, UTC-5
		// gives "/Date(1392729278710-0500)/".
		int gmtOffset = tz.getOffset(timestamp);
		long offsetMinutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(gmtOffset));
		return String.format(Locale.US, "/Date(%d%c%02d%02d)/", timestamp, gmtOffset < 0 ? '-' : '+', offsetMinutes / 60, offsetMinutes % 60);

	}

	/**
	 * Formats the timestamp in the Zulu time format.<br/>
	 * MASK: ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	 * 
	 * @param timestamp
	 *            A java timestamp.
	 * @return A zulu stamp.
	 */
	public static String timeStampToZuluString(long timestamp)
	{
		return ZULU_FORMAT.format(new Date(timestamp));
	}

	/**
	 * Values are read as strings. On a parse failure the input is logged and the empty map created
	 * above is returned.
	 */
	public static HashMap<String, String> getMapFromJsonString(final String jsonString)
	{
		HashMap<String, String> returnValue = new HashMap<String, String>();

		ObjectMapper mapper = new ObjectMapper();
		try
		{
			MapType mapType = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class);
			HashMap<String, String> map = mapper.readValue(jsonString, mapType);
			returnValue = map;
		}
		catch (IOException e)
		{
			Logging.emit(CloudUtils.class, "Unable to parse additional information from CloudUtils - %s", jsonString);
		}

		return returnValue;
	}

	/**
	 * 
	 * Parse .NET style dates and convert to a unix timestamp. Supports both
	 * usual date time and with the GMT offset
	 * 
	 */
	private static class DotNetTimeParser
	{
		private static final Pattern DOTNET_TIME = Pattern
				.compile("/Date\\((\\d+)([\\-|\\+]\\d{4})?\\)/");

		private static final int GROUP_TIMESTAMP = 1;

		private final Matcher mMatcher;

		DotNetTimeParser(String dateString)
		{
			mMatcher = DOTNET_TIME.matcher(dateString);
		}

		public long parseUnixTime()
		{
			try
			{
				// matches() needs the whole string to fit the pattern. A digit run too long for a
				// long throws NumberFormatException and yields NULL_DATE.
				if ( mMatcher.matches() )
					return Long.parseLong(mMatcher.group(GROUP_TIMESTAMP));
			}
			catch ( NumberFormatException exception )
			{
				exception.printStackTrace();
			}
			return NULL_DATE;
		}
	}
}
