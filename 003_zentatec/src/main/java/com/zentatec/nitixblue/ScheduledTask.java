/*
 * Runs one job on a schedule, either an external program given as an argument array or, when no
 * arguments are given, the runJavaTask hook, and reports its last and next run. A caller polls
 * checkTask, which starts a daemon thread running run() once the next run time is reached or
 * runASAP was set, then advances nextRunTime. run() records the result and completion time,
 * recomputes the next time and calls the failure handler when the run failed. computeNextRunTime
 * is shared by the constructor, the schedule-change callback, checkTask and run, and falls back to
 * a saved copy of the schedule when the live one has no scheduled time. printTaskStatus builds
 * localized status lines from this state plus the optional last-run date and status files.
 */
package com.zentatec.nitixblue;

import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfScheduleChangeListener;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.TaskSchedule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

// Represents a 'task' that is run periodically

public class ScheduledTask extends UniConfScheduleChangeListener implements Runnable {
  private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.ScheduledTask");

  /**
   * Command line passed to Runtime.exec; when null, run() calls runJavaTask instead.
   */
  private String[] programArgs;
  private TaskSchedule originalSchedule;   // If task has no scheduled time, the original schedule is reverted to.
  /**
   * Holds one of the three constants below; printTaskStatus checks it before printing anything.
   */
  private int includeInStatusReport;
  private boolean stdout;                       // capture stdout
  private boolean stderr;                       // capture stderr
  private String logPrefix;                     // log capured prefix with this
  /**
   * Written by computeNextRunTime and returned by checkTask; checkTask copies it into
   * currentRunTime just before starting a run.
   */
  private Calendar nextRunTime;
  private Calendar currentRunTime;   // the scheduled time which will run.
  /**
   * Set when checkTask starts a worker thread and printed as the running-since time while that
   * thread is alive.
   */
  private Date startTime;
  /**
   * Set at the end of run(); stays null until a run finishes in this process, and until then the
   * status report uses lastRunDate.
   */
  private Date lastRunCompleted;
  /**
   * Starts true in the constructor, is written by run(), and printTaskStatus may overwrite it from
   * the status file.
   */
  private boolean lastRunSuccess;
  private Runnable failureHandler;
  /**
   * Worker thread of the current or most recent run; isTaskRunning checks whether it is still
   * alive.
   */
  private Thread thread;
  /**
   * Raw first line of the last-run date file, read once at construction and shown until a run
   * completes in this process.
   */
  private String lastRunDate;
  private String m_lastRunDateFile = null; // Use a file to store the last run date.
  private String m_lastRunStatusFile = null; // Use a file to store the last run status.

  // values for includeInStatusReport
  public static final int NeverIncludeInStatusReport = 0;
  public static final int AlwaysIncludeInStatusReport = 1;
  public static final int IncludeInStatusReportOnlyIfError = 2;

  // If false, do not run the task.
  private boolean enabled = true;

  // message bundle to print when reporting task status
  private static final String DefaultResourceBundle = "com.zentatec.nitixblue.msgs";
  private String resourceBundle = DefaultResourceBundle;

  // if set, run the task at the next checkTask() cycle.
  private boolean runASAP;

  // CONSTRUCTORS

  public ScheduledTask(TaskSchedule taskSchedule,
                       boolean revertToOriginalSchedule,
                       String lastRunDateFile,
                       int includeInStatusReport,
                       String keyPrefix,
                       String[] programArgs,
                       Runnable failureHandler) {
    // taskSchedule, used throughout this class, is the field the parent class keeps for this
    // schedule.
    super(taskSchedule,keyPrefix);
    // The schedule name is the default log prefix; captureAndLog can replace it later.
    setLogPrefix(taskSchedule.getName());
    this.programArgs = programArgs;
    this.includeInStatusReport = includeInStatusReport;
    this.failureHandler = failureHandler;
    if (revertToOriginalSchedule) {
        // Saved as a clone so computeNextRunTime can restore it once the live schedule has no
        // scheduled time.
        originalSchedule = (TaskSchedule)taskSchedule.clone();
    }
    lastRunSuccess = true;
    m_lastRunDateFile = lastRunDateFile;
    // currentRunTime is still null here, so the first computation is not pushed past a current
    // run.
    computeNextRunTime(true);
    if (null != lastRunDateFile)
    {
      logger.info(logPrefix + "LastRunDateFile: " + lastRunDateFile);
      lastRunDate = FileUtils.readSingleLineFromFile(new File(lastRunDateFile), null);
    }
  } // end public constructor

    public ScheduledTask(TaskSchedule taskSchedule,
                       boolean revertToOriginalSchedule,
                       String lastRunDateFile,
                       int includeInStatusReport,
                       String keyPrefix,
                       String[] programArgs,
                       Runnable failureHandler, String resourceBundle) {
    this(taskSchedule, revertToOriginalSchedule, lastRunDateFile, includeInStatusReport, keyPrefix, programArgs, failureHandler);
    // A null bundle name keeps the default bundle.
    if (null != resourceBundle) {
      this.resourceBundle = resourceBundle;
    }
  } // end public constructor

  public void setLastRunStatusFile(String fileName)
  {
    m_lastRunStatusFile = fileName;
    if (null != fileName)
    {
      logger.info(logPrefix + "LastRunStatusFile: " + fileName);
    }
  }

  public String getLogPrefix() {
      return logPrefix;
  }


  /**
   * Runs started afterwards use these settings, because run() reads them when it launches the
   * process.
   */
  public void captureAndLog(boolean stdout, boolean stderr, String logPrefix) {
      this.stdout = stdout;
      this.stderr = stderr;
      setLogPrefix(logPrefix);
  }


  // if logPrefix is null, or '' or ' ', logPrefix is set to ''.
  // if it ends in ': ', that is kept.
  // If it ends in ':', a ' ' is added.
  // otherwise, a ': ' is added.
  public void setLogPrefix(String logPrefix) {
      // Examples: null gives "", "Backup" gives "Backup: ", "Backup:" gives "Backup: ", and
      // "Backup: " is kept as it is.
      if (logPrefix == null || logPrefix.length() == 0 || " ".equals(logPrefix)) {
          this.logPrefix = "";
      } else if (logPrefix.endsWith(": ")) {
          this.logPrefix = logPrefix;
      } else if (logPrefix.endsWith(":")) {
          this.logPrefix = logPrefix + ' ';
      } else {
          this.logPrefix = logPrefix + ": ";
      }
  }

  public void setEnabled(boolean enabled) {
      this.enabled = enabled;
  }
  
  public boolean isEnabled()
  {
      return enabled;
  }

  /**
   * checkTask picks this up on its next call if the task is enabled and no run is in progress, and
   * clears it when it starts the run.
   */
  public void runASAP() {
      runASAP = true;
  }

  public void clearASAP() {
      runASAP = false;
  }

  @Override
  public void scheduleChanged() {
      // Recomputes the next run time and logs it whenever the listener is told the schedule
      // changed.
      computeNextRunTime(true);
  }


  /**
   * Returns null for a disabled task; otherwise returns nextRunTime after any start and any safety
   * recompute.
   */
  public Calendar checkTask() {
      if (!enabled) {
          return null;
      }
      if (!isTaskRunning()) {
          // A finished worker is dropped here, so a new one can be created below.
          thread = null;
          Calendar now = Calendar.getInstance();
          // !now.before(nextRunTime) also starts the run when now equals nextRunTime exactly.
          if (runASAP || (!now.before(nextRunTime))) {
              logger.info(logPrefix + taskSchedule.getName() + ": Start time reached" + (runASAP ? " (running ASAP)." : "."));
              runASAP = false;
              thread = new Thread(this, taskSchedule.getName());
              thread.setDaemon(true);
              // currentRunTime must be set before computeNextRunTime so that the new time is
              // pushed past this run's slot and does not return the same slot again.
              currentRunTime = nextRunTime;
              startTime = new Date();
              computeNextRunTime(false);

              // The thread starts only after startTime and nextRunTime are updated, so a status
              // report during the run sees the new values.
              thread.start();

          }
      } // end if new task

      // do some sanity checks.
      // if the next run time is more than 8 days from now, something is wrong
      // if the next run time was more than 1 minute ago:
      //    next run time must be wrong so recompute
      //    if there is no scheduled run time, perhaps the schedule has changed.
      long now = System.currentTimeMillis();
      long next = nextRunTime.getTime().getTime();
      // For example, a next run 9 days away gives 777600 seconds, above the 691200 seconds of 8
      // days, so the safety check fires.
      long intervalSeconds = (next - now) / 1000;
      boolean doSafetyCheck = false;
      if (intervalSeconds > (8 * 24 * 60 * 60)) { // 8 days is too far
          doSafetyCheck = true;
      }
      // A past time is only corrected when the schedule has a time and no run is in progress; a
      // time 90 seconds ago gives -90, below -60.
      if ((intervalSeconds < -60) && taskSchedule.hasScheduledTime() && !isTaskRunning()) { // 1 minute ago is too long for taskSchedule runs
          doSafetyCheck = true;
      }
      if (doSafetyCheck) {
          // The two branches differ only in the log message; both recompute.
          if (!taskSchedule.hasScheduledTime()) {
              logger.info(logPrefix + taskSchedule.getName() + ": SAFETY CHECK: No scheduled run time. {" + taskSchedule + "}");
          } else {
              logger.info(logPrefix + taskSchedule.getName() + ": SAFETY CHECK: Recomputing next run time. {" + taskSchedule + "}");
          }
          computeNextRunTime(true);
      }
      return nextRunTime;
  }

  private boolean isTaskRunning() {
      return thread != null && thread.isAlive();
  }

  // runs in a separate thread.
  public void run() {

      // Result of this run. Any failure below clears it, and it is stored when the run ends.
      boolean runSuccess = true;

      logger.info(logPrefix + taskSchedule.getName() + ": Starting.");

      if (programArgs != null) {
          try {
              // Each output stream of the child gets its own daemon thread that either logs it
              // line by line or discards it, so the child does not block on a full pipe while
              // waitFor waits.
              Process proc = Runtime.getRuntime().exec(programArgs);
              if (stdout) {
                  ProcOutputLogger pol = new ProcOutputLogger(logPrefix + "[stdout]: ",proc.getInputStream());
                  pol.start();
              } else {
                  discardOutput(proc.getInputStream());
              }
              if (stderr) {
                  ProcOutputLogger pol = new ProcOutputLogger(logPrefix + "[stderr]: ",proc.getErrorStream());
                  pol.start();
              } else {
                  discardOutput(proc.getErrorStream());
              }

              // The -1 stays as the logged status when waitFor is interrupted.
              int exitStatus = -1;
              try {
                  exitStatus = proc.waitFor();
              } catch (InterruptedException e) {
                  logger.info(logPrefix + taskSchedule.getName() + ": Interrupted.");
                  runSuccess = false;
              }
              logger.info(logPrefix + taskSchedule.getName() + ": " + programArgs[0] + " exit status: " + exitStatus);
              // Any nonzero exit status counts as failure.
              if (exitStatus != 0) {
                  runSuccess = false;
              }
          } catch (Exception e) {
              // Covers exec failures such as a program that cannot be started; such a run is
              // marked failed.
              logger.log(Level.SEVERE,logPrefix + taskSchedule.getName() + ": " + programArgs[0], e);
              runSuccess = false;
          }
      } else { // Java task - override runJavaTask to implement.
          try {
              // The base runJavaTask does nothing, so a task with no program and no override
              // succeeds.
              runJavaTask();
          } catch (Exception e) {
              logger.log(Level.SEVERE, logPrefix + taskSchedule.getName() + " [Java]: ", e);
              runSuccess = false;
          }
      }

      lastRunSuccess = runSuccess;
      lastRunCompleted = new Date();
      // currentRunTime still holds this run's slot, so the recomputed time falls after it.
      computeNextRunTime(true);

      // The handler runs on this worker thread, so the task still counts as running until the
      // handler returns.
      if ((!lastRunSuccess) && (failureHandler != null)) {
          failureHandler.run();
      }

      logger.info(logPrefix + taskSchedule.getName() + ": Done.");
  }

  /**
   * Hook for subclasses when programArgs is null; any exception thrown here marks the run failed
   * and triggers the failure handler.
   */
  protected void runJavaTask() throws Exception {
  }

  private static void discardOutput(final InputStream is) {
      // Reads and drops the stream in 8 KB chunks until end of stream; an IO error ends the thread
      // quietly, and as a daemon thread it does not keep the JVM alive.
      Thread t = new Thread("ProcOutputDiscard") {
          @Override
          public void run() {
              byte[] buf = new byte[8192];
              try {
                  while (is.read(buf) != -1) {
                  }
              } catch (IOException e) {
                  return;
              }
          }
      };
      t.setDaemon(true);
      t.start();
  }

  /**
   * Daemon thread that logs each line of a process stream with its prefix until end of stream; an
   * IO error ends it without logging.
   */
  class ProcOutputLogger extends Thread {

      private String logPrefix;
      private BufferedReader procOutput;

      public ProcOutputLogger(String logPrefix, InputStream is) {
          super("ProcOutputLogger." + logPrefix);
          this.logPrefix = logPrefix;
          this.procOutput = new BufferedReader(new InputStreamReader(is), 8192);
          setDaemon(true);
      }

      @Override
      public void run() {
          String line;
          try {
              while ((line = procOutput.readLine()) != null) {
                  logger.info(logPrefix + line);
              }
          } catch (IOException e) {
              return;
          }
      }

  }  /// ProcOutputLogger


  // Compute nextRunTime. If there is a current run, the next run time is always after it.

  private synchronized void computeNextRunTime(boolean logIt) {
      // Without revertToOriginalSchedule, originalSchedule is null and the live schedule is used
      // as it is, even when it has no scheduled time.
      if ((!(taskSchedule.hasScheduledTime())) && originalSchedule != null) {
          taskSchedule = (TaskSchedule)originalSchedule.clone();
      }

      Calendar now = Calendar.getInstance();

      // get the next possible calendar
      nextRunTime = taskSchedule.nextRunTime(now);

      // if there is a current run scheduled and getting its next run time means going backwards or staying still, get the next run after the current run+1 minute
      if ((currentRunTime != null) && (!nextRunTime.after(currentRunTime))) {
          // Example: if the current run is at 02:00 and nextRunTime(now) returns 02:00 again, the
          // schedule is queried from a minute later so that it can return the following slot.
          now.add(Calendar.MINUTE, 1);
          nextRunTime = taskSchedule.nextRunTime(now);
      }

      if (logIt) {
          if (taskSchedule.hasScheduledTime()) {
              logger.info(logPrefix + taskSchedule.getName() + ": Will next run: " + nextRunTime.getTime());
          } else {
              logger.info(logPrefix + taskSchedule.getName() + ": Not scheduled to run");
          }
      }
  } // computeNextRunTime

  public void printTaskStatus(PrintStream out) {
      // A disabled task prints nothing; otherwise the next-run line is included.
      if (!enabled) return;
      printTaskStatus(out, true);
  }

  public void printTaskStatus(PrintStream out, boolean includeNextScheduled) {

      if (includeInStatusReport == ScheduledTask.NeverIncludeInStatusReport) {
          return;
      }

      // In only-if-error mode, lines are printed only when a last-run date was read from the file
      // at construction and the last run is marked failed.
      if ((includeInStatusReport == ScheduledTask.IncludeInStatusReportOnlyIfError) &&
          ( (lastRunDate == null) || (lastRunSuccess) ) ) {
          return;
      }


      ResourceBundle bundle = null;
      try {
          bundle = ZentatecLocale.getBundle(resourceBundle);
      }
      catch (Exception e) {
          // If the configured bundle fails to load, the default bundle is used.
          bundle = ZentatecLocale.getBundle(DefaultResourceBundle);
      }

      String taskName = null;
      try {
        // The schedule name is used as a bundle key to get a localized task name; a missing key
        // falls back to the raw name.
        taskName = bundle.getString(taskSchedule.getName());
      }
      catch (Exception e) {
        taskName = taskSchedule.getName();
      }
      String taskNameColonSpace = taskName + ZentatecLocale.getColon() + " ";
      Object[] o = new Object[1];

      // The date shown is the file text read at construction, then this process's completion time,
      // then a file date that is not older than that completion time.
      String lastRun = lastRunDate;
      if (null != lastRunCompleted)
      {
              lastRun = ZentatecLocale.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(lastRunCompleted);
      }
      boolean useStatusFile = false;
      if (null != m_lastRunDateFile)
      {
          String tmp = getDateFromFile(m_lastRunDateFile, lastRunCompleted);
          if (null != tmp)
          {
              lastRun = tmp;
              useStatusFile = true;
          }
      }
    // Now look at the status file (if it exists)

      if ((null != m_lastRunStatusFile) && (useStatusFile))
      {
          File statusFile = new File(m_lastRunStatusFile);
          if (statusFile.exists())
          {
              lastRunSuccess = FileUtils.readSingleLineFromFile(statusFile, "0").equals("1");
          }
      }

      if (null != lastRun)
      {
          if (lastRunSuccess)
          {
              MessageFormat f = ZentatecLocale.getMessageFormat(bundle,"Last_Run_Completed");
              o[0] = lastRun;
              out.println(taskNameColonSpace + f.format(o));
          }
          else
          {
              MessageFormat f = ZentatecLocale.getMessageFormat(bundle,"Last_Run_Errors");
              o[0] = lastRun;
              // A failure is printed as red bold HTML followed by a pointer to the log.
              out.println("<font color=\"red\"><b>" + taskNameColonSpace + f.format(o) + "</b></font>  " + bundle.getString("See_Log_ForDetails"));
          }
      }
      else
      {
          out.println(taskNameColonSpace + bundle.getString("Not_Yet_Run"));
      }

      if (includeNextScheduled) {
          // While a run is in progress, its start time is shown instead of the next run time.
          if (!isTaskRunning()) {
              if (taskSchedule.hasScheduledTime()) {
                  MessageFormat f = ZentatecLocale.getMessageFormat(bundle,"Will_Next_Run");
                  o[0] = nextRunTime.getTime();
                  out.println(taskNameColonSpace + f.format(o));
              } else {
                  out.println(taskNameColonSpace + bundle.getString("Not_Scheduled"));
              }
          } else {
              MessageFormat f = ZentatecLocale.getMessageFormat(bundle,"Running_Since");
              o[0] = startTime;
              out.println(taskNameColonSpace + f.format(o));
          }
      }

  } // printTaskStatus

  private String getDateFromFile(String filename, Date lastInternalRun)
  {
      // Returns null when no date can be read or when the file date is older than the last run
      // completed in this process, so an old file does not replace a newer in-memory result.
      Date fileRunDate = getFileRunDate(filename);
      if (null == fileRunDate) return null;
      if ((null != lastInternalRun) && (fileRunDate.before(lastInternalRun)))
      {
          return null;
      }
      return ZentatecLocale.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(fileRunDate);
  }

  private Date getFileRunDate(String filename)
  {
          // A one-line file uses its modification time; with two or more lines the second line
          // holds epoch milliseconds. An empty or unreadable file, or an unparsable or zero value,
          // yields null.
          long fileTime = 0;

      if (null == filename) return null;

      File statusFile = new File(filename);
      Vector lines = FileUtils.readFileIntoVector(statusFile);
      if (null == lines) return null;
      if (lines.size() == 0)
      {
        return null;
      }
      else
      if (lines.size() == 1)
      {
              // Get last modified time from the file.
              fileTime = statusFile.lastModified();
      }
      else
      {
        try {
          String epoch = (String)lines.get(1);
          if (null != epoch)
          {
            fileTime = Long.parseLong(epoch);
          }
        }
        catch (Exception ex) {
                logger.warning(logPrefix + "Problem reading last run date from status file.");
        }
      } // end else

      // Zero covers both a second line that could not be parsed and a lastModified of 0, which
      // File returns for a missing file.
      if (0 == fileTime)
      {
                logger.warning(logPrefix + "The last run time could not be obtained from status file.");
          return null;
      }

      Date lrd = new Date(fileTime);
      return lrd;

  }

  public int getIncludeInStatusReport() {
      return includeInStatusReport;
  }

  public void setIncludeInStatusReport(int includeInStatusReport) {
      this.includeInStatusReport= includeInStatusReport;
  }

  // Return the run date.
  public Date getLastRunDate() {
      // A readable file date takes precedence over the in-memory completion time, whichever is
      // newer; the result is null when neither exists.
      Date fileDate = getFileRunDate(m_lastRunDateFile);
      if (null != fileDate)
      {
        return fileDate;
      }

      return lastRunCompleted;
  }

  public ResourceBundle getResourceBundle() {
      ResourceBundle bundle = null;
      try {
          // Uses the same fallback to the default bundle as printTaskStatus.
          bundle = ZentatecLocale.getBundle(resourceBundle);
      }
      catch (Exception e) {
          bundle = ZentatecLocale.getBundle(DefaultResourceBundle);
      }
      return bundle;
  }


}
