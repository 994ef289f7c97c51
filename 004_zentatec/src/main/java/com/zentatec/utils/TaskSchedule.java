package com.zentatec.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Support for scheduling to execute tasks at 
 * specified times during the week or at regular intervals.
 * Times are set with setWeekdayTime, setHourlyTime and setIntervalSchedule.<p>
 * Example:
 * <code>
 *   setWeekdayTime(Calendar.MONDAY, 9, 30);
 *   setWeekdayTime(Calendar.WEDNESDAY, 9, 15);
 * </code>
 * set the schedule to repeat every Monday and Wednesday at the
 * specified times (24 hour day format).
 */
public class TaskSchedule implements Cloneable {
    private static Logger logger = Logger.getLogger("com.zentatec.utils.TaskSchedule");

    private String scheduleName;
    // Weekday run times in minutes since start of day (0 - 60*24-1).
    // The value (-1) means the task should not be run on this weekday.
    private int weekdayTimes[] = new int[7];

    /**
     * -1 disables each schedule. The valid ranges are 0-59 for hourlyMinute and 1-86400 for
     * intervalSeconds.
     */
    private int hourlyMinute = -1;
    private int intervalSeconds = -1;
    // start time in seconds after midnight (16h16m0s == "58560")
    private int startSecondsAfterMidnight;

    /**
     * Every weekday starts at -1, so a new schedule has no run time until a setter is called.
     */
    public TaskSchedule(String scheduleName) {
        this.scheduleName = scheduleName;
        for (int i = 0; i < weekdayTimes.length; i++) {
            weekdayTimes[i] = -1;
        }
    }

    public Object clone() {
        try {
            TaskSchedule copy = (TaskSchedule) super.clone();
            copy.weekdayTimes = weekdayTimes.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Two schedules are equal only if the names match (both null counts as a match) and every time
     * field matches.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TaskSchedule)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        TaskSchedule that = (TaskSchedule) obj;
        if (this.scheduleName == null && that.scheduleName != null) {
            return false;
        }
        if (this.scheduleName != null && that.scheduleName == null) {
            return false;
        }
        if (this.scheduleName != null && !this.scheduleName.equals(that.scheduleName)) {
            return false;
        }
        for (int i = 0; i < this.weekdayTimes.length; i++) {
            if (this.weekdayTimes[i] != that.weekdayTimes[i]) return false;
        }
        if (this.hourlyMinute != that.hourlyMinute) {
            return false;
        }
        if (this.intervalSeconds != that.intervalSeconds) {
            return false;
        }
        if (this.startSecondsAfterMidnight != that.startSecondsAfterMidnight) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int h = scheduleName == null ? 0 : scheduleName.hashCode();
        h = 31 * h + Arrays.hashCode(weekdayTimes);
        h = 31 * h + hourlyMinute;
        h = 31 * h + intervalSeconds;
        h = 31 * h + startSecondsAfterMidnight;
        return h;
    }

    public String getName() {
        return scheduleName;
    }

    public boolean hasScheduledTime() {
        // The schedule counts as set if any of the three kinds holds a usable value.
        if (hourlyMinute >= 0 || isValidIntervalSeconds(intervalSeconds)) {
            return true;
        }
        for (int i = 0; i < weekdayTimes.length; i++) {
            if (weekdayTimes[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    public void setWeekdayTime(int weekday, int hour, int minute) {
        // An out-of-range hour or minute clears that weekday instead of throwing. For example,
        // (MONDAY, 9, 30) stores 570.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            cancelWeekdayTime(weekday);
        } else {
            weekdayTimes[weekdayIndex(weekday)] = hour * 60 + minute;
        }
    }

    /**
     * hourMinute must have at least two entries, hour first and then minute.
     */
    public void setWeekdayTime(int weekday, int[] hourMinute) {
        setWeekdayTime(weekday, hourMinute[0], hourMinute[1]);
    }

    public void setEveryWeekdayTime(int hour, int minute) {
        setWeekdayTime(Calendar.MONDAY, hour, minute);
        setWeekdayTime(Calendar.TUESDAY, hour, minute);
        setWeekdayTime(Calendar.WEDNESDAY, hour, minute);
        setWeekdayTime(Calendar.THURSDAY, hour, minute);
        setWeekdayTime(Calendar.FRIDAY, hour, minute);
        setWeekdayTime(Calendar.SATURDAY, hour, minute);
        setWeekdayTime(Calendar.SUNDAY, hour, minute);
    }

    public void cancelWeekdayTime(int weekday) {
        weekdayTimes[weekdayIndex(weekday)] = -1;
    }

    /**
     * An out-of-range minute clears the hourly schedule.
     */
    public void setHourlyTime(int minute) {
        if (minute < 0 || minute > 59) {
            cancelHourlyTime();
        } else {
            hourlyMinute = minute;
        }
    }

    public void cancelHourlyTime() {
        hourlyMinute = -1;
    }

    /*
     * @param intervalMinutes delta amount of time between run times, in minutes.
     * @param startSecondsAfterMidnight start offset amount of time in minutes after the start of day (midnight).
     * @see #setIntervalScheduleSeconds
     */
    public void setIntervalSchedule( int intervalMinutes, int startSecondsAfterMidnight ) {
        // Both arguments are multiplied by 60. For example, (15, 90) becomes a 900 s interval
        // starting at 5400 s, which is 01:30.
        setIntervalScheduleSeconds( intervalMinutes * 60, startSecondsAfterMidnight * 60 );
    }

    /**
     * The interval schedule is set relative to midnight on each successive day.
     * By changing the <code>startSecondsAfterMidnight</code> value, you can
     * offset the times when these events will occur.  Run times are set by adding
     * <code>intervalSeconds</code> to the base offset time, midnight plus <code>startSecondsAfterMidnight</code>.
     * If the next run time is not before the end of the day, then the time is set to
     * the start + <code>startSecondsAfterMidnight</code> on the next day.</p>
     * <p>
     * If <code>intervalSeconds</code> is not between 1 and 24*60*60, then the schedule
     * is cleared (see cancelIntervalSchedule).
     * </p>
     *
     * @param intervalSeconds run times that occur every (this many) seconds.
     * @param startSecondsAfterMidnight start offset amount of time in SEC on the start of the day (midnight).
     */
    public void setIntervalScheduleSeconds( int intervalSeconds, int startSecondsAfterMidnight ) {
        if (isValidIntervalSeconds( intervalSeconds )) {
            this.intervalSeconds = intervalSeconds;
            // An out-of-range start falls back to midnight rather than cancelling. Only a bad
            // interval cancels.
            if (startSecondsAfterMidnight < 0 || startSecondsAfterMidnight >= (24*60*60)) {
                this.startSecondsAfterMidnight = 0;
            }
            else {
                this.startSecondsAfterMidnight = startSecondsAfterMidnight;
            }
        }
        else {
            cancelIntervalSchedule();
        }
    }

    /**
     * Clears any method set by setIntervalSchedule.
     */
    public void cancelIntervalSchedule() {
        this.intervalSeconds = -1;
        this.startSecondsAfterMidnight = 0;
    }

    private boolean isValidIntervalSeconds( int seconds ) {
        // 86400 is one day. With that interval, each day's only run is at the start offset.
        return seconds >= 1 && seconds <= 24*60*60 ? true : false;
    }

    public Calendar nextRunTime( Calendar givenTime) {
        Calendar c1, c2, c3;
        Calendar nextRunTime;
        boolean foundARunTime = false;

        c1 = nextWeekdayRunTime( givenTime );
        c2 = nextHourlyRunTime( givenTime );
        c3 = nextIntervalRunTime( givenTime );

        // Choose the runTime closest in time.
        nextRunTime = (Calendar) givenTime.clone();
        // Sentinel 100 years ahead. If no candidate beats it, this far-future time is returned,
        // never null.
        nextRunTime.add(Calendar.YEAR, 100);

        // Because before() is strict, a tie keeps the first candidate checked (weekday, then
        // hourly, then interval). The resulting time is the same either way.
        if (c1 != null && c1.before(nextRunTime)) {
            nextRunTime = c1;
            foundARunTime = true;
        }
        if (c2 != null && c2.before(nextRunTime)) {
            nextRunTime = c2;
            foundARunTime = true;
        }
        if (c3 != null && c3.before(nextRunTime)) {
            nextRunTime = c3;
            foundARunTime = true;
        }

        // If there was a schedule and we did not find it, print the error text so it shows up in log.
        if (!foundARunTime && this.hasScheduledTime()) {
            logger.severe("" + (new Date()) + " ERROR: TaskSchedule did not find a run time! " + this);    
            logger.severe("" + (new Date()) + " ERROR: c1: " + c1);
            logger.severe("" + (new Date()) + " ERROR: c2: " + c2);
            logger.severe("" + (new Date()) + " ERROR: c3: " + c3);
        }
        
        return nextRunTime;
    }

    public Calendar nextRunTime() {
        return nextRunTime(Calendar.getInstance());
    }

    private Calendar nextWeekdayRunTime( Calendar givenTime) {
        Calendar nextRunTime;
        int givenDayOfWeek;
        int givenMinuteInDay;
        int weekday;
        int i;

        nextRunTime = (Calendar) givenTime.clone();
        // Weekday times have minute precision, so seconds and milliseconds are zeroed.
        nextRunTime.set(Calendar.SECOND, 0);
        nextRunTime.set(Calendar.MILLISECOND, 0);

        givenDayOfWeek = weekdayIndex( givenTime.get(Calendar.DAY_OF_WEEK) );
        givenMinuteInDay = (givenTime.get(Calendar.HOUR_OF_DAY) * 60) + givenTime.get(Calendar.MINUTE);

        // Using >= means a time equal to the current minute is still taken today. For example,
        // 09:30:45 with 570 gives 09:30:00 today.
        if (weekdayTimes[givenDayOfWeek] >= 0 && weekdayTimes[givenDayOfWeek] >= givenMinuteInDay) {
            nextRunTime.set(Calendar.HOUR_OF_DAY, weekdayTimes[givenDayOfWeek] / 60);
            nextRunTime.set(Calendar.MINUTE, weekdayTimes[givenDayOfWeek] % 60);
            return nextRunTime;
        }

        // start tomorrow, and run through the days until we've
        // looked at all of them...
        for (i=0; i<7; i++) {
            // Checks tomorrow through the same weekday next week. If only today is set and its
            // time has passed, the result is seven days later. Returns null only when all seven
            // slots are -1.
            nextRunTime.add(Calendar.DATE, 1);
            weekday = weekdayIndex( nextRunTime.get(Calendar.DAY_OF_WEEK) );
            if (weekdayTimes[weekday] >= 0) {
                nextRunTime.set(Calendar.HOUR_OF_DAY, weekdayTimes[weekday] / 60);
                nextRunTime.set(Calendar.MINUTE, weekdayTimes[weekday] % 60);
                return nextRunTime;
            }
        }

        // oops, there is no schedule...
        return null;
    }

    private Calendar nextHourlyRunTime( Calendar givenTime) {
        Calendar nextRunTime;
        int givenMinute;

        if (hourlyMinute < 0) {
            return null;
        }

        nextRunTime = (Calendar) givenTime.clone();
        nextRunTime.set(Calendar.SECOND, 0);
        nextRunTime.set(Calendar.MILLISECOND, 0);

        givenMinute = givenTime.get(Calendar.MINUTE);
        nextRunTime.set(Calendar.MINUTE, hourlyMinute);
        // An equal minute keeps the current hour. add() rolls past 23:00 into the next day.
        if (givenMinute > hourlyMinute) {
            nextRunTime.add(Calendar.HOUR_OF_DAY, 1);
        }

        return nextRunTime;
    }

    /**
     *
     * @param givenTime the time to search forward from.
     */
    private Calendar nextIntervalRunTime( Calendar givenTime) {
        Calendar nextRunTime;
        int secondInDay;
        int givenSecondInDay;

        if (!isValidIntervalSeconds( intervalSeconds )) {
            return null;
        }

        nextRunTime = (Calendar) givenTime.clone();
        nextRunTime.set(Calendar.MILLISECOND, 0);

        givenSecondInDay =
            (
                ( givenTime.get(Calendar.HOUR_OF_DAY) * 60 * 60 ) +
                ( givenTime.get(Calendar.MINUTE) * 60 ) +
                ( givenTime.get(Calendar.SECOND) )
            );

        // Candidates are start, start+interval and so on below 86400, and one must be strictly
        // later than now. For example, start 3600 and interval 1800 at 10:00:00 (36000) gives
        // 37800, which is 10:30:00.
        for (secondInDay = startSecondsAfterMidnight; secondInDay < (24*60*60); secondInDay += intervalSeconds) {
            if (secondInDay > givenSecondInDay) {
                setCalendarToTheSecond( nextRunTime, secondInDay );
                return nextRunTime;
            }
        }
        // Nope, nothing left today.  Set the schedule for
        // the earliest possible time tomorrow.
        setCalendarToTheSecond( nextRunTime, startSecondsAfterMidnight );
        // The sequence restarts from the offset each day instead of carrying past midnight. For
        // example, start 0 with interval 25200 runs at 00:00, 07:00, 14:00, 21:00, then 00:00 the
        // next day.
        nextRunTime.add(Calendar.DAY_OF_MONTH, 1);

        return nextRunTime;
    }

    private void setCalendarToTheSecond( Calendar cal, int secondInDay ) {
        int hourOfDay;
        int minuteInHour;
        int secondInMinute;

        // Splits seconds into hours, minutes and seconds. For example, 37800 gives 10, 30, 0.
        // Input below 86400 keeps the hour within 0-23.
        hourOfDay = ( secondInDay / (60*60) );
        secondInDay -= (hourOfDay * 60 * 60);
        minuteInHour = ( secondInDay / 60 );
        secondInDay -= (minuteInHour * 60);
        secondInMinute = ( secondInDay );
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minuteInHour);
        cal.set(Calendar.SECOND, secondInMinute);
    }

    private int weekdayIndex(int weekday) {
        switch (weekday) {
            // Maps Calendar SUNDAY through SATURDAY to 0-6. Any other value falls to 0, the Sunday
            // slot.
            case Calendar.SUNDAY : return 0;
            case Calendar.MONDAY : return 1;
            case Calendar.TUESDAY : return 2;
            case Calendar.WEDNESDAY : return 3;
            case Calendar.THURSDAY : return 4;
            case Calendar.FRIDAY : return 5;
            case Calendar.SATURDAY : return 6;
        }
        return 0;
    }

    /**
     * Day letters follow weekdayTimes order from Sunday, so S and T each appear twice.
     */
    public String toString() {
        return ""
            + scheduleName + ":"
            + "S:" + weekdayTimes[0] + ":"
            + "M:" + weekdayTimes[1] + ":"
            + "T:" + weekdayTimes[2] + ":"
            + "W:" + weekdayTimes[3] + ":"
            + "T:" + weekdayTimes[4] + ":"
            + "F:" + weekdayTimes[5] + ":"
            + "S:" + weekdayTimes[6] + ":"
            + "Hourly:" + hourlyMinute + ":"
            + "Int:" + intervalSeconds + "sec"
            + ":"
            + "Start:" + startSecondsAfterMidnight + "sec" + ""
        ;
    }

}
