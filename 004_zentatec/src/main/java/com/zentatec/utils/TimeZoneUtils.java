package com.zentatec.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

/**
 ** Utilities for TimeZones.
 **
 **/
public class TimeZoneUtils
{

	private static Logger	logger	= Logger.getLogger("com.zentatec.utils.TimeZoneUtils");

	public TimeZoneUtils()
	{
	}


	/**
	 ** Finds the raw GMT offset for an admin-supplied English version of a timezone.
	 ** <p>
	 ** The interior of the first pair of ()'s is extracted and interpreted as the string GMT offset
	 ** of a TimeZone.  This is usually a string like "GMT-10".
	 ** <p>
	 ** Returns -1 if GMT offset can't be extracted.
	 **
	 **/
	public static int getTimezoneOffset( String desc ) {

		if ( null == desc ) {
			logger.info("DEBUG: getTimezoneOffset: desc == null");
			return -1;
		}

		// extract substring from ()'s:
		int	indexL = desc.indexOf( '(' );
		// Uses the first '(' and the first ')' in the string.
		int	indexR = desc.indexOf( ')' );
		if ( indexL < 0 || indexR < 0 || indexR <= indexL ) {
			logger.info("DEBUG: getTimezoneOffset: ()'s not found");
			return -1;
		}
		String	GMTOffset = desc.substring( indexL + 1 , indexR ).trim();

		// reject an empty offset
		if ( 0 == GMTOffset.length() ) {
			logger.info("DEBUG: getTimezoneOffset: GMT Offset length = 0");
			return -1;
		}

		// make sure the conversion didn't silently
		// fall back to GMT
		TimeZone tz = TimeZone.getTimeZone( GMTOffset );
		// getTimeZone returns GMT for an ID it does not recognise, and normalises custom
		// IDs such as "GMT-10" to "GMT-10:00", so only a GMT result for another ID is rejected.
		if ( "GMT".equals( tz.getID() ) && !"GMT".equals( GMTOffset ) ) {
			logger.info("DEBUG: getTimezoneOffset: defaulted to GMT, GMTOffset was no good");
			return -1;
		}

		return tz.getRawOffset();
	}

	/**
	 ** Interpret English timezone description.
	 ** <p>
	 ** Find the rawOffset in ()'s.<br>
	 ** Find any subsequent non-blank, non-whitespace substring and use it to select the the timezone.
	 ** <p>
	 ** Returns a zero-length array of TimeZones if nothing found.
	 **
	 **/
	public static TimeZone[] selectTimezone( String desc ) {

		int rawOffset = getTimezoneOffset( desc );
		if ( -1 == rawOffset ) {
			return new TimeZone[0];
		}

		// find zone name substring:
		int	indexR = desc.indexOf( ')' );
		if ( 0 > indexR ) {
			return new TimeZone[0];
		}
		String	zoneName = desc.substring( indexR + 1 ).trim();

        // Only zones with exactly this raw offset are candidates.
        String [] ids = TimeZone.getAvailableIDs( rawOffset );
		Vector	v = new Vector();
		zoneName = zoneName.toLowerCase();
		for ( int i=0; i < ids.length; ++i ) {
			String  id = ids[i].toLowerCase();
			// Case-insensitive substring match on the zone ID. Example: "honolulu" matches
			// "Pacific/Honolulu". An empty name accepts every candidate.
			if ( 0 == zoneName.length() || id.indexOf( zoneName ) >= 0 ) {
				v.add( TimeZone.getTimeZone( ids[i] ) );
			}
		}

		if ( v.size() == 0 ) {
		}
		return (TimeZone[]) v.toArray( new TimeZone[v.size()] );
	}

	/**
	 ** Like selectTimeZone( desc ), but returns the system default if nothing found.
	 **/
	public static TimeZone selectOneTimezone( String desc ) {

		TimeZone[] tzs = selectTimezone( desc );
		if ( null == tzs || 0 == tzs.length || null == tzs[0] ) {
			// Also used when desc is null or cannot be parsed.
			return TimeZone.getDefault();
		}
		return tzs[0];
	}


	
	/** Provides a fairly nicely formatted string representation of a Calendar expressed in the Calendar's TimeZone. */
	public static String toString( Calendar cal ) {
		if ( null == cal ) {
			return "null";
		}
		
		SimpleDateFormat df = new SimpleDateFormat( "EEE MMM dd HH:mm:ss zzz yyyy" ) ;
		// Formats in the calendar's own zone rather than the JVM default.
		df.setTimeZone( cal.getTimeZone() );
		return df.format( cal.getTime() );
	}

	

}
