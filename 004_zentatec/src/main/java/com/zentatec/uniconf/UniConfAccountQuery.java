package com.zentatec.uniconf;

import java.util.Vector;
import java.util.logging.Logger;

/**
 *  Queries for and keeps track of users and groups defined in the UniConf
 *  database.
 */
public class UniConfAccountQuery {

    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfAccountQuery");

    private final UniConfClient client;
    private Vector existingUsers;
    private Vector existingGroups;
    private Vector existingRoomsAndResources;
    private UniConfUserChangeListener ucl;
    private int verbosity = 2; // 0 .. 2 from least to most verbose logging

    /**
     *  Creates a new UniConfAccountQuery with no results but also does not
     *  make a query. You must call {@link #initiateQuery(String)} in order to
     *  start the process.
     *
     *  @param client
     *      the UniConfClient to get the user and group information from.
     */
    public UniConfAccountQuery(UniConfClient client) {
        this.client = client;
    }

    /**
     *   Sets the verbosity level of the logging. Call with zero for minimal
     *   logging, two for maximum logging. One gives you only the summaries
     *   and completion reports.
     *
     *   @param verbosity
     *       level to set logging. 0 .. 2 where 2 is most verbose.
     */
    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    /**
     *  Gets the list of users as last queried from UniConf. If the database
     *  queries are not complete, if they have not been started yet or if they
     *  have been cancelled, this returns null.
     *
     *  @return
     *      an array of {@link UserChangeInfo} objects describing all the
     *      users queried from UniConf. If the query is in any way not
     *      complete, this object returns null.
     */
    public UserChangeInfo[] getExistingUsers() {
        // The listener is cleared only after a query finishes or is cancelled, so a null ucl with
        // non-null lists means the results are complete. While a query runs, ucl is non-null and
        // every getter returns null.
        if (existingUsers!=null && ucl==null) {
            // Each call builds a new array, so a caller changing the returned array does not
            // change the stored list.
            return (UserChangeInfo[])existingUsers.toArray(new UserChangeInfo[existingUsers.size()]);
        } else {
            return null;
        }
    }

    /**
     *  Gets the list of groups as last queried from UniConf. If the database
     *  queries are not complete, if they have not been started yet or if they
     *  have been cancelled, this returns null.
     *
     *  @return
     *      an array of {@link GroupChangeInfo} objects describing all the
     *      groups queried from UniConf. If the query is in any way not
     *      complete, this object returns null.
     */
    public GroupChangeInfo[] getExistingGroups() {
        if (existingGroups!=null && ucl==null) {
            return (GroupChangeInfo[])existingGroups.toArray(new GroupChangeInfo[existingGroups.size()]);
        } else {
            return null;
        }
    }

    /**
     *  Gets the list of resources and rooms as last queried from UniConf. If
     *  the database queries are not complete, if they have not been started
     *  yet or if they have been cancelled, this returns null.
     *
     *  @return
     *      an array of {@link GroupChangeInfo} objects describing all the
     *      rooms and resources queried from UniConf. If the query is in any
     *      way not complete, this object returns null.
     */
    public GroupChangeInfo[] getExistingRoomsAndResources() {
        if (existingRoomsAndResources!=null && ucl==null) {
            return (GroupChangeInfo[])existingRoomsAndResources.toArray(new GroupChangeInfo[existingRoomsAndResources.size()]);
        } else {
            return null;
        }
    }

    /**
     *  Starts a query of the UniConf database. After this method is called,
     *  you should probably wait until {@link #queryComplete()} is called or
     *  until the getters return non-null values.
     *
     *  @param logPrefix
     *      a prefix used to identify the caller when displaying log
     *      messages. May be empty to skip. The prefix is put on the
     *      lines when verbose information is being logged. The format of the
     *      final output is &lt;callerPrefix&gt;UniConfAccountQuery:... That
     *      means you may want to include a trailing space in your prefix.
     */
    public void initiateQuery(String logPrefix) {
        if (verbosity>0)
            logger.info(logPrefix+"UniConfAccountQuery: initiateQuery");
        // Detaching the previous listener first stops an earlier, unfinished query from later
        // publishing its lists over this one's.
        client.removeUniConfEventListener(ucl);
        // Clearing the lists makes the getters return null from here until the new query
        // completes, even if it is later cancelled.
        existingUsers = null;
        existingGroups = null;
        existingRoomsAndResources = null;

        // Results gather in the listener's own vectors and are copied to the outer fields only in
        // existenceQueriesDone, so a getter never sees a partly filled list.
        ucl = new UniConfUserChangeListener(5*1000L, true, 60*1000L, 10*1000L, 10) {
            private Vector u = new Vector(); // users
            private Vector g = new Vector(); // groups
            private Vector r = new Vector(); // rooms and resources
            protected void userExists(UserChangeInfo uci) {
                // skip users that should be ignored
                if (!ignoreUser(uci, (UniConfAccountQuery.this.verbosity==2 ? "existing" : null), logPrefix)) {
                    u.add(uci);
                }
                return;
            }
            protected void groupExists(GroupChangeInfo gci) {
                g.add(gci);
                return;
            }
            protected void roomOrResourceExists(GroupChangeInfo gci) {
                r.add(gci);
                return;
            }
            protected void existenceQueriesDone() {
                // The three lists are published together before cancelQuery() clears ucl, so every
                // getter switches from null to a result at the same moment.
                existingUsers = u;
                existingGroups = g;
                existingRoomsAndResources = r;
                // The getters require ucl to be null, so a queryComplete() override that calls
                // them would still get null if this ran later.
                UniConfAccountQuery.this.cancelQuery(); // do this before calling queryComplete()!!
                if (UniConfAccountQuery.this.verbosity>0)
                    logger.info(logPrefix+"UniConfAccountQuery: queryComplete");
                if (UniConfAccountQuery.this.verbosity>0) {
                    logger.info(logPrefix+"UniConfAccountQuery: Existing Zentatec users:  "+
                                (UniConfAccountQuery.this.verbosity==1 ? ""+existingUsers.size() : userGroupVectorToString(existingUsers)));
                    logger.info(logPrefix+"UniConfAccountQuery: Existing Zentatec groups: "+
                                (UniConfAccountQuery.this.verbosity==1 ? ""+existingGroups.size() : userGroupVectorToString(existingGroups)));
                    logger.info(logPrefix+"UniConfAccountQuery: Existing Zentatec rooms and resources: "+
                                (UniConfAccountQuery.this.verbosity==1 ? ""+existingRoomsAndResources.size() : userGroupVectorToString(existingRoomsAndResources)));
                }
                UniConfAccountQuery.this.queryComplete();
            }
        };
        // The listener logs at level 1 only when this query is at 2; at 0 or 1 it is silenced.
        ucl.setVerbosity((verbosity<2 ? 0 : 1)); // reduce verbosity, we've got it covered
        // Registered last, once the listener is fully set up.
        client.addUniConfEventListener(ucl);
    }

    /**
     * Cancels the query. If it is in progress it is interrupted.
     */
    public void cancelQuery() {
        // The lists are left alone. A completed result stays readable, while a query cancelled
        // mid-way leaves them null from initiateQuery.
        client.removeUniConfEventListener(ucl);
        ucl = null;
    }

    /**
     *  Notification method that is called when the query is complete. By
     *  default, it does nothing and is meant to be overriden by a subclass
     */
    protected void queryComplete() {
    }

    /**
     *   Generates a one-line string containing the counts of the query results
     *   as returned by {@link #getExistingUsers()},
     *   {@link #getExistingGroups()} and {@link #getExistingRoomsAndResources()}.
     *   If the query is not in a finished state, the counts are replaced by a
     *   question mark.
     *
     *   @return a string with the current state of the object.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the same completeness test as the getters, so "?" appears exactly when a getter
        // would return null.
        if (existingUsers!=null && ucl==null)
            sb.append("Users: "+existingUsers.size());
        else
            sb.append("Users: ?");
        if (existingGroups!=null && ucl==null)
            sb.append(" Groups: "+existingGroups.size());
        else
            sb.append(" Groups: ?");
        if (existingRoomsAndResources!=null && ucl==null)
            sb.append(" Rooms: "+existingRoomsAndResources.size());
        else
            sb.append(" Rooms: ?");
        return sb.toString();
    }

    /* ********************* Static helper methods ************************ */

    /**
     *  Queries and waits for the full list of users, groups, rooms and
     *  resources of the Zentatec UniConf account database. This method sets the
     *  logging verbosity level to normal.
     *
     *  @param client
     *      the client that gives us access to a Zentatec server.
     *  @param maxWaitMillis
     *      maximum number of milliseconds to wait for the query to complete.
     *  @param logPrefix
     *      a prefix used to identify the caller when displaying log
     *      messages. May be empty to skip. The prefix is put on the
     *      lines when verbose information is being logged. The format of the
     *      final output is &lt;logPrefix&gt;UniConfAccountQuery:... That
     *      means you may want to include a trailing space in your prefix.
     *  @return
     *      the query object that is complete. Once you call {@link
     *      #getExistingUsers()}, {@link #getExistingGroups()} and {@link
     *      #getExistingRoomsAndResources()}, you will get non-null values
     *      returned. On the other hand, if we time out then this method
     *      returns null.
     */
    public static UniConfAccountQuery queryAndWait(UniConfClient client, long maxWaitMillis, String logPrefix) {
        UniConfAccountQuery q = new UniConfAccountQuery(client);
        // Level 1 logs start, completion and counts, but not individual names.
        q.setVerbosity(1);
        q.initiateQuery(logPrefix);
        long stopWaitingAt = System.currentTimeMillis() + maxWaitMillis;
        // The three lists are published together, so in practice all three getters turn non-null
        // at once.
        while (q.getExistingUsers()==null || q.getExistingGroups()==null || q.getExistingRoomsAndResources()==null) {
            long sleepFor = stopWaitingAt - System.currentTimeMillis();
            // A remaining time of exactly zero still sleeps 0 ms and checks once more; only a
            // passed deadline returns null.
            if (sleepFor < 0) {
                q.cancelQuery();
                return null; // too late, oh well.
            } else if (sleepFor>5*1000) {
                // Completion is noticed only when a sleep ends, so a result can sit unseen for up
                // to 5 s. For example, a 12000 ms limit sleeps 5000, 5000, then 2000 ms.
                sleepFor = 5*1000; // no more than 5 seconds, please.
            }
            try {
                Thread.sleep(sleepFor);
            } catch (java.lang.InterruptedException e) {
                // keep waiting
            }
        }
        return q;
    }

    /**
     *  Checks if the user, as found in UniConf, should be ignored. Users that
     *  are marked as groups, that have names ending in a dollar sign or that
     *  start with a dot are ignored.
     *
     *  @param uci
     *      the UserChangeInfo obtained from Zentatec.
     *  @param kind
     *      a string that is used to indicate the kind of message, such as
     *      "existing". If you set it to null then no verbose messages are
     *      posted to the log.
     *  @param logPrefix
     *      a prefix used to identify the caller when displaying log
     *      messages. May be empty to skip. The prefix is put on the
     *      lines when verbose information is being logged. See {@link
     *      #initiateQuery} for more info.
     *  @return
     *      true if the user should be ignored
     */
    public static boolean ignoreUser(UserChangeInfo uci, String kind, String logPrefix) {
        // The checks run in this order, so a group whose name also ends in '$' is logged only as a
        // group.
        if (uci.getUserIsGroup()) {
            if (kind!=null)
                logger.info(logPrefix+"Ignoring "+kind+" user '"+uci.getUsername()+"' (it's a group)");
            return true;
        } else if (uci.getUsername().endsWith("$")) {
            if (kind!=null)
                logger.info(logPrefix+"Ignoring "+kind+" user '"+uci.getUsername()+"' (name ends with '$')");
            return true;
        } else if (uci.getUsername().startsWith(".")) {
            if (kind!=null)
                logger.info(logPrefix+"Ignoring "+kind+" user '"+uci.getUsername()+"' (name starts with '.')");
            return true;
        } else {
            return false;
        }
    }

    /**
     *  Converts a vector of {@link UserChangeInfo} or {@link  GroupChangeInfo}
     *  objects into a comma-separated string for logging.
     *
     *  @param v
     *      the vector whose contents we are to display
     *  @return
     *      a string containing the names of the objects in the vector
     */
    public static String userGroupVectorToString(Vector v) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<v.size(); i++) {
            Object o = v.elementAt(i);
            String name = null;
            if (o instanceof UserChangeInfo) {
                name = ((UserChangeInfo) v.elementAt(i)).getUsername();
            } else if (o instanceof GroupChangeInfo) {
                name = ((GroupChangeInfo) v.elementAt(i)).getGroupname();
            }
            // Elements of any other type are skipped, and an empty vector gives "".
            if (name!=null) {
                // A comma goes only between names, never before the first one.
                if (sb.length() > 0) {
                    sb.append(", " + name);
                } else {
                    sb.append(name);
                }
            }
        }
        return sb.toString();
    }

}
