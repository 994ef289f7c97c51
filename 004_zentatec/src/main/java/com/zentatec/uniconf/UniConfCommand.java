package com.zentatec.uniconf;

import java.util.logging.Logger;

/**
 * Represents a UniConf command and keeps track of its state (unsent, sent or
 * complete), how many times it has been sent and which kinds of replies are
 * valid for it.
 */
class UniConfCommand
{
    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfCommand");

    /** The command, as can be recognized by uniconfd */
    private String command;

    /** The command context key, if any. Can be null. */
    private String contextKey;

    /** The valid replies for this command. Bitmask of possible reply types. */
    private int validReplies;

    /** Command internal state */
    private int commandState;
    /**
     * A command moves UNSENT -> SENT -> COMPLETE. markUnsent() returns it to UNSENT so it can be
     * sent again.
     */
    private static final int UNSENT   = 0;
    private static final int SENT     = 1;
    private static final int COMPLETE = 2;

    /** The reply that marked this command complete */
    private String completedBy;
    
    /** How many times this object has been sent */
    private int numTimesSent;

    // Reply type bits. OK, FAIL, CHILD and ONEVAL are completion replies,
    // VAL and TEXT are partial replies, HELLO and NOTICE are notice replies.

    public static final int NO_REPLY   =   0;
    public static final int OK         =   1;
    public static final int FAIL       =   2;
    public static final int CHILD      =   4;
    public static final int ONEVAL     =   8;
    public static final int VAL        =  16;
    public static final int TEXT       =  32;
    public static final int HELLO      =  64;
    public static final int NOTICE     = 128;

    /**
     * Reply sets are ORs of the bits above. For example, GetReplies = ONEVAL|FAIL = 8|2 = 10.
     */
    public static final int NoopReplies = OK;                   // = 1

    public static final int GetReplies =      ONEVAL|FAIL;        // = 10
    /**
     * A mask of 0 means no completion reply is expected, so commandSent() marks these commands
     * complete at once with "(auto)".
     */
    public static final int SetReplies =      0;
    public static final int SetvReplies =     0;
    public static final int DelReplies =      0;
    public static final int SubtReplies =     VAL|OK|FAIL;        // = 19
    public static final int HchildReplies =   CHILD;              // = 4
    public static final int CommitReplies =   OK;                 // = 1
    public static final int RefreshReplies =  OK|FAIL;            // = 3
    public static final int QuitReplies =     OK;                 // = 1

    /**
     * HELP gets partial TEXT replies and is completed by OK.
     */
    public static final int HelpReplies =     TEXT|OK;            // = 33
    public static final int RestrictReplies = OK;                 // = 1
    public static final int VersionReplies =  OK|FAIL;            // = 3

    public UniConfCommand(String command, String contextKey, int validReplies) {
        this.command = command;
        this.contextKey = contextKey;
        this.validReplies = validReplies;
        commandState = UNSENT;
    }

    public String getCommand() {
        return command;
    }

    /**
     * The verb is the text before the first space: "get a/b" gives "get", a command with no space
     * is returned whole, and null gives "".
     */
    public String getCommandVerb() {
        if (command == null)
            return "";
        else {
            int index = command.indexOf(' ');
            if (index < 0)
                return command;
            else
                return command.substring(0, index);
        }
    }

    public String getContextKey() {
        return contextKey;
    }

    public int getValidReplies() {
        return validReplies;
    }

    public int getNumTimesSent() {
        return numTimesSent;
    }

    /**
     * True only while waiting for a reply; once the command is complete this returns false again.
     */
    public boolean hasBeenSent() {
        return (commandState == SENT);
    }

    public boolean isComplete() {
        return (commandState == COMPLETE);
    }

    public void commandSent() {
        // Counts every send, resends included; neither markUnsent() nor completion resets it.
        numTimesSent++;
        // a command that expects no completion reply is complete once sent
        if ((validReplies & (OK|FAIL|CHILD|ONEVAL)) == NO_REPLY) {
            commandComplete("(auto)");
        } else {
            commandState = SENT;
            completedBy = null;
        }
    }

    public void commandComplete(String reply) {
        commandState = COMPLETE;
        completedBy = reply;
    }

    public void markUnsent() {
        commandState = UNSENT;
        completedBy = null;
    }

    public String toString() {
        return new StringBuilder()
                .append("UniConfCommand: ").append(command)
                .append(" [contextKey: ").append(contextKey).append("]")
                .append(" [").append(
                    (commandState == UNSENT ? "UNSENT" :
                    (commandState == SENT ? "SENT" :
                     ("COMPLETE [" + completedBy + "]"))))
                .append("]")
                .toString();
    }

    /**
     * Matching is case-sensitive. Any unknown word gives NO_REPLY, which belongs to none of the
     * three categories below.
     */
    public static int replyToBit(String reply) {
        if ("NOTICE".equals(reply)) return NOTICE;
        else if ("VAL".equals(reply)) return VAL;
        else if ("ONEVAL".equals(reply)) return ONEVAL;
        else if ("OK".equals(reply)) return OK;
        else if ("FAIL".equals(reply)) return FAIL;
        else if ("CHILD".equals(reply)) return CHILD;
        else if ("TEXT".equals(reply)) return TEXT;
        else if ("HELLO".equals(reply)) return HELLO;
        else return NO_REPLY;
    }

    public static boolean isCompletionReply(int reply) {
        return ((reply & (OK|FAIL|CHILD|ONEVAL)) != NO_REPLY);
    }

    public static boolean isPartialReply(int reply) {
        return ((reply & (VAL|TEXT)) != NO_REPLY);
    }

    public static boolean isNoticeReply(int reply) {
        return ((reply & (HELLO|NOTICE)) != NO_REPLY);
    }

}
