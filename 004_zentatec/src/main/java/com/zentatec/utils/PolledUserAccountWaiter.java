/*
 * Waits for a set of UNIX user accounts to appear, checking for a /home/<name> directory and an
 * /etc/passwd entry per name, and either check can be switched off in the constructor. beginWait
 * stores the names and restarts the stopwatch. After that, poll is called repeatedly, or
 * waitUntilDone polls once a second. poll answers with one of three int codes, and once the
 * deadline has passed it logs each missing item if a log prefix was set.
 */
package com.zentatec.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/*
    This class polls for both the existence of a UNIX user account and
    the existence of its home directory.
    It can wait for one but not the other or for both.
*/
public class PolledUserAccountWaiter {
    private static Logger logger=Logger.getLogger("com.zentatec.utils.PolledUserAccountWaiter");

    private final int secondsToWait;
    private final boolean waitForHomeDir;
    private final boolean waitForEtcPasswdEntry;

    /**
     * Null disables the end-of-wait logging; otherwise the text is prepended to each message.
     */
    private String logPrefix; // if set, missing accounts are logged when the wait time expires
    /**
     * With no names both checks loop over nothing and return true, so poll before beginWait
     * reports AllAccountsExist.
     */
    private String[] usernames=new String[0];
    /**
     * Its reading is compared with secondsToWait*1000, so it is treated as milliseconds.
     */
    private final Stopwatch stopwatch=new Stopwatch();

    /**
     * Status codes returned by poll.
     */
    public static final int AllAccountsExist=0;
    public static final int StillWaiting=1;
    public static final int WaitTimeExpired=2;

    //-------------------------------------------------------------------------

    public PolledUserAccountWaiter(int secondsToWait,boolean waitForHomeDir,boolean waitForEtcPasswdEntry) {
        this.secondsToWait=secondsToWait;
        this.waitForHomeDir=waitForHomeDir;
        this.waitForEtcPasswdEntry=waitForEtcPasswdEntry;
    }

    //-------------------------------------------------------------------------

    public void setLogPrefix(String logPrefix) {
        this.logPrefix=logPrefix;
    }

    //-------------------------------------------------------------------------

    public void beginWait(String[] usernames) {
        this.usernames=usernames;
        // The deadline counts from this call, so calling beginWait again restarts the full wait.
        stopwatch.resetAndStart();
    }

    /**
     * Elements are converted with toString, so they need not be Strings.
     */
    public void beginWait(Vector usernames) {
        String[] names=new String[usernames.size()];
        for (int i=0;i<names.length;i++)
            names[i]=usernames.elementAt(i).toString();
        beginWait(names);
    }

    /**
     * Any character other than a letter, digit, underscore, dot or hyphen separates names, e.g.
     * "alice, bob;c_d" gives alice, bob and c_d. The sb.length() check keeps runs of separators
     * from producing empty names.
     */
    public void beginWait(String usernames) {
        Vector names=new Vector();
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<usernames.length();i++) {
            char c=usernames.charAt(i);
            if (Character.isLetterOrDigit(c) || "_.-".indexOf(c)>=0)
                sb.append(c);
            else if (sb.length()>0) {
                names.add(sb.toString());
                sb.setLength(0);
            }
        }
        // Flushes the last name when the string does not end with a separator.
        if (sb.length()>0) {
            names.add(sb.toString());
            sb.setLength(0);
        }
        beginWait(names);
    }

    //-------------------------------------------------------------------------

    /*
        Returns one of the constants defined above, not
        a boolean, so that you can determine the cause of failure.
    */
    public int poll() {
        // Both checks run without logging, so each stops at its first missing name; /etc/passwd is
        // read only if the home directory check passes.
        if (allHomeDirsExist(usernames,false) && allEtcPasswdEntriesExist(usernames,false))
            return AllAccountsExist;
        // For example, secondsToWait=30 keeps returning StillWaiting until the stopwatch reaches
        // 30000.
        if (stopwatch.read()<secondsToWait*1000)
            return StillWaiting;

        // we reached the end of our wait time, log failure for all
        // the files that don't exist
        if (logPrefix!=null) {
            // The checks are repeated with logging on so every missing item is reported, and this
            // happens again on each poll after expiry.
            allHomeDirsExist(usernames,true);
            allEtcPasswdEntriesExist(usernames,true);
        }

        return WaitTimeExpired;
    }

    //-------------------------------------------------------------------------

    /*
        Polls once a second until they all exist or the wait time expires.
    */
    public boolean waitUntilDone() {
        // The loop ends only through a return; an interrupt during the sleep is ignored and
        // polling continues.
        for (;;) {
            switch (poll()) {
                case AllAccountsExist:
                    return true;
                case WaitTimeExpired:
                    return false;
            }
            try { Thread.sleep(1000L); } catch (InterruptedException e) {}
        }
    }

    //-------------------------------------------------------------------------

    public static HashSet usersInEtcPasswd() {
        // Collects the text before the first colon of each line; if the file cannot be read the
        // set stays empty, so every passwd check fails.
        HashSet existingUsers=new HashSet();
        Vector v=FileUtils.readFileIntoVector(new File("/etc/passwd"));
        if (v==null)
            logger.warning("Error reading /etc/passwd!");
        else {
            for (Iterator it=v.iterator();it.hasNext();) {
                String line=(String)it.next();
                int index=line.indexOf(':');
                if (index>=0)
                    existingUsers.add(line.substring(0,index));
            }
        }
        return existingUsers;
    }

    /**
     * The path is always /home/<name>, not the home field from /etc/passwd.
     */
    private boolean allHomeDirsExist(String[] usernames,boolean logMissingOnes) {
        if (!waitForHomeDir)
            return true;

        boolean result=true;
        for (int i=0;i<usernames.length;i++) {
            File f=new File("/home",usernames[i]);

            if (!f.exists()) {
                result=false;
                // Without logging the scan stops at the first missing name; with logging it
                // continues so all of them are reported.
                if (!logMissingOnes)
                    break;
                logger.info(logPrefix+"User home directory ("+f+") does not exist.");
            }
        }
        return result;
    }

    private boolean allEtcPasswdEntriesExist(String[] usernames,boolean logMissingOnes) {
        if (!waitForEtcPasswdEntry)
            return true;

        // /etc/passwd is reread on every call, so new entries show up on the next poll.
        HashSet existingUsers=usersInEtcPasswd();

        boolean result=true;
        for (int i=0;i<usernames.length;i++) {
            if (!existingUsers.contains(usernames[i])) {
                result=false;
                if (!logMissingOnes)
                    break;
                logger.info(logPrefix+"User account ("+usernames[i]+") does not exist.");
            }
        }
        return result;
    }
}
