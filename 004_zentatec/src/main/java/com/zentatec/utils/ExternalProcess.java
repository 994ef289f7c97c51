package com.zentatec.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A general-purpose class to fire off
 * external processes and collect their stdout/stderr output.
 * <p>
 * Can also be instantiated with a command to run
 * and run the command on the current thread.
 * <p>
 * All output is collected on separate threads.
 */

public class ExternalProcess implements NamedRunnable, Serializable {

    private static Logger logger =
            Logger.getLogger("com.zentatec.utils.ExternalProcess");

    private boolean captureStdout;
    private boolean captureStderr;

    private boolean logStdout;
    private boolean logStderr;
    private boolean suppressBlankLines;

    /** One of the Runtime.exec methods. */
    private int execMethod;

    // These may be null, depending on execMethod
    private String command;
    private String[] cmdarray;
    private String[] envp;
    private File dir;

    private boolean finished;
    private int exitStatus = -1;
    private String logPrefix = "";

    /**
     * Field initializers do not run on deserialization, so this transient field comes back null.
     * Every use therefore falls back to the class logger when it is null.
     */
    private transient Logger procOutputLogger = logger;

    /**
     * Optional buffer to which stdout of the
     * external process will be written.
     */
    private StringBuffer capturedStdout;

    /**
     * Optional buffer to which stderr of the
     * external process will be written.
     */
    private StringBuffer capturedStderr;


    /** Optional. */
    private String stdinString;
    /** Optional. */
    private byte[] stdinBytes;

    /** Set during run(). */
    private transient Process proc = null;

    private String stdinCharset;
    private String stdoutCharset;
    private String stderrCharset;

    private String runnableName;

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String).
     * 
     * @param command The shell command to be invoked.
     */
    public ExternalProcess(String command) {
        execMethod = 0;
        this.command = command;
        this.runnableName = command;
    }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String[]).
     * 
     * @param cmdarray The command and its arguments.
     * <code>cmdarray[0]</code> should be the complete
     * path to the program to launch.
     */
    public ExternalProcess(String[] cmdarray) {
        execMethod = 1;
        this.cmdarray = cmdarray;
        // A null or empty array fails here, before any process is started.
        this.runnableName = cmdarray[0];
    }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String[]).
     * 
     * @param args The command and its arguments.
     * <code>args[0]</code> should be the complete
     * path to the program to launch.
     */
    public ExternalProcess(Vector args) {
        execMethod = 1;
        // Every element must be a String, or toArray throws ArrayStoreException. An empty Vector
        // fails on cmdarray[0].
        this.cmdarray = (String[])
                 (args.toArray(new String[args.size()]));
        this.runnableName = cmdarray[0];
    }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String[],String[]).
     * 
     * @param cmdarray The command and its arguments.
     * <code>cmdarray[0]</code> should be the complete
     * path to the program to launch.
     * @param envp The environment variables in the form of
     * <code>VAR1=VAL1</code> array items.
     */
     public ExternalProcess(String[] cmdarray, String[] envp) {
         execMethod = 2;
         this.cmdarray = cmdarray;
         this.envp = envp;
         this.runnableName = cmdarray[0];
     }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String[],String[],File).
     * 
     * @param cmdarray The command and its arguments.
     * <code>cmdarray[0]</code> should be the complete
     * path to the program to launch.
     * @param envp The environment variables in the form of
     * <code>VAR1=VAL1</code> array items.
     * @param dir The working directory - if null,
     * the subprocess will inherit Java's current working directory.
     */
     public ExternalProcess(
          String[] cmdarray, String[] envp, File dir) {
         execMethod = 3;
         this.cmdarray = cmdarray;
         this.envp = envp;
         this.dir = dir;    
         this.runnableName = cmdarray[0];
     }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String,String[]).
     * 
     * @param cmd The command and its arguments.
     * @param envp The environment variables in the form of
     * <code>VAR1=VAL1</code> array items.
     */
     public ExternalProcess(String cmd, String[] envp) {
         execMethod = 4;
         this.command = cmd;
         this.envp = envp;
         this.runnableName = cmd;
     }

    /**
     * Creates a new ExternalProcess
     * which will invoke Runtime.exec(String,String[],File).
     * 
     * @param command The command and its arguments.
     * @param envp The environment variables in the form of
     * <code>VAR1=VAL1</code> array items.
     * @param dir The working directory - if null,
     * the subprocess will inherit Java's current working directory.
     */
     public ExternalProcess(
             String command, String[] envp, File dir) {
         execMethod = 5;
         this.command = command;
         this.envp = envp;
         this.dir = dir;
         this.runnableName = command;
     }

     /**
      * Creates a Vector of arguments suitable for use
      * as the input to the ExternalProcess constructor
      * <code>ExternalProcess(Vector)</code>,
      * in order to invoke <code>main()</code> in another Java class.
      * <p>
      * The value of <code>"java.home"</code> in the system properties
      * and <code>"/bin/java"</code> will be the first element of the
      * Vector.
      * <p>
      * The second element of the Vector will be <code>"-cp"</code>.
      * <p>
      * The next element will be <code>java.class.path</code>
      * in the system properties.
      * <p>
      * If the <code>additionalClasspathEntries</code> array
      * is not null, the values in it will be appended to
      * the class path string, separated by the value of the system
      * path separator (e.g. <code>":"</code>).
      * <p>
      * If the <code>jvmArgs</code> parameter is not null,
      * it is assumed to be a Vector containing some number
      * of <code>String</code>s. Those args will be appended next
      * to the Vector.
      * <p>
      * The last element of the Vector will be the name of the
      * class which contains the <code>main()</code> method to invoke.
      */
      public static Vector createJavaArgs(
              Class klass, Vector jvmArgs, String[] additionalClasspathEntries) {

          return createJavaArgs(
                  klass.getName(),
                  jvmArgs,
                  additionalClasspathEntries);
      }

      /** See createJavaArgs(Class, Vector, String[]) */
      public static Vector createJavaArgs(
              String klass, Vector jvmArgs, String[] additionalClasspathEntries) {

          Vector args = new Vector();

          // If java.home is unset, this becomes "/bin/java".
          args.add(System.getProperty("java.home", "") + "/bin/java");
          args.add("-cp");

          String classpath = System.getProperty("java.class.path", ".");

          if (additionalClasspathEntries != null) {
              String pathSep = System.getProperty("path.separator", ":");

              for (int i=0; i<additionalClasspathEntries.length; i++) {
                  if (additionalClasspathEntries[i] == null) continue;

                  // A separator is added only between entries. For example, "a.jar" with {"b.jar",
                  // null, "c"} gives "a.jar:b.jar:c" when the separator is ":". Null entries are
                  // skipped.
                  if (classpath.length() > 0
                          && !classpath.endsWith(pathSep))
                  {
                      classpath += pathSep;
                  }

                  classpath += additionalClasspathEntries[i];
              }
          }

          args.add(classpath);

          // jvmArgs come before the class name, so the launcher reads them as JVM options rather
          // than program arguments.
          if (jvmArgs != null) args.addAll(jvmArgs);

          args.add(klass);

          return args;
      }

     /** The prefix value is passed straight into the logs.
      * This is typically used to provide context
      * for the functionality of this process,
      * as all stdout/stderr they produce
      * will be transmitted. 
      * <p>
      * Can be safely called with <code>null</code> or empty
      * string to keep prefix blank. */
     public void setLogPrefix(String logPrefix) {
         // Examples: null, "" or " " give ""; "job" gives "job: "; "job:" gives "job: "; "job: "
         // is kept as is.
         if (logPrefix == null
                 || logPrefix.length() == 0
                 || " ".equals(logPrefix)) {
             this.logPrefix = "";
         }
         else if (logPrefix.endsWith(": ")) {
             this.logPrefix = logPrefix;
         }
         else if (logPrefix.endsWith(":")) {
             this.logPrefix = logPrefix + " ";
         }
         else {
             this.logPrefix = logPrefix + ": ";
         }
     }

     /** Individual charsets can be passed in for each channel.
      * If any value is null, the platform default will be used.
      * Any non-null charset will be validated and if it's unsupported
      * , no exception will be thrown  but the default platform
      * will still be used. 
      */
     public void setCharsets(
             String stdinCharset, String stdoutCharset, String stderrCharset)
     {
         // An unsupported name leaves the previous setting in place rather than resetting it to
         // null. Per Charset.isSupported, an illegal name throws IllegalCharsetNameException.
         if (stdinCharset != null && Charset.isSupported(stdinCharset)) this.stdinCharset = stdinCharset;
         if (stdoutCharset != null && Charset.isSupported(stdoutCharset)) this.stdoutCharset = stdoutCharset;
         if (stderrCharset != null && Charset.isSupported(stderrCharset)) this.stderrCharset = stderrCharset;
     }

     /** Should the stdout/stderr of the process be captured.
      * By default, they are not. */
     public void setOutputCapture(boolean stdout, boolean stderr) {
         this.captureStdout = stdout;
         this.captureStderr = stderr;
     }

     /** Should the stdout/stderr of the process be logged.
      * By default, they are not. */
     public void setOutputLogging(boolean stdout, boolean stderr) {
         this.logStdout = stdout;
         this.logStderr = stderr;
     }

     /**
      * Output lines of zero length
      * will NOT be logged
      * if this property is set to <code>true</code>. 
      * This is <code>false</code>
      * by default, meaning that all log lines
      * are logged, even if they're blank. 
      */
     public void setSuppressBlankLines(
             boolean suppressBlankLines) {

         this.suppressBlankLines = suppressBlankLines;
     }

     /**
      * The log messages generated by the process's output
      * are written to this logger if it's non-null.
      * If this is set to null,
      * those log entries will end up in 
      * this class's logger which is called
      * "com.zentatec.utils.ExternalProcess". 
      */
    public void setOutputLogger(Logger procOutputLogger) {
        this.procOutputLogger = procOutputLogger;
    }

     /**
      * Get the captured stdout of the external process.
      * Returns null if run() has not been called.
      */
      public StringBuffer getCapturedStdout() {
          return this.capturedStdout;
      }

      /**
       * Get the captured stderr of the external process.
       * Returns null if run() has not been called.
       */
       public StringBuffer getCapturedStderr() {
           return this.capturedStderr;
       }

       /** Allows contents to be specified to the process's stdin. */
       public void setProcessStdin(String stdin) {
           this.stdinString = stdin;
       }

       /** Allows contents to be specified to the process's stdin. */
       public void setProcessStdin(byte[] stdin) {
           this.stdinBytes = stdin;
       }

      /** Test to see if the process has finished. */
      public boolean isFinished() { return this.finished; }

      /** Get the exit status of the process.
       * If it hasn't exited yet, this will return
       * a bogus value of -1. 
      */
      public int getExitStatus() {
          return this.exitStatus;
      }

      public void run() {
          logger.info(this.logPrefix + idForLogs() + "Starting.");
          // Both buffers are replaced on every run, even when capture is off, so the getters
          // return empty buffers rather than null after run().
          this.capturedStdout = new StringBuffer(1024);
          this.capturedStderr = new StringBuffer(1024);

          try {
              // Cleared before exec, so a run whose exec throws does not leave killExternalProcess
              // pointing at an older Process.
              Process proc = this.proc = null;
              // The cases match the constructors, which set execMethod from 0 to 5. Each case
              // calls the Runtime.exec overload named in that constructor's javadoc.
              switch (this.execMethod) {
                  case 0:
                      proc = this.proc = Runtime.getRuntime().exec(this.command);
                      break;
                  case 1:
                      proc = this.proc = Runtime.getRuntime().exec(this.cmdarray);
                      break;
                  case 2:
                      proc = this.proc = Runtime.getRuntime().exec(this.cmdarray, this.envp);
                      break;
                  case 3:
                      proc = this.proc = Runtime.getRuntime().exec(this.cmdarray, this.envp, this.dir);
                      break;
                  case 4:
                      proc = this.proc = Runtime.getRuntime().exec(this.command, this.envp);
                      break;
                  case 5:
                      proc = this.proc = Runtime.getRuntime().exec(this.command, this.envp, this.dir);
                      break;
              }

              ProcOutputReader stdoutReader = null;
              ProcOutputReader stderrReader = null;

              // The readers start before stdin is written and before waitFor. A child that fills
              // its stdout or stderr pipe blocks until someone drains it. A stream that is neither
              // captured nor logged is read and discarded.
              {
                  stdoutReader = new ProcOutputReader(
                          proc.getInputStream(),
                          this.stdoutCharset,
                          this.captureStdout,
                          this.capturedStdout,
                          this.logStdout,
                          this.logPrefix + "[stdout]: ");

                  stdoutReader.start();
              }

              // Stderr gets its own thread because a child can block on either pipe while the
              // other one is being read.
              {
                  stderrReader = new ProcOutputReader(
                          proc.getErrorStream(),
                          this.stderrCharset,
                          this.captureStderr,
                          this.capturedStderr,
                          this.logStderr,
                          this.logPrefix + "[stderr]: ");
                  stderrReader.start();
              }

              if (this.stdinString == null && this.stdinBytes == null) {
                  proc.getOutputStream().close();
              }

              if (this.stdinString != null) {
                  Writer out = (this.stdinCharset == null ? new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()))
                                  : new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), this.stdinCharset)));
                  out.write(this.stdinString, 0, this.stdinString.length());
                  // Closing stdin sends end-of-input. Without it, a child that reads until EOF
                  // would never exit and waitFor would not return.
                  out.close();
              }

              if (this.stdinBytes != null) {
                  // The byte form is written as given, with no charset applied. The string form is
                  // encoded with stdinCharset, or the platform default when none is set.
                  OutputStream out = proc.getOutputStream();
                  out.write(this.stdinBytes);
                  out.close();
              }

              try {
                  // After the exit, each reader gets at most 5000 ms to drain what is left. A
                  // reader still running after that leaves the captured buffer possibly short. Its
                  // thread is a daemon, so it does not hold up JVM exit.
                  this.exitStatus = proc.waitFor();

                  // Wait for any capturing/logging threads to complete
                  if (stdoutReader != null) stdoutReader.join(5000);
                  if (stderrReader != null) stderrReader.join(5000);
              } catch (InterruptedException ie) {
                  // An interrupt while waiting leaves exitStatus at -1, and the readers are not
                  // joined.
                  logger.info(this.logPrefix + idForLogs() + "Interrupted.");
                  Thread.currentThread().interrupt();
              }
          } catch (Throwable t) {
              logger.log(Level.SEVERE,
                         this.logPrefix + idForLogs() + "Exception",
                         t);
          }

          this.finished = true;
          logger.info(this.logPrefix + idForLogs() + "Done. Exit status: "
                      + this.exitStatus);

          processExited();
      }

      /**
       * Kills the process. If it's not running, has no effect.
       */
      public void killExternalProcess() {
          // Only the Process from the latest run is held, and it stays referenced after exit.
          // destroy on an exited process has no effect.
          if (this.proc != null) this.proc.destroy();
      }

      /** Calls to this method provide
       * a place for the subclass to do some things
       * at the end of run(), after the external
       * process has exited. Typically used to check
       * the status of output captured
       * from the command, in order to determine
       * a success/failure status.
       */
      protected void processExited() {}

      /** Returns the runnable name prefix for logs. */
      private String idForLogs() {
          // With a null name, log lines carry only the prefix.
          if (this.runnableName == null) return("");
          return(this.runnableName + ": ");
      }

      public void setRunnableName(String name) { this.runnableName = name; }
      public String getRunnableName() { return(this.runnableName); }

     class ProcOutputReader extends Thread {

         private BufferedReader procOutput;
         private boolean capture;
         private StringBuffer captureTo;
         private boolean log;
         private String logPrefix;

         public ProcOutputReader(
                 InputStream is, String charSet, boolean capture,
                 StringBuffer captureTo,
                 boolean log, String logPrefix)
         {
             super("ProcOutputReader." + logPrefix);
             this.capture = capture;
             this.captureTo = captureTo;
             this.log = log;
             this.logPrefix = logPrefix;

             try {
                  if (charSet == null) {
                      this.procOutput = new BufferedReader(
                              new InputStreamReader(is), 8192);
                  } else {
                      this.procOutput = new BufferedReader(
                              new InputStreamReader(is, charSet), 8192); 
                  }
              } catch (UnsupportedEncodingException uee) {
                  Logger l = (procOutputLogger == null ? logger : procOutputLogger);
                  l.log(Level.SEVERE, logPrefix, uee);
              }
              // Daemon, so a reader blocked on an open pipe does not keep the JVM alive.
              this.setDaemon(true);
         }

         public void run() {
             // The logger is looked up when the thread starts, so setOutputLogger after run()
             // begins does not affect readers already running.
             Logger l = (procOutputLogger == null ? logger : procOutputLogger);
             try {
                 String line;

                 while (true) {
                     // readLine strips the line terminator and the capture appends '\n'. So
                     // "a\r\nb" is captured as "a\nb\n", and a last line with no terminator still
                     // gains one.
                     line = this.procOutput.readLine();
                     if (line == null) break;

                     if (this.capture) {
                         this.captureTo.append(line);
                         this.captureTo.append('\n');
                     }

                     // Suppressing blank lines affects only logging. Captured text keeps its empty
                     // lines.
                     if (this.log &&
                         (!suppressBlankLines || line.length() > 0) ) {

                         l.info(this.logPrefix + line);
                     }
                 }

                 // Reached only at end of stream. On an IOException the reader is left open and
                 // the handler only logs.
                 this.procOutput.close();
                 this.procOutput = null;
                 this.captureTo = null;
             } catch (IOException ioe) {
                 l.log(Level.SEVERE, this.logPrefix, ioe);
             }
         }
     }

     public static byte[] serialize(ExternalProcess ep) {
         try {
             ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
             ObjectOutputStream oos = new ObjectOutputStream(baos);
             // proc and procOutputLogger are transient and the loggers are static, so only the
             // configuration and the last results are written. Failure returns null.
             oos.writeObject(ep);
             return baos.toByteArray();
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error serializing "+ep, e);
             return null;
         }
     }

     /**
      * Returns the deserialized ExternalProcess,
      * or null if there's an exception of any sort.
      */
     public static ExternalProcess deserialize(byte[] bytes) {
         try {
             ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bais);
             // Any failure returns null, including bytes that hold some other class, which raise
             // ClassCastException on the cast.
             return (ExternalProcess) ois.readObject();

         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error deserializing", e);
             return null;
         }
     }

 }
