package com.zentatec.domino;

import com.zentatec.utils.TimeZoneUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * DominoAppointmentInfo represents appointment information that is used for Domino calendar entries.
 * <p>
 * DominoAppointmentInfo thinks in terms of "true start date/time" and "true end date/time", instead of
 * start dates/times and durations.
 */

public class DominoAppointmentInfo implements Cloneable, Comparable
{
   private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoAppointmentInfo");

   // Recurrence types
   public static final int RECUR_NONE = 0;
   public static final int RECUR_DAILY = 1;
   public static final int RECUR_WEEKLY  = 2;
   public static final int RECUR_MONTHLY_SAME_DATE = 3; // e.g. monthly on the 5th day
   public static final int RECUR_YEARLY_SAME_DATE = 4; // e.g. yearly on the 5th day of October
   public static final int RECUR_MONTHLY_NTH_DAY = 5; // e.g. monthly on the 2nd Tuesday
   public static final int RECUR_YEARLY_NTH_DAY = 6; // e.g. yearly on the 2nd Tuesday (of (say) October)

   // This should be removed; there are several schemes floating around for this.  Java-style is to use
   // the get/set methods for Calendar, we should just use Calendar constants here.
   // RecurWhichDay
   public static final int FIRST = 0;
   public static final int SECOND = 1;
   public static final int THIRD = 2;
   public static final int FOURTH = 3;
   public static final int LAST = 4;

   // RecurDaysOfWeek
   public static final int SUNDAY = 1;
   public static final int MONDAY = 2;
   public static final int TUESDAY = 4;
   public static final int WEDNESDAY = 8;
   public static final int THURSDAY = 16;
   public static final int FRIDAY = 32;
   public static final int SATURDAY = 64;
   public static final int EVERY_DAY = FRIDAY | THURSDAY | WEDNESDAY | TUESDAY | MONDAY | SUNDAY | SATURDAY;
   public static final int WEEKDAYS = FRIDAY | THURSDAY | WEDNESDAY | TUESDAY | MONDAY;
   public static final int WEEKEND_DAYS = SATURDAY | SUNDAY;

   // BusyPriority values
   public static final int BusyPriority_Busy = 1;
   public static final int BusyPriority_PencilledIn = 2;

   private String title = "";
   private Vector categories = new Vector(); // of Strings
   private String location = "";
   private String description = "";
   private String keywords = "";
   private String meetingChair = "";
   private String requiredAttendees = "";

   private Calendar startDate;
   private Calendar endDate;
   private int alarmMinutes = 0;
   private int recurType = RECUR_NONE;
   /**
    * Zero until one of the setRecurrence methods sets it.
    */
   private int recurInterval; // number of days, weeks, months or years
   private int recurWhichDay; // for the NTH_DAY recurrence types; which nth day of the month, with FIRST, SECOND, etc. values
   private int recurDaysOfWeek;
   private Calendar recurEndDate;
   private int labelEventTypeColors;
   private String borderColor;

   private int busyPriority = BusyPriority_Busy;

   private String sourceFilename = "";
   private byte[] searchKey;

   private Date lastModificationTime;
   
   /**
    * Both Calendars are kept by reference; this class only reads or clones them.
    */
   public DominoAppointmentInfo(Calendar startDate, Calendar endDate)
   {
      this.startDate = startDate;
      this.endDate = endDate;
   }

   /**
    * @return the title
    */
   public String getTitle()
   {
      return title;
   }

   /**
    * @return the categories
    */
   public Vector getCategories()
   {
      return categories;
   }

   /**
    * @return the location
    */
   public String getLocation()
   {
      return location;
   }

   /**
    * @return the description
    */
   public String getDescription()
   {
      return description;
   }

   /**
    * @return the keywords
    */
   public String getKeywords()
   {
      return keywords;
   }

   /**
    * @return the meetingChair
    */
   public String getMeetingChair()
   {
      return meetingChair;
   }

   /**
    * @return the requiredAttendees
    */
   public String getRequiredAttendees()
   {
      return requiredAttendees;
   }

   /**
    * @return the startDate
    */
   public Calendar getStartDate()
   {
      return startDate;
   }

   /**
    * @return the endDate
    */
   public Calendar getEndDate()
   {
      return endDate;
   }

   /**
    * @return the alarmMinutes
    */
   public int getAlarmMinutes()
   {
      return alarmMinutes;
   }

   /**
    * @return the recurType
    */
   public int getRecurrenceType()
   {
      return recurType;
   }

   /**
    * @return the recurInterval
    */
   public int getRecurInterval()
   {
      return recurInterval;
   }

   /**
    * @return the what day
    */
   public int getRecurWhichDay()
   {
      return recurWhichDay;
   }

   /**
    * @return the days of week
    */
   public int getRecurDaysOfWeek()
   {
      return recurDaysOfWeek;
   }

   /**
    * @return the recurEndDate
    */
   public Calendar getRecurEndDate()
   {
      return recurEndDate;
   }

   /**
    * @return the labelEventTypeColors
    */
   public int getLabelEventTypeColors()
   {
      return labelEventTypeColors;
   }

   /**
    * @return the borderColor
    */
   public String getBorderColor()
   {
      return borderColor;
   }

   /**
    * @return the busyPriority
    */
   public int getBusyPriority()
   {
      return busyPriority;
   }

   /**
    * @return the sourceFilename
    */
   public String getSourceFilename()
   {
      return sourceFilename;
   }

   /**
    * @return the searchKey
    */
   public byte[] getSearchKey()
   {
      return searchKey;
   }

   /**
    * @return the lastModificationTime
    */
   public Date getLastModificationTime()
   {
      return lastModificationTime;
   }

   /**
    * @param title the title to set
    */
   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * @param categories the categories to set
    */
   public void setCategories(String categories)
   {
      this.categories = pickApartCategories(categories);
   }

   /**
    * @param categories the categories to set
    */
   public void setCategories(Vector categories)
   {
      // Stored as given and not parsed, unlike the String overload.
      this.categories = categories;
   }

   /**
    * @param location the location to set
    */
   public void setLocation(String location)
   {
      this.location = location;
   }

   /**
    * @param description the description to set
    */
   public void setDescription(String description)
   {
      this.description = description;
   }

   /**
    * @param keywords the keywords to set
    */
   public void setKeywords(String keywords)
   {
      this.keywords = keywords;
   }

   /**
    * @param meetingChair the meetingChair to set
    */
   public void setMeetingChair(String meetingChair)
   {
      this.meetingChair = meetingChair;
   }

   /**
    * @param requiredAttendees the requiredAttendees to set
    */
   public void setRequiredAttendees(String requiredAttendees)
   {
      this.requiredAttendees = requiredAttendees;
   }

   /**
    * @param startDate the startDate to set
    */
   public void setStartDate(Calendar startDate)
   {
      this.startDate = startDate;
   }

   /**
    * @param endDate the endDate to set
    */
   public void setEndDate(Calendar endDate)
   {
      this.endDate = endDate;
   }

   /**
    * @param alarmMinutes the alarmMinutes to set
    */
   public void setAlarmMinutes(int alarmMinutes)
   {
      this.alarmMinutes = alarmMinutes;
   }

   /**
    * @param recurEndDate the recurEndDate to set
    */
   public void setRecurrenceEndDate(Calendar recurEndDate)
   {
      this.recurEndDate = recurEndDate;
   }

   /**
    * @param labelEventTypeColors the labelEventTypeColors to set
    */
   public void setLabelEventTypeColors(int labelEventTypeColors)
   {
      this.labelEventTypeColors = labelEventTypeColors;
   }

   /**
    * @param borderColor the borderColor to set
    */
   public void setBorderColor(String borderColor)
   {
      this.borderColor = borderColor;
   }

   /**
    * @param busyPriority the busyPriority to set
    */
   public void setBusyPriority(int busyPriority)
   {
      this.busyPriority = busyPriority;
   }

   /**
    * @param sourceFilename the sourceFilename to set
    */
   public void setSourceFilename(String sourceFilename)
   {
      this.sourceFilename = sourceFilename;
   }

   /**
    * @param searchKey the searchKey to set
    */
   public void setSearchKey(byte[] searchKey)
   {
      this.searchKey = searchKey;
   }

   /**
    * @param lastModificationTime the lastModificationTime to set
    */
   public void setLastModificationTime(Date lastModificationTime)
   {
      this.lastModificationTime = lastModificationTime;
   }

   /**
    * Other recurrence fields keep their values; generation and descriptions ignore them, but the
    * migration code still includes them.
    */
   public void setRecurrenceNone()
   {
      recurType = RECUR_NONE;
   }

   public void setRecurrenceDaily(int recurIntervalDays)
   {
      recurType = RECUR_DAILY;
      recurInterval = recurIntervalDays;
   }

   public void setRecurrenceWeekly(int recurIntervalWeeks, int daysOfWeek)
   {
      recurType = RECUR_WEEKLY;
      recurInterval = recurIntervalWeeks;
      recurDaysOfWeek = daysOfWeek;
   }

   public void setRecurrenceMonthlySameDate(int recurIntervalMonths)
   {
      recurType = RECUR_MONTHLY_SAME_DATE;
      recurInterval = recurIntervalMonths;
   }

   public void setRecurrenceYearlySameDate(int recurIntervalYears)
   {
      recurType = RECUR_YEARLY_SAME_DATE;
      recurInterval = recurIntervalYears;
   }

   public void setRecurrenceMonthlyNthDay(int recurIntervalMonths, int whichDay, int daysOfWeek)
   {
      recurType = RECUR_MONTHLY_NTH_DAY;
      recurInterval = recurIntervalMonths;
      recurWhichDay = whichDay;
      recurDaysOfWeek = daysOfWeek;
   }

   /**
    * Always repeats every year; the month comes from startDate.
    */
   public void setRecurrenceYearlyNthDay(int whichDay, int daysOfWeek)
   {
      recurType = RECUR_YEARLY_NTH_DAY;
      recurInterval = 1;
      recurWhichDay = whichDay;
      recurDaysOfWeek = daysOfWeek;
   }

   // Modifies an appointment before generating or comparing due appointments
   public void adjustForStriping(int daysSpanned, int stripeNumber)
   {
      switch (recurType)
         {
         case RECUR_DAILY:
            // The start date increases by recurInterval days for a daily occurring appointment
            // so we need to change this so that a subsequent stripe starts either after the last stripe's end
            // time, or just before the current stripe's end date
            recurInterval += daysSpanned - 1;
            break;
         case RECUR_WEEKLY:
            // We generate the stripes of the first occurrence of the appointment and set the Days Of The Week
            // bit for the stripe
            recurInterval += daysSpanned / 7;

            // Needs at least one generated start; an empty first vector makes elementAt(0) throw.
            Vector[] apps = generateAppointments(1);
            Calendar firstDate = (Calendar)apps[0].elementAt(0);
            // firstDate is the very object generateAppointments just cached as the first start, so
            // shifting it by stripeNumber days also moves what getFirstAppointmentStartDateAndTime
            // returns. startDate itself is a separate clone and stays put.
            firstDate.add(Calendar.DATE, stripeNumber);
            // Narrows the weekly pattern to the single weekday this stripe falls on; if startDate
            // is not on that weekday, later generation pre-advances to it.
            recurDaysOfWeek = calendarDayOfWeekToBit(firstDate.get(Calendar.DAY_OF_WEEK));
            
            break;
         }
   }

   private String recurWhichDayToString()
   {
      switch (recurWhichDay)
         {
         case FIRST:
            return "first";
         case SECOND:
            return "second";
         case THIRD:
            return "third";
         case FOURTH:
            return "fourth";
         case LAST:
            return "last";
         default:
            return "?";
         }
   }

   private String recurDaysOfWeekToString()
   {
      if (recurDaysOfWeek == 0)
         {
         return "no day";
         }
      if (recurDaysOfWeek == EVERY_DAY)
         {
         // Weekly wording is plural ("on weekdays"); nth-day wording is singular ("on the last
         // weekday").
         return recurType == RECUR_WEEKLY ? "all days" : "day";
         }
      if (recurDaysOfWeek == WEEKDAYS)
         {
         return recurType == RECUR_WEEKLY ? "weekdays" : "weekday";
         }
      if (recurDaysOfWeek == WEEKEND_DAYS)
         {
         return recurType == RECUR_WEEKLY ? "weekend days" : "weekend day";
         }

      StringBuilder sb = new StringBuilder();
      if ((recurDaysOfWeek & SUNDAY) != 0)
         {
         sb.append(", Sunday");
         }
      if ((recurDaysOfWeek & MONDAY) != 0)
         {
         sb.append(", Monday");
         }
      if ((recurDaysOfWeek & TUESDAY) != 0)
         {
         sb.append(", Tuesday");
         }
      if ((recurDaysOfWeek & WEDNESDAY) != 0)
         {
         sb.append(", Wednesday");
         }
      if ((recurDaysOfWeek & THURSDAY) != 0)
         {
         sb.append(", Thursday");
         }
      if ((recurDaysOfWeek & FRIDAY) != 0)
         {
         sb.append(", Friday");
         }
      if ((recurDaysOfWeek & SATURDAY) != 0)
         {
         sb.append(", Saturday");
         }

      // Drops the leading ", " of the first name; relies on at least one of the seven day bits
      // being set.
      String s = sb.toString().substring(2);

      // With exactly two days, join them with "and" instead of a comma
      int i1 = s.indexOf(',');
      int i2 = s.lastIndexOf(',');
      if (i1 >= 0 && i1 == i2)
         {
         // Example: "Monday, Wednesday" becomes "Monday and Wednesday".
         return s.substring(0, i1) + " and" + s.substring(i1 + 1, s.length());
         }
      return s;
   }

   private String dayOfMonthString()
   {
      int dayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);
      String suffix = "th";
      // 11, 12 and 13 are not listed, so they take "th".
      switch (dayOfMonth)
         {
         case 1:
         case 21:
         case 31:
            suffix = "st";
            break;
         case 2:
         case 22:
            suffix = "nd";
            break;
         case 3:
         case 23:
            suffix = "rd";
            break;
         default:
            break;
         }
      return "" + dayOfMonth + suffix;
   }

   private String monthString()
   {
      switch (startDate.get(Calendar.MONTH))
         {
         case Calendar.FEBRUARY:
            return "February";
         case Calendar.MARCH:
            return "March";
         case Calendar.APRIL:
            return "April";
         case Calendar.MAY:
            return "May";
         case Calendar.JUNE:
            return "June";
         case Calendar.JULY:
            return "July";
         case Calendar.AUGUST:
            return "August";
         case Calendar.SEPTEMBER:
            return "September";
         case Calendar.OCTOBER:
            return "October";
         case Calendar.NOVEMBER:
            return "November";
         case Calendar.DECEMBER:
            return "December";
         // Calendar.JANUARY and any other value fall to the default.
         default:
            return "January";
         }
   }

   private String recurIntervalString()
   {
      switch (recurType)
         {
         case RECUR_DAILY:
            return recurInterval == 1 ? "day" : "" + recurInterval + " days";
         case RECUR_WEEKLY:
            return recurInterval == 1 ? "week" : "" + recurInterval + " weeks";
         case RECUR_MONTHLY_SAME_DATE:
         case RECUR_MONTHLY_NTH_DAY:
            return recurInterval == 1 ? "month" : "" + recurInterval + " months";
         case RECUR_YEARLY_SAME_DATE:
         case RECUR_YEARLY_NTH_DAY:
            return recurInterval == 1 ? "year" : "" + recurInterval + " years";
         default:
            return "";
         }
   }
   
   public String recurrenceExplained()
   {
      String recursEvery = "recurs every " + recurIntervalString();
      String recursUntil = recurEndDate == null ? "" : ", until " + recurEndDate.getTime();
      String recursWhen = "";
      
      switch (recurType)
         {
         // A non-repeating entry drops the interval and end date text.
         case RECUR_NONE:
            recursEvery = "";
            recursWhen = "is non-repeating";
            recursUntil = "";
            break;   
         case RECUR_DAILY:
            recursWhen = "";
            break;
         case RECUR_WEEKLY:
            recursWhen = ", on " + recurDaysOfWeekToString();
            break;
         case RECUR_MONTHLY_SAME_DATE:
            recursWhen = ", on the " + dayOfMonthString();
            break;
         case RECUR_YEARLY_SAME_DATE:
            recursWhen = ", on the " + dayOfMonthString() + " of " + monthString();
            break;
         case RECUR_MONTHLY_NTH_DAY:
            recursWhen = ", on the " + recurWhichDayToString() + " " + recurDaysOfWeekToString();
            break;
         case RECUR_YEARLY_NTH_DAY:
            recursWhen = ", on the " + recurWhichDayToString() + " " + recurDaysOfWeekToString() + " of " + monthString();
            break;
         default:
            break;
         }
      
      return recursEvery + recursWhen + recursUntil;
   }
   
   public String toString()
   {
      String d1 = TimeZoneUtils.toString(startDate);
      String d2 = TimeZoneUtils.toString(endDate);
      
      return "title: '" + title + "' | " +
             "isMeeting: " + isMeeting() + " | " +
             "isAllDayEvent: " + isAllDayEvent() + " | " +
             "categories: '" + categories + "' | " +
             "location: '" + location + "' | " +
             "description: '" + description + "' | " +
             "keywords: '" + keywords + "' | " +
             "meetingChair: '" + meetingChair + "' | " +
             "requiredAttendees: '" + requiredAttendees + "' | " +
             "labelEventTypeColors: " + labelEventTypeColors + " | " +
             "borderColor: " + borderColor + " | " +
             "busyPriority: " + busyPriority + " | " +
             "startDate: " + d1 + " | " +
             "endDate: " + d2 + " | " +
             "alarmMinutes: " + alarmMinutes + " | " +
             "searchKey: " + searchKey + " | " +
             "lastModificationTime: " + lastModificationTime + " | " +
             recurrenceExplained();
   }

   /**
    * Gets a list of concrete dates without recurrence type rules. If recurType is RECUR_NONE, only the
    * startDate and its end date are returned.
    */
   //
   // This method uses the startDate as the base value for all its calculations
   // It returns a two vector vector with start dates in the first vector and end dates in the second vector
   // If there is no recurrence then there will only be the startDate and its end date in the two vectors
   // The end dates will have the same offset from the startDate generated
   //
   public Vector[] generateAppointments(int maximum)
   {
      // A non-repeating entry yields exactly one start/end pair whatever maximum is.
      if (recurType == DominoAppointmentInfo.RECUR_NONE)
         {
         maximum = 1;
         }

      Vector[] results = new Vector[2];
      Vector starts = new Vector();
      Vector ends = new Vector();
      results[0] = starts;
      results[1] = ends;

      // Work on clones so the stored dates never move; each element added below is a further
      // clone, so callers may change them without affecting the walk.
      Calendar currentStart = (Calendar) startDate.clone();
      Calendar currentEnd = (Calendar) endDate.clone();
      int daysSpanned = getDaysSpanned();

      // All day events run from 4:00 on the first day to 20:00 on the last day spanned
      if (isAllDayEvent())
      {
         // Example: a 3-day all-day event starting Monday yields Monday 04:00 to Wednesday 20:00,
         // in startDate's time zone; the stored end time is discarded.
         currentStart.set(Calendar.HOUR_OF_DAY, 4);
         currentStart.set(Calendar.MINUTE, 0);
         currentStart.set(Calendar.SECOND, 0);

         currentEnd = (Calendar)currentStart.clone();
         currentEnd.add(Calendar.DATE, daysSpanned - 1);
         currentEnd.set(Calendar.HOUR_OF_DAY, 20);
         currentEnd.set(Calendar.MINUTE, 0);
         currentEnd.set(Calendar.SECOND, 0);
      }

      long endOffsetMillis = currentEnd.getTimeInMillis() - currentStart.getTimeInMillis();
      int deltaDays = currentEnd.get(Calendar.DAY_OF_MONTH) - currentStart.get(Calendar.DAY_OF_MONTH);
      if (deltaDays < 0)
         {
         deltaDays = 0;
         }

      // Without a recurrence end date, limit the possible appointments to five years into the future.
      Calendar limitDate = recurEndDate;
      // Measured from the current time, not from startDate.
      if (limitDate == null)
         {
         limitDate = Calendar.getInstance();
         limitDate.add(Calendar.YEAR, 5);
         }

      boolean preAdvanceRequired = false;
      switch (recurType)
      {

         case DominoAppointmentInfo.RECUR_WEEKLY:
            // Pre-advance when startDate's own weekday is not selected; the first loop pass then
            // adds nothing and only moves to a selected day.
            if ((recurDaysOfWeek & calendarDayOfWeekToBit(currentStart.get(Calendar.DAY_OF_WEEK))) == 0)
               {
               preAdvanceRequired = true;
               }
            break;
            
         case DominoAppointmentInfo.RECUR_MONTHLY_NTH_DAY:
         case DominoAppointmentInfo.RECUR_YEARLY_NTH_DAY:
            // Pre-advance when startDate is not itself the nth weekday; the first added occurrence
            // is then the nth weekday of startDate's own month, which can fall before startDate.
            if (currentStart.get(Calendar.DAY_OF_MONTH) != getNthDayOfMonth(currentStart))
               {
               preAdvanceRequired = true;
               }
            break;
      }

      while (starts.size() < maximum)
         {
         if (preAdvanceRequired == false)
            {
            starts.add(currentStart.clone());
            ends.add(currentEnd.clone());
            }

         switch (recurType)
            {
            case DominoAppointmentInfo.RECUR_DAILY:
               currentStart.add(Calendar.DATE, recurInterval);
               currentEnd.add(Calendar.DATE, recurInterval);
               break;
               
            case DominoAppointmentInfo.RECUR_WEEKLY:
               // Stepping out of a non-matching start uses one week, so the first occurrence is
               // the next selected weekday rather than one recurInterval later.
               int days = daysToNextWeekdayOccurrence(currentStart.get(Calendar.DAY_OF_WEEK), preAdvanceRequired ? 1 : recurInterval);
               currentStart.add(Calendar.DATE, days);
               currentEnd.add(Calendar.DATE, days);
               break;
               
            case DominoAppointmentInfo.RECUR_MONTHLY_SAME_DATE:
               currentStart.add(Calendar.MONTH, recurInterval);
               currentEnd.add(Calendar.MONTH, recurInterval);
               break;
               
            case DominoAppointmentInfo.RECUR_YEARLY_SAME_DATE:
               currentStart.add(Calendar.YEAR, recurInterval);
               currentEnd.add(Calendar.YEAR, recurInterval);
               break;
               
            case DominoAppointmentInfo.RECUR_MONTHLY_NTH_DAY:
            case DominoAppointmentInfo.RECUR_YEARLY_NTH_DAY:
               if (!preAdvanceRequired)
                  {
                  currentStart.add(recurType == DominoAppointmentInfo.RECUR_MONTHLY_NTH_DAY ? Calendar.MONTH : Calendar.YEAR, recurInterval);
                  }
               // Adding a month can clamp the day (Jan 31 plus one month is Feb 28 or 29), but the
               // day is overwritten here with the nth weekday of the resulting month.
               currentStart.set(Calendar.DAY_OF_MONTH, getNthDayOfMonth(currentStart));

               // The end is rebuilt from the start's new date and time plus the original
               // start-to-end offset.
               currentEnd.setTimeInMillis(currentStart.getTimeInMillis() + endOffsetMillis);
               break;
            }

         preAdvanceRequired = false;
         // Checked after advancing, so the first pass adds startDate even when it lies past the
         // limit, and every later date added is on or before limitDate.
         if (currentStart.after(limitDate))
            {
            break;
            }
         }
      
      // When nothing was generated (maximum below 1, or the limit passed while pre-advancing) the
      // previously cached first start is kept.
      if (starts.size() > 0)
         {
         firstAppointmentStartDateAndTime = (Calendar)starts.firstElement();
         }
      
      return results;
   }
   
   // Set by generateAppointments to the first generated start date/time
   private Calendar firstAppointmentStartDateAndTime;

   public Calendar getFirstAppointmentStartDateAndTime() 
   {
      // Computed once on demand and not refreshed when dates or recurrence change; can still be
      // null if no occurrence falls before the limit.
      if (firstAppointmentStartDateAndTime == null)
         {
         generateAppointments(1);
         }
      
      return firstAppointmentStartDateAndTime;
   }
   
   private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy EEE MMM dd HH:mm:ss");
   private static final boolean CreateAllDayEvents = true;

   /*
    * Returns the first appointment start date/time formatted for display, or an empty string if there is none.
    */
   public String userVisibleFirstAppointmentStartDateAndTime()
   {
      if (getFirstAppointmentStartDateAndTime() == null)
         {
         return "";
         }
      return formatter.format(getFirstAppointmentStartDateAndTime().getTime());
   }

   /*
    * Compares this DominoAppointmentInfo to another DominoAppointmentInfo using their firstAppointmentStartDateAndTime date/times.
    * Using this comparison, this DominoAppointmentInfo is considered less than the other if its firstAppointmentStartDateAndTime
    * is earlier, greater if it is later.
    */
   public int compareChronologically(DominoAppointmentInfo other) 
   {
      Calendar c1 = getFirstAppointmentStartDateAndTime();
      Calendar c2 = other.getFirstAppointmentStartDateAndTime();
      
      if (c1 == null && c2 == null)
         {
         return 0;
         }
      
      // An entry with no first occurrence sorts before one that has one.
      if (c1 == null)
         {
         return -1;
         }
      
      if (c2 == null)
         {
         return 1;
         }
      
      long t1 = c1.getTimeInMillis();
      long t2 = c2.getTimeInMillis();

      if (t1 > t2) return 1;
      if (t1 < t2) return -1;

      return 0;
   }
   
   private int daysToNextWeekdayOccurrence(int calendarDayOfWeek, int weeksInterval)
   {
      int days = 0;
      
      // Walks forward at most one week, testing each following day's bit. With no bit set all 7
      // steps run and the result is 7 * weeksInterval.
      for (int i = 0; i < 7; i++)
         {
         days++;
         
         switch (calendarDayOfWeek)
            {
            case Calendar.SUNDAY:
               // Extra weeks are added only when the walk passes from Sunday to Monday. Example:
               // interval 2 with MONDAY|WEDNESDAY from a Wednesday counts 5 days to Sunday, plus 7
               // gives 12, landing on the Monday of the week after next.
               days += 7 * (weeksInterval - 1);

               if ((recurDaysOfWeek & MONDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.MONDAY;
               break;
               
            case Calendar.MONDAY:
               if ((recurDaysOfWeek & TUESDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.TUESDAY;
               break;
            case Calendar.TUESDAY:
               if ((recurDaysOfWeek & WEDNESDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.WEDNESDAY;
               break;
            case Calendar.WEDNESDAY:
               if ((recurDaysOfWeek & THURSDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.THURSDAY;
               break;
            case Calendar.THURSDAY:
               if ((recurDaysOfWeek & FRIDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.FRIDAY;
               break;
            case Calendar.FRIDAY:
               if ((recurDaysOfWeek & SATURDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.SATURDAY;
               break;
            case Calendar.SATURDAY:
               if ((recurDaysOfWeek & SUNDAY) != 0)
                  {
                  return days;
                  }
               calendarDayOfWeek = Calendar.SUNDAY;
               break;
            }
         }
      
      // TODO
      // Is this correct ? Should this be zero - once around the loop we should get
      // to a day in the current week with the recurDaysOfWeek bit set
      return days;
   }
   
   /**
    * Maps Calendar.DAY_OF_WEEK (SUNDAY 1 to SATURDAY 7) to this class's bits; they differ from
    * Tuesday on, e.g. Calendar.TUESDAY is 3 but the TUESDAY bit is 4. Unknown values fall back to
    * SUNDAY.
    */
   private int calendarDayOfWeekToBit(int calendarDayOfWeek)
   {
      switch (calendarDayOfWeek)
         {
         case Calendar.MONDAY:
            return MONDAY;
         case Calendar.TUESDAY:
            return TUESDAY;
         case Calendar.WEDNESDAY:
            return WEDNESDAY;
         case Calendar.THURSDAY:
            return THURSDAY;
         case Calendar.FRIDAY:
            return FRIDAY;
         case Calendar.SATURDAY:
            return SATURDAY;
         case Calendar.SUNDAY:
         default:
            return SUNDAY;
         }
   }

   /**
    * This method returns the appropriate value for the day of recurrence for a monthly nth day or yearly nth day entry.
    * If recurrence of another type is passed in, the results of the calculation are incorrect.
    *
    * @return the day of recurrence  for the month based on the type of
    * monthly entry selected (i.e., the first Tuesday).
    */
   private int getNthDayOfMonth(Calendar cal)
   {
      Calendar temp = (Calendar)cal.clone();
      // Scans forward from the earliest date the nth occurrence can fall on (1st, 8th, 15th,
      // 22nd), or backward from the month's last day for LAST. Example: in a month starting on a
      // Wednesday, SECOND with the TUESDAY bit scans the 8th to 14th and returns 14.
      int step = 1;
      
      switch (recurWhichDay)
         {
         case DominoAppointmentInfo.FIRST:
            temp.set(Calendar.DAY_OF_MONTH, 1);
            break;
            
         case DominoAppointmentInfo.SECOND:
            temp.set(Calendar.DAY_OF_MONTH, 8);
            break;
            
         case DominoAppointmentInfo.THIRD:
            temp.set(Calendar.DAY_OF_MONTH, 15);
            break;
            
         case DominoAppointmentInfo.FOURTH:
            temp.set(Calendar.DAY_OF_MONTH, 22);
            break;
            
         case DominoAppointmentInfo.LAST:
            int lastDayOfMonth = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
            temp.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
            step = -1;
            break;
         }
      
      // With several day bits set, the first match in scan order wins. An unlisted recurWhichDay
      // leaves the scan starting at cal's own day.
      for (int i = 0; i < 7; i++)
         {
         if ((recurDaysOfWeek & calendarDayOfWeekToBit(temp.get(Calendar.DAY_OF_WEEK))) != 0)
            {
            return temp.get(Calendar.DAY_OF_MONTH);
            }
         
         temp.add(Calendar.DATE, step);
         }
      
      // Reached only when none of the seven scanned days has its bit set, e.g. recurDaysOfWeek 0.
      return 1;
   }
   
   /*
    * This method returns a Vector of things that need to be adjusted in this entry
    */
   public Vector getAdjustList()
   {
      Vector list = new Vector();
      String prefix = "";
      
      // Nth-day entries prefix each weekday digit with the week number, LAST being 5, so second
      // Tuesday gives "2.2". Weekly entries get bare digits, 0 for Sunday to 6 for Saturday;
      // same-date entries get the day of month; other types an empty list.
      if (recurType == RECUR_MONTHLY_NTH_DAY || recurType == RECUR_YEARLY_NTH_DAY)
         {
         switch (recurWhichDay)
            {
            case FIRST:
               prefix = "1.";
               break;
            case SECOND:
               prefix = "2.";
               break;
            case THIRD:
               prefix = "3.";
               break;
            case FOURTH:
               prefix = "4.";
               break;
            case LAST:
               prefix = "5.";
               break;
            }
         }
      
      if (recurType == RECUR_MONTHLY_NTH_DAY || recurType == RECUR_YEARLY_NTH_DAY || recurType == RECUR_WEEKLY)
         {
         if ((recurDaysOfWeek & DominoAppointmentInfo.SUNDAY) != 0)
            {
            list.add(prefix + "0");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.MONDAY) != 0)
            {
            list.add(prefix + "1");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.TUESDAY) != 0)
            {
            list.add(prefix + "2");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.WEDNESDAY) != 0)
            {
            list.add(prefix + "3");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.THURSDAY) != 0)
            {
            list.add(prefix + "4");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.FRIDAY) != 0)
            {
            list.add(prefix + "5");
            }
         
         if ((recurDaysOfWeek & DominoAppointmentInfo.SATURDAY) != 0)
            {
            list.add(prefix + "6");
            }
         }
      
      if (recurType == RECUR_MONTHLY_SAME_DATE || recurType == RECUR_YEARLY_SAME_DATE)
         {
         list.add("" + startDate.get(Calendar.DAY_OF_MONTH));
         }
      
		return list;
   }
   
   /**
    * Computes the amount of time this appointment lasts in milliseconds.
    */
   public long getDurationMillis()
   {
      // Zero when either date is missing, which makes getDaysSpanned 0 as well.
      if (startDate != null && endDate != null)
         {
         long start = startDate.getTimeInMillis();
         long end = endDate.getTimeInMillis();
         
         return end - start;
         }
      else
         {
         return 0;
         }
   }

   /** 
    * @return int The number of days the appointment spans 
    */
   public int getDaysSpanned()
   {
      long durationMillis = getDurationMillis();
      // Rounds up to whole days of 86,400,000 ms: 25 hours gives 2, exactly 24 hours gives 1, zero
      // gives 0. A negative duration truncates toward zero and is not rounded.
      int daysSpanned = (int)(durationMillis / (24L * 60L * 60L * 1000L));
      if ((durationMillis % (24L * 60L * 60L * 1000L)) > 0)
         {
         daysSpanned++;
         }
      return daysSpanned;
   }
   
   public boolean isAllDayEvent()
   {
      // Entries with required attendees are never all-day, whatever their times.
      if (isMeeting())
         {
         return false;
         }
      
      if (startDate == null || endDate == null)
         {
         return false;
         }
      
   	// Strictly more than 24 hours, so an exact midnight-to-midnight day falls through to the check
   	// below; a 25-hour day across a clock change is caught here and a 23-hour one below.
   	if (getDurationMillis() > 24 * 60 * 60 * 1000L)
   		{
   		return true;
   		}
   	
      // Both times must be exactly midnight (HOUR_OF_DAY 0). The end must then be on the very
      // next calendar date.
      if (startDate.get(Calendar.HOUR_OF_DAY) == 0 && startDate.get(Calendar.MINUTE) == 0 && startDate.get(Calendar.SECOND) == 0
            && endDate.get(Calendar.HOUR_OF_DAY) == 0 && endDate.get(Calendar.MINUTE) == 0 && endDate.get(Calendar.SECOND) == 0)
         {
  			Calendar temp = (Calendar)startDate.clone();
  			temp.add(Calendar.DATE, 1);
			if (temp.get(Calendar.YEAR) == endDate.get(Calendar.YEAR) && temp.get(Calendar.MONTH) == endDate.get(Calendar.MONTH)
					&& temp.get(Calendar.DATE) == endDate.get(Calendar.DATE))
   			{
   			return true;
   			}
         else
            {
            return false;
            }
         }
   	return false;
   }
   
   public boolean isMeeting()
   {
      return requiredAttendees != null && requiredAttendees.length() != 0;
   }
   
   /**
    * @return the categories as a Vector of Strings.  This includes the names of those categories, and
    * those categories implied by the labelEventTypeColors value.
    */
   public Vector getCategoriesVector()
   {
      Vector results = new Vector();
      
      if (categories != null)
         {
         results.addAll(categories);
         }
      
      String labelKeyword = keywordFromLabelEventTypeColors();
      
      // Vector.contains uses equals, so the label is skipped only on an exact, case-sensitive
      // match.
      if (labelKeyword != null && !results.contains(labelKeyword))
         {
         results.add(labelKeyword);
         }
      
      // A single category is shown in full (H becomes Holiday); several are shortened (Holiday and
      // Travel become H and T). Example: category Travel plus label 4 gives Travel and Vacation,
      // returned as T and V.
      if (results.size() == 1)
         {
         results = expandAbbreviations(results);
         }
      else
         {
         results = collapseAbbreviations(results);
         }
      
      return results;
   }
   
   private Vector pickApartCategories(String categories)
   {
      Vector results = new Vector();
      if (categories == null)
         return results;
      
      // StringTokenizer skips empty pieces between adjacent commas, and a piece that trims to
      // nothing has no words and is dropped.
      StringTokenizer st = new StringTokenizer(categories, ",");
      while (st.hasMoreTokens())
         {
         String item = st.nextToken().trim();
         String[] words = pickApartWords(item);

         if (words.length == 0)
            {
            // Do nothing
            continue;
            }

         // A single word is kept exactly as written, even an abbreviation in other case.
         if (words.length == 1)
            {
            results.add(words[0]);
            }
         else
            {
            boolean allKeywords = true;
            for (int i = 0; i < words.length; i++)
               {
               String word = words[i];
               // Each word is replaced by the table's own spelling; a failed first lookup leaves
               // null until the second assigns. Example: "h travel" gives H and Travel, while
               // "Team Meeting" fails and is kept whole.
               if ((words[i] = lookup(catAbbrev, word)) != null)
                  continue;
               if ((words[i] = lookup(catFull, word)) != null)
                  continue;
               allKeywords = false;
               break;
               }
            if (!allKeywords)
               {
               results.add(item);
               }
            else
               {
               for (int i = 0; i < words.length; i++)
                  {
                  results.add(words[i]);
                  }
               }
            }
         }
      
      return results;
      
   }
   
   private String[] pickApartWords(String item)
   {
      StringTokenizer st = new StringTokenizer(item, " ");
      String[] split = new String[st.countTokens()];
      int index = 0;
      while (st.hasMoreTokens())
         {
         split[index++] = st.nextToken();
         }
      return split;
   }
   
   /**
    * Parallel tables: each abbreviation pairs with the full name at the same index. "Phone Calls"
    * contains a space, so pickApartCategories never matches it word by word.
    */
   private static final String[] catAbbrev = { "H", "V", "P", "C", "PC", "T" };
   private static final String[] catFull   = { "Holiday", "Vacation", "Projects", "Clients", "Phone Calls", "Travel" };
   
   private String lookup(String[] table, String value)
   {
      int index = indexOf(table, value);
      if (index < 0)
         return null;
      return table[index];
   }
   
   private int indexOf(String[] table, String value)
   {
      for (int i = 0; i < table.length; i++)
         {
         // Case-insensitive; a null value matches nothing and gives -1.
         if (table[i].equalsIgnoreCase(value))
            {
            return i;
            }
         }
      return -1;
   }
   
   private Vector expandAbbreviations(Vector in)
   {
      Vector out = new Vector();
      for (int i = 0; i < in.size(); i++)
         {
         int index = indexOf(catAbbrev, (String)in.elementAt(i));
         if (index < 0)
            {
            out.add((String)in.elementAt(i));
            }
         else
            {
            out.add(catFull[index]);
            }
         }
      return out;
   }

   private Vector collapseAbbreviations(Vector in)
   {
      Vector out = new Vector();
      for (int i = 0; i < in.size(); i++)
         {
         int index = indexOf(catFull, (String)in.elementAt(i));
         if (index < 0)
            {
            out.add((String)in.elementAt(i));
            }
         else
            {
            out.add(catAbbrev[index]);
            }
         }
      return out;
   }

   private String keywordFromLabelEventTypeColors()
   {
      switch (labelEventTypeColors)
         {
         case 0:
            return null;
         case 1:
            return "Important";
         case 2:
            return "Business";
         case 3:
            return "Personal";
         case 4:
            return "Vacation";
         case 5:
            return "Must Attend";
         case 6:
            return "Travel Required";
         case 7:
            return "Needs Preparation";
         case 8:
            return "Birthday";
         case 9:
            return "Anniversary"; 
         case 10:
            return "Phone Call";
         default:
            return null;
         }
   }
   
   /**
    * @return a clone of this object
    */
   public Object clone()
   {
      try
         {
         // Object.clone copies fields shallowly: the clone shares the same Calendar, Vector and
         // byte array objects and keeps the cached migration code and first start.
         return super.clone();
         }
      catch (CloneNotSupportedException e)
         {
         throw new InternalError(); // This shouldn't happen, since we are Cloneable
         }
   }
   
   /**
    * Two entries are equal when their migration codes are equal.
    */
   public boolean equals(Object obj)
   {
      // Equality rests only on the migration code text, so entries are equal when those hash
      // strings match.
      if (obj instanceof DominoAppointmentInfo == false)
      {
   	   return false;
      }
      
      DominoAppointmentInfo other = (DominoAppointmentInfo)obj;

      return this.getMigrationCode().equals(other.getMigrationCode());
   }

   public int hashCode()
   {
      return getMigrationCode().hashCode();
   }

   private String migrationCode;

   /**
    * Builds (once) a string from the entry's fields and returns its hash code as a string.
    */
   public String getMigrationCode()
   {
   	if (migrationCode == null)
		{
		// Built on the first call only and then kept, so setters called later do not change the
		// code, and clone() copies the cached string as well. Calendar.toString() of both dates,
		// with all their fields, is part of the text.
		migrationCode = "" + title + categories + location + description + keywords + meetingChair + requiredAttendees + startDate + endDate + alarmMinutes + recurType 
                        + recurInterval + recurWhichDay + recurDaysOfWeek + recurEndDate + labelEventTypeColors + borderColor + busyPriority + "";
		}

   	// Only the decimal text of the String hash is returned, so equals and compareTo treat two
   	// entries whose fields differ but whose 32-bit hashes match as the same.
   	return "" + migrationCode.hashCode();
   }

   /**
    * Compare two DominoAppointmentInfo entries by their MigrationCode values.
    */
   public int compareTo(Object obj)
   {
   	if (obj == null)
   	{
   		// Comparable requires a NullPointerException for null; any other type fails with
   		// ClassCastException on the cast.
   		throw new NullPointerException();
   	}
      DominoAppointmentInfo other = (DominoAppointmentInfo)obj;
      // Orders by the decimal text of the hash, not its numeric value; for example "-7" sorts
      // before "12", and "12" before "9".
      return getMigrationCode().compareTo(other.getMigrationCode());
   }   

}
