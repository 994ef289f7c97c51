package com.zentatec.domino;

import com.zentatec.utils.TimeZoneUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

/**
* Contains names of TimeZones used by Lotus Domino.
* <p>
* Each DominoTimeZone can represent multiple java.util.TimeZones with the
* same offset from GMT and the same rules about daylight saving time, so
* several Java TimeZones may match a Domino TimeZone received from the
* Domino server.
*/
public class DominoTimeZone
{

	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoTimeZone");

	/** TimeZone offset from GMT as a string in parenthesis - i.e., "(GMT-05:00)" */
	private final String zoneOffset;

	/** Domino TimeZone Name */
	private final String dominoTimeZoneName;

	/**
	* Java TimeZone built from the GMT offset and daylight saving time rules.
	* The getDisplayName() method on the TimeZone may not match the Domino
	* TimeZone name.
	*/
	private TimeZone timeZone;

	/** String containing the time zone and daylight savings time information */
	private String dominoTimeZoneAndDSTLawString;

	/** Individual fields, if any, from dominoTimeZoneAndDSTLawString. */
	private String Zfield, DOfield, DLfield;

	/**
	* Words that might be a part of the zone name.  I.e. "Samoa" from "Dateline/Samoa"
	*/
	private Vector zoneWords = new Vector();

	/**
	* DominoTimeZone object representing the current Java TimeZone.  May be null
	* if not mapped to a Domino TimeZone.
	*/
	private static DominoTimeZone currentTimeZone;

	/** DominoTimeZone objects for all known Domino zones */
	private static DominoTimeZone[] availableTimeZones;

	/**
	* Private constructor so that only this file can create DominoTimeZone
	* objects.  They are not equal to any Java TimeZones.
	*/
	private DominoTimeZone(String zoneID, String zoneID2,
						   String zoneOffsetAndName, int dominoZoneOffset,
						   boolean hasDST, String dstRules)
	{
		//Construct the Java GMT offset out of the first part of the name.
		int indexL = zoneOffsetAndName.indexOf('(');
		int indexR = zoneOffsetAndName.indexOf(')');

		// Every table entry begins with "(GMT...)". The first '(' and the first ')' bracket the
		// offset, so a later pair such as "(US & Canada)" stays part of the name.
		zoneOffset = zoneOffsetAndName.substring(indexL, indexR + 1).trim();
		dominoTimeZoneName = zoneOffsetAndName.substring(indexR + 1).trim();

		//Find all the words in the raw java zoneID and all the words in the pretty Domino zone name
		getWordsFrom(zoneID, zoneWords);
		// Words from the ID and from the display name share one lowercased list, with duplicates
		// kept. findMatchingZones scores queries against this list.
		getWordsFrom(dominoTimeZoneName, zoneWords);

		int rawOffset = 0;
		// The offset comes from the "(GMT...)" text and is passed to SimpleTimeZone, which reads
		// it as milliseconds.
		rawOffset = TimeZoneUtils.getTimezoneOffset(zoneOffset);

		// Convert the Domino rules into a SimpleTimeZone object.
		if (dstRules.length() > 0)
		{
			/***************************************************************************/
			// Create all strings representing timezone parameters
			// rules will have the form DL= staMonth, staWeek, staDay, endMonth, endWeek, endDay
			// Note: if Daylight Saving Time is used, it saves one hour and the
			// start/end time is 2AM wall clock time.
			/***************************************************************************/

			String[] rulesSplit = dstRules.split(",");
			// Only the first six entries are read. The message is logged and construction
			// continues.
			if (rulesSplit.length != 6)
			{
				logger.severe("DominoTimeZone: Too few DST rule numbers for zone: " + zoneID);
			}
			StringBuilder sb = new StringBuilder();
			int[] ruleNumbers = new int[6];
			for(int i = 0; i < 6; i++)
			{
				// Each number is trimmed and joined with single spaces, so "3, 2,1" and "3,2,1"
				// both yield "DL=3 2 1 ...".
				rulesSplit[i] = rulesSplit[i].trim();
				sb.append(rulesSplit[i]);
				sb.append(' ');
				try
				{
					// On a parse failure this number stays 0, and construction continues after
					// logging.
					ruleNumbers[i] = Integer.parseInt(rulesSplit[i]);
				}
				catch(NumberFormatException e)
				{
					logger.severe("DominoTimeZone: Bad DST rule number for zone: " + zoneID);
				}
			}

			// Z carries the table's Domino offset exactly as given. For example, "(GMT-05:00)" is
			// paired with 5 and "(GMT+05:30)" with -3005.
			Zfield = "Z=" + dominoZoneOffset;
			DOfield = "DO=1";
			DLfield = "DL=" + sb.toString().trim();
			// Tokens are joined with '$'. For Eastern (Domino offset 5, rules "3,2,1,11,1,1") this
			// gives "Z=5$DO=1$DL=3 2 1 11 1 1$ZN=Eastern Time (US & Canada)". The matching methods
			// compare the Z, DO and DL tokens by exact text, so their spelling and spacing here
			// decide what matches.
			dominoTimeZoneAndDSTLawString = Zfield + "$" + DOfield + "$" + DLfield + "$ZN=" + dominoTimeZoneName;

			//Build java.util.TimeZone object from the DominoStandardTime/DominoDST rules
			int[] startInfo = decodeDSTLawNumbers(ruleNumbers[0], ruleNumbers[1], ruleNumbers[2]);
			// Numbers 0-2 give the start of DST and 3-5 its end. Both transitions are then built
			// at 2:00 wall-clock time (2 * 3600 * 1000 = 7,200,000 ms), saving one hour (3,600,000
			// ms).
			int[] endInfo = decodeDSTLawNumbers(ruleNumbers[3], ruleNumbers[4], ruleNumbers[5]);

			//Create a SimpleTimeZone with these dst law info
			timeZone = new SimpleTimeZone(rawOffset, zoneID,
			                              startInfo[0], startInfo[1], startInfo[2], 2 * 3600 * 1000,
			                              SimpleTimeZone.WALL_TIME,
			                              endInfo[0], endInfo[1], endInfo[2], 2 * 3600 * 1000,
			                              SimpleTimeZone.WALL_TIME,
			                              3600 * 1000);
		}
		else
		{
			//Create a SimpleTimeZone without DST law
			Zfield = "Z=" + dominoZoneOffset;
			// With DO=0 and an empty DL, the matching methods skip the DL test for this zone.
			DOfield = "DO=0";
			DLfield = "";
			dominoTimeZoneAndDSTLawString = Zfield + "$" + DOfield + "$ZN=" + dominoTimeZoneName;
			// A SimpleTimeZone built from only an offset and an ID observes no DST.
			timeZone = new SimpleTimeZone(rawOffset, zoneID);

		} //endif dst rules supplied
	}

	/** Returns the TimeZone which is the closest to being equal to the Domino one */
	public TimeZone getTimeZone() { return timeZone; }

	/**
	* Returns the Domino time zone name.
	*/
	public String getDominoTimeZoneName() { return dominoTimeZoneName; }

	public String getDominoTimeZoneAndDSTLawString() { return dominoTimeZoneAndDSTLawString; }

	public boolean equalsTimeZoneAndDSTLawString(String s)
	{
		String[] split = s.split("\\$");
		// binarySearch needs a sorted array, so the tokens are sorted first, and their order in s
		// does not matter. Z and DO must appear verbatim. DL must appear only when this zone has
		// DST. ZN and any other tokens are ignored.
		Arrays.sort(split);

		if (Arrays.binarySearch(split, Zfield) < 0)
		{ return false; }
		if (Arrays.binarySearch(split, DOfield) < 0)
		{ return false; }
		if (DLfield.length() > 0 && Arrays.binarySearch(split, DLfield) < 0)
		{ return false; }
		return true;
	}

	public static DominoTimeZone[] findByTimeZoneAndDSTLawString(String s)
	{
		Vector results = new Vector();
		String[] split = s.split("\\$");
		// This is the same test as equalsTimeZoneAndDSTLawString, applied to every zone. Several
		// zones can match one string, and results keep table order. An empty array, never null,
		// means nothing matched.
		Arrays.sort(split);

		for(int i = 0; i < availableTimeZones.length; i++)
		{
			if (Arrays.binarySearch(split, availableTimeZones[i].Zfield) < 0)
			{ continue; }
			if (Arrays.binarySearch(split, availableTimeZones[i].DOfield) < 0)
			{ continue; }
			if (availableTimeZones[i].DLfield.length() > 0 && Arrays.binarySearch(split, availableTimeZones[i].DLfield) < 0)
			{ continue; }
			results.add(availableTimeZones[i]);
		}

		return (DominoTimeZone[])results.toArray(new DominoTimeZone[results.size()]);
	}

	/**
	* Sets the mapping of the current Java TimeZone to a Domino TimeZone.
	* Should be set to null if the current Java TimeZone can't be mapped.
	*/
	public static void setCurrentTimeZone(DominoTimeZone timeZone)
	{
		// This is one static field for the whole JVM, set without synchronization.
		currentTimeZone = timeZone;
	}

	/**
	* Returns the mapping from the current Java TimeZone to a Domino TimeZone.
	* Returns null if the current Java TimeZone can't be mapped.
	*/
	public static DominoTimeZone getCurrentTimeZone() { return currentTimeZone; }

	/** Returns a string representation of the object for debugging purposes */
	@Override
	public String toString()
	{
		// Example: "Eastern (GMT-05:00) Z=5$DO=1$DL=3 2 1 11 1 1$ZN=Eastern Time (US & Canada)".
		return timeZone.getID() + " " + zoneOffset + " " + dominoTimeZoneAndDSTLawString;
	}

	/** Get all DominoTimeZone objects this server supports */
	public static DominoTimeZone[] getAvailableTimeZones()
	{
		// This returns the shared array itself, so writing into it changes the list every other
		// caller and lookup sees.
		return availableTimeZones;
	}

	/**
	 * Gets the set of DominoTimeZones with the given raw offset.
	 */
	public static DominoTimeZone[] getAvailableTimeZones(int rawOffset)
	{
		Vector temp = new Vector();
		for(int i = 0; i < availableTimeZones.length; i++)
		{
			// Only the raw offset is compared, so zones with and without DST at that offset are
			// both returned. For GMT-05:00 that is "Eastern" and "US Eastern/SA Pacific".
			if (availableTimeZones[i].getTimeZone().getRawOffset() == rawOffset)
			{ temp.add(availableTimeZones[i]); }
		}
		return (DominoTimeZone[])temp.toArray(new DominoTimeZone[temp.size()]);
	}

	/**
	 * Looks up the DominoTimeZone object that corresponds to the given
	 * java.util.TimeZone.  Returns null if it can't find one.
	 */
	public static DominoTimeZone lookupTimeZone(TimeZone tz)
	{
		for(int i = 0; i < availableTimeZones.length; ++i)
		{
			// This is an identity comparison. Only the TimeZone instances held by these objects
			// match. An equal zone obtained elsewhere, such as from TimeZone.getTimeZone(), gives
			// null.
			if (availableTimeZones[i].getTimeZone() == tz)
			{
				return availableTimeZones[i];
			}
		}
		return null;
	} //end lookupTimeZone

	/**
	 * Converts the Domino DST law numbers into standard Java date/time rules.
	 *
	 * Return Values:
	 *      int[] = [month],[week-in-month],[day-of-week]
	 *   month: 0-11
	 *   week-in-month: 1=First, 2=Second, 3=Third, ..., 5=Fifth, -1=Last
	 *   day-of-week: Calendar.SUNDAY to Calendar.SATURDAY
	 */
	private int[] decodeDSTLawNumbers(int ruleMonth, int ruleWeek, int ruleDayOfWeek)
	{
		int month = 0;
		// Domino months 1-12 become Calendar months 0-11. Any other value leaves 0, which is
		// January.
		switch(ruleMonth)
		{
			case 1: month = Calendar.JANUARY; break;
			case 2: month = Calendar.FEBRUARY; break;
			case 3: month = Calendar.MARCH; break;
			case 4: month = Calendar.APRIL; break;
			case 5: month = Calendar.MAY; break;
			case 6: month = Calendar.JUNE; break;
			case 7: month = Calendar.JULY; break;
			case 8: month = Calendar.AUGUST; break;
			case 9: month = Calendar.SEPTEMBER; break;
			case 10: month = Calendar.OCTOBER; break;
			case 11: month = Calendar.NOVEMBER; break;
			case 12: month = Calendar.DECEMBER; break;
		}

		int dayOfWeek = Calendar.SUNDAY;
		// Calendar.SUNDAY through Calendar.SATURDAY are 1 to 7, so Domino day numbers 1-7 pass
		// through unchanged. Any other value becomes Sunday.
		switch(ruleDayOfWeek)
		{
			case Calendar.SUNDAY: dayOfWeek = Calendar.SUNDAY; break;
			case Calendar.MONDAY: dayOfWeek = Calendar.MONDAY; break;
			case Calendar.TUESDAY: dayOfWeek = Calendar.TUESDAY; break;
			case Calendar.WEDNESDAY: dayOfWeek = Calendar.WEDNESDAY; break;
			case Calendar.THURSDAY: dayOfWeek = Calendar.THURSDAY; break;
			case Calendar.FRIDAY: dayOfWeek = Calendar.FRIDAY; break;
			case Calendar.SATURDAY: dayOfWeek = Calendar.SATURDAY; break;
		}

		int dayOfMonth = 1;
		// The week number passes through unchanged. Because the day of week is positive,
		// SimpleTimeZone reads it as week-in-month. So "3,2,1" means the second Sunday of March
		// and "10,-1,1" the last Sunday of October.
		dayOfMonth = ruleWeek;

		return new int[]{
		               month, dayOfMonth, dayOfWeek
		       };
	}

	/** Converts String to Vector of words, split at ',' and '/' */
	private static void getWordsFrom(String s, Vector v)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only ',' and '/' separate words, not spaces. "Midway Island, Samoa" gives "midway
			// island" and "samoa", while "Pacific Time (US & Canada)" stays one word.
			if (c == ',' || c == '/')
			{
				// Words are trimmed and lowercased, and empty ones are dropped. Results are
				// appended to v, which is never cleared.
				String word = sb.toString().trim().toLowerCase();
				if (word.length() > 0)
				{ v.add(word); }
				sb.setLength(0);
			}
			else
			{
				sb.append(c);
			}
		}
		// The text after the last separator becomes the final word.
		String word = sb.toString().trim().toLowerCase();
		if (word.length() > 0)
		{ v.add(word); }
	}

	/**
	 * Retrieves an array of DominoTimeZone objects that match the criteria.
	 */
	public static DominoTimeZone[] findMatchingZones(int rawOffset, String zoneName)
	{
		Vector words = new Vector();
		getWordsFrom(zoneName, words);
		int[] numMatches = new int[availableTimeZones.length];
		int maxMatch = 0;
		int numMaxMatches = 0;
		//Go through all zones and store the count of word associated w/ the zone.
		for(int i = 0; i < availableTimeZones.length; i++)
		{
			if (availableTimeZones[i].timeZone.getRawOffset() == rawOffset)
			{
				// The 1 counts the offset match itself. A zone with the right offset but no shared
				// words still scores above zones with other offsets, which stay 0. Example: offset
				// GMT-05:00 with "Bogota, Lima" scores 3 for "US Eastern/SA Pacific" and 1 for
				// "Eastern", so only the former is returned.
				numMatches[i] = 1 + countMatches(words, availableTimeZones[i].zoneWords);
				if (maxMatch < numMatches[i])
				{
					maxMatch = numMatches[i];
					numMaxMatches = 1;
				}
				else
				if (maxMatch == numMatches[i])
				{
					numMaxMatches++;
				}
			}
		}

		//Check that we have zones that match that criteria
		if (maxMatch == 0) /* i.e. no valid matches */
		{
			// maxMatch stays 0 only when no zone has the requested raw offset.
			return new DominoTimeZone[0];
		}

		//Copy all zones with the maximum number of matches to result[]
		DominoTimeZone[] results = new DominoTimeZone[numMaxMatches];
		int r = 0;
		for(int i = 0; i < availableTimeZones.length; i++)
		{
			// Zones with another offset hold 0, which never equals maxMatch at this point. So
			// exactly numMaxMatches entries are copied, in table order.
			if (maxMatch == numMatches[i])
			{
				results[r++] = availableTimeZones[i];
			}
		}
		return results;
	} //end findMatchingZones

	/**
	 * Retrieves an array of DominoTimeZone objects that match the String.
	 */
	public static DominoTimeZone[] findMatchingZones(String zoneOffsetAndName)
	{
		int indexL = zoneOffsetAndName.indexOf('(');
		int indexR = zoneOffsetAndName.indexOf(')');
		// Unlike the constructor, this method returns an empty array for input without a "(...)"
		// part or with ')' before '('.
		if (indexL < 0 || indexR < 0 || indexL >= indexR)
		{
			return new DominoTimeZone[0];
		}
		String zoneOffset = zoneOffsetAndName.substring(indexL, indexR + 1).trim();
		String zoneName = zoneOffsetAndName.substring(indexR + 1).trim();
		int rawOffset = TimeZoneUtils.getTimezoneOffset(zoneOffset);
		// For example, "(GMT-05:00) Eastern Time (US & Canada)" splits into "(GMT-05:00)" and the
		// name "Eastern Time (US & Canada)".
		return findMatchingZones(rawOffset, zoneName);
	}

	/** Counts the number of words that match between v1 and v2 */
	private static int countMatches(Vector v1, Vector v2)
	{
		int count = 0;
		for(int i = 0; i < v1.size(); i++)
		{
			// Words are compared with equals. A word repeated in v1 is counted each time it
			// appears.
			if (v2.contains(v1.elementAt(i)))
			{ count++; }
		}
		return count;
	}

	private boolean checkForMatchesWithSystemTimeZones(boolean logit)
	{
		String label = "DominoTimeZone(" + timeZone.getID() + ")";
		// Only JVM zones with the same raw offset are checked. A zone without DST matches any of
		// them that also lacks DST. A zone with DST must also agree in hackyMatch. Results go to
		// standard output, not the logger.
		String[] ids = TimeZone.getAvailableIDs(timeZone.getRawOffset());
		boolean matchFound = false;
		for(int id = 0; id < ids.length; id++)
		{
			TimeZone stz = TimeZone.getTimeZone(ids[id]);
			if (stz.useDaylightTime() == timeZone.useDaylightTime())
			{
				if (timeZone.useDaylightTime())
				{
					if (hackyMatch(timeZone, stz, logit))
					{
						matchFound = true;
						if (logit)
						{
							System.out.println("INFO: " + label + " matches " + stz.getID() + " \"" + stz.getDisplayName() + "\"");
						}
					}
				}
				else
				{
					matchFound = true;
					if (logit)
					{
						System.out.println("INFO: " + label + " matches " + stz.getID() + " \"" + stz.getDisplayName() + "\"");
					}
				}
			}
		} //endfor
		if (!matchFound && logit)
		{
			System.out.println("WARNING: DominoTimeZone(" + this + ") has no matching system TimeZone's!");
		}

		return matchFound;
	} //end checkForMatchesWithSystemTimeZones

	private static boolean hackyMatch(TimeZone tz1, TimeZone tz2, boolean logit)
	{
		// Only the rule text after the ID is compared, so zones with different IDs but identical
		// rules match. A zone whose toString() lacks the SimpleTimeZone prefix yields null and
		// never matches.
		String s1 = hackyExtract(tz1.toString());
		String s2 = hackyExtract(tz2.toString());
		if (logit)
		{
			System.out.println("hackyMatch A: " + tz1.getID() + ": " + s1);
			System.out.println("hackyMatch B: " + tz2.getID() + ": " + s2);
			if (s1 == null)
			{
				System.out.println("hackyMatch tz1: " + tz1);
			}
			if (s2 == null)
			{
				System.out.println("hackyMatch tz2: " + tz2);
			}
		}
		if (s1 == null || s2 == null)
		{ return false; }
		return s1.equals(s2);
	}

	/** Extracts the markedup subclass info out of a string */
	private static final String hackyPrefix = "java.util.SimpleTimeZone[id=";

	private static String hackyExtract(String s)
	{
		int index1 = s.indexOf(hackyPrefix);
		if (index1 < 0)
		{ return null; }
		// Starting at the first ',' after the prefix leaves the "id=..." part out of the
		// comparison.
		index1 = s.indexOf(',', index1);
		if (index1 < 0)
		{ return null; }
		// The extract ends at the first ']' in the whole string.
		int index2 = s.indexOf(']');
		if (index1 < 0)
		{ return null; }
		return s.substring(index1, index2);
	}


	/**
	 * This block runs once at class load, and every static lookup relies on availableTimeZones
	 * being filled here. A malformed Domino offset in the table makes parseInt throw, and class
	 * initialization fails. DST rules read
	 * "startMonth,startWeek,startDay,endMonth,endWeek,endDay".
	 */
	static
	{

		/** Zone list: ID, ID, offset and name, Domino offset, optional DST rules */
		String[][] timeZones = {
		                               {
		                                       "Dateline", "Dateline", "(GMT-12:00) International Date Line West", "12"
		                               },
		                               {
		                                       "Samoa", "Samoa", "(GMT-11:00) Midway Island, Samoa", "11"
		                               },
		                               {
		                                       "Hawaiian", "Hawaiian", "(GMT-10:00) Hawaii", "10"
		                               },
		                               {
		                                       "Alaskan", "Alaskan", "(GMT-09:00) Alaska", "9", "3,2,1,11,1,1"
		                               },
		                               {
		                                       "Pacific", "Pacific", "(GMT-08:00) Pacific Time (US & Canada)", "8", "3,2,1,11,1,1"
		                               },
		                               {
		                                       "Pacific (Mexico)", "Pacific (Mexico)", "(GMT-08:00) Tijuana, Baja California", "8", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "Mountain", "Mountain", "(GMT-07:00) Mountain Time (US & Canada)", "7", "3,2,1,11,1,1"
		                               },
		                               {
		                                       "Mountain (Mexico)", "Mountain (Mexico)", "(GMT-07:00) Chihuahua, La Paz, Mazatlan", "7", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "US Mountain", "US Mountain", "(GMT-07:00) Arizona", "7"
		                               },
		                               {
		                                       "Central", "Central", "(GMT-06:00) Central Time (US & Canada)", "6", "3,2,1,11,1,1"
		                               },
		                               {
		                                       "Central (Mexico)", "Central (Mexico)", "(GMT-06:00) Guadalajara, Mexico City, Monterrey", "6", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "Central America/Canada Central", "Central America/Canada Central", "(GMT-06:00) Central America, Saskatchewan", "6"
		                               },
		                               {
		                                       "Eastern", "Eastern", "(GMT-05:00) Eastern Time (US & Canada)", "5", "3,2,1,11,1,1"
		                               },
		                               {
		                                       "US Eastern/SA Pacific", "US Eastern/SA Pacific", "(GMT-05:00) Indiana(East), Bogota, Lima, Quito", "5"
		                               },
		                               {
		                                       "Atlantic", "Atlantic", "(GMT-04:00) Atlantic Time (Canada)", "4", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "Pacific SA", "Pacific SA", "(GMT-04:00) Santiago", "4", "10,2,7,3,2,7"
		                               },
		                               {
		                                       "Central Brazilian", "Central Brazilian", "(GMT-04:00) Manaus", "4", "11,1,1,2,-1,1"
		                               },
		                               {
		                                       "SA Western", "SA Western", "(GMT-04:00) Caracas, La Paz", "4"
		                               },
		                               {
		                                       "Newfoundland", "Newfoundland", "(GMT-03:30) Newfoundland", "3003", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "E. South America", "E. South America", "(GMT-03:00) Brasilia", "3", "11,1,1,2,-1,1"
		                               },
		                               {
		                                       "Greenland", "Greenland", "(GMT-03:00) Greenland", "3", "4,1,1,10,-1,1"
		                               },
		                               {
		                                       "SA Eastern", "SA Eastern", "(GMT-03:00) Buenos Aires, Georgetown", "3"
		                               },
		                               {
		                                       "Mid-Atlantic", "Mid-Atlantic", "(GMT-02:00) Mid-Atlantic", "2", "3,-1,1,9,-1,1"
		                               },
		                               {
		                                       "Azores", "Azores", "(GMT-01:00) Azores", "1", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Cape Verde", "Cape Verde", "(GMT-01:00) Cape Verde Is.", "1"
		                               },
		                               {
		                                       "GMT", "GMT", "(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "0", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Greenwich", "Greenwich", "(GMT) Casablanca, Monrovia", "0"
		                               },
		                               {
		                                       "Western/Central Europe", "Western/Central Europe", "(GMT+01:00) Central European", "-1", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "W. Central Africa", "W. Central Africa", "(GMT+01:00) West Central Africa", "-1"
		                               },
		                               {
		                                       "Eastern Europe", "Eastern Europe", "(GMT+02:00) Eastern European", "-2", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Egypt", "Egypt", "(GMT+02:00) Cairo", "-2", "4,1,5,9,-1,5"
		                               },
		                               {
		                                       "Israel/South Africa", "Israel/South Africa", "(GMT+02:00) Jerusalem, Harare, Pretoria", "-2"
		                               },
		                               {
		                                       "Russian", "Russian", "(GMT+03:00) Moscow, St. Petersburg, Volgograd", "-3", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Arabic", "Arabic", "(GMT+03:00) Baghdad", "-3", "4,1,1,10,1,1"
		                               },
		                               {
		                                       "Arab/E. Africa", "Arab/E. Africa", "(GMT+03:00) Kuwait, Riyadh, Nairobi", "-3"
		                               },
		                               {
		                                       "Iran", "Iran", "(GMT+03:30) Tehran", "-3003", "3,1,1,9,4,3"
		                               },
		                               {
		                                       "Caucasus", "Caucasus", "(GMT+04:00) Baku, Yerevan", "-4", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Arabian", "Arabian", "(GMT+04:00) Abu Dhabi, Muscat", "-4"
		                               },
		                               {
		                                       "Afghanistan", "Afghanistan", "(GMT+04:30) Kabul", "-3004"
		                               },
		                               {
		                                       "Ekaterinburg", "Ekaterinburg", "(GMT+05:00) Ekaterinburg", "-5", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "West Asia", "West Asia", "(GMT+05:00) Islamabad, Karachi, Tashkent", "-5"
		                               },
		                               {
		                                       "India", "India", "(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi", "-3005"
		                               },
		                               {
		                                       "Nepal", "Nepal", "(GMT+05:45) Kathmandu", "-4505"
		                               },
		                               {
		                                       "N. Central Asia", "N. Central Asia", "(GMT+06:00) Almaty, Novosibirsk", "-6", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Central Asia/Sri Lanka", "Central Asia/Sri Lanka", "(GMT+06:00) Astana, Dhaka, Sri Jayawardenepura", "-6"
		                               },
		                               {
		                                       "Myanmar", "Myanmar", "(GMT+06:30) Rangoon", "-3006"
		                               },
		                               {
		                                       "SE Asia", "SE Asia", "(GMT+07:00) Bangkok, Hanoi, Jakarta", "-7"
		                               },
		                               {
		                                       "North Asia", "North Asia", "(GMT+07:00) Krasnoyarsk", "-7", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "China/Singapore/Taiwan/W. Australia", "China/Singapore/Taiwan/W. Australia", "(GMT+08:00) Beijing, Taipei, Singapore, Perth", "-8"
		                               },
		                               {
		                                       "North Asia East", "North Asia East", "(GMT+08:00) Irkutsk, Ulaan Bataar", "-8", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Japan/Korea", "Japan/Korea", "(GMT+09:00) Seoul, Tokyo", "-9"
		                               },
		                               {
		                                       "Yakutsk", "Yakutsk", "(GMT+09:00) Yakutsk", "-9", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Cen. Australia", "Cen. Australia", "(GMT+09:30) Adelaide", "-3009", "10,-1,1,3,-1,1"
		                               },
		                               {
		                                       "AUS Central", "AUS Central", "(GMT+09:30) Darwin", "-3009"
		                               },
		                               {
		                                       "AUS Eastern", "AUS Eastern", "(GMT+10:00) Canberra, Melbourne, Sydney", "-10", "10,-1,1,3,-1,1"
		                               },
		                               {
		                                       "Vladivostok", "Vladivostok", "(GMT+10:00) Vladivostok", "-10", "3,-1,1,10,-1,1"
		                               },
		                               {
		                                       "Tasmania", "Tasmania", "(GMT+10:00) Hobart", "-10", "10,1,1,3,-1,1"
		                               },
		                               {
		                                       "E. Australia/West Pacific", "E. Australia/West Pacific", "(GMT+10:00) Brisbane, Guam, Port Moresby", "-10"
		                               },
		                               {
		                                       "Central Pacific", "Central Pacific", "(GMT+11:00) Magadan, Solomon Is., New Caledonia", "-11"
		                               },
		                               {
		                                       "New Zealand", "New Zealand", "(GMT+12:00) Auckland, Wellington", "-12", "10,1,1,3,3,1"
		                               },
		                               {
		                                       "Fiji", "Fiji", "(GMT+12:00) Fiji, Kamchatka, Marchall Is.", "-12"
		                               },
		                               {
		                                       "Tonga", "Tonga", "(GMT+13:00) Nuku'alofa", "-13"
		                               }
		                       };

		// Table order becomes the order of every returned array and the tie order in
		// findMatchingZones.
		availableTimeZones = new DominoTimeZone[timeZones.length];
		for(int i = 0; i < timeZones.length; i++)
		{
			// A fifth entry holds the zone's DST rules
			boolean hasDST = (timeZones[i].length == 5);

			// The constructor decides DST from whether the rules string is empty, so four-column
			// entries pass "".
			availableTimeZones[i] = new DominoTimeZone(timeZones[i][0],
			                timeZones[i][1],
			                timeZones[i][2],
			                Integer.parseInt(timeZones[i][3]),
			                hasDST,
			                hasDST ? timeZones[i][4] : "");
		}
	} //end static
} //end DominoTimeZone
