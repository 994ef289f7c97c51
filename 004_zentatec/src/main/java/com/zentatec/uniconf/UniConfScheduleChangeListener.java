package com.zentatec.uniconf;

import com.zentatec.utils.TaskSchedule;

import java.util.logging.Logger;

/**
 * Rebuilds a TaskSchedule from the ten keys under a prefix and hands it to subclasses through
 * scheduleChanged, once changes have settled for five seconds.
 */
public abstract class UniConfScheduleChangeListener extends UniConfKeyCacheAdapter {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfScheduleChangeListener");

  protected TaskSchedule taskSchedule;

  private final String[] requiredKeys;
  private static final int SUNDAY = 0;
  private static final int MONDAY = 1;
  private static final int TUESDAY = 2;
  private static final int WEDNESDAY = 3;
  private static final int THURSDAY = 4;
  private static final int FRIDAY = 5;
  private static final int SATURDAY = 6;
  private static final int HOURLY = 7;
  private static final int EVERY = 8;
  private static final int EVERY_START = 9;

  public UniConfScheduleChangeListener(TaskSchedule taskSchedule, String keyPrefix) {
    haveCalledAllKeysAvailable = true;
    this.taskSchedule = taskSchedule;

    // Slot order must match the SUNDAY..EVERY_START constants, which are used as indexes into this
    // array.
    requiredKeys = new String[10];
    requiredKeys[0] = keyPrefix + "/Sunday";
    requiredKeys[1] = keyPrefix + "/Monday";
    requiredKeys[2] = keyPrefix + "/Tuesday";
    requiredKeys[3] = keyPrefix + "/Wednesday";
    requiredKeys[4] = keyPrefix + "/Thursday";
    requiredKeys[5] = keyPrefix + "/Friday";
    requiredKeys[6] = keyPrefix + "/Saturday";
    requiredKeys[7] = keyPrefix + "/Hourly";
    requiredKeys[8] = keyPrefix + "/Every";
    requiredKeys[9] = keyPrefix + "/EveryStart";
  }

  /** Return a list of the keys that this listener would like to hear about. */
  public String[] getRequiredKeys() {
    return requiredKeys;
  }

  // The time at which the next refresh is due, or Long.MAX_VALUE if none.
  // Each time keyChanged is called, this time is pushed further into the future.
  private volatile long timeOfNextTimeout = Long.MAX_VALUE;

  /** A key that we are interested in has changed. This method may get called several times anywhere between
      very rapidly to once per day -- there are no guarantees etc. We simply want to set the expire timer
      to about 5 seconds in the future so when it actually gets called via a timeout it has all
      of the keys ready for use etc. */
  public void keyChanged(String fullContextKey, String fullContextValue) {
    // Each change pushes the deadline five seconds past now, so a burst of changes leads to one
    // rebuild about five seconds after the last of them.
    timeOfNextTimeout = System.currentTimeMillis() + 5000;
  }

  /** FAIL data from uniconf daemon. Ignore. */
  public void gotFAIL(String fullContextKey) { }

  /** Return the time at which we need a refresh from the scheduler (or Long.MAX_VALUE if none). */
  public long getTimeOfNextTimeout() {
    return timeOfNextTimeout;
  }

  /** Scan for new key values. */
  public synchronized void timeoutOccurred() {
    // No further timeout is wanted until another key changes.
    timeOfNextTimeout = Long.MAX_VALUE; // disable.

    // Changes go into a clone, and taskSchedule is replaced only after every field is set, so the
    // field never refers to a half-built schedule.
    TaskSchedule newSched = (TaskSchedule) taskSchedule.clone();
    // TaskSchedule weekdays are numbered 1 (Sunday) to 7 (Saturday).
    newSched.setWeekdayTime(1, getWeekdayScheduleKey(SUNDAY));
    newSched.setWeekdayTime(2, getWeekdayScheduleKey(MONDAY));
    newSched.setWeekdayTime(3, getWeekdayScheduleKey(TUESDAY));
    newSched.setWeekdayTime(4, getWeekdayScheduleKey(WEDNESDAY));
    newSched.setWeekdayTime(5, getWeekdayScheduleKey(THURSDAY));
    newSched.setWeekdayTime(6, getWeekdayScheduleKey(FRIDAY));
    newSched.setWeekdayTime(7, getWeekdayScheduleKey(SATURDAY));
    // Hourly is a plain integer; a missing or unparseable value gives -1.
    newSched.setHourlyTime(getScheduleKey(HOURLY));
    newSched.setIntervalScheduleSeconds(keyToSeconds(EVERY), keyToSeconds(EVERY_START));

    taskSchedule = newSched; // We have our new schedule.
    // Runs after the assignment, so subclasses read the new schedule from taskSchedule. It runs
    // while this object's lock is held.
    scheduleChanged(); // Kick off subclasses.

  }

  /**
   * Read the key at the given index as a duration and return it in seconds. A trailing s, m or h
   * selects the unit (minutes if none). Returns -1 if the value can't be parsed.
   */
  private int keyToSeconds(int idx) {
    String value = getKeyValue(requiredKeys[idx], "-1");
    try {
      // Without a suffix the number counts minutes. "90s" gives 90, "5" and "5m" give 300, and
      // "2h" gives 7200. A bare suffix such as "h" fails to parse and gives -1.
      int divisor = 60;
      if (value.endsWith("s") || value.endsWith("S")) {
        value = value.substring(0, value.length() - 1);
        divisor = 1;
      }
      if (value.endsWith("m") || value.endsWith("M")) {
        value = value.substring(0, value.length() - 1);
        divisor = 60;
      }
      if (value.endsWith("h") || value.endsWith("H")) {
        value = value.substring(0, value.length() - 1);
        divisor = 3600;
      }
      return Integer.parseInt(value) * divisor;
    }
    catch (Exception e) {
      return -1;
    }
  }

  /** Read the key at the given index as an integer, or -1 if there isn't a valid value. */
  private int getScheduleKey(int idx) {
    String value = getKeyValue(requiredKeys[idx], "-1");
    try {
      return Integer.parseInt(value);
    }
    catch (Exception e) {
      return -1;
    }
  }

  /** Convert from a string like HH:MM to an {hour, minute} pair, or {-1, -1} if invalid. */
  private int[] getWeekdayScheduleKey(int idx) {
    String value = getKeyValue(requiredKeys[idx], "-1:-1");
    int[] hourMinute = new int[2];
    try {
      int i = value.indexOf(":");
      String hour = null;
      String minute = null;
      // A value without a colon is a whole hour: "7" gives {7, 0} and "7:30" gives {7, 30}, while
      // "7:" fails and gives {-1, -1}. Neither part is range-checked here.
      if (i < 0) {
        hour = value;
        minute = "0";
      }
      else {
        hour = value.substring(0, i);
        minute = value.substring(i + 1, value.length());
      }
      hourMinute[0] = Integer.parseInt(hour);
      hourMinute[1] = Integer.parseInt(minute);
    }
    catch (Exception e) {
      hourMinute[0] = -1;
      hourMinute[1] = -1;
    }
    return hourMinute;
  }

  /**
   * Called after the task schedule has changed. The new schedule will be stored
   * in the taskSchedule member, and you can set timers in your class based on the new
   * schedule.
   */
  public abstract void scheduleChanged();

}
