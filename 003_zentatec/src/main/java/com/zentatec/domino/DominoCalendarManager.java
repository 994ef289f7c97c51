package com.zentatec.domino;

import com.zentatec.utils.Convert;
import com.zentatec.utils.Stopwatch;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.View;
import lotus.domino.ViewEntryCollection;

/**
 * This class provides the ability to create appointments on Domino servers.
 */

public class DominoCalendarManager extends DominoSession
{
	private static Logger logger = Logger.getLogger ("com.zentatec.domino.DominoCalendarManager");

	private String hostname;
	private String organizationName;
	@SuppressWarnings ("unused")
	private String domainName;

	private DominoUserManager dum;

	/**
	 * This property is an additional field added to an appointment that can uniquely
	 * identify the appointment.
	 */
	public static final String MigrationCodeFieldName = "ZentatecMigrationCode";

	/**
	 * This field identifies the source file of the migrated appointment.
	 */
	public static final String MigrationSourceFieldName = "ZentatecMigrationSource";

	/** The constructor */
	public DominoCalendarManager (DominoUserInfo dui,
								  DominoUserManager dum)
	{
		super (dui, 3);
		this.dum = dum;
	}

	/** A toString() method that gives the identity of the DominoCalendarManager's associated
	 *	DominoUserInfo.
	 */
	@Override
	public String toString ()
	{
		return "DominoCalendarManager:" + getIdentity();
	}

	/** The init method.  Returns false if something has gone wrong.
	 */

	public boolean init (String hostname,
						 String organizationName,
						 String domainName)
	{
		// The fields stay unset when the base class fails to initialise.
		if (!super.init ()) return false;

		this.hostname = hostname;
		this.organizationName = organizationName;
		this.domainName = domainName;

		return true;
	}

	/** The terminate method.
	 */

	@Override
	public void term ()
	{
		super.term ();
	}

	private static final String[] CalendarViewsToDelete =
	{
	};

	/** Deletes every document carrying the migration code from the user's mail database,
	 * then removes all entries of each view listed in CalendarViewsToDelete.
	 */
	@SuppressWarnings ("boxing")
	public void deleteCalendar (String username)
	{
		final String label= "DominoCalendarManager.deleteCalendar (" + username + ")";
		String mailDBName = "mail/" + username + ".nsf";

		Database mailDB = null;
		DocumentCollection dc = null;
		View view = null;
		ViewEntryCollection coll = null;

		logger.info (label + ": Deleting calendar!");

		try
		{
			mailDB = getDbDirectory().openDatabase(mailDBName);
			if (mailDB == null)
			{
				logger.severe(label + ": Cannot open " + mailDBName);
				return;
			}

			int numDeleted = 0;

			// Loop until we have deleted all the documents that have our migration code in them.
			boolean done = false;
			while (!done)
			{
				dc = null;

				try
				{
					String selectionFormula = MigrationCodeFieldName;
					// @IsAvailable matches every document that has the migration code item at all,
					// whatever its value, so simple, parent and child documents are all found. A
					// maximum of 0 means no limit on the count.
					dc = mailDB.search ("@IsAvailable(" + selectionFormula + ")", null, 0);
					// An empty search ends the loop; a failed search or removal is logged and also
					// ends it.
					if (dc.getCount() == 0) done = true;
					else
					{
						numDeleted += dc.getCount();
						dc.removeAll (true);
					}
				}
				catch (NotesException e)
				{
					logger.log (Level.WARNING, "Error in search/removeAll", e);
					done = true;
				}
				finally
				{
					DominoUtils.safeRecycle (dc);
					dc = null;
				}
			}

			logger.info (label + ": Deleted " + numDeleted + " documents with " + MigrationCodeFieldName);

			for (int i = 0; i < CalendarViewsToDelete.length; i++)
			{
				view = mailDB.getView(CalendarViewsToDelete[i]);
				if (view != null)
				{
					coll = view.getAllEntries();
					if (coll != null)
					{
						logger.info(label + ": Deleting " + coll.getCount() + " " + CalendarViewsToDelete[i] + " documents!");
						coll.removeAll(true);
						logger.info(label + ": Deleted all " + CalendarViewsToDelete[i] + " documents!");

						DominoUtils.safeRecycle(coll);
						coll = null;

						DominoUtils.safeRecycle(view);
						view = null;
					}
					else
					{
						logger.severe(label + ": Cannot get " + CalendarViewsToDelete[i] + " view entry collection in " + mailDBName);
						return;
					}
				}
				else
				{
					logger.severe(label + ": Cannot get " + CalendarViewsToDelete[i] + " view in " + mailDBName);
					return;
				}
			}
		}
		catch (Exception e)
		{
			logger.log (Level.SEVERE, label, e);
		}
		finally
		{
			DominoUtils.safeRecycle (coll);
			DominoUtils.safeRecycle (view);
			DominoUtils.safeRecycle (mailDB);
		}
	} // deleteCalendar

	/**	Creates appointments on a Domino server.  Appointments are removed from the given
	 * 	list as they are processed.
	 * 	@param username Username of the user on which to create appointments.
	 * 	@param usersDominoFullName The user's full Domino name
	 * 	@param appointments The appointments to create.
	 * 	@param sourceName The name of the source of these appointments, or null.
	 * 	@return A Vector of Vectors.  -[0] is a vector of the appointments created successfully,
	 * 		-[1] is a list of the appointments that already existed, and
	 * 		-[2] is a list of the appointments that could not be created.
	 *  @param noDupeCheck If true, don't do a duplicate check before adding appointments.
	 */

	@SuppressWarnings({ "boxing", "unchecked" })
	public Vector[] createAppointments (String username,
										String usersDominoFullName,
										Vector appointments,
										String sourceName,
										boolean noDupeCheck)
	{
		final String label = "DominoCalendarManager.createAppointments (" + username + ")";
		String mailDBName = "mail/" + username + ".nsf";

		Database mailDB = null;

		FormCache formCache = new FormCache ("Appointment", formCacheFieldNames);

		// Initialize the vectors.

		Vector[] results = new Vector[3];
		results[0] = new Vector();	// OK
		results[1] = new Vector();	// Already here
		results[2] = new Vector();	// Not done

		logger.info(label + ": creating " + appointments.size() + " appointments");

		long startedCreating = System.currentTimeMillis ();

		try
		{
			mailDB = getDbDirectory().openDatabase(mailDBName);
			if (mailDB == null)
			{
				logger.severe(label + ": Cannot open " + mailDBName);
				// If the mail database cannot be opened, every appointment is reported as not
				// done.
				results[2].addAll(appointments);
				return results;
			}

			// The form cache is filled only when duplicates are checked; without it
			// appointmentExists would search the database for every appointment.
			if (!noDupeCheck)
			{
				try
				{
					formCache.addExistingForms(mailDB);
				}
				catch (NotesException e)
				{
					logger.log (Level.WARNING, "Exception while populating FormCache, creation may be slow.", e);
				}
			}

			// Create each of them.

			while (appointments.size() > 0)
			{
				DominoAppointmentInfo dai = (DominoAppointmentInfo) appointments.remove (0);

				// Do any processing that has to be done for special cases

				Vector setOfDais = checkForSpecialCases (dai);

				for (int i = 0; i < setOfDais.size(); i++)
				{
					DominoAppointmentInfo thisDai = (DominoAppointmentInfo) setOfDais.elementAt(i);
					try
					{
						if (!noDupeCheck && appointmentExists (mailDB, thisDai, formCache)) results[1].add (thisDai);
						else
						{
							int disposition = createAppointment (mailDB, username, usersDominoFullName, thisDai, sourceName);
							// createAppointment returns only 0 or 2, and that value is used directly
							// as the index into results, so any new return value must match a slot.
							results[disposition].add (thisDai);
							formCache.addNewForm (new String[]{dai.getMigrationCode ()});
						}
					}
					catch (RuntimeException e)
					{
						logger.log (Level.SEVERE, label + ": " + thisDai, e);
						results[2].add (thisDai);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, label, e);
		}
		finally
		{
			DominoUtils.safeRecycle(mailDB);
		}

		// Add the unprocessed ones to the third list

		results[2].addAll(appointments);

		long finishedCreating = System.currentTimeMillis ();

		logger.info("Created " + Convert.numberOf ("appointment", results[0].size()) +
					" in " + Convert.millisecondsToString (finishedCreating - startedCreating));
		logger.info ("" + searchSW);

		logger.info ("FormCache: hits: " + formCacheHits + ", misses: " + formCacheMisses);

		return results;
	} // createAppointments

	/** Called to create an appointment.  Returns 0 if OK, or 2 if we were unable to create it.
	 */

	private int createAppointment (Database mailDB,
								   String username,
								   String usersDominoFullName,
								   DominoAppointmentInfo dai,
								   String sourceName)
	{
		final String label = "DominoCalendarManager.createAppointment(" + username + ")";

		// Determine what all the actual start and end times of the particular appointments are.

		computeStartEndDates (dai);

		// Do we create a simple or repeating appointment?

		try
		{
			if (dai.getRecurrenceType() == 0)
			{
				if (createSimpleAppointment (mailDB, usersDominoFullName, dai, sourceName)) return 0;
				else return 2;
			}
			else
			{
				if (createRepeatingAppointment (mailDB, usersDominoFullName, dai, sourceName)) return 0;
				else return 2;
			}
		}
		catch (NotesException e)
		{
			logger.log (Level.SEVERE, label + ": " + dai, e);
			return 2;
		}
	} // createAppointment

	/** Checks to see if a particular appointment is a special case, like a multiple-day-long
	*	meeting.  If so, it is divided into constituent non-special parts and returned.
	*/

	private Vector checkForSpecialCases (DominoAppointmentInfo dai)
	{
		Vector temp = new Vector();

		// The test is strict, so a meeting of exactly 24 hours stays a single appointment.
		// Non-meetings are never split, whatever their length.
		if (dai.isMeeting() && dai.getDurationMillis() > ONE_DAY)
		{
			// A non-recurring multi-day meeting becomes a daily recurrence; a recurring one
			// is split into one-day pieces.
			if (dai.getRecurrenceType() == 0)
				createRecurringDayLongMeeting (dai, temp);
			else createStripedMeeting (dai, temp);
		}
		else temp.add (dai);

		return temp;
	} // checkForSpecialCases

	/*	The following constants define facts about time.
	 */

	public static final long ONE_DAY = 86400000L;

	/*	The following constants set the default start and end times used for the one-day
	*	pieces of multi-day meetings.
	*/

	private static final int DAY_LONG_START_HOUR = 8;
	private static final int DAY_LONG_START_MIN = 0;
	private static final int DAY_LONG_END_HOUR = 17;
	private static final int DAY_LONG_END_MIN = 0;

	/** Do the appropriate processing for the case when a particular DAI is a meeting longer than
	* 	one day that recurs at no interval.  Clones the specified DAI, makes the clone represent
	* 	one day of the event, and sets it to recur every day until the last day of the original.
	*/

	private void createRecurringDayLongMeeting (DominoAppointmentInfo dai, Vector temp)
	{
		// Clone the DAI, since we are going to adjust it.

		DominoAppointmentInfo newDai = (DominoAppointmentInfo) dai.clone ();

		// Set it to recur daily.

		newDai.setRecurrenceDaily (1);

		// Adjust the start and end times of the meeting (the first instance) so that it lasts
		// only one day

		Calendar startDate = (Calendar) dai.getStartDate().clone();
		// The end is cloned from the start, not the end, so the first instance ends at 17:00 on
		// its own first day.
		Calendar endDate = (Calendar) dai.getStartDate().clone();

		startDate.set (Calendar.HOUR_OF_DAY, DAY_LONG_START_HOUR);
		startDate.set (Calendar.MINUTE, DAY_LONG_START_MIN);
		startDate.set (Calendar.SECOND, 0);

		endDate.set (Calendar.HOUR_OF_DAY, DAY_LONG_END_HOUR);
		endDate.set (Calendar.MINUTE, DAY_LONG_END_MIN);
		endDate.set (Calendar.SECOND, 0);

		newDai.setStartDate (startDate);
		newDai.setEndDate (endDate);

		// Set this DAI's end date so that it stops recurring at the end of the last day

		int daysSpanned = dai.getDaysSpanned ();
		Calendar recurEndDate = (Calendar) dai.getStartDate().clone();
		// The recurrence stops on the meeting's last day: a meeting spanning 3 days that starts on
		// a Monday gets a recurrence end of Wednesday at 17:00, and each instance runs 08:00 to
		// 17:00.
		recurEndDate.add (Calendar.DAY_OF_MONTH, daysSpanned - 1);
		recurEndDate.set (Calendar.HOUR_OF_DAY, DAY_LONG_END_HOUR);
		recurEndDate.set (Calendar.MINUTE, DAY_LONG_END_MIN);
		recurEndDate.set (Calendar.SECOND, 0);

		newDai.setRecurrenceEndDate (recurEndDate);

		// Put the new DAI in the temp list of appointments

		temp.add (newDai);
	} // createRecurringDayLongMeeting

	/** Do the appropriate processing for the case when a meeting is longer than one day.
	* 	Such meetings are divided into multiple parts so they appear as separate appointments
	* 	on the calendar when it is displayed.
	*/

	private void createStripedMeeting (DominoAppointmentInfo dai, Vector temp)
	{
		// Determine how many spans we will have.  By spans, we mean the number
		// of one-day meetings this one meeting will create.

		int daysSpanned = (int) (dai.getDurationMillis() / ONE_DAY);
		// Each piece covers at most one calendar day, so the count is the duration rounded up to
		// whole days: 50 hours is 2 full days plus 2 hours, giving 3 pieces. The caller only sends
		// meetings longer than one day, so there are always at least 2 pieces.
		if (dai.getDurationMillis() % ONE_DAY > 0L) ++daysSpanned;

		for (int i = 0; i < daysSpanned; i++)
		{
			// Clone the DAI, since we are going to make it represent each different day

			DominoAppointmentInfo newDai = (DominoAppointmentInfo) dai.clone ();
			// The clone is added before it is changed; the list holds the same object, so later
			// changes still show in it.
			temp.add (newDai);
			newDai.adjustForStriping (daysSpanned, i);

			// Set the start date, and adjust the hour of the day

			Calendar startDate = (Calendar) dai.getStartDate().clone ();
			// Only the first piece keeps the original start time; each later piece starts at
			// 08:00.
			if (i != 0)
			{
				startDate.set (Calendar.HOUR_OF_DAY, DAY_LONG_START_HOUR);
				startDate.set (Calendar.MINUTE, DAY_LONG_START_MIN);
				startDate.set (Calendar.SECOND, 0);
			}

			// Days are added through the Calendar, so a piece that crosses a month or year end
			// rolls over correctly.
			startDate.add (Calendar.DAY_OF_MONTH, i);
			newDai.setStartDate (startDate);

			// And now the end date

			Calendar endDate = (Calendar) dai.getStartDate().clone ();
			// Every piece but the last ends at 17:00 on its own day, or at the following midnight
			// if it starts later; the last piece ends at the real end.
			if (i != daysSpanned - 1)
			{
				endDate.set (Calendar.HOUR_OF_DAY, DAY_LONG_END_HOUR);
				endDate.set (Calendar.MINUTE, DAY_LONG_END_MIN);
				endDate.set (Calendar.SECOND, 0);
			}

			endDate.add (Calendar.DAY_OF_MONTH, i);
			if (i == daysSpanned - 1) endDate = (Calendar) dai.getEndDate().clone ();
			else if (!endDate.after (startDate))
			{
				endDate = (Calendar) startDate.clone ();
				endDate.add (Calendar.DAY_OF_MONTH, 1);
				endDate.set (Calendar.HOUR_OF_DAY, 0);
				endDate.set (Calendar.MINUTE, 0);
				endDate.set (Calendar.SECOND, 0);
			}
			newDai.setEndDate (endDate);
		}
	} // createStripedMeeting

	// Set of field names used by the form cache

	private static final String[] formCacheFieldNames =
		{MigrationCodeFieldName};

	// Stopwatches used to time our processes

	private Stopwatch searchSW = new Stopwatch ("DB Search");
	private int formCacheHits, formCacheMisses;

	// Utility variables

	private Vector startCalendarVector;
	private Vector endCalendarVector;
	private Vector startDateTimeVector;
	private Vector endDateTimeVector;

	/** Returns true if the appointment exists -- we're defining "exists" as there being a document
	 * 	of the same form with the same migration code.  For a repeating appointment this only
	 * 	returns true if the -parent- exists.
	 */

	private boolean appointmentExists (Database mailDB,
									   DominoAppointmentInfo dai,
									   FormCache formCache)
	{
		String migrationCode = dai.getMigrationCode ();

		// A cache miss means no document carries this migration code, so the database search is
		// skipped.
		if (!formCache.isFormPresent (new String[]{migrationCode}))
		{
			++formCacheMisses;
			return false;
		}

		++formCacheHits;

		String selectionFormula =
			"Form='" + getFormName (dai) + "'&" +
			MigrationCodeFieldName + "='" + migrationCode + "'";

		// If it's a repeating appointment, we will search specifically for the parent appointment,
		// because that's what we want to mask against.

		if (dai.getRecurrenceType() != 0) selectionFormula += "&$CSFlags='c'";

		boolean exists = false;

		try
		{
			searchSW.start ();
			DocumentCollection dc;
			try
			{
				// A maximum of 1 document is enough, since only presence matters.
				dc = mailDB.search (selectionFormula, null, 1);
			}
			finally
			{
				searchSW.stop ();
			}

			exists = dc.getCount() > 0;

			DominoUtils.safeRecycle (dc);
		}
		catch (NotesException e)
		{
			throw new IllegalStateException ("Duplicate check failed for " + migrationCode, e);
		}

		return exists;
	} // appointmentExists

	/** This creates the individual start dates (in Vector format) and end dates (Vector format)
	 * 	for each appointment.  It does so by calling the generateAppointments() method, with at
	 * 	most 1200 appointments generated.
	 */

	private void computeStartEndDates (DominoAppointmentInfo dai)
	{
		// At most 1200 instances are generated for a single appointment.
		Vector[] times = dai.generateAppointments (1200);

		// These fields are shared state read by the create methods that follow, so this must run
		// first for each appointment, and one instance must not create appointments from two
		// threads at once.
		startCalendarVector = times[0];
		endCalendarVector = times[1];

		startDateTimeVector = createDateTimeVector (startCalendarVector);
		endDateTimeVector = createDateTimeVector (endCalendarVector);
	} // computeStartEndDates

	/** Converts the specified Vector of Calendar starts or ends into NotesDateTime objects
	 * 	that can be added to the RepeatDates or RepeatEndDates fields.
	 */

	private Vector createDateTimeVector (Vector dates)
	{
		Vector results = new Vector();

		for (int i = 0; i < dates.size(); i++)
		{
			try
			{
				Calendar cal = (Calendar) dates.elementAt (i);
				DateTime dt = getSession().createDateTime (cal);
				results.add (dt);
			}
			catch (NotesException e)
			{
			}
		}

		return results;
	} // createDateTimeVector

	/**	This method fills in the CalendarDateTime field for an appointment.  It contains one
	*	date (DateTime) value for each day the event covers.
	*/

	private void fillInCalendarDateTime (Document doc,
										 Calendar eventStart,
										 Calendar eventEnd)
		throws NotesException
	{
		Vector dates = new Vector ();
		Calendar start = (Calendar) eventStart.clone ();

		do
		{
			dates.add (getSession().createDateTime (start));
			start.add (Calendar.DAY_OF_MONTH, 1);
		}
		while (start.getTimeInMillis () < eventEnd.getTimeInMillis ());

		doc.replaceItemValue ("CalendarDateTime", dates);
	} // fillInCalendarDateTime

	/**	Creates a simple (non-repeating) appointment.  Returns true if successful.
	*	Actually, it always returns true -- when it can't create an event, it always
	*	throws an exception.
	*/

	@SuppressWarnings ("boxing")
	private boolean createSimpleAppointment (Database mailDB,
											 String usersDominoFullName,
											 DominoAppointmentInfo dai,
											 String sourceName)
		throws NotesException
	{
		Document doc = mailDB.createDocument ();

		fillInCommonFields (doc, usersDominoFullName, dai, sourceName, true, false, false);
		addAlarmItems (doc, usersDominoFullName, dai);
		addBusyTimeItems (doc, usersDominoFullName, dai, true, false, false);

		// A simple appointment uses its own UNID as ApptUNID; children of a repeating one use the
		// parent's.
		doc.replaceItemValue ("ApptUNID", doc.getUniversalID ());

		fillInStartAndEndDates (doc, dai.getStartDate(), dai.getEndDate(), dai.isAllDayEvent (), true);
		fillInCalendarDateTime (doc, (Calendar) startCalendarVector.elementAt (0),
								(Calendar) endCalendarVector.elementAt (0));

		// $NoPurge holds the same value as EndDateTime.
		doc.copyItem (doc.getFirstItem ("EndDateTime"), "$NoPurge");

		doc.save ();

		DominoUtils.safeRecycle (doc);
		return true;
	} // createSimpleAppointment

	/**	Creates a repeating appointment as a parent document with one or more child
	*	response documents.  Returns true if successful; failures throw an exception.
	*/

	@SuppressWarnings ("boxing")
	private boolean createRepeatingAppointment (Database mailDB,
												String usersDominoFullName,
												DominoAppointmentInfo dai,
												String sourceName)
		throws NotesException
	{
		// First, create the "parent" document.

		Document parent = mailDB.createDocument ();

		fillInCommonFields (parent, usersDominoFullName, dai, sourceName, false, true, false);
		addBusyTimeItems (parent, usersDominoFullName, dai, false, true, false);

		String apptUNID = parent.getUniversalID ();
		parent.replaceItemValue ("ApptUNID", apptUNID);

		Item[] dates = addParentSpecificItems (parent, usersDominoFullName, dai);

		// The last end date is used as $NoPurge on the parent and on every child.

		Vector ends = dates[1].getValues();
		// The repeating appointment needs at least one generated instance; lastElement throws on
		// an empty vector.
		DateTime lastEndDate = (DateTime) ends.lastElement();
		parent.replaceItemValue ("$NoPurge", lastEndDate);

		String track1 = "Create Repeat Entry by ZentatecBlue on " + usersDominoFullName + " at " + new Date ();

		addTrackingMessage (parent, track1);

		// Now create the children.  All-day events get one child per instance.

		boolean isAllDayEvent = dai.isAllDayEvent ();

		// An all-day event gets one child per instance, each with its own dates; otherwise a
		// single child carries all instance dates copied from the parent.
		int numChildren = isAllDayEvent ? ends.size () : 1;

		Vector repeatIds = new Vector();

		for (int i = 0; i < numChildren; i++)
		{
			Document child = mailDB.createDocument ();
			// The child's UNID is known before saving, so it can be collected for the parent's
			// RepeatIds item.
			repeatIds.add (child.getUniversalID ());

			fillInCommonFields (child, usersDominoFullName, dai, sourceName, false, false, true);
			addAlarmItems (child, usersDominoFullName, dai);
			addBusyTimeItems (child, usersDominoFullName, dai, false, false, true);

			child.replaceItemValue ("ApptUNID", apptUNID);
			child.replaceItemValue ("$Ref", apptUNID);
			child.replaceItemValue ("$RefOptions", "1");

			addChildSpecificItems (child, usersDominoFullName, dai, dates, i, isAllDayEvent);

			child.replaceItemValue ("$NoPurge", lastEndDate);

			String track2 = "Create Response Note by ZentatecBlue on " + usersDominoFullName + " at " + new Date ();
			// The parent gets the response-note message only once, however many children are made.
			if (i == 0) addTrackingMessage (parent, track2);

			if (!isAllDayEvent) addTrackingMessage (child, track1);

			addTrackingMessage (child, track2);

			// The child must be made a response to the parent before it is saved.
			child.makeResponse (parent);

			child.save();

			DominoUtils.safeRecycle (child);
		}

		// If it's an all-day event then we have to fill in the RepeatIds item

		if (isAllDayEvent) parent.replaceItemValue ("RepeatIds", repeatIds);

		parent.save ();

		DominoUtils.safeRecycle (parent);
		return true;
	} // createRepeatingAppointment

	/** Called by createRepeatingAppointment to complete the "parent" appointment document.
	*/

	@SuppressWarnings ("boxing")
	private Item[] addParentSpecificItems (Document doc,
						 String usersDominoFullName,
						 DominoAppointmentInfo dai)
		throws NotesException
	{
		// Get start and end date items

		fillInStartAndEndDates (doc, dai.getStartDate(), dai.getEndDate(), dai.isAllDayEvent (), true);

		Item startDates = doc.replaceItemValue ("RepeatDates", startDateTimeVector);
		Item endDates = doc.replaceItemValue ("RepeatEndDates", endDateTimeVector);

		doc.copyItem (startDates, "RepeatInstanceDates");
		doc.copyItem (startDates, "ParentRepeatDates");
		doc.copyItem (startDates, "ParentRepeatInstanceDates");

		doc.replaceItemValue ("RepeatHow", "U");

		/*	Set RepeatUntil from the recurrence end date if there is one, otherwise from
		*	the last end date of the repeating appointment.
		*/

		Vector ends = endDates.getValues ();
		DateTime lastEndDate = null;

		// An explicit recurrence end date wins over the last generated end date; if neither exists
		// RepeatUntil is not written.
		if (dai.getRecurEndDate() != null) lastEndDate = getSession().createDateTime (dai.getRecurEndDate());
		else if (ends.size() >= 1) lastEndDate = (DateTime) ends.lastElement();

		if (lastEndDate != null) doc.replaceItemValue ("RepeatUntil", lastEndDate);

		doc.copyItem (doc.getFirstItem ("STARTDATETIME"), "RepeatStartDate");
		doc.replaceItemValue ("RepeatWeekends", "D");

		// Types 4 and 6 both map to yearly. Type 0 never reaches here, and any other type leaves
		// RepeatUnit unset.
		switch (dai.getRecurrenceType())
		{
			case 1:
				doc.replaceItemValue ("RepeatUnit", "D");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;

			case 2:
				doc.replaceItemValue ("RepeatUnit", "W");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;

			case 3:
				doc.replaceItemValue ("RepeatUnit", "MD");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;

			case 4:
				doc.replaceItemValue ("RepeatUnit", "Y");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;

			case 5:
				doc.replaceItemValue ("RepeatUnit", "MP");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;

			case 6:
				doc.replaceItemValue ("RepeatUnit", "Y");
				doc.replaceItemValue ("RepeatInterval", "" + dai.getRecurInterval());
				break;
		}

		Vector list = dai.getAdjustList();

		// RepeatAdjust is written only when there are adjustments.
		if (list.size() > 0) doc.replaceItemValue ("RepeatAdjust", list);

		return new Item[]{startDates, endDates};
	} // addParentSpecificItems

	/** This fills in items specific to a child document of a repeating appointment.  A child
	* 	of a non-all-day event takes its dates from the parent's items; a child of an all-day
	*	event gets its own StartDateTime, RepeatInstanceDates and CalendarDateTime for its instance.
	*/

	private void addChildSpecificItems (Document doc,
										String usersDominoFullName,
										DominoAppointmentInfo dai,
										Item[] dates,
										int childNumber,
										boolean isAllDayEvent)
		throws NotesException
	{
		if (!isAllDayEvent)
		{
			// Start and end times stay the same for each day.
			// Just fill in what we built as the parent.

			fillInStartAndEndDates (doc, dai.getStartDate(), dai.getEndDate(), isAllDayEvent, false);

			doc.copyItem (dates[0], "CalendarDateTime");
			doc.copyItem (dates[0], "RepeatInstanceDates");
			doc.copyItem (dates[0], "STARTDATETIME");
			doc.copyItem (dates[1], "EndDateTime");
		}
		else
		{
			// An all-day child uses the instance at its own index, so childNumber must stay in
			// range of the generated vectors.
			DateTime startDateTime = fillInStartAndEndDates
											(doc,
											 (Calendar) startCalendarVector.elementAt (childNumber),
											 (Calendar) endCalendarVector.elementAt (childNumber),
											 isAllDayEvent, false);

			doc.replaceItemValue ("RepeatInstanceDates", startDateTime);
			fillInCalendarDateTime (doc,
									(Calendar) startCalendarVector.elementAt (childNumber),
									(Calendar) endCalendarVector.elementAt (childNumber));
		}
	} // addChildSpecificItems

	/** Adds alarm items (such as $Alarm, $AlarmDescription, etc) to a document.
	 */

	@SuppressWarnings ("boxing")
	private void addAlarmItems (Document doc,
								String usersDominoFullName,
								DominoAppointmentInfo dai)
		throws NotesException
	{
		doc.replaceItemValue ("$AlarmMemoOptions", "2");
		doc.replaceItemValue ("$AlarmUnit", "M");

		// An alarm time of 0 means no alarm; only the Alarms item is written then.
		if (dai.getAlarmMinutes() == 0) doc.replaceItemValue ("Alarms", "");
		else
		{
			doc.replaceItemValue ("$Alarm", new Integer (1));
			doc.replaceItemValue ("$AlarmDescription", dai.getTitle() + " - " + dai.getLocation());
			// The offset is negative so the alarm fires before the start: an alarm of 15 minutes
			// gives an offset of -15.
			doc.replaceItemValue ("$AlarmOffset", new Integer (-1 * dai.getAlarmMinutes()));
			replaceItemValue (doc, "$AlarmSendTo", usersDominoFullName, "N");
			doc.replaceItemValue ("Alarms", "1");
		}
	} // addAlarmItems

	/** Adds the busy-time items (such as $BusyName and BookFreeTime) to a document.
	 */

	@SuppressWarnings ("boxing")
	private void addBusyTimeItems (Document doc,
								   String usersDominoFullName,
								   DominoAppointmentInfo dai,
								   boolean isSimple, boolean isParent, boolean isChild)
		throws NotesException
	{
		// BookFreeTime is empty for busy priority 1 and "1" for any other priority.
		doc.replaceItemValue ("BookFreeTime", (dai.getBusyPriority () == 1 ? "" : "1"));

		// Busy names go on simple appointments and children only, never on the parent.
		if (isSimple || isChild)
		{
			replaceItemValue (doc, "$BusyName", usersDominoFullName, "N");
			doc.replaceItemValue ("$BusyPriority", "" + dai.getBusyPriority ());
		}
	} // addBusyTimeItems

	/** Fills in the StartDate, StartTime, StartTimeZone, StartDateTime, EndDate, EndTime, EndTimeZone,
	*	and, in the event that isAllDayEvent == true, the AppendStartTime and AppendEndTime fields.
	*
	*	@param doc The document to which to add the items.
	*	@param start The Calendar object for the start of the event.
	*	@param end The Calendar object for the end of the event.
	*	@param isAllDayEvent True if this is an all-day event.
	* 	@param isParent True if this document represents a parent in a recurring series of
	* 		appointments.
	*	@return The start DateTime.
	*/

	private DateTime fillInStartAndEndDates (Document doc,
											 Calendar start,
											 Calendar end,
											 boolean isAllDayEvent,
											 boolean isParent)
		throws NotesException
	{
		String timezone = null;
		DominoTimeZone dtz = DominoTimeZone.lookupTimeZone (start.getTimeZone());
		if (dtz != null) timezone = dtz.getDominoTimeZoneAndDSTLawString();
		// If the start's time zone has no Domino equivalent, the current time zone is used. Start
		// and end always share the start's zone.
		if (timezone == null) timezone = getCurrentTimeZone();

		DateTime[] starts = get3DateTimes (start);
		doc.replaceItemValue ("StartDate", starts[1]);
		doc.replaceItemValue ("STARTDATETIME", starts[0]);
		Item startTime = doc.replaceItemValue ("StartTime", starts[2]);
		doc.replaceItemValue ("StartTimeZone", timezone);

		DateTime[] ends = get3DateTimes (end);
		doc.replaceItemValue ("EndDate", ends[1]);
		doc.replaceItemValue ("EndDateTime", ends[0]);
		Item endTime = doc.replaceItemValue ("EndTime", ends[2]);
		doc.replaceItemValue ("EndTimeZone", timezone);

		if (isAllDayEvent)
		{
			doc.copyItem (startTime, "AppendStartTime");
			doc.copyItem (endTime, "AppendEndTime");
		}

		return starts[0];
	} // fillInStartAndEndDates

	/** This method creates 3 DateTime objects representing the specified calendar:
	 * 	the full date-time, the date only, and the time only.
	 */

	private DateTime[] get3DateTimes (Calendar cal)
		throws NotesException
	{
		// Three separate objects are needed because two of them are changed below: index 0 keeps
		// date and time, index 1 is date only, index 2 is time only.
		DateTime[] times = new DateTime[3];
		times[0] = getSession().createDateTime (cal);
		times[1] = getSession().createDateTime (cal);
		times[2] = getSession().createDateTime (cal);

		times[1].setAnyTime();
		times[2].setAnyDate();

		return times;
	} // get3DateTimes

	/** Fills in the common fields among all the documents, like Form, Subject, Location, etc,
	*	just passing in the unique info.
	*
	*	@param doc The document to which to set the items.
	*	@param usersDominoFullName The Domino name of the calendar user (used in lots of places)
	*	@param dai The DominoAppointmendInfo describing this appointment.
	*	@param sourceName The name of the source file, if any.
	* 	@param isSimple True if this is a non-repeating event.
	* 	@param isParent True if the document represents the parent instance in a repeating series
	* 		of events.
	* 	@param isChild True if the document represents a child instance in a repeating series
	* 		of events.
	*/

	@SuppressWarnings ("boxing")
	private void fillInCommonFields (Document doc,
									 String usersDominoFullName,
									 DominoAppointmentInfo dai,
									 String sourceName,
									 boolean isSimple,
									 boolean isParent,
									 boolean isChild)
		throws NotesException
	{
		boolean isAllDayEvent = dai.isAllDayEvent ();

		// Set up the fields that differ depending on whether it's a meeting, an all-day event,
		// or a normal event.

		String appointmentType = "0";
		String formName = getFormName (dai);
		int viewIcon = 160;

		// A meeting takes precedence over an all-day event when choosing the type and icon.
		if (dai.isMeeting())
		{
			appointmentType = "3";
			viewIcon = 158;
		}
		else if (isAllDayEvent)
		{
			appointmentType = "2";
			viewIcon = 0x09;
		}

		String chair = determineMeetingChair (usersDominoFullName, dai);

		if (chair != null) replaceItemValue (doc, "AltChair", chair, "N");

		doc.replaceItemValue ("$altPrincipal", usersDominoFullName);
		doc.replaceItemValue ("AppointmentType", appointmentType);
		doc.replaceItemValue ("AudioVideoFlags", "");
		doc.replaceItemValue ("$BorderColor", "D2DCDC");
		doc.replaceItemValue ("Categories", dai.getCategoriesVector());

		if (chair != null) doc.replaceItemValue ("Chair", chair);
		// The "c" flag on parents is what appointmentExists searches for. Children of all-day
		// events get no flag.
		if (isParent) doc.replaceItemValue ("$CSFlags", "c");
		if (isChild && !isAllDayEvent) doc.replaceItemValue ("$CSFlags", "i");
		if (!isAllDayEvent) doc.replaceItemValue ("$CSVersion", "2");

		doc.replaceItemValue ("$CSWISL", toVector (new String[]{"$S:1", "$L:1", "$B:1", "$R:1", "$E:1", "$W:1", "$O:1", "$M:1"}));
		doc.replaceItemValue ("dspNum", new Integer (4));
		doc.replaceItemValue ("Encrypt", "");
		replaceItemValue (doc, "EnterBlindCopyTo", "", isParent ? "N" : "");
		replaceItemValue (doc, "EnterCopyTo", "", isParent ? "N" : "");
		replaceItemValue (doc, "EnterSendTo", "", isParent ? "N" : "");
		doc.replaceItemValue ("ExcludeFromView", toVector ("S", "D"));
		doc.replaceItemValue ("$ExpandGroups", "3");
		doc.replaceItemValue ("Form", formName);
		replaceItemValue (doc, "From", usersDominoFullName, isParent ? "ANDU" : "DU");
		doc.replaceItemValue ("$FromPreferredLanguage", "en");
		doc.replaceItemValue ("$HFFlags", "1");
		doc.replaceItemValue ("$LangChair", "");
		doc.replaceItemValue ("Location", dai.getLocation());
		doc.replaceItemValue ("Logo", "stdNotesLtr0");
		doc.replaceItemValue ("MailOptions", "0");
		doc.replaceItemValue ("MeetingPassword", "");
		doc.replaceItemValue ("MeetingType", "1");
		doc.replaceItemValue ("OnlineMeeting", "");
		replaceItemValue (doc, "OnlinePlace", "", "N");
		replaceItemValue (doc, "OnlinePlaceToReserve", "", "N");
		doc.replaceItemValue ("OrganizerInclude", "");
		doc.replaceItemValue ("OrgConfidential", "");

		if (isParent || isChild)
		{
			doc.replaceItemValue ("OrgRepeat", "1");
			doc.replaceItemValue ("txtNum", "4");
			doc.replaceItemValue ("xMtg", "Meeting");
			doc.replaceItemValue ("xToDo", "To Do");
		}

		doc.replaceItemValue ("OrgTable", isAllDayEvent ? "P0" : "C0");
		doc.replaceItemValue ("OriginalModTime", getSession().createDateTime (Calendar.getInstance ()));
		replaceItemValue (doc, "Presenters", "", "N");
		doc.replaceItemValue ("Principal", usersDominoFullName);
		doc.replaceItemValue ("$PublicAccess", "1");
		doc.replaceItemValue ("Repeats", (isSimple ? "" : "1"));
		replaceItemValue (doc, "Resources", "", "N");
		doc.replaceItemValue ("RestrictAttendence", "");
		doc.replaceItemValue ("ReturnReceipt", "");
		replaceItemValue (doc, "RoomToReserve", "", "N");
		doc.replaceItemValue ("SaveOptions", "");
		doc.replaceItemValue ("SchedulerSwitcher", "1");
		doc.replaceItemValue ("SendAttachments", "");
		doc.replaceItemValue ("SequenceNum", new Double (1.0));
		doc.replaceItemValue ("Sign", "");
		doc.replaceItemValue ("$SMTPKeepNotesItems", "1");
		doc.replaceItemValue ("Subject", dai.getTitle());
		doc.replaceItemValue ("UpdateSeq", new Double (1.0));
		doc.replaceItemValue ("_ViewIcon", new Integer (viewIcon));
		doc.replaceItemValue ("$WatchedItems", toVector (new String[]{"$S", "$L", "$B", "$R", "$E", "$W", "$O", "$M"}));
		doc.replaceItemValue ("WebDateTimeInit", "1");
		doc.replaceItemValue ("Notes", "");
		doc.createRichTextItem ("WhiteBoardContent");

		// Every created document carries the migration code; deleteCalendar and appointmentExists
		// both rely on this item.
		doc.replaceItemValue (MigrationCodeFieldName, dai.getMigrationCode());
		doc.replaceItemValue (MigrationSourceFieldName, dai.getSourceFilename());

		// Now fill in the Body field.

		RichTextItem rti = doc.createRichTextItem ("Body");

		if (dai.getDescription() == null) rti.appendText ("");
		else rti.appendText (dai.getDescription());

		if (sourceName != null)
		{
			rti.addNewLine (2);
			rti.appendText ("Migrated from " + sourceName + ", this appointment " +
							dai.recurrenceExplained() + ".");
		}

		if (dai.isMeeting())
		{
			Vector[] required = namesToVectors (dai.getRequiredAttendees()); // names, alt names, email addresses

			// Each attendee item is written only when its list is not empty.
			if (required[0].size() > 0) replaceItemValue (doc, "RequiredAttendees", required[0], "NDU");
			if (required[1].size() > 0) replaceItemValue (doc, "AltRequiredNames", required[1], "NDU");
			if (required[2].size() > 0) replaceItemValue (doc, "INetRequiredNames", required[2], "NDU");
		}
	} // fillInCommonFields

	/** Returns the meeting chair: the user for non-meetings or when no chair is given, otherwise
	 * 	Domino's canonical name for the chair's address if one is found, or the chair as given.
	 */

	private String determineMeetingChair (String usersDominoFullName, DominoAppointmentInfo dai)
	{
		if (!dai.isMeeting()) return usersDominoFullName;

		String chair = dai.getMeetingChair();

		// A meeting with no chair, or an empty one, uses the calendar's own user as chair.
		if ((chair == null) || (chair.length() == 0)) return usersDominoFullName;

		// At this point, the DAI believes in a chair.

		String canonOfChair = dum.findUserCanonicalNameFromInternetAddress (chair, true);

		// The chair's address is looked up in the directory; if no user is found, the chair is
		// kept as given.
		if (canonOfChair != null) return canonOfChair;

		return chair;
	}

	/** Determines the form name for this appointment.
	 */

	private String getFormName (@SuppressWarnings ("unused") DominoAppointmentInfo dai)
	{
		String formName = "Appointment";

		return formName;
	} // getFormName

	/**	Determines the border color for this appointment.
	*/

	private String getBorderColor (DominoAppointmentInfo dai, String defaultColor)
	{
		if (dai.getBorderColor() != null)
		{
			return dai.getBorderColor ();
		}
		else return defaultColor;
	}

	/** This method takes a string containing semicolon-delimited entries, each a name,
	*	an email address, or a name followed by an email address in parentheses,
	*	and splits it into 3 lists. List 1 is the canonical names, the 2nd
	*	is the names as they appear in the source list, and the third is the
	*	email addresses. If no email address exists the name is used for the
	*	canonical and alt name, and "." for the email address.
	*/

	private Vector[] namesToVectors (String list)
	{
		Vector names = new Vector();
		Vector altNames = new Vector();
		Vector emails = new Vector();
		Vector[] results = new Vector[3];
		results[0] = names;
		results[1] = altNames;
		results[2] = emails;

		StringTokenizer st = new StringTokenizer (list, ";");

		while (st.hasMoreTokens())
		{
			String item = st.nextToken().trim();
			String name = extractNameFromItem (item);
			String email = extractEmailFromItem (item);

			if (name == null && email == null) continue;		// Nothing present

			if (name != null && email == null) email = ".";		// No email address

			if (name == null && email != null) name = email;	// Sometimes, email address might be entry

			String canonicalName = null;		// Name from server (or name from source file)

			// The "." placeholder for a missing address skips the directory lookup, so the entry's
			// own name becomes its canonical name.
			if (!".".equals (email)) canonicalName = dum.findUserCanonicalNameFromInternetAddress (email, true);

			if (canonicalName == null) canonicalName = name;

			// The three lists always grow together, so the same index refers to the same attendee
			// in each.
			names.add (canonicalName);
			altNames.add (name);
			emails.add (email);
		}

		return results;
	} // namesToVectors

	/** Returns the name portion of an item: the text before any opening parenthesis,
	* 	with surrounding single quotes removed.
	*/

	private String extractNameFromItem (String item)
	{
		// Usual case: name appears up front

		int index = item.indexOf ('(');
		// Everything from the first opening parenthesis onward is dropped. An entry with no
		// parenthesis keeps its whole text as the name, including an entry that is only an
		// address.
		if (index >= 0) item = item.substring (0, index).trim();

		// Unusual cases

		if (item.startsWith ("'")) item = item.substring (1, item.length()).trim();
		// A single pair of surrounding single quotes is removed: 'Ann Lee' becomes Ann Lee.
		if (item.endsWith ("'")) item = item.substring (0, item.length() - 1).trim();

		if (item.length() == 0) return null;

		return item;
	} // extractNameFromItem

	private String extractEmailFromItem (String item)
	{
		// If no @ sign exists, then no email address is present.  Otherwise,
		// if parentheses bracket it, just pull out that.

		int atIndex = item.indexOf ('@');
		if (atIndex < 0) return null;

		int parenIndex = item.indexOf ('(');

		// When the parenthesis comes before the at sign, the address is taken from inside the
		// parentheses.
		if ((parenIndex >= 0) && (parenIndex < atIndex))
		{
			item = item.substring (parenIndex + 1, item.length()).trim();
			atIndex = item.indexOf ('@');
		}

		parenIndex = item.indexOf (')');

		if ((parenIndex >= 0) && (parenIndex > atIndex))
		{
			item = item.substring (0, parenIndex).trim();
		}

		// Results shorter than 3 characters are not treated as an address.
		if (item.length() < 3) return null;

		return item;
	} // extractEmailFromItem

	/** Adds a message to the $CSTrack item.
	 */

	@SuppressWarnings ("unchecked")
	private void addTrackingMessage (Document doc, String message)
		throws NotesException
	{
		// Domino returns an empty vector for a missing item, so the first message starts a new
		// list.
		Vector v = doc.getItemValue ("$CSTrack");
		v.add (message);
		doc.replaceItemValue ("$CSTrack", v);
	} // addTrackingMessage
} // DominoCalendarManager
