/*
 * Collects configuration-key notices about users, groups and nicknames, merges them into per-name
 * change records held in the pendingChanges queue, and hands each record to an overridable
 * callback once it has been quiet for noticeTimeoutMillis. gotNOTICE maps each key onto a group,
 * nickname or user record and updates the queued one for that name, or queues a new one. gotVAL,
 * gotOK and gotFAIL drive the optional existence queries that uniConfConnected starts. The event
 * loop calls getTimeOfNextTimeout and then timeoutOccurred, which delivers at most one record per
 * call; when the queue is empty it fires heartbeats instead. User keys only match after
 * uniConfConnected has built activeKeyDescriptors, because that array starts empty.
 */
package com.zentatec.uniconf;

import com.zentatec.utils.PolledUserAccountWaiter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses react to changes by overriding the empty protected callbacks near the end of the
 * class. They can also supply their own key descriptors and their own UserChangeInfo subtype.
 */
public class UniConfUserChangeListener extends UniConfEventAdapter
{
    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfUserChangeListener");

    /**
     * Placeholder in key templates for the path element that holds the username.
     * setExtraUserAttributeTemplates drops any template that lacks it.
     */
    public static final String UsernameTag = "~username~";

    /**
     * Quiet period after an item's last change before it is delivered. With 2000, a user last
     * changed at t=10000 is not delivered before t=12000.
     */
    private long noticeTimeoutMillis;
    private boolean doExistenceQueries;
    /**
     * neverTestAccounts overrides alwaysTestAccounts. If neither is set, accounts are tested only
     * when the daemon is on the local host (see doAccountTests).
     */
    private boolean neverTestAccounts;
    private boolean alwaysTestAccounts;
    private boolean daemonIsRemote;
    
    /**
     * The heartbeat interval is regularHeartbeatMillis normally, and
     * postNotificationHeartbeatMillis while post-notification heartbeats remain to be counted
     * down.
     */
    protected final long regularHeartbeatMillis;
    protected final long postNotificationHeartbeatMillis;
    protected final int numPostNotificationHeartbeats;

    //Types of heartbeats
    public static final int REGULAR_HEARTBEAT = 0;
    public static final int POST_NOTIFICATION_HEARTBEAT = 1;
    
    /**
     * Zero means no heartbeat has happened yet, so the next one is due at once. timeoutOccurred
     * may set this into the past or the future to move the next heartbeat.
     */
    private long timeOfLastHeartbeat;
    /**
     * Counts down once per heartbeat. notificationSent, or a heartbeat that returns
     * POST_NOTIFICATION_HEARTBEAT, resets it to numPostNotificationHeartbeats.
     */
    private int numPostNotificationHeartbeatsToDeliver;


    /**
     * Wraps one queued item: a UserChangeInfo, GroupChangeInfo, NicknameChange or the
     * ExistenceQueriesDone marker string. It also holds the optional account-polling state for
     * that item.
     */
    private class PendingChange
    {
        public Object pendingItem;
        
        // If non-null, this waiter polls for the account named by this change
        // to appear on the system. (This will only happen if account tests
        // are enabled.)
        public PolledUserAccountWaiter waiter;
        
        // Only used if waiter != null.
        public long lastDeliveryCheck;

        /**
         * The start time only matters once a waiter is attached. From then on, timeoutOccurred
         * refreshes it on each attempt.
         */
        public PendingChange(Object item)
        {
            this.lastDeliveryCheck = System.currentTimeMillis();
            this.pendingItem = item;
        }

        /**
         * Returns the absolute due time that getTimeOfNextTimeoutINTERNAL computes.
         */
        public long getTimeOfNextTimeout() {
            long temp = getTimeOfNextTimeoutINTERNAL();
            long millis = 
             temp - System.currentTimeMillis();
            return temp;
        }
        
        /**
         * While an account waiter is attached, the item is retried one second after its last
         * delivery check. Users and groups are due noticeTimeoutMillis after their last change.
         * Nickname changes and the marker string are due at once.
         */
        public long getTimeOfNextTimeoutINTERNAL()
        {
            if (waiter != null)
            {
				return lastDeliveryCheck + 1000L;
            } 
            else if (pendingItem instanceof UserChangeInfo)
            {
                UserChangeInfo uci = (UserChangeInfo)pendingItem;
                return uci.getTimeOfLastChange() + noticeTimeoutMillis;
            }
            else if (pendingItem instanceof GroupChangeInfo)
            {
                GroupChangeInfo gci = (GroupChangeInfo)pendingItem;
                return gci.getTimeOfLastChange() + noticeTimeoutMillis;
            }
            else
            {
                return System.currentTimeMillis();
            }
        }
    };

    /**
     * Queue in arrival order. timeoutOccurred only ever looks at the first element, so a head item
     * that is not yet due holds back everything behind it.
     */
    private Vector<PendingChange> pendingChanges;
    
    /**
     * Queued by gotOK once the last existence query finishes, so that existenceQueriesDone runs
     * only after every record queued before it.
     */
    private static final String ExistenceQueriesDone = "ExistenceQueriesDone";

    private UniConfResourceIdentifier resourceIdentifier;
    /**
     * Only the value 1 makes timeoutOccurred log each delivered change.
     */
    private int verbosity = 2;
    /**
     * Username to a side record that holds only full name and password, kept outside the queue. A
     * later USER_CREATED record that lacks those values can be filled in from it. Entries are
     * dropped when the name turns out to be a group or the user is deleted.
     */
    private Hashtable uciCache;
    /**
     * Case-insensitive set of every group name seen. It outlives delivery, so later user records
     * with the same name are still flagged as groups.
     */
    private TreeSet knownGroups;
    private UserInfoKeyDescriptor[] extraKeyDescriptors;
    /**
     * Rebuilt by uniConfConnected as the class descriptors followed by extraKeyDescriptors.
     * gotNOTICE matches user keys only against this array.
     */
    private UserInfoKeyDescriptor[] activeKeyDescriptors;

    /**
     * Sets up an empty queue, cache and descriptor arrays. No key matching happens until
     * uniConfConnected runs.
     */
    public UniConfUserChangeListener(long noticeTimeoutMillis,
                                     boolean doExistenceQueries,
                                     long regularHeartbeatMillis,
                                     long postNotificationHeartbeatMillis,
                                     int  numPostNotificationHeartbeats)
    {
        super();

        pendingChanges = new Vector<PendingChange>();

        uciCache = new Hashtable();
        knownGroups = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        extraKeyDescriptors = new UserInfoKeyDescriptor[0];
        activeKeyDescriptors = new UserInfoKeyDescriptor[0];

        this.noticeTimeoutMillis = noticeTimeoutMillis;
        this.doExistenceQueries = doExistenceQueries;
        
        this.regularHeartbeatMillis = regularHeartbeatMillis;
        this.postNotificationHeartbeatMillis = postNotificationHeartbeatMillis;
        this.numPostNotificationHeartbeats = numPostNotificationHeartbeats;
    }
    
    public void setVerbosity(int verbosity)
    {
        this.verbosity = verbosity;
    }

    public void setResourceIdentifier(UniConfResourceIdentifier resourceIdentifier)
    {
        this.resourceIdentifier = resourceIdentifier;
    }

    /**
     * Replaces the whole set of extra templates. Null entries and templates without UsernameTag
     * are skipped, and a null array clears the set. The new set only takes effect at the next
     * uniConfConnected, which copies it into activeKeyDescriptors.
     */
    public void setExtraUserAttributeTemplates(String[] extraUserAttributeTemplates)
    {
        Vector temp = new Vector();

        if (extraUserAttributeTemplates != null)
        {
            for (int i=0; i<extraUserAttributeTemplates.length; i++)
            {
                if (extraUserAttributeTemplates[i] == null)
                {
                    continue;
                }
                
                if (extraUserAttributeTemplates[i].indexOf(UsernameTag) < 0)
                {
                    continue;
                }
                
                temp.add(new UserInfoKeyDescriptor(extraUserAttributeTemplates[i],
                                                   UserInfoKeyDescriptor.ExtraUserAttrMethod));
            }
        }

        extraKeyDescriptors = (UserInfoKeyDescriptor[])temp.toArray( new UserInfoKeyDescriptor[temp.size()] );
    }

    public void setNeverTestAccounts(boolean neverTestAccounts)
    {
        this.neverTestAccounts = neverTestAccounts;
    }

    public void setAlwaysTestAccounts(boolean alwaysTestAccounts)
    {
        this.alwaysTestAccounts = alwaysTestAccounts;
    }

    /**
     * Runs on each connection. It records whether the daemon is remote, which feeds
     * doAccountTests, and rebuilds the active descriptors. With existence queries on, it sends a
     * 'subt' request for every query key and then for cfg/nicknames. A key whose request throws is
     * logged, and its done flag is left false.
     */
    @Override
    public void uniConfConnected(UniConfClient client)
    {
        daemonIsRemote = !client.isConnectedToDaemonOnLocalHost();
        
        buildActiveKeyDescriptors();
        
        if (doExistenceQueries)
        {
            buildExistenceQueryKeys();

            for (int i=0; i<existenceQueryKeys.length; i++)
            {
                existenceQueryDone[i] = false;

                try
                {
                    client.sendSubt(existenceQueryKeys[i], true);
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Error sending 'subt' for " + existenceQueryKeys[i], e);
                }
            }

            try
            {
                client.sendSubt("cfg/nicknames", true);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Error sending 'subt' for cfg/nicknames", e);
            }
        }
    }
    
    /**
     * The class descriptors are copied with the copy constructor, so the setMethod cached during
     * matching lands on the copies and never on the static keyDescriptors entries. Extra
     * descriptors are appended as they are, so they stay shared with extraKeyDescriptors.
     */
    private void buildActiveKeyDescriptors()
    {
        UserInfoKeyDescriptor[] uikdsFromClass = getUserInfoKeyDescriptors();
        
        if (uikdsFromClass == null)
        {
            uikdsFromClass = new UserInfoKeyDescriptor[0];
        }
        
        activeKeyDescriptors = new UserInfoKeyDescriptor[uikdsFromClass.length + extraKeyDescriptors.length];
        
        for (int i=0; i<uikdsFromClass.length; i++)
        {
            activeKeyDescriptors[i] = new UserInfoKeyDescriptor(uikdsFromClass[i]);
        }
        
        for (int i=0; i<extraKeyDescriptors.length; i++)
        {
            activeKeyDescriptors[uikdsFromClass.length + i] = extraKeyDescriptors[i];
        }
    }

    /**
     * Collects the default keys followed by each active descriptor's prefix, skipping exact
     * duplicates. For example, the prefix "cfg/Full Names" is already a default and is not added
     * again, while "cfg/Users" differs in case from "cfg/users" and so is added. The done-flag
     * array is reallocated to match, with every flag false.
     */
    private void buildExistenceQueryKeys()
    {
        Vector keys = new Vector();

        for (int i=0; i<existenceQueryDefaultKeys.length; i++)
        {
            if (!keys.contains(existenceQueryDefaultKeys[i]))
            {
                keys.add(existenceQueryDefaultKeys[i]);
            }
        }

        for (int i=0; i<activeKeyDescriptors.length; i++)
        {
            String prefix = activeKeyDescriptors[i].getKeyPrefix();

            if (prefix != null  &&  !keys.contains(prefix))
            {
                keys.add(prefix);
            }
        }
        
        existenceQueryKeys = (String[])keys.toArray(new String[keys.size()]);

        existenceQueryDone = new boolean[existenceQueryKeys.length];
    }

    /**
     * True while queries are enabled and any flag is still false. With zero query keys it returns
     * false.
     */
    private boolean doingExistenceQueries()
    {
        if (doExistenceQueries)
        {
            for (int i=0; i<existenceQueryDone.length; i++)
            {
                if (!existenceQueryDone[i])
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void gotOK(String contextKey)
    {
        if (doExistenceQueries)
        {
            boolean wasDoing = doingExistenceQueries();

            for (int i=0; i<existenceQueryKeys.length; i++)
            {
                if (existenceQueryKeys[i].equals(contextKey))
                {
                    existenceQueryDone[i] = true;
                }
            }

            if (wasDoing  &&  !doingExistenceQueries())
            {
                pendingChanges.add(new PendingChange(ExistenceQueriesDone));
            }
        }
    }

    @Override
    public void gotFAIL(String contextKey)
    {
        gotOK(contextKey);
    }

    @Override
    public void gotVAL(String contextKey, String key, String value)
    {
        if (doExistenceQueries)
        {
            for (int i=0; i<existenceQueryKeys.length; i++)
            {
                if (existenceQueryKeys[i].equals(contextKey))
                {
                    if (!existenceQueryDone[i])
                    {
                        gotNOTICE(contextKey + "/" + key, value);
                    }

                    return;
                }
            }
        }
    }

    @Override
    public void gotNOTICE(String key, String newval)
    {
        final String[] keyElements = key.split("/");
        // Keys are tested in this order: group keys, then nicknames, then user descriptors. The
        // first branch that applies returns.
        final boolean inCfg = keyElements.length > 0  &&
                              keyElements[0].equalsIgnoreCase("cfg");
        
        //At this point 'key' has been split into it's pieces and keyElements stores each piece
        //If we're in cfg and its a group, then handle this.
        if (keyElements.length == 3  &&
            inCfg  &&
            (keyElements[1].equalsIgnoreCase("groups")  ||
             keyElements[1].equalsIgnoreCase("Group Type")  ||
             keyElements[1].equalsIgnoreCase("Room Capacity")))
        {
            // Notices in any of the three group subtrees update the same record for that name.
            // Names are compared ignoring case while the record is still queued.
            String groupname = keyElements[2];

            GroupChangeInfo gci;
            
            gci = lookupGroupChangeInfo(groupname);

            if (gci == null)
            {
                // The new record is flagged by whether existence queries are still running, and is
                // appended at the end of the queue.
                gci = new GroupChangeInfo(groupname, doingExistenceQueries());
                pendingChanges.add(new PendingChange(gci));
            }

            knownGroups.add(groupname);
            
            if (keyElements[1].equalsIgnoreCase("groups"))
            {
                gci.setMembers(newval);
            }
            else if (keyElements[1].equalsIgnoreCase("Group Type"))
            {
                gci.setType(newval);
            }
            else if (keyElements[1].equalsIgnoreCase("Room Capacity"))
            {
                gci.setRoomCapacity(newval);
            }

            return;
        }
        else if (keyElements.length == 3  &&
                 inCfg  &&
                 keyElements[1].equalsIgnoreCase("nicknames"))
        {
            // The value is split on whitespace into a nickname list, and a null value gives an
            // empty list. Each notice queues its own NicknameChange, with no merging.
            final String userOrGroupName = keyElements[2];

            final Vector nicknames = new Vector();

            if (newval != null)
            {
                StringTokenizer st = new StringTokenizer(newval);

                while (st.hasMoreTokens())
                {
                    nicknames.add(st.nextToken());
                }
            }

            final NicknameChange changeObject = new NicknameChange(userOrGroupName, nicknames);

            pendingChanges.add(new PendingChange(changeObject));
            
            return;
        }
        

        // Picks the first active descriptor with the same element count whose literal elements all
        // match ignoring case. Its UsernameTag element yields the username and its "*" element
        // yields the subkey. For "cfg/auth/users/bob/shell", the 4-element
        // "cfg/auth/users/~username~" is skipped on length, homedir and prigroup fail on the last
        // element, and the shell descriptor matches with username "bob".
        UserInfoKeyDescriptor uikdMatched = null;
        String username = null;
        String subkey = null;

        for (int i=0; i<activeKeyDescriptors.length && uikdMatched == null; i++)
        {
            UserInfoKeyDescriptor uikd = activeKeyDescriptors[i];

            if (uikd.keyElements.length != keyElements.length)
            {
                continue;
            }
            
            boolean matched = true;
            for (int j=0; j < uikd.keyElements.length; j++)
            {
                if (uikd.keyElementTypes[j] == UserInfoKeyDescriptor.UsernameTagType)
                {
                    username = keyElements[j];
                }
                else if (uikd.keyElementTypes[j] == UserInfoKeyDescriptor.StarType)
                {
                    subkey = keyElements[j];
                }
                else if (!uikd.keyElements[j].equalsIgnoreCase(keyElements[j]))
                {
                    matched = false;
                    break;
                }
            }

            if (matched)
            {
                uikdMatched = uikd;
                break;
            }
        }

        // Keys that match no descriptor are dropped.
        if (uikdMatched == null)
        {
            return;
        }

        // Joins the queued record for this name, compared ignoring case, or appends a new record
        // from the overridable factory.
        UserChangeInfo uci = lookupUserChangeInfo(username);

        if (uci == null)
        {
            uci = createUserChangeInfo(username, doingExistenceQueries());
            pendingChanges.add(new PendingChange(uci));
        }

        // Extended attributes are stored under their template, plus the subkey when the template
        // ends in "*". No reflection is used for them, and the full-name and password cache below
        // is skipped.
        if (UserInfoKeyDescriptor.ExtraUserAttrMethod.equals(uikdMatched.methodName))
        {
            if (subkey == null)
            {
                uci.setExtraUserAttribute(uikdMatched.keyTemplate, newval);
            }
            else
            {
                uci.setExtraUserAttribute(uikdMatched.keyTemplate, subkey, newval);
            }

            return;
        }

        // The setter is looked up by name, with one String parameter, on the runtime class of uci,
        // and cached on the descriptor. If the lookup fails, the notice is logged and dropped, but
        // a record created above stays queued.
        if (uikdMatched.setMethod == null)
        {
            try
            {
                Class c = uci.getClass();
                uikdMatched.setMethod = c.getMethod(uikdMatched.methodName,
                                                    Class.forName("java.lang.String"));
            }
            catch (ClassNotFoundException e)
            {
                logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
                return;
            }
            catch (NoSuchMethodException e)
            {
                logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
                return;
            }
        }

        try
        {
            // A setter that throws is logged, and processing goes on to the cache step.
            uikdMatched.setMethod.invoke(uci, newval);
        }
        catch (IllegalAccessException e)
        {
            logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
        }
        catch (InvocationTargetException e)
        {
            logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
        }

        // Caching user information so we can use it when it's missing from
        // the UserChangeInfo object after heartbeats.
        if (uikdMatched.methodName.equals("setFullName")  ||
            uikdMatched.methodName.equals("setPassword"))
        {
            UserChangeInfo uciCached = (UserChangeInfo)uciCache.get(username);

            if (uciCached == null)
            {
                uciCached = createUserChangeInfo(username, false);
                uciCache.put(username, uciCached);
            }

            try
            {
                uikdMatched.setMethod.invoke(uciCached, newval);
            }
            catch (IllegalAccessException e)
            {
                logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
            }
            catch (InvocationTargetException e)
            {
                logger.log(Level.SEVERE, "UniConfUserChangeListener", e);
            }
        }
    }

    /**
     * While existence queries run, the loop is woken every second so they can be followed.
     * Otherwise it wakes when the head item is due, or at the next heartbeat when the queue is
     * empty.
     */
    @Override
    public long getTimeOfNextTimeout()
    {
        //Are there pending changes?
        if (!pendingChanges.isEmpty())
        {
            if (doingExistenceQueries())
            {
               return System.currentTimeMillis() + 1000L;
            }
            PendingChange pc = pendingChanges.firstElement();
            return pc.getTimeOfNextTimeout();
        }
        //There are no pending changes, so wait for the next heartbeat.
        return timeOfNextHeartbeat();
    }

    @Override
    public void timeoutOccurred()
    {   
        //The system is idle.
        if (pendingChanges.isEmpty())
        {
            //Time to schedule a heartbeat?
            if (System.currentTimeMillis() >= timeOfNextHeartbeat())
            {
                //What kind of heartbeat are we delivering?
                int type = heartbeat((( numPostNotificationHeartbeatsToDeliver > 0)?
                                        POST_NOTIFICATION_HEARTBEAT :
                                        REGULAR_HEARTBEAT),
                                      System.currentTimeMillis() - timeOfLastHeartbeat);
                
                //Set the timer for the next heartbeat
                timeOfLastHeartbeat = System.currentTimeMillis();
                
                //Decrement the post notification heartbeat count.
                if((--numPostNotificationHeartbeatsToDeliver) < 0)
                {
                    // Decrementing before the checks below means the delay comparison and the next
                    // interval both use the updated countdown.
                    numPostNotificationHeartbeatsToDeliver = 0;
                }
                
                //A negative value requests a delay before the next heartbeat
                if(type < 0)
                {
                    // A negative result is a delay in milliseconds. timeOfLastHeartbeat is
                    // back-dated so that it plus the current interval lands at now plus the delay.
                    // For example, with regular 60000 and a result of -5000: now+5000-60000+60000
                    // = now+5000. Delays not shorter than the interval are ignored, leaving normal
                    // spacing.
                    final long millisFromNow = -type;
                    
                    if(numPostNotificationHeartbeatsToDeliver == 0 && 
                       millisFromNow < regularHeartbeatMillis)
                    {
                        timeOfLastHeartbeat = System.currentTimeMillis() +
                                                millisFromNow -
                                                regularHeartbeatMillis;
                    }
                    else if(numPostNotificationHeartbeatsToDeliver != 0 && 
                            millisFromNow < postNotificationHeartbeatMillis)
                    {
                        timeOfLastHeartbeat = System.currentTimeMillis() +
                                                millisFromNow - 
                                                postNotificationHeartbeatMillis;
                    }
                }
                else if(type == POST_NOTIFICATION_HEARTBEAT)
                {
                    // Returning POST_NOTIFICATION_HEARTBEAT restarts the full countdown of
                    // post-notification heartbeats. Other non-negative results change nothing.
                    numPostNotificationHeartbeatsToDeliver = numPostNotificationHeartbeats;
                }
            }
            return;
        }
        else if (doingExistenceQueries())
        {
            logger.warning("UniConfUserChangeListener NOT delivering " + pendingChanges.size() + " events, because user/group existence queries are still in progress.");
            return;
        }
        
        //If various NOTICE notifications for the same item are sitting in
        //our pending queue, make sure they are in an appropriate ordering
        //when heartbeats arrive.
        checkOrderingOfPendingChanges();
        
        //Get, but dont remove, the first pending change
        PendingChange pc = pendingChanges.firstElement();
        Object obj = pc.pendingItem;

        // Refreshed on every attempt, so an attached account waiter is polled about once a second
        // through getTimeOfNextTimeoutINTERNAL.
        pc.lastDeliveryCheck = System.currentTimeMillis();

        if (obj instanceof UserChangeInfo)
        {
            UserChangeInfo uci = (UserChangeInfo)obj;

            long thisTimeoutTime = uci.getTimeOfLastChange() + noticeTimeoutMillis;

            // Not quiet long enough yet. Returning leaves the record at the head, blocking the
            // rest of the queue too.
            if (thisTimeoutTime > System.currentTimeMillis())
            {
                return;
            }
            
            // Wait for the user to be added to the system if that might make a difference
            // to what we notify the client about.
            if (uci.getChangeType() != UserChangeInfo.USER_DELETED  &&  waitingForAccount(pc, uci.getUsername()))
            {
                return;
            }

            // The record is removed before the callbacks run, so notices arriving during or after
            // delivery start a fresh record.
            pendingChanges.remove(pc);

            final GroupChangeInfo gci = lookupGroupChangeInfo(uci.getUsername());

            // A user name that is also a group is flagged as a group. A queued group record takes
            // the full name as its description. If there is no queued record but the group is
            // known and a full name exists, a new group record carrying that description is
            // appended to the queue.
            if (gci != null  ||  knownGroups.contains(uci.getUsername()))
            {
                uci.setUserIsGroup(true);

                if (gci == null)
                {
                    if (uci.getFullName() != null)
                    {
                        // Since we have a full name to go with this user/group, we
                        // make it a pending group change, even if we haven't seen
                        // a NOTICE for it in cfg/groups.
                        GroupChangeInfo tempGCI = new GroupChangeInfo(uci.getUsername(), false);
                        pendingChanges.add(new PendingChange(tempGCI));

                        tempGCI.setDescription(uci.getFullName());
                    }
                }
                else
                {
                    gci.setDescription(uci.getFullName());
                }

                uciCache.remove(uci.getUsername());
            }

            // Change types outside these four cases leave the record removed from the queue with
            // no callback.
            switch (uci.getChangeType())
            {
                case UserChangeInfo.USER_CREATED:
                    // Missing full name and password are filled from the cache before the name is
                    // split into parts.
                    fillInMissingValuesFromCache(uci);
                    decodeFullNameIntoParts(uci);

                    if (verbosity == 1)
                    {
                        logger.info("USER CREATED: " + uci.toString());
                    }
                    userCreated(uci);
                    notificationSent();
                    break;

                case UserChangeInfo.USER_MODIFIED:
                    // The name is only split when a full name came with the change. Otherwise the
                    // split would overwrite the name parts with the username defaults.
                    if (uci.getFullName() != null)
                    {
                        decodeFullNameIntoParts(uci);
                    }
                    if (verbosity == 1)
                    {
                        logger.info("USER MODIFIED: " + uci.toString());
                    }
                    userModified(uci);
                    notificationSent();
                    break;

                case UserChangeInfo.USER_DELETED:
                    uciCache.remove(uci.getUsername());
                    if (verbosity == 1)
                    {
                        logger.info("USER DELETED: " + uci.toString());
                    }
                    userDeleted(uci);
                    notificationSent();
                    break;

                case UserChangeInfo.USER_EXISTS:
                    decodeFullNameIntoParts(uci);
                    if (verbosity == 1)
                    {
                        logger.info("USER EXISTS: " + uci.toString());
                    }
                    userExists(uci);
                    notificationSent();
                    break;
            }
        }
        else if (obj instanceof GroupChangeInfo)
        {
            GroupChangeInfo gci = (GroupChangeInfo)obj;

            // Groups use the same quiet period and account wait as users.
            long thisTimeoutTime = gci.getTimeOfLastChange() + noticeTimeoutMillis;

            if (thisTimeoutTime > System.currentTimeMillis())
            {
                return;
            }
            
            if (gci.getChangeType() != GroupChangeInfo.GROUP_DELETED  &&  waitingForAccount(pc, gci.getGroupname()))
            {
                return;
            }

            pendingChanges.remove(pc);

            // A queued user record with the same name is flagged as a group and lends its full
            // name as description. The user record itself stays queued for its own delivery.
            final UserChangeInfo uci = lookupUserChangeInfo(gci.getGroupname());

            if (uci != null)
            {
                uci.setUserIsGroup(true);
                gci.setDescription(uci.getFullName());
                uciCache.remove(uci.getUsername());
            }

            // A group with no type from its notices is typed by resourceIdentifier, or as a plain
            // group if none is set. Result codes outside the three handled cases leave the type
            // unknown.
            if (!gci.isTypeKnown())
            {
                if (resourceIdentifier == null)
                {
                    gci.setType(GroupChangeInfo.GroupTypeGroup);
                }
                else
                {
                    switch (resourceIdentifier.checkResource(gci.getGroupname()))
                    {
                        case UniConfResourceIdentifier.NO_SUCH_RESOURCE:
                            gci.setType(GroupChangeInfo.GroupTypeGroup);
                            break;

                        case UniConfResourceIdentifier.IS_ROOM:
                            gci.setType(GroupChangeInfo.GroupTypeRoom);
                            break;

                        case UniConfResourceIdentifier.IS_RESOURCE:
                            gci.setType(GroupChangeInfo.GroupTypeResource);
                            break;
                    }
                }
            }


            switch (gci.getChangeType())
            {
                case GroupChangeInfo.GROUP_CHANGED:
                    if (verbosity == 1)
                    {
                        logger.info("GROUP CHANGED: " + gci.toString());
                    }

                    // A changed room or resource first gets roomOrResourceCreated and then the
                    // general groupChanged.
                    if (gci.isRoom()  ||  gci.isResource())
                    {
                        roomOrResourceCreated(gci);
                    }

                    groupChanged(gci);
                    notificationSent();
                    break;

                case GroupChangeInfo.GROUP_DELETED:
                    if (verbosity == 1)
                    {
                        logger.info("GROUP DELETED: " + gci.toString());
                    }
                    // Deletion removes the name from knownGroups, so later user records with that
                    // name are no longer flagged as groups.
                    knownGroups.remove(gci.getGroupname());

                    if (gci.isRoom()  ||  gci.isResource())
                    {
                        roomOrResourceDeleted(gci);
                    }

                    groupDeleted(gci);
                    notificationSent();
                    break;

                case GroupChangeInfo.GROUP_EXISTS:
                    if (verbosity == 1)
                    {
                        logger.info("GROUP EXISTS: " + gci.toString());
                    }

                    if (gci.isRoom()  ||  gci.isResource())
                    {
                        roomOrResourceExists(gci);
                    }

                    groupExists(gci);
                    notificationSent();
                    break;
            }
        }
        else if (obj instanceof String)
        {
            String s = (String)obj;

            // The marker is only delivered once it reaches the head, after every record queued
            // before it.
            if (s.equals(ExistenceQueriesDone))
            {
                pendingChanges.remove(pc);
                existenceQueriesDone();
                notificationSent();
                return;
            }
        }
        else if (obj instanceof NicknameChange)
        {
            // Nickname changes skip the quiet period. checkOrderingOfPendingChanges has already
            // moved them behind related user and group records.
            NicknameChange nc = (NicknameChange)obj;

            pendingChanges.remove(pc);
            nicknamesChanged(nc.userOrGroupName, nc.nicknames);
            notificationSent();
            return;
        }
    }

    /**
     * neverTestAccounts wins over alwaysTestAccounts. Without either, accounts are tested only
     * when the daemon is local.
     */
    private boolean doAccountTests()
    {
        if (neverTestAccounts)
        {
            return false;
        }

        if (alwaysTestAccounts)
        {
            return true;
        }

        return !daemonIsRemote;
    }

    /**
     * Returns true while delivery should wait for the named account to appear. Names ending in "$"
     * or starting with "." are never waited for. The first call creates and starts a waiter for
     * this pending change, and later calls only poll it. Poll results other than StillWaiting end
     * the wait.
     */
    private boolean waitingForAccount(PendingChange pc, String accountName)
    {
        if (!doAccountTests())
        {
            return false;
        }
        
        if (accountName.endsWith("$")  ||  accountName.startsWith("."))
        {
            return false;
        }

        //If there is currently no waiter associated with this pending change
        //then create one
        if (pc.waiter == null)
        {
           //Wait up to 30 seconds for the account to appear.
           pc.waiter = new PolledUserAccountWaiter(30, true, true);
           pc.waiter.beginWait(accountName);
        }

        switch (pc.waiter.poll())
        {
            case PolledUserAccountWaiter.AllAccountsExist:
                logger.info("UniConfUserChangeListener: Account exists: " + accountName);
                break;

            case PolledUserAccountWaiter.StillWaiting:
                logger.info("UniConfUserChangeListener: Waiting for account: " + accountName);
                return true;

            case PolledUserAccountWaiter.WaitTimeExpired:
                // Timed out, so process this notice...
                logger.warning("UniConfUserChangeListener: Account event seen, but account did not exist after 30 seconds: " + accountName + "!");
                break;
        }
        
        return false;
    }
    
    /**
     * Copies cached full name and password into uci only where uci has none, so values carried by
     * the record itself win.
     */
    private void fillInMissingValuesFromCache(UserChangeInfo uci)
    {
        UserChangeInfo uciCached = (UserChangeInfo)uciCache.get(uci.getUsername());
        
        if (uciCached == null)
        {
            return;
        }
        
        if (uci.getFullName() == null  &&  uciCached.getFullName() != null)
        {
            logger.info("Setting user's full name from cache (" + uci.getUsername() + ", " + uciCached.getFullName() + ")");
            uci.setFullName(uciCached.getFullName());
        }

        if (uci.getPassword() == null  &&  uciCached.getPassword() != null)
        {
            logger.info("Setting user's password from cache (" + uci.getUsername() + ", pw:non-null)");
            uci.setPassword(uciCached.getPassword());
        }
    }

    private static final boolean UseNameParserToDecodeFullNames = false;

    /**
     * Splits the full name on single spaces. A null name, or one of spaces only (which splits to
     * zero elements), gives the username as last name. One word becomes the last name, and two
     * words become first and last. For longer names, the first run of initials before the last
     * word becomes the middle initial, as in "John Q. Public". "A. B. Smith Jones" gives first "",
     * middle "A. B.", last "Smith Jones". Without initials, "Mary Ann Smith" gives first "Mary",
     * last "Ann Smith".
     */
    public static void decodeFullNameIntoParts(UserChangeInfo uci)
    {
        final String fullName = uci.getFullName();

        if (fullName == null)
        {
            uci.setFirstName("");
            uci.setMiddleInitial("");
            uci.setLastName(uci.getUsername());
            return;
        }

        final String[] names = fullName.split(" ");

        if (names.length == 0)
        {
            uci.setFirstName("");
            uci.setMiddleInitial("");
            uci.setLastName(uci.getUsername());
            return;
        }

        if (names.length == 1)
        {
            uci.setFirstName("");
            uci.setMiddleInitial("");
            uci.setLastName(names[0]);
            return;
        }

        if (names.length == 2)
        {
            uci.setFirstName(names[0]);
            uci.setMiddleInitial("");
            uci.setLastName(names[1]);
            return;
        }

        int firstInitialIndex = -1;
        int lastInitialIndex = -1;

        //Find the first run of initials, ignoring the last name
        for (int i = 0; i < names.length - 1; i++)
        {
            // An initial is a single character, or two characters ending in a period such as "Q.".
            if (names[i].length() == 1  ||  (names[i].length() == 2  &&  names[i].charAt(1) == '.'))
            {
                if (firstInitialIndex == -1)
                {
                    firstInitialIndex = i;
                }

                lastInitialIndex = i;
            }
            else if (firstInitialIndex != -1)
            {
                break;
            }
        }

        if (firstInitialIndex == -1)
        {
            uci.setFirstName(names[0]);
            uci.setMiddleInitial("");
            uci.setLastName(concatStrings(names, 1, names.length - 1));
            return;
        }

        uci.setFirstName(concatStrings(names, 0, firstInitialIndex - 1));
        uci.setMiddleInitial(concatStrings(names, firstInitialIndex, lastInitialIndex));
        uci.setLastName(concatStrings(names, lastInitialIndex + 1, names.length - 1));
    }

    /**
     * Joins s[loIndex..hiIndex] inclusive with single spaces, skipping indices outside the array.
     * An empty or inverted range, such as 0 to -1, yields "".
     */
    private static String concatStrings(String[] s, int loIndex, int hiIndex)
    {
        final StringBuilder sb = new StringBuilder(100);

        for (int i=loIndex; i<=hiIndex; i++)
        {
            if (i >= 0  &&  i < s.length)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }

                sb.append(s[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Moves each nickname change to just after the last later user or group record whose name is
     * exactly equal. The alreadySeen list keeps a moved change from being moved again. Inserting
     * at lastIndex+1 before removing at checkPos is sound because checkPos < lastIndex. After the
     * removal, checkPos already points at the next unchecked element.
     */
    private void checkOrderingOfPendingChanges()
    {
        int checkPos = 0;
        final Vector alreadySeenNicknameChanges = new Vector();

        /*
         if we see a NicknameChange object, then we have to move
         it to just after the last pending change for the user or
         group it refers to. So, if we see "A nickname change for B",
         followed by a user change object for B, we reorder those
         two items.
        */
        while (checkPos < pendingChanges.size())
        {
            PendingChange pc = pendingChanges.elementAt(checkPos);
            Object obj = pc.pendingItem;

            if (!(obj instanceof NicknameChange)  ||  alreadySeenNicknameChanges.contains(obj))
            {
                checkPos++;
                continue;
            }

            final NicknameChange nc = (NicknameChange)obj;

            alreadySeenNicknameChanges.add(obj);

            int lastIndex = -1;

            for (int i=checkPos + 1; i<pendingChanges.size(); i++)
            {
                PendingChange pc2 = pendingChanges.elementAt(i);
                Object o = pc2.pendingItem;

                if (o instanceof UserChangeInfo)
                {
                    if (((UserChangeInfo)o).getUsername().equals(nc.userOrGroupName))
                    {
                        lastIndex = i;
                    }
                }
                else if (o instanceof GroupChangeInfo)
                {
                    if (((GroupChangeInfo)o).getGroupname().equals(nc.userOrGroupName))
                    {
                        lastIndex = i;
                    }
                }
            }

            if (lastIndex >= 0)
            {
                pendingChanges.insertElementAt(new PendingChange(nc), lastIndex + 1);
                pendingChanges.removeElementAt(checkPos);
            }
            else
            {
                checkPos++;
            }
        }
    }

    /**
     * Returns the first queued user record whose name matches ignoring case, or null.
     * lookupGroupChangeInfo does the same for group records.
     */
    private UserChangeInfo lookupUserChangeInfo(String username)
    {
        final Iterator<PendingChange> i = pendingChanges.iterator();

        while (i.hasNext())
        {
            PendingChange pc = i.next();
            Object obj = pc.pendingItem;

            if (obj instanceof UserChangeInfo)
            {
                UserChangeInfo uci = (UserChangeInfo)obj;

                if (username.equalsIgnoreCase(uci.getUsername()))
                {
                    return uci;
                }
            }
        }

        return null;
    }

    private GroupChangeInfo lookupGroupChangeInfo(String groupname)
    {
        final Iterator<PendingChange> i = pendingChanges.iterator();

        while (i.hasNext())
        {
            PendingChange pc = i.next();
            Object obj = pc.pendingItem;

            if (obj instanceof GroupChangeInfo)
            {
                GroupChangeInfo gci = (GroupChangeInfo)obj;

                if (groupname.equalsIgnoreCase(gci.getGroupname()))
                {
                    return gci;
                }
            }
        }

        return null;
    }
        
    private void notificationSent()
    {
       /* If a notification was just sent, then we want to reset the times
        * regarding the post notification heartbeats, so that there will
        * be exactly that many post notification ones sent after this one.
        * There are exactly the value of numPostNotificationHeartbeats
        * since numPostNotificationHeartbeatsToDeliver is used to count down
        * the actual number that are delivered.
        */
        numPostNotificationHeartbeatsToDeliver = numPostNotificationHeartbeats;
    }
    
    /**
     * For example, with the last heartbeat at 100000, post-notification interval 5000 and the
     * countdown above zero, the next heartbeat is due at 105000.
     */
    private long timeOfNextHeartbeat()
    {
        //If this is the first time through, return RIGHT NOW!
        if (timeOfLastHeartbeat == 0)
        {
            return System.currentTimeMillis();
        }       
        else if(doingExistenceQueries())
        {//If we are doing existence queries, the next heartbeat must not be scheduled
         //more than a 1000 milliseconds from now.
            return timeOfLastHeartbeat + 1000L;
        }
        else return timeOfLastHeartbeat +
                    ((numPostNotificationHeartbeatsToDeliver>0) ?
                     this.postNotificationHeartbeatMillis :
                     this.regularHeartbeatMillis);
    }

    /**
     * The default callbacks do nothing. timeoutOccurred calls them after the record has left the
     * queue, followed by notificationSent.
     */
    protected void userCreated(UserChangeInfo uci) {}
    protected void userModified(UserChangeInfo uci) {}
    protected void userExists(UserChangeInfo uci) {}
    protected void userDeleted(UserChangeInfo uci) {}
    protected void nicknamesChanged(String userOrGroupName, Vector nicknames) {}

    protected void groupChanged(GroupChangeInfo gci) {}
    protected void groupDeleted(GroupChangeInfo gci) {}
    protected void groupExists(GroupChangeInfo gci) {}
    
    protected void roomOrResourceCreated(GroupChangeInfo gci) {}
    protected void roomOrResourceDeleted(GroupChangeInfo gci) {}
    protected void roomOrResourceExists(GroupChangeInfo gci) {}

    /**
     * Called once the marker queued by gotOK reaches the head of the queue.
     */
    protected void existenceQueriesDone() {}

   /**
    * heartbeat(int type, long timeSinceLastHeartbeat) is called regularly, based on
    * the values that are passed into the constructor.  
    * 
    * The default implementation of this method ignores the heartbeat,
    * Subclasses of UniConfUserChangeListener should change this behavior to account
    * for the specifics of  triggering on tight time schedules.
    *
    * a negative return value is interpreted as a period of time that the system should wait before delivering 
    *  ANOTHER heartbeat message.
    *
    */
    protected int heartbeat(int type, long timeSinceLastHeartbeat) { return 0; }

    /**
     * Subclasses may return their own descriptors, and null is treated as none. The result is
     * copied at each connection, so a change only takes effect then.
     */
    protected UserInfoKeyDescriptor[] getUserInfoKeyDescriptors()
    {
        return keyDescriptors;
    }

    /**
     * Subclasses may return a subtype. Setters are looked up on the runtime class, so descriptors
     * can name methods that only the subtype declares.
     */
    protected UserChangeInfo createUserChangeInfo(String username, boolean existenceQuery)
    {
        return new UserChangeInfo(username, existenceQuery);
    }

    /**
     * Parsed key template: its "/" elements, each typed as a literal, the username placeholder or
     * "*". It also holds the setter name used when a notice matches.
     */
    protected static class UserInfoKeyDescriptor
    {
        /**
         * Sentinel method name that routes a match to setExtraUserAttribute instead of a
         * reflective setter.
         */
        public static final String ExtraUserAttrMethod = "extra!";

        public String keyTemplate;
        public String[] keyElements;
        public int[] keyElementTypes;
        public static final int StringType = 0;
        public static final int UsernameTagType = 1;
        public static final int StarType = 2;
        
        public String methodName;
        /**
         * Filled lazily by gotNOTICE on first use and reused for later notices.
         */
        public Method setMethod;

        /**
         * Element types line up index by index with keyElements. Only an element exactly equal to
         * UsernameTag or "*" is treated as special.
         */
        public UserInfoKeyDescriptor(String keyTemplate, String methodName)
        {
            this.keyTemplate = keyTemplate;
            this.keyElements = keyTemplate.split("/");
            this.methodName = methodName;
            this.keyElementTypes = new int[keyElements.length];

            for (int i=0; i<keyElements.length; i++)
            {
                if (keyElements[i].equals(UsernameTag))
                {
                    keyElementTypes[i] = UsernameTagType;
                }
                else if (keyElements[i].equals("*"))
                {
                    keyElementTypes[i] = StarType;
                }
                else keyElementTypes[i] = StringType;
            }
        }
        
        /**
         * Copies only template and method name, so the new descriptor starts with no cached
         * setter.
         */
        public UserInfoKeyDescriptor(UserInfoKeyDescriptor other)
        {
            this(other.keyTemplate, other.methodName);
        }
        
        public String getKeyPrefix()
        {
            int index = keyTemplate.indexOf(UsernameTag);
            if(index < 0)
            {
                return null;
            }

            String prefix = keyTemplate.substring(0, index);

            while (prefix.endsWith("/"))
            {
                prefix = prefix.substring(0, prefix.length() - 1);
            }

            return prefix;
        }
    }

    /**
     * Default user descriptors. The first match wins, but the longer auth/users templates differ
     * in element count from the 4-element one, so both can coexist.
     */
    private static final UserInfoKeyDescriptor[] keyDescriptors = new UserInfoKeyDescriptor[]
    {
        new UserInfoKeyDescriptor("cfg/Users/" + UniConfUserChangeListener.UsernameTag, "setPassword"),
        new UserInfoKeyDescriptor("cfg/Full Names/" + UniConfUserChangeListener.UsernameTag, "setFullName"),
        new UserInfoKeyDescriptor("cfg/auth/users/" + UniConfUserChangeListener.UsernameTag, "setChangeType"),
        new UserInfoKeyDescriptor("cfg/FTPAllow/" + UniConfUserChangeListener.UsernameTag, "setFTPAllow"),
        new UserInfoKeyDescriptor("cfg/PPTPAllow/" + UniConfUserChangeListener.UsernameTag, "setPPTPAllow"),
        new UserInfoKeyDescriptor("cfg/UIDs/" + UniConfUserChangeListener.UsernameTag, "setUID"),
        new UserInfoKeyDescriptor("cfg/Admins/" + UniConfUserChangeListener.UsernameTag, "setAdmin"),
        new UserInfoKeyDescriptor("cfg/email quotas/" + UniConfUserChangeListener.UsernameTag, "setMailQuotaSizeLimitMegabytes"),
        new UserInfoKeyDescriptor("cfg/User Languages/" + UniConfUserChangeListener.UsernameTag, "setLanguage"),

        // Handle any extended user attributes...
        new UserInfoKeyDescriptor("cfg/Extended User Attributes/" + UniConfUserChangeListener.UsernameTag + "/*", UserInfoKeyDescriptor.ExtraUserAttrMethod),

        new UserInfoKeyDescriptor("cfg/auth/users/" + UniConfUserChangeListener.UsernameTag + "/homedir", "setHomeDir"),
        new UserInfoKeyDescriptor("cfg/auth/users/" + UniConfUserChangeListener.UsernameTag + "/prigroup", "setPrimaryGroup"),
        new UserInfoKeyDescriptor("cfg/auth/users/" + UniConfUserChangeListener.UsernameTag + "/shell", "setShell"),

        new UserInfoKeyDescriptor("cfg/Backup Preferences/" + UniConfUserChangeListener.UsernameTag, "setBackupPreference"),
        new UserInfoKeyDescriptor("cfg/Mount Points/" + UniConfUserChangeListener.UsernameTag, "setMountPoint")
    };

    /**
     * Subtrees queried on connection, before the descriptor prefixes are added.
     */
    private static final String[] existenceQueryDefaultKeys = new String[]
    {
        "cfg/users",
        "cfg/groups",
        "cfg/Full Names",
        "cfg/auth/users",
        "cfg/FTPAllow",
        "cfg/PPTPAllow",
        "cfg/UIDs",
        "cfg/Admins",
        "cfg/email quotas",
        "cfg/User Languages",
        "cfg/Extended User Attributes",
        "cfg/Group Type",
        "cfg/Room Capacity",
        "cfg/nicknames",
        "cfg/Backup Preferences",
        "cfg/Mount Points",
    };

    /**
     * Parallel arrays, reallocated together at each connection, with one done flag per query key.
     */
    private String[] existenceQueryKeys = new String[0];
    private boolean[] existenceQueryDone = new boolean[0];
}
