package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoGroup;
import com.zentatec.domino.DominoRegistrar;
import com.zentatec.domino.DominoUserManager;
import com.zentatec.fcs.CoreServiceAccessCredentials;
import com.zentatec.fcs.CoreServiceAccessUnauthenticatedException;
import com.zentatec.fcs.CoreServices;
import com.zentatec.fcs.LFUserInfo;
import com.zentatec.fcs.UserManagementService;
import com.zentatec.licensing.AppStartLicenseDefinition;
import com.zentatec.utils.Convert;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will create Zentatec user and group accounts.
 *
 */

public class CreateZentatecAccountsAction extends InstallerAction
{
    private static Logger logger = Logger.getLogger(CreateZentatecAccountsAction.class.getName());
    private static final String logPrefix = "ZentatecBlueInstaller: CreateZentatecAccountsAction: ";

    private ZentatecBlueInstaller nbi;
    private String appname;

    // --- Properties from application sub-list for licensing
    private static final String PROP_LICENSE_SUBFEATURE = "LicenseSubFeature";

    // --- Changes to groups we need to make if we choose not to create those groups
    private HashMap pendingGroupChanges = new HashMap();
    
    private int sandboxToolsVersion;
    
    // --- Sandbox tools older than this version get their group names converted to lower-case
    private static final int groupLowerCaseNamesSandboxToolsVersion = 3161;

    // --- Classes for collating information we need to do our work ---------------------------------------
    // We need a list of Zentatec accounts (via UserManagementService) and a list of Domino Directory
    // accounts (via DominoUserManager), and we may need to wait for accounts to show up in either.
    private class Accounts
    {
        /**
         * A null dum selects the Zentatec code paths throughout this class.
         */
        private DominoUserManager dum;  // Will be null during Zentatec accounts processing

        public final String type;
        public Accounts() { type = "Zentatec"; }
        public Accounts(DominoUserManager dum)
        {
            this.dum = dum;
            type = "Domino";
        }

        // --- HashSet containing Foundations User names or Domino user names
        public HashSet users = new HashSet();
        /**
         * Values are HashSets of names for Zentatec and DominoGroup objects for Domino.
         * removedExistingFromAwaited casts to DominoGroup only when dum is set.
         */
        public HashMap groups = new HashMap();  // Group name -> member HashSet (Zentatec) or DominoGroup (Domino)

        // --- Refresh accounts now, return success of the refresh
        public boolean getExistingAccounts()
        {
            if ( dum == null )
                return getExistingZentatecAccounts();
            else
                return getExistingDominoAccounts();
        }
        private boolean getExistingZentatecAccounts()
        {
            try
            {
                // Each refresh replaces the sets outright instead of merging into them.
                users = umsvc.getUsers();

                groups = new HashMap();
                HashSet groupnames = umsvc.getGroups();
                Iterator it = groupnames.iterator();
                while ( it.hasNext() ) {
                    String groupname = (String)it.next();
                    LFUserInfo gi = umsvc.getUserInfo(groupname);
                    // Group members come back as a space-separated string and are kept as a set of
                    // names.
                    groups.put(groupname, listToHashSet(gi.getMembers()));
                }
                return true;
            }
            catch ( Exception e )
            {
                logger.log(Level.SEVERE, logPrefix+"Failed to get Foundations user/group info!", e);
                return false;
            }
        }
        private boolean getExistingDominoAccounts()
        {
            users = dum.getUsers();
            groups = dum.getGroupMap(true);
            return true;
        }

        /**
         * Found names are removed from the awaited sets in place, so the caller's Awaited shrinks
         * as accounts appear.
         */
        public void removedExistingFromAwaited(Awaited awaited)
        {
            Iterator it = awaited.users.iterator();
            while ( it.hasNext() ) {
                String name = (String)it.next();
                if ( users.contains(name) )
                {
                    logger.info(logPrefix+type+" user ("+name+") exists");
                    it.remove();
                }
            }

            it = awaited.groups.iterator();
            while ( it.hasNext() ) {
                String name = (String)it.next();
                if ( groups.containsKey(name) )
                {
                    logger.info(logPrefix+type+" group ("+name+") exists");
                    it.remove();

                    // --- If we pended any changes to that group we're not going to create, make the changes now
                    if ( dum != null )
                    {
                        DominoGroup newlyCreatedGroup = (DominoGroup)groups.get(name);
                        DominoGroup changeGroup = (DominoGroup)pendingGroupChanges.get(name);
                        if ( changeGroup != null )
                        {
                            if ( changeGroup.getGroupType() != null )
                                newlyCreatedGroup.setGroupType(changeGroup.getGroupType());
                            if ( changeGroup.getGroupCategory() != null )
                                newlyCreatedGroup.setGroupCategory(changeGroup.getGroupCategory());
                            if ( changeGroup.getInternetAddress() != null )
                                newlyCreatedGroup.setInternetAddress(changeGroup.getInternetAddress());
                            if ( changeGroup.getMailDomain() != null )
                                newlyCreatedGroup.setMailDomain(changeGroup.getMailDomain());
                            // A failed save is only warned about. The change is still dropped from
                            // the pending map below, so it is never retried.
                            if ( !newlyCreatedGroup.saveGroupDocument() )
                                logger.warning(logPrefix+"Failed to save group document for "+name+" (group attributes may not be correct)");
                            pendingGroupChanges.remove(name);
                        }
                    }
                }
            }
        }
    };

    private UserManagementService umsvc;
    private DominoUserManager dum = new DominoUserManager();
    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
    {
        // --- Initialise action
        this.nbi = nbi;
        // The version is read once per action and used only to decide whether group names are
        // lower-cased.
        sandboxToolsVersion = nbi.getSandboxToolsVersion();
        appname = propList.getSimpleProperties().getProperty("appname");
        logger.info(logPrefix+"Checking/creating Zentatec accounts for "+appname+"...");

        // --- Init

        DominoRegistrar domreg = new DominoRegistrar(null);

        boolean result = false;

        try
        {
            // --- Get a UserManagementService to be able to create the Zentatec accounts
            try
            {
                // An authentication failure is only logged here. It then fails through the null
                // check below.
                umsvc = CoreServices.getUserManagementService(null, new CoreServiceAccessCredentials());
            }
            catch (CoreServiceAccessUnauthenticatedException e)
            {
                logger.severe(logPrefix+"Exception: "+e);
            }

            if ( umsvc == null )
            {
                logger.severe(logPrefix+"Failed to get access to UserManagementService!");
                return false;
            }

            if ( !domreg.init() )
            {
                logger.severe(logPrefix+"DominoRegistrar failed to initialize - cannot continue!");
                return false;
            }

            if ( !dum.init(nbi.getDominoServerInfo(), domreg) )
            {
                logger.severe(logPrefix+"DominoUserManager failed to initialize - cannot continue!");
                return false;
            }

            try
            {
                result = createAccounts(propList, dum);
            }
            catch ( IOException e )
            {
                logger.log(Level.SEVERE, logPrefix+"Exception while creating accounts", e);
            }
        }
        finally
        {
            // This runs on every exit path, including the early returns after failed init. umsvc
            // is cleared so a later performAction does not reuse a detached service.
            if ( umsvc != null )
            {
                CoreServices.detach(umsvc);
                umsvc = null;
            }

            domreg.term();
            dum.term();
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------
    // --- All the Zentatec/Domino account cross-checking and creation code
    private boolean createAccounts(PropertyList propList, DominoUserManager dum) throws IOException
    {
        // Both snapshots are taken before any entry runs. createAccounts reads zentatecAccounts.users
        // and .groups afresh for each entry, so a refresh during a WaitFor step is seen by later
        // User and Group entries.
        Accounts zentatecAccounts = new Accounts();
        if ( !zentatecAccounts.getExistingAccounts() )
        {
            logger.severe(logPrefix+"Cannot get existing Zentatec accounts!");
            return false;
        }

        Accounts dominoAccounts = new Accounts(dum);
        if ( !dominoAccounts.getExistingAccounts() )
        {
            logger.severe(logPrefix+"Cannot get existing Domino accounts!");
            return false;
        }

        // --- Which ones did we create?  Logged if doesn't show up within time period
        Created created = new Created();

        // --- Process a, uh, list of accounts, groups, and stuff like that
        ListIterator lit = propList.listIterator();
        // Entries run in list order, so a WaitFor entry can only await accounts created by entries
        // before it.
        while ( lit.hasNext() )
        {
            Property p = (Property)lit.next();

            if ( !(p.getValue() instanceof PropertyList) )
            {
                logger.warning(logPrefix+"Syntax error: '"+p.getName()+"="+p.getValue()+"' ... ignoring");
                continue;
            }

            String type = p.getName();
            Properties props = ((PropertyList)p.getValue()).getSimpleProperties();

            // Property names other than these four are ignored without any message.
            if ( type.equals("User") )
            {
                // Any failure stops the rest of the list. Accounts already created stay in place.
                if ( !createUser(props, zentatecAccounts.users, created) ) return false;
            }
            else if ( type.equals("Group") )
            {
                if ( !createGroup(props, zentatecAccounts.groups, dominoAccounts.groups, created) ) return false;
            }
            else if ( type.equals("WaitForZentatecAccounts") )
            {
                if ( !waitForAccounts(props, zentatecAccounts, created.getAwaited(props), false) ) return false;
            }
            else if ( type.equals("WaitForDominoAccounts") )
            {
                if ( !waitForAccounts(props, dominoAccounts, created.getAwaited(props), true) ) return false;
            }
        }

        // --- Do we have any group categories etc. we need to update but did not create brand-new groups?
        if ( pendingGroupChanges.size() > 0 )
        {
            // Only groups are awaited here. With null props, each group gets the default 60
            // seconds.
            Awaited awaited = new Awaited(new HashSet(), new HashSet(pendingGroupChanges.keySet()));
            if ( !waitForAccounts(null, dominoAccounts, awaited, true) ) return false;
        }

        return true;
    }

    private boolean createUser(Properties props, HashSet existingUsers, Created created) throws IOException
    {
        String username = props.getProperty("Username");
        // Users with no Password property get "NOLOGIN".
        String password = props.getProperty("Password", "NOLOGIN");
        String fullname = props.getProperty("Fullname");

        if ( username == null )
        {
            logger.severe(logPrefix+"Cannot create user: Username missing!");
            return false;
        }
        if ( fullname == null )
        {
            logger.severe(logPrefix+"Cannot create user ("+username+"): Fullname missing!");
            return false;
        }

        // Existing users are left as they are, and their password and full name are not updated.
        if ( existingUsers.contains(username) )
        {
            logger.info(logPrefix+"Skipping creation of user ("+username+"): already exists");
            return true;
        }

        try
        {
            LFUserInfo ui = new LFUserInfo();
            ui.setUsername(username);
            ui.setPassword(password);
            ui.setFullName(fullname);
            umsvc.createUser(ui);
        }
        catch ( Exception e )
        {
            logger.log(Level.SEVERE, logPrefix+"User creation failed!", e);
            return false;
        }

        // Only users actually created here are recorded, so "*" in a WaitFor entry never includes
        // pre-existing users.
        created.users.add(username);
        logger.info(logPrefix+"Created Zentatec user ("+username+")");
        return true;
    }

    private boolean createGroup(Properties props, HashMap existingZentatecGroups, HashMap existingDominoGroups, Created created) throws IOException
    {
        String groupname = props.getProperty("Groupname");
        String fullname = props.getProperty("Fullname", "");
        HashSet minimumMembers = listToHashSet(props.getProperty("MinimumMembers"));
        HashSet exactMembers = listToHashSet(props.getProperty("ExactMembers"));

        if ( groupname == null )
        {
            logger.severe(logPrefix+"Cannot create group: Groupname missing!");
            return false;
        }

        // The name is converted before any lookup, licensing or creation, so all later steps use
        // the same spelling.
        if ( sandboxToolsVersion < groupLowerCaseNamesSandboxToolsVersion )
        {
            if ( !groupname.equals(groupname.toLowerCase()) )
            {
                logger.info(logPrefix+"Older version detected: Group '"+groupname+"' -> '"+groupname.toLowerCase()+"'");
                groupname = groupname.toLowerCase();
            }
        }

        // With neither list given, the group defaults to containing only itself. Since this fills
        // MinimumMembers only when both lists are empty, the next check fires only when both were
        // supplied.
        if ( minimumMembers.size() == 0 && exactMembers.size() == 0 )
            minimumMembers = listToHashSet(groupname);
        if ( minimumMembers.size() != 0 && exactMembers.size() != 0 )
        {
            logger.severe(logPrefix+"Cannot create group ("+groupname+"): Must specify ONLY ONE of MinimumMembers or ExactMembers!");
            return false;
        }

        // The group's own name is always a member of whichever list is in use.
        // deriveLicensingInformation relies on this and skips it.
        if ( minimumMembers.size() != 0 && !minimumMembers.contains(groupname) )
            minimumMembers.add(groupname);
        if ( exactMembers.size() != 0 && !exactMembers.contains(groupname) )
            exactMembers.add(groupname);

        // --- register group for licensing if needed
        deriveLicensingInformation(groupname, props, minimumMembers, exactMembers);

        // --- See if we have any group attributes to set, and if we do, see if they are different
        boolean groupModified = false;
        String groupType = props.getProperty("GroupType");
        String category = props.getProperty("Category");
        String internetAddress = props.getProperty("InternetAddress");
        // A trailing "@" is completed with the server's Domino mail domain. For example, "app@"
        // becomes "app@" followed by that domain name.
        if ( internetAddress != null && internetAddress.endsWith("@") )
            internetAddress += nbi.getDominoServerInfo().getDominoMailDomainName();
        String mailDomain = props.getProperty("MailDomain");

        DominoGroup dgroup = (DominoGroup)existingDominoGroups.get(groupname);
        // A group not yet in the Domino Directory always gets a pending change, even with no
        // attributes given. Such a group is therefore waited for in Domino at the end of
        // createAccounts.
        if ( dgroup == null ||
            (groupType != null && !dgroup.getGroupType().equals(groupType)) ||
            (category != null && !dgroup.getGroupCategory().equals(category)) ||
            (internetAddress != null && !dgroup.getInternetAddress().equals(internetAddress)) ||
            (mailDomain != null && !dgroup.getMailDomain().equals(mailDomain)) )
        {
            // --- At least one group doc attribute is different, set up for update group
            DominoGroup changeGroup = new DominoGroup(groupname, dum);
            if ( groupType != null )
                changeGroup.setGroupType(groupType);
            if ( category != null )
                changeGroup.setGroupCategory(category);
            if ( internetAddress != null )
                changeGroup.setInternetAddress(internetAddress);
            if ( mailDomain != null )
                changeGroup.setMailDomain(mailDomain);
            // The change is not written here. removedExistingFromAwaited applies it when the group
            // is found in Domino.
            pendingGroupChanges.put(groupname, changeGroup);
            groupModified = true;
        }

        // --- Check if the group already exists and is good as is
        boolean mustCreate = false;
        HashSet existingMembers = (HashSet)existingZentatecGroups.get(groupname);
        if ( existingMembers == null ) mustCreate = true;
        // An existing group with no members is not re-created. It falls through to updateUser with
        // the wanted member list.
        if ( existingMembers != null && existingMembers.size() != 0 )
        {
            if ( minimumMembers.size() != 0 )
            {
                // Extra members are allowed here, while the ExactMembers branch below treats any
                // difference as a mismatch.
                if ( existingMembers.containsAll(minimumMembers) )
                {
                    // When only the group document attributes differ, the Zentatec group is still
                    // rewritten unchanged and recorded as created, so "*" waits include it.
                    if ( !groupModified ) {
                        logger.info(logPrefix+"Skipping creation of group ("+groupname+"): already exists with minimum correct members");
                        return true;
                    }
                    // else continue to update group document anyway
                }
                else
                {
                    // --- If the group exists but does not have the minimum members,
                    //     make sure the modified group has any extra pre-existing members
                    groupModified = true;
                    logger.info(logPrefix+"Modifying membership of existing group ("+groupname+"): did not have minimum correct members (had "+hashSetToList(existingMembers)+", should have had "+hashSetToList(minimumMembers)+")");
                    // Pre-existing members are merged into the new list so the update adds the
                    // missing members without dropping any that were already there.
                    Iterator it = existingMembers.iterator();
                    while ( it.hasNext() )
                    {
                        String member = (String)it.next();
                        if ( !minimumMembers.contains(member) )
                            minimumMembers.add(member);
                    }
                    // Removing the entry means a later Group entry with the same name in this run
                    // finds no members and takes the createUser path.
                    existingZentatecGroups.remove(groupname);
                }
            }
            else
            {
                if ( existingMembers.equals(exactMembers) )
                {
                    if ( !groupModified ) {
                        logger.info(logPrefix+"Skipping creation of group ("+groupname+"): already exists with exact correct members");
                        return true;
                    }
                    // else continue to update group document anyway
                }
                else
                {
                    groupModified = true;
                    logger.info(logPrefix+"Modifying membership of existing group ("+groupname+"): did not have exact correct members (had "+hashSetToList(existingMembers)+", should have had "+hashSetToList(exactMembers)+")");
                    existingZentatecGroups.remove(groupname);
                }
            }
        }

        // After the checks above, exactly one of the two sets is non-empty.
        HashSet members = (minimumMembers.size() != 0) ? minimumMembers : exactMembers;

        try
        {
            LFUserInfo ui = new LFUserInfo();
            ui.setUsername(groupname);
            // Groups always get "NOLOGIN" as their password.
            ui.setPassword("NOLOGIN");
            ui.setFullName(fullname);
            ui.setMembers(hashSetToList(members));
            if ( mustCreate )
            {
                umsvc.createUser(ui);
            }
            else
            {
                umsvc.updateUser(ui);
            }
        }
        catch ( Exception e )
        {
            logger.log(Level.SEVERE, logPrefix+"Group creation failed!", e);
            return false;
        }

        // Modified groups are recorded as well as newly created ones.
        created.groups.add(groupname);
        logger.info(logPrefix+((mustCreate) ? "Created" : "Modified")+" Zentatec group ("+groupname+")");
        return true;
    }

    // --- Wait for up to the allowed time until the awaited accounts show up in the given accounts.
    //     If the accounts have been created, return true, otherwise false after the error was logged.
    private boolean waitForAccounts(Properties props, Accounts existingAccounts, Awaited awaited, boolean sleepBeforeFirstCheck)
    {
        // --- If they already exist, we're done before we've started
        existingAccounts.removedExistingFromAwaited(awaited);
        // Accounts that already exist are removed first, so nothing is logged or slept when
        // nothing is outstanding.
        if ( awaited.totalAwaited() == 0 )
            return true;

        String awaitingWhat = awaited.toString();

        logger.info(logPrefix+"Awaiting the creation of "+existingAccounts.type+" accounts ("+awaitingWhat+")");

        // The default of 60 seconds applies when props is null, when WaitPerAccount is missing, or
        // when it fails to parse.
        int waitPerAccount = 60;
        if ( props != null )
        {
            try {
                waitPerAccount = Integer.parseInt(props.getProperty("WaitPerAccount", "60"));
            } catch ( Exception e ) { }
        }
        // The wait budget scales with how many accounts are still awaited after the first check.
        // For example, 60 seconds each with 3 accounts outstanding gives 1000*60*3 = 180000 ms.
        // The deadline is fixed here and does not shrink as accounts appear.
        long maxWaitMillis = 1000*waitPerAccount*awaited.totalAwaited();
        long stopWaitingAt = System.currentTimeMillis()+maxWaitMillis;
        boolean firstCheck = true;
        while ( true )
        {
            if ( awaited.totalAwaited() == 0 )
            {
                logger.info(logPrefix+"All "+existingAccounts.type+" accounts created OK ("+awaitingWhat+")");
                return true;
            }

            if ( System.currentTimeMillis() > stopWaitingAt )
            {
                logger.severe(logPrefix+"Some "+existingAccounts.type+" accounts were not created!");
                awaited.logWhatWasntCreated();
                return false;
            }

            // --- If asked to, wait a few secs before the first check
            if ( sleepBeforeFirstCheck && firstCheck )
            {
                try { Thread.sleep(10000); } catch ( InterruptedException e ) {}
                firstCheck = false;
            }

            // A single failed refresh ends the wait with failure rather than retrying.
            if ( !existingAccounts.getExistingAccounts() )
            {
                logger.severe(logPrefix+"While waiting for "+existingAccounts.type+" accounts, could not get existing "+existingAccounts.type+" accounts!");
                return false;
            }
            existingAccounts.removedExistingFromAwaited(awaited);
        }
    }

    // --- Accounts being waited for; Created.getAwaited() builds these from the given properties
    //     using * and NOT:
    private class Awaited
    {
        public HashSet users, groups;

        public Awaited(HashSet users, HashSet groups)
        {
            this.users = users;
            this.groups = groups;
        }

        /**
         * A result of zero means nothing is left to wait for.
         */
        public int totalAwaited() { return users.size()+groups.size(); }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            append(sb, "User", users);
            append(sb, "Group", groups);

            return sb.toString();
        }

        private void append(StringBuilder sb, String what, HashSet set)
        {
            if ( set.size() > 0 )
            {
                if ( sb.length() > 0 ) sb.append(", ");
                sb.append(Convert.numberOf(what, set.size()));
                sb.append(" [");
                sb.append(hashSetToList(set));
                sb.append("]");
            }
        }

        public void logWhatWasntCreated()
        {
            if ( users.size() > 0 )
                logger.severe(logPrefix+"The following users were not created: "+hashSetToList(users));
            if ( groups.size() > 0 )
                logger.severe(logPrefix+"The following groups were not created: "+hashSetToList(groups));
        }
    }

    private class Created
    {
        public HashSet users = new HashSet();
        public HashSet groups = new HashSet();

        public Awaited getAwaited(Properties props)
        {
            return new Awaited(getAwaited(props, "Users", users), getAwaited(props, "Groups", groups));
        }

        private HashSet getAwaited(Properties props, String propName, HashSet created)
        {
            String list = props.getProperty(propName);
            // With no list given, every account of this kind created so far is awaited.
            if ( list == null ) list = "*";
            HashSet set = new HashSet();
            StringTokenizer st = new StringTokenizer(list, " ");
            while ( st.hasMoreTokens() )
            {
                String s = st.nextToken();
                // Tokens are applied left to right, so "NOT:" removes only names added by earlier
                // tokens. "* NOT:admins" awaits everything created except admins, while
                // "NOT:admins *" puts admins back.
                if ( s.equals("*") )
                    set.addAll(created);
                else if ( s.startsWith("NOT:") )
                    set.remove(s.substring(4));
                else
                    set.add(s);
            }
            return set;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // --- Register the group with the license definition: if LicenseSubFeature is given, the group is
    //     a licensed group with that sub-feature (an empty value means the group name itself), otherwise
    //     it is an unlicensed group. Every other member of the group is added as "group/member".
    private void deriveLicensingInformation(String groupname, Properties props, HashSet minimumMembers, HashSet exactMembers)
    {
        String subFeature = props.getProperty(PROP_LICENSE_SUBFEATURE);
        // An empty LicenseSubFeature means the sub-feature takes the group's own name. A missing
        // one registers the group as unlicensed.
        if ( subFeature != null )
        {
            if ( subFeature.length() == 0 )
                subFeature = groupname;
        }

        AppStartLicenseDefinition licenseDef = nbi.getLicenseDef();

        if ( subFeature != null )
        {
            licenseDef.addLicensedGroup(groupname, subFeature);
        }
        else
        {
            licenseDef.addUnlicensedGroup(groupname);
        }

        // --- collate licensed groups
        HashSet members = new HashSet();
        members.addAll(minimumMembers);
        members.addAll(exactMembers);
        Iterator it = members.iterator();
        while ( it.hasNext() )
        {
            String group = (String)it.next();
            // The group's own name, always present in its member set, is skipped.
            if ( !group.equals(groupname) )
            {
                // For example, a group "staff" with member "editors" is registered as
                // "staff/editors".
                licenseDef.addGroup(groupname + "/" + group);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    private HashSet listToHashSet(String list)
    {
        HashSet v = new HashSet();
        if ( list != null )
        {
            // The list is split on spaces only, and runs of spaces yield no empty names. A null or
            // empty list gives an empty set.
            StringTokenizer st = new StringTokenizer(list, " ");
            while ( st.hasMoreTokens() )
                v.add(st.nextToken());
        }
        return v;
    }

    private String hashSetToList(HashSet set)
    {
        StringBuilder sb = new StringBuilder();                 // --- Sort set in a TreeSet first
        // Names are sorted, trimmed and space-joined, so the output is stable for logs and can be
        // read back by listToHashSet.
        Iterator it = (new TreeSet(set)).iterator();
        while ( it.hasNext() )
        {
            String s = ((String)it.next()).trim();
            if ( s.length() > 0 )
            {
                if ( sb.length() > 0 )
                    sb.append(' ');
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
