/*
 * Manages the room and resource documents of a Domino resource reservations database on one
 * server. Callers must call init with the server info first. After that, initialSetupResources
 * builds the database from a release-specific template the first time it is needed and adds its
 * site profile and ACL entry. createRoom and createResource write resource documents with default
 * availability, add a reservation blocker, submit Admin Process requests and record each name in
 * the pending-creation list. synchRoomsAndResources compares the documents with a list of group
 * changes and deletes, creates or updates documents to match. The pending list is later checked
 * against busy-time names, and it feeds getAllResourceNames and deleteResource.
 */
package com.zentatec.domino;

import com.zentatec.uniconf.GroupChangeInfo;
import com.zentatec.uniconf.UniConfResourceIdentifier;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * Combines the Notes session from DominoSession with the resource lookup contract of
 * UniConfResourceIdentifier, so one instance holds the session, the server info and the open
 * resource database together.
 */
public class DominoResourceManager extends DominoSession implements UniConfResourceIdentifier
{
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoResourceManager");

    /**
     * Static, so setSign changes the behaviour of every instance in the JVM at once; it is read
     * before each save of a resource or blocker document and defaults to signing.
     */
    private static boolean signResourceDocuments = true;
	
	//Controls whether resource documents get signed before saving
	public static void setSign(boolean sign)
	{
		signResourceDocuments = sign;
	}

    /**
     * The two template names are chosen between only in initialSetupResources: a major release of
     * exactly "7" picks the first one, and any other release string picks the second.
     */
    private static final String ResourcesTemplate7 = "resrc7.ntf";
    private static final String ResourcesTemplate8 = "resrc8.ntf";
    /**
     * The same file name serves three purposes: it is opened through the database directory, it is
     * checked for existence under the local data path, and it is sent to Admin Process as the
     * proxy database path.
     */
    private static final String ZentatecResourceDb = "nitixres.nsf";
    /**
     * Goes into the Site item of the site profile and of every resource document, into the O= part
     * of every full resource name, and into each Admin Process request.
     */
    public static final String GlobalSiteName = "Office";
    /**
     * Capacity used when a room capacity string is null or will not parse as a number.
     * resourceEquals applies the same fallback, so a stored default compares equal to an
     * unparsable incoming value.
     */
    private static final String DefaultCapacity = "1000";
    /**
     * ResourceType item values. checkResource and resourceEquals rely on exactly these strings to
     * tell rooms ("1") from other resources ("2").
     */
    private static final String RESOURCE_ROOM = "1";
    private static final String RESOURCE_OTHER = "2";

    /**
     * Booking window in days. LimitDate is set to midnight 90 days ahead, and the reservation
     * blocker starts at midnight 91 days ahead.
     */
    private static final int LimitDays = 90;

    /**
     * Set only by init; methods that build names or requests dereference it, so they need init to
     * have run first.
     */
    private DominoServerInfo dsi;
    /**
     * Stays null when the database did not exist at init time and setup has not run; the lookup
     * helpers then return null, an empty table or an empty set.
     */
    private Database resourceDb;

    /**
     * Holds PendingBusytimeEntry objects. A new entry is added on every successful createRoom or
     * createResource call, updates included, so one name can appear more than once. deleteResource
     * drops every entry with a matching common name.
     */
    private Vector pendingCreations = new Vector();
    /**
     * Ten minutes in milliseconds (10*60*1000 = 600000), passed on as the longest wait allowed for
     * a pending creation.
     */
    private static final long MaxWaitForCreation = 10*60*1000;
    /**
     * Stored only so that it can be passed through to the pending busy-time check.
     */
    private boolean newWebConfigGUI;

    public DominoResourceManager()
    {
        super(new DominoUserInfo(), 19);
    }

    public String toString()
    {
        return "DominoResourceManager:"+dsi;
    }

    public void setNewWebConfigGUI(boolean newWebConfigGUI)
    {
        this.newWebConfigGUI = newWebConfigGUI;
    }

    public boolean init(DominoServerInfo dsi)
    {
        // Returns false only when the session itself fails to start. A database that does not
        // exist is not an error here.
        if(!super.init())
            return false;
        this.dsi = dsi;

        //Open the database if it already exists
        try
        {
            logger.info("DominoResourceManager: init: opening ZentatecResourceDb");
            // Throws when the database is absent. The exception is caught and logged, and
            // resourceDb stays null until initialSetupResources creates the database.
            resourceDb = getDbDirectory().openDatabase(ZentatecResourceDb);
        }
        catch(NotesException e)
        {
            logger.info("DominoResourceManager: init: Resource DB doesn't exist.");
        }
        return true;
    }

    /** Shuts down the session encapsulated by this task. */
    public void term()
    {
        super.term();
        DominoUtils.safeRecycle(resourceDb);
        // Clearing the field makes every later helper call behave as if no database were open.
        resourceDb=null;
    }

    /** Creates the resource mgmt database. */
    public boolean initialSetupResources()
    {
    	// Server name in the form "server/organization". It is written into the site profile and
    	// also used as the name of the ACL entry that is raised to Manager below.
    	String adminServer = dsi.getServerName()+"/"+dsi.getOrganizationName();
    	String resDomain = dsi.getDominoDomainName();
    
    	//Resource Database Check
        File resourceDbFile = new File("/local/notesdata/"+ZentatecResourceDb);
    
        if (resourceDbFile.exists())
        {
            logger.info("DominoResourceManager: initialSetupResources: No need for setup, resource DB already exists.");
            // Returns without opening anything, so resourceDb keeps whatever init opened, or null
            // if init found no database.
            return true;
        }
        else
            logger.info("DominoResourceManager: initialSetupResources: creating resource DB.");
    
        //If resource database file doesn't exist, create it...
        try
        {
            // Any release string other than "7" selects the release-8 template.
            String resourcesTemplate = getNotesMajorRelease().equals("7") ? ResourcesTemplate7 : ResourcesTemplate8;
    
            Database templateDb = getDbDirectory().openDatabase(resourcesTemplate);
            // The handle returned by the template copy is recycled straight away, and the new
            // database is reopened by name, so resourceDb ends up holding a handle from the
            // directory.
            resourceDb = templateDb.createFromTemplate(null, ZentatecResourceDb, false);
            DominoUtils.safeRecycle(templateDb);
            DominoUtils.safeRecycle(resourceDb);
            resourceDb = getDbDirectory().openDatabase(ZentatecResourceDb);

        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: initialSetupResources: Error creating resource database", e);
            return false;
        }

        //Create the site document
        try
        {
            // Site profile for the single site GlobalSiteName. The resource documents created
            // later carry the same Site value.
            Document sitedoc = resourceDb.createDocument();
            replaceItemValue(sitedoc, "actiontype", "SAVE", null);
            replaceItemValue(sitedoc, "Form", "SiteProfile", null);
            replaceItemValue(sitedoc, "AdminServer", adminServer, null);
            replaceItemValue(sitedoc, "ResDomain", resDomain, null);
            replaceItemValue(sitedoc, "AutoReminder", "Off", null);
            replaceItemValue(sitedoc, "RRchoice", "0", null);
            // Passing null for several items writes them with no value. The fourth argument of
            // replaceItemValue is passed through unchanged in every call.
            replaceItemValue(sitedoc, "RmRsrList", null, null);
            replaceItemValue(sitedoc, "HowCreated", "0", null);
            replaceItemValue(sitedoc, "SendWhen", "W", null);
            replaceItemValue(sitedoc, "StartWeek", "1", null);
            replaceItemValue(sitedoc, "NDays1", "14", null);
            replaceItemValue(sitedoc, "NDays2", "0", null);
            replaceItemValue(sitedoc, "NDays3", "0", null);
            replaceItemValue(sitedoc, "Site", GlobalSiteName, null);
            replaceItemValue(sitedoc, "$UpdatedBy", dsi.getCanonicalAdminName(), null);
            sitedoc.save();
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: initialSetupResources: Error creating site document", e);
            return false;
        }


        //Set proper ACL values for us to work with
        try
        {
            // Each of the three setup stages returns false on its own NotesException, after
            // logging which stage failed.
            ACL racl = resourceDb.getACL();
            ACLEntry adminAcl = racl.getEntry(adminServer);
            adminAcl.setAdminReaderAuthor(false);
            adminAcl.setAdminServer(true);
            adminAcl.setCanCreateDocuments(true);
            adminAcl.setCanCreateLSOrJavaAgent(true);
            adminAcl.setCanCreatePersonalAgent(true);
            adminAcl.setCanCreatePersonalFolder(true);
            adminAcl.setCanCreateSharedFolder(true);
            adminAcl.setCanDeleteDocuments(true);
            adminAcl.setCanReplicateOrCopyDocuments(true);
            adminAcl.setGroup(false);
            adminAcl.setPerson(false);
            adminAcl.setPublicReader(true);
            adminAcl.setPublicWriter(true);
            adminAcl.setServer(true);
            // Gives the admin server Manager access and the CreateResource role in the new
            // database.
            adminAcl.setLevel(ACL.LEVEL_MANAGER);
            adminAcl.enableRole("CreateResource");
            racl.save();
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: initialSetupResources: Error creating admin server ACL", e);
            return false;
        }

        logger.info("DominoResourceManager: initialSetupResources: resource DB created OK.");
        return true;
    }

    /**
     * Builds a resource document with default values and returns it without saving it. Callers add
     * the room or resource items, sign the document if needed and save it. Returns null when no
     * database is open or a Notes call fails.
     */
    private Document createResourceDoc()
    {
        if(resourceDb == null)
            return null;

        try
        {
            // One 9:00 to 17:00 range, reused as the display hours for all seven $TimesDisp items.
            DateRange nineToFive = getSession().createDateRange(getSession().createDateTime("09:00:00"),getSession().createDateTime("17:00:00"));

            // Day numbers "1" to "7" go into $AvailableDays, marking every day of the week as
            // available.
            Vector sevenDays = new Vector();
            sevenDays.add("1");
            sevenDays.add("2");
            sevenDays.add("3");
            sevenDays.add("4");
            sevenDays.add("5");
            sevenDays.add("6");
            sevenDays.add("7");

            Document rdoc = resourceDb.createDocument();
            replaceItemValue(rdoc, "actiontype", "SAVE", null);
            replaceItemValue(rdoc, "Form", "Resource", null);

            // Starts at the offset of the most recent Sunday and moves forward one day per item,
            // so $Times1 to $Times7 cover Sunday to Saturday of the current week. For example, on
            // a Wednesday the offset is -3: $Times1 runs from Sunday midnight to Monday midnight,
            // and $Times7 runs from Saturday midnight to the following midnight.
            int dayIndex = daysBackToSunday();
            replaceItemValue(rdoc, "$Times1", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times2", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times3", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times4", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times5", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times6", get2Days(dayIndex++), null);
            replaceItemValue(rdoc, "$Times7", get2Days(dayIndex++), null);

            replaceItemValue(rdoc, "Site", GlobalSiteName, null);
            replaceItemValue(rdoc, "ConferenceDatabase", "stconf.nsf", null);
            replaceItemValue(rdoc, "SametimeServer", null, "N");
            replaceItemValue(rdoc, "ExternalAddress", null, null);
            replaceItemValue(rdoc, "InternetAddress", null, null);
            replaceItemValue(rdoc, "AudioFlag", null, null);
            replaceItemValue(rdoc, "VideoFlag", null, null);
            replaceItemValue(rdoc, "AudioAndVideoFlag", null, null);
            replaceItemValue(rdoc, "AVSlctLst", null, null);
            replaceItemValue(rdoc, "AutoProcessUserList", null, "N");
            replaceItemValue(rdoc, "TwentyFourSevenAvailable", "1", null);
            replaceItemValue(rdoc, "TimeZone", getCurrentTimeZone(), null);
            replaceItemValue(rdoc, "SundayAvailable", "1", null);
            replaceItemValue(rdoc, "$TimesDisp1", nineToFive, null);
            replaceItemValue(rdoc, "MondayAvailable", "2", null);
            replaceItemValue(rdoc, "$TimesDisp2", nineToFive, null);
            replaceItemValue(rdoc, "TuesdayAvailable", "3", null);
            replaceItemValue(rdoc, "$TimesDisp3", nineToFive, null);
            replaceItemValue(rdoc, "WednesdayAvailable", "4", null);
            replaceItemValue(rdoc, "$TimesDisp4", nineToFive, null);
            replaceItemValue(rdoc, "ThursdayAvailable", "5", null);
            replaceItemValue(rdoc, "$TimesDisp5", nineToFive, null);
            replaceItemValue(rdoc, "FridayAvailable", "6", null);
            replaceItemValue(rdoc, "$TimesDisp6", nineToFive, null);
            replaceItemValue(rdoc, "SaturdayAvailable", "7", null);
            replaceItemValue(rdoc, "$TimesDisp7", nineToFive, null);
            replaceItemValue(rdoc, "LimitDD", "1", null);
            replaceItemValue(rdoc, "LimitHow", "1", null);
            // Stored as a Double, 90.0, next to LimitDate, which is midnight 90 days from today.
            replaceItemValue(rdoc, "LimitDays", new Double(LimitDays), null);
            replaceItemValue(rdoc, "LimitDate", daysInFuture(LimitDays,0), null);
            replaceItemValue(rdoc, "OtherComments", null, null);
            replaceItemValue(rdoc, "Type", "Resource", "P");
            replaceItemValue(rdoc, "Author", dsi.getCanonicalAdminName(), "AN");
            replaceItemValue(rdoc, "AudioVideoSelectionList", null, null);
            replaceItemValue(rdoc, "AlwaysAvailable", new Double("0.0"), null);
            replaceItemValue(rdoc, "AutoProcessType", "0", null);
            replaceItemValue(rdoc, "AutoProcessForwardTo", null, "N");
            replaceItemValue(rdoc, "$AvailableDays", sevenDays, null);
            replaceItemValue(rdoc, "ExpandedOwners", null, "N");
            replaceItemValue(rdoc, "ExpandedList", null, "N");
            // The admin name is written both as Author and as $UpdatedBy.
            replaceItemValue(rdoc, "$UpdatedBy", dsi.getCanonicalAdminName(), "N");

            return rdoc;
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: createResourceDoc: Error creating resource document", e);
            return null;
        }
    }

    /** Returns the day offset back to the most recent Sunday. Result is
     *  always in the range -6 to 0.
     */
    private int daysBackToSunday()
    {
        // Uses the default time zone and locale of the JVM, the same as get2Days and daysInFuture,
        // so the offsets line up with their calendars.
        Calendar cal = Calendar.getInstance();

        switch(cal.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return -1;
            case Calendar.TUESDAY:
                return -2;
            case Calendar.WEDNESDAY:
                return -3;
            case Calendar.THURSDAY:
                return -4;
            case Calendar.FRIDAY:
                return -5;
            case Calendar.SATURDAY:
                return -6;
            // Not reached for real DAY_OF_WEEK values, which always fall in the seven cases above.
            default:
                return 0;
        }
    }

    /**
     * Despite the name, returns a one-day range: from midnight of today plus firstDay to the
     * following midnight. For example, firstDay -3 on a Wednesday gives Sunday 00:00 to Monday
     * 00:00. Returns null if a Notes call fails.
     */
    private DateRange get2Days(int firstDay)
    {
        try
        {
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The time fields are zeroed before the shift, so an offset that crosses a month or
            // year boundary still lands on midnight of the right date.
            cal.add(Calendar.DATE, firstDay);
            DateTime start = getSession().createDateTime(cal);
            cal.add(Calendar.DATE, 1);
            DateTime end = getSession().createDateTime(cal);
            return getSession().createDateRange(start, end);
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: get2Days", e);
            return null;
        }
    }

    /** Returns a DateTime object representing midnight of the current date plus
     *  days days (which can be negative). hourOfDay is not used.
     */
    private DateTime daysInFuture(int days, int hourOfDay)
    {
        // The time of day is cleared before the date shift, so the result falls exactly on a
        // midnight. For example, days 90 gives midnight 90 days after today's date.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, days);
        try
        {
            return getSession().createDateTime(cal);
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: daysInFuture", e);
            return null;
        }
    }

    /** Creates a resource with name specified, with the description specified, or updates
     *  the description of an existing one. Returns true on success.
     */
    public boolean createResource(String name, String desc, String group)
    {
        // Example: the name "Projector" gives the full name "CN=Projector/OU=Resource/O=Office"
        // and the $Name "$profile_015calendarprofile_CN=Projector/OU=Resource/O=Office".
        String fullname = "CN="+name+"/OU=Resource/O="+GlobalSiteName;
        String dollarName = "$profile_015calendarprofile_"+fullname;

        try
        {
            // Looks up an existing document by an exact match on the common name. A null result
            // sends control to the creation branch, and a non-null one to the description-only
            // update.
            Document rdoc = findResourceDoc(name);

            if(rdoc == null)
            {
                rdoc = createResourceDoc();
                if(rdoc == null)
                    return false;

                replaceItemValue(rdoc, "ResourceType", RESOURCE_OTHER, null);
                replaceItemValue(rdoc, "ResourceCategory", "Resource", null);
                replaceItemValue(rdoc, "ResourceDescription", desc, null);
                replaceItemValue(rdoc, "$BusyName", fullname, "N");
                replaceItemValue(rdoc, "Owner", fullname, "N");
                replaceItemValue(rdoc, "CommonNameResourceName", name, null);
                replaceItemValue(rdoc, "ResourceName", fullname, "N");
                // Non-room resources are always stored with capacity 0, and that same 0 is sent in
                // the Admin Process request.
                replaceItemValue(rdoc, "Capacity", new Double(0), null);
                replaceItemValue(rdoc, "$Name", dollarName, null);

                // Signing happens after every item is set, so the signature covers the final
                // contents before save.
                if (signResourceDocuments)
					rdoc.sign();

                rdoc.save();
                // The blocker is created only after the save, and the saved document's universal
                // ID is stored in it as ApptUNID.
                addReservationBlockers(dsi.getCanonicalAdminName(), fullname, rdoc.getUniversalID());

                // Admin Process requests are submitted only for new documents. The update branch
                // below rewrites only the description.
                submitAdminpAddResourceRequest(RESOURCE_OTHER, fullname, new Double(0));
            }
            else
            {
                replaceItemValue(rdoc, "ResourceDescription", desc, null);
                if (signResourceDocuments)
					rdoc.sign();
                rdoc.save();
            }

            // Added in both branches with type code 2, while createRoom uses 1. The entry is what
            // makes the name appear in getAllResourceNames before the busy-time name exists.
            pendingCreations.add(new PendingBusytimeEntry(name, fullname, 2));
            return true;
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: createResource: Error creating resource", e);
            return false;
        }
    }

    /** Creates a room with name specified, with the description and capacity specified, or
     *  updates the description and capacity of an existing one. Returns true on success.
     */
    public boolean createRoom(String name, String desc, String roomCapacity, String group)
    {
        // Rooms have no OU part: "Lab" becomes "CN=Lab/O=Office".
        String fullname = "CN="+name+"/O="+GlobalSiteName;
        String dollarName = "$profile_015calendarprofile_"+fullname;
        Double capacity = null;
        try
        {
            // A null string or a non-numeric one such as "abc" throws, and the catch falls back to
            // 1000.0. A value like "12.5" is kept as 12.5.
            capacity = new Double(roomCapacity);
        }
        catch(Exception e)
        {
            capacity = new Double(DefaultCapacity);
        }

        try
        {
            Document rdoc = findResourceDoc(name);

            //If it already exists, don't add it again!
            if(rdoc == null)
            {
                rdoc = createResourceDoc();
                if(rdoc == null)
                    return false;
                replaceItemValue(rdoc, "ResourceType", RESOURCE_ROOM, null);
                replaceItemValue(rdoc, "ResourceCategory", null, null);
                replaceItemValue(rdoc, "ResourceDescription", desc, null);
                replaceItemValue(rdoc, "$BusyName", fullname, "N");
                replaceItemValue(rdoc, "Owner", fullname, "N");
                replaceItemValue(rdoc, "CommonNameResourceName", name, null);
                replaceItemValue(rdoc, "ResourceName", fullname, "N");

                replaceItemValue(rdoc, "Capacity", capacity, null);
                replaceItemValue(rdoc, "$Name", dollarName, null);

                if (signResourceDocuments)
					rdoc.sign();

                rdoc.save();

                //Create the reservation blocker document for this room
                addReservationBlockers(dsi.getCanonicalAdminName(), fullname, rdoc.getUniversalID());
                submitAdminpAddResourceRequest(RESOURCE_ROOM, fullname, capacity);

            }
            else
            {
                replaceItemValue(rdoc, "ResourceDescription", desc, null);
                // For an existing room both the description and the capacity are rewritten, and
                // the room is signed and saved again.
                replaceItemValue(rdoc, "Capacity", capacity, null);
                if (signResourceDocuments)
					rdoc.sign();
                rdoc.save();
            }

            // Type code 1 marks a room entry for PendingBusytimeEntry.
            pendingCreations.add(new PendingBusytimeEntry(name, fullname, 1));
            return true;
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: createRoom: Error creating room", e);
            return false;
        }
    }

    /**
     * Creates, signs and saves the blocker document for one resource. If creation returned null,
     * nothing is saved and nothing is reported. A NotesException from sign or save reaches the
     * catch block of createRoom or createResource.
     */
    private void addReservationBlockers(String user, String resourceName, String resourceUNID) throws NotesException
    {
        Document rbdoc = createReservationBlocker(user, resourceName, resourceUNID);
        if (rbdoc != null)
        {
			if (signResourceDocuments)
				rbdoc.sign();
					
			rbdoc.save();
        }
    }

    /**
     * Builds an unsaved reservation blocker that points at the resource through ApptUNID and uses
     * the same user as Chair, Principal, From and $UpdatedBy. Returns null when no database is
     * open or a Notes call fails.
     */
    private Document createReservationBlocker(String user, String resourceName, String resourceUNID)
    {
        if(resourceDb == null)
            return null;

        Document rbdoc = null;
        try
        {
            rbdoc = resourceDb.createDocument();

            replaceItemValue(rbdoc, "Form", "(Reservation Blocker)", null);
            replaceItemValue(rbdoc, "RQStatus", "T", null);
            replaceItemValue(rbdoc, "SequenceNum", new Double(1), null);
            replaceItemValue(rbdoc, "ResourceName", resourceName, null);
            replaceItemValue(rbdoc, "Chair", user, null);
            replaceItemValue(rbdoc, "Principal", user, null);
            replaceItemValue(rbdoc, "From", user, null);
            replaceItemValue(rbdoc, "NoticeType", "I", null);
            replaceItemValue(rbdoc, "ApptUNID", resourceUNID, null);
            replaceItemValue(rbdoc, "LimitHow", "1", null);
            replaceItemValue(rbdoc, "$CSBlocker", "1", null);

            //Block from one day after the limit date until 12/31/9999
            replaceItemValue(rbdoc, "StartDateTime", daysInFuture(LimitDays+1,1), null);
            // The end date is a fixed far-future DateTime, so the blocked period has no practical
            // end.
            replaceItemValue(rbdoc, "EndDateTime", getSession().createDateTime("12/31/9999 00:00:00"), null);

            replaceItemValue(rbdoc, "$UpdatedBy", user, "N");

            return rbdoc;
        }
        catch(NotesException nex)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: createReservationBlocker: Error creating document", nex);
            return null;
        }
    }

    /** Submits a request to Domino Admin Process to add the resource specified,
     *  with the resource type specified. This returns immediately; the process
     *  will be executed later.
     */
    private void submitAdminpAddResourceRequest(String resourceType, String resourceName, Double capacity)
    {
        // The request document comes from the admin process helper with code "29", the admin name,
        // "*", the full resource name and the site. The proxy items are then added, and the
        // document is submitted and recycled. A failure is only logged, so callers cannot tell
        // whether the request was sent.
        Document apdoc = getDominoAdminProcess().createAdminpRequestDocument("29",
                                                                             dsi.getCanonicalAdminName(),
                                                                             "*",
                                                                             resourceName,
                                                                             GlobalSiteName);
        if(apdoc != null)
        {
            try
            {
                replaceItemValue(apdoc, "ProxyResourceType", resourceType, "DSU");
                replaceItemValue(apdoc, "ProxyResourceDomain", dsi.getDominoDomainName(), "NDSU");
                replaceItemValue(apdoc, "ProxySourceServer", dsi.getCanonicalServerName(), "NDSU");
                replaceItemValue(apdoc, "ProxyDatabasePath", ZentatecResourceDb, "DSU");
                replaceItemValue(apdoc, "ProxyResourceDescription", "", "DSU");
                replaceItemValue(apdoc, "ProxyResourceCapacity", capacity, "DSU");
                replaceItemValue(apdoc, "InternetAddress", null, "NDSU");
                replaceItemValue(apdoc, "AutoprocessType", "0", "DSU");
                replaceItemValue(apdoc, "AutoprocessForwardTo", null, "NDSU");
                replaceItemValue(apdoc, "AutoprocessUserList", null, "NDSU");
                replaceItemValue(apdoc, "AlwaysAvailable", "0", "DSU");
                replaceItemValue(apdoc, "ExternalAddress", null, "DSU");

                getDominoAdminProcess().submitAdminpRequest(apdoc);
            }
            catch(NotesException e)
            {
                logger.log(Level.SEVERE, "Error creating request document", e);
            }
            finally
            {
                // Recycled whether submission succeeded or threw.
                DominoUtils.safeRecycle(apdoc);
            }
        }
    }

    private void submitAdminpDeleteResourceRequest(String resourceName)
    {
        // Builds a request with code "31" for the full resource name, adds only the $NoPurge item,
        // and submits it. Like the add request, it logs failures and never reports them to the
        // caller.
        Document apdoc = getDominoAdminProcess().createAdminpRequestDocument("31",
                                                                             dsi.getCanonicalAdminName(),
                                                                             "*",
                                                                             resourceName,
                                                                             GlobalSiteName);
        if(apdoc != null)
        {
            try
            {
                replaceItemValue(apdoc, "$NoPurge", " ", "DU");
                getDominoAdminProcess().submitAdminpRequest(apdoc);
            }
            catch(NotesException e)
            {
                logger.log(Level.SEVERE, "Error creating request document", e);
            }
            finally
            {
                DominoUtils.safeRecycle(apdoc);
            }
        }
    }

    /** Returns the resource document that represents the name specified. Returns
     *  null if the resource doesn't exist, or if an error occurred somewhere along the way.
     */
    private Document findResourceDoc(String name)
    {
        // Scans every document in the database in order and returns the first one whose Form is
        // "Resource" and whose CommonNameResourceName equals the name exactly, case included. The
        // returned document is not recycled here; the caller owns it.
        if(resourceDb == null)
            return null;

        DocumentCollection dc = null;
        try
        {
            dc = resourceDb.getAllDocuments();
            Document doc = dc.getFirstDocument();
            String docResourceName = null;
            String docFormName = null;
            while(doc != null)
            {
                docResourceName = doc.getItemValueString("CommonNameResourceName");
                docFormName = doc.getItemValueString("Form");

                if(docResourceName != null && docResourceName.equals(name) && "Resource".equals(docFormName))
                    return doc;

                // The next document is fetched before the current one is recycled, because the
                // collection moves forward from the current document.
                Document temp = dc.getNextDocument();
                DominoUtils.safeRecycle(doc);
                doc = temp;
            }
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: findResourceDoc: Error searching for resource ("+name+")", e);
        }

        DominoUtils.safeRecycle(dc);
        return null;
    }

    /** Returns a Hashtable in which the key is the value of the CommonNameResourceName item
     *  and the value is the resource document.
     */
    private Hashtable getAllResourceDocuments()
    {
        // Documents are kept unrecycled in the table, because synchRoomsAndResources reads their
        // items later. If two documents share a common name, the later one replaces the earlier. A
        // Notes error keeps whatever was collected before it.
        Hashtable ht = new Hashtable();

        if(resourceDb == null)
            return ht;

        try
        {
            DocumentCollection dc = resourceDb.getAllDocuments();
            Document doc = dc.getFirstDocument();
            String docResourceName = null;
            String docFormName = null;
            while(doc != null)
            {
                docResourceName = doc.getItemValueString("CommonNameResourceName");
                docFormName = doc.getItemValueString("Form");

                if(docResourceName != null && "Resource".equals(docFormName))
                    ht.put(docResourceName, doc);

                doc = dc.getNextDocument();
            }
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: getAllResourceDocuments", e);
        }

        return ht;
    }

    /**
     * Returns a HashSet with the common names of all resources and rooms in
     * the server, including pending creations. HashSet will be empty if there have
     * been no resources or rooms added to this server or if an error occurred.
     * @return A HashSet with the common names of all resources and rooms.
     */
    public HashSet getAllResourceNames()
    {
        // Names from the database are merged with pending creations. Because it is a set, a name
        // present in both places is counted once.
        HashSet set = new HashSet();

        if(resourceDb == null)
            return set;

        DocumentCollection dc = null;
        Document doc = null;

        try
        {
            dc = resourceDb.getAllDocuments();
            doc = dc.getFirstDocument();
            String docResourceName = null;
            String docFormName = null;
            while(doc != null)
            {
                docResourceName = doc.getItemValueString("CommonNameResourceName");
                docFormName = doc.getItemValueString("Form");

                if("Resource".equals(docFormName) && docResourceName != null)
                    set.add(docResourceName);

                Document temp = dc.getNextDocument();
                DominoUtils.safeRecycle(doc);
                doc = temp;
            }
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: getAllResourceDocuments", e);
        }
        finally
        {
            // At this point doc is non-null only if an exception stopped the loop, so this
            // recycles the document being read at that moment.
            DominoUtils.safeRecycle(doc);
            DominoUtils.safeRecycle(dc);
        }

        //Also add in the pending creations so that just-created resources are counted
        Iterator it = pendingCreations.iterator();
        PendingBusytimeEntry pending;
        while(it.hasNext())
        {
            pending = (PendingBusytimeEntry)it.next();
            set.add(pending.getCommonName());
        }

        return set;
    }

    /** {@inheritDoc} */
    public int checkResource(String dn)
    {
        // Maps the ResourceType item to IS_ROOM for "1" and IS_RESOURCE for "2". A missing
        // document, an unreadable type or any other value gives NO_SUCH_RESOURCE. The document is
        // recycled before the type is compared.
        Document rdoc = findResourceDoc(dn);

        if(rdoc == null)
            return NO_SUCH_RESOURCE;

        String type = null;
        try
        {
            type = rdoc.getItemValueString("ResourceType");
        }
        catch(NotesException e)
        {
            //Resource type can't be read; treated as not found below
        }
        DominoUtils.safeRecycle(rdoc);

        if(RESOURCE_ROOM.equals(type))
            return IS_ROOM;

        if(RESOURCE_OTHER.equals(type))
            return IS_RESOURCE;

        return NO_SUCH_RESOURCE;
    }

    /** {@inheritDoc} */
    public boolean deleteResource(String commonName)
    {
        //Remove any pending creations that would try to make it come back again
        Iterator it = pendingCreations.iterator();
        // Pending entries are dropped first, even when no document is found later. Iterator.remove
        // is used so the Vector can change during the walk without a
        // ConcurrentModificationException.
        PendingBusytimeEntry pending;
        while(it.hasNext())
        {
            pending = (PendingBusytimeEntry)it.next();
            if(commonName.equals(pending.getCommonName()))
                it.remove();
        }

        Document rdoc = findResourceDoc(commonName);

        if(rdoc == null)
        {
            logger.warning("DominoResourceManager: deleteResource: No such resource: "+commonName);
            return false;
        }

        try
        {
            // The full name, such as "CN=Lab/O=Office", is what the delete request needs; the
            // common name alone is not enough.
            String resourceName = rdoc.getItemValueString("ResourceName");
            if(resourceName == null)
            {
                logger.warning("DominoResourceManager: deleteResource: Cannot find full name of resource: "+commonName);
                return false;
            }

            // remove(true) forces deletion even if the document changed elsewhere. If the removal
            // reports failure it is only logged: the delete request is still submitted and the
            // method returns true.
            if(!rdoc.remove(true))
                logger.warning("DominoResourceManager: deleteResource: Error deleting resource document: "+resourceName);

            submitAdminpDeleteResourceRequest(resourceName);
            return true;
        }
        catch(NotesException e)
        {
            logger.log(Level.SEVERE, "DominoResourceManager: deleteResource("+commonName+")", e);
            return false;
        }
    }

    /** {@inheritDoc} */
    public void synchRoomsAndResources(GroupChangeInfo[] roomsAndResources)
    {
        //For each group change object, we need to get the corresponding document
        Hashtable ht = getAllResourceDocuments();

        //Delete rooms/resources that no longer exist
        Enumeration e = ht.keys();
        // Works in two passes over the table built above. First it deletes each document that no
        // incoming entry matches by name and type, ignoring description and capacity. Then it
        // creates or modifies each entry whose document is missing or differs in description,
        // capacity or type. Example: entry "Lab" is a room, but its document has type "2". The
        // first pass deletes it. The second pass still sees it as different, so createRoom runs;
        // findResourceDoc now finds nothing, and a new room document is built.
        GroupChangeInfo gci;
        Document rdoc;
        String name;
        while(e.hasMoreElements())
        {
            boolean deleteIt = true;
            name = (String)e.nextElement();
            rdoc = (Document)ht.get(name);

            //Try to find this room/resource. If found, don't delete it.
            for(int i=0; i<roomsAndResources.length; i++)
            {
                gci = roomsAndResources[i];
                if(resourceEquals(gci, rdoc, false))
                {
                    deleteIt = false;
                    break;
                }
            }

            //Delete the room/resource if it's no longer in the group.
            if(deleteIt)
            {
                logger.info("DominoResourceManager: Deleting room/resource '"+name+"'...");
                if(deleteResource(name))
                    logger.info("DominoResourceManager: Successfully deleted room/resource '"+name+"'");
                else
                    logger.warning("DominoResourceManager: Failed to delete room/resource '"+name+"'");
            }
        }

        //Create/modify the rooms and resources
        for(int i=0; i<roomsAndResources.length; i++)
        {
            gci = roomsAndResources[i];
            rdoc = (Document)ht.get(gci.getGroupname());
            // The create flag comes from the table built before the deletions, so a type switch is
            // logged as a modification even though createRoom or createResource then builds a new
            // document.
            if(!resourceEquals(gci, rdoc, true))
                createOrModifyRoomOrResource(gci, rdoc == null);
        }
    }

    private void createOrModifyRoomOrResource(GroupChangeInfo gci, boolean create)
    {
        // The group name is used as the resource name and also as the group argument. create only
        // changes the log wording, because createRoom and createResource decide for themselves
        // between a new document and an update.
        String groupname = gci.getGroupname();
        String description = gci.getDescription();
        String roomCapacity = gci.getRoomCapacity();
        String[] verbs = null; //0=present continuous, 1=past, 2=present
        String noun = null;

        if(create)
            verbs = new String[] {"Creating", "created", "create"};
        else
            verbs = new String[] {"Modifying", "modified", "modify"};

        if(gci.isRoom())
            noun = "Room";
        else
            noun = "Resource";

        logger.info("DominoResourceManager: "+verbs[0]+" "+noun+" '"+groupname+"'...");
        if(gci.isRoom() ? createRoom(groupname, description, roomCapacity, groupname) : createResource(groupname, description, groupname))
            logger.info("DominoResourceManager: Successfully "+verbs[1]+" "+noun+" '"+groupname+"'");
        else
            logger.warning("DominoResourceManager: Failed to "+verbs[2]+" "+noun+" '"+groupname+"'");
    }

    /** Returns true if the group change info object represents the same resource or room
     *  as the Notes resource document, and if the room/resource type is the same.
     */
    private boolean resourceEquals(GroupChangeInfo gci, Document rdoc, boolean checkDescAndCapacity)
    {
        // Returns false for a missing document. In every other case the common names must match
        // exactly; when checkDescAndCapacity is set, descriptions and room capacities must match
        // too; and the incoming kind must match the stored ResourceType.
        if(rdoc == null)
            return false;

        try
        {
            //First, compare common names
            if(!gci.getGroupname().equals(rdoc.getItemValueString("CommonNameResourceName")))
                return false;

            String description1 = gci.getDescription();
            String roomCapacity1 = gci.getRoomCapacity();
            String description2 = rdoc.getItemValueString("ResourceDescription");
            // The stored capacity is cut to an int before being turned into a string, so 20.0
            // becomes "20" and matches an incoming "20". Non-room entries never compare capacity.
            String roomCapacity2 = ""+(int)rdoc.getItemValueDouble("Capacity");
            String type = rdoc.getItemValueString("ResourceType");

            //Deal with null strings
            if(description1 == null) description1 = "";
            if(description2 == null) description2 = "";
            try
            {
                new Double(roomCapacity1);
            }
            catch(Exception ex)
            {
                // Same fallback as createRoom, so an unparsable incoming capacity is compared as
                // "1000".
                roomCapacity1 = DefaultCapacity;
            }
            if(roomCapacity2 == null) roomCapacity2 = "";

            //Second, compare descriptions and capacities if necesary
            if(checkDescAndCapacity)
            {
                if(!description1.equals(description2))
                    return false;
                if(gci.isRoom() && !roomCapacity1.equals(roomCapacity2))
                    return false;
            }

            //Third, compare resource types so we can recreate something that switches
            //between resource and room or vice versa.

            //If it's a room but the document isn't, we need to recreate it
            if(gci.isRoom() && !RESOURCE_ROOM.equals(type))
                return false;

            //If it's a resource but the document isn't, we need to recreate it
            if(gci.isResource() && !RESOURCE_OTHER.equals(type))
                return false;

            //Basically, this resource or room looks identical
            return true;
        }
        catch(Exception e)
        {
            //If anything goes wrong, assume they're different!
            return false;
        }
    }

    /** {@inheritDoc} */
    public String checkPendingBusytimeEntries()
    {
        //Flags, indexed by type, that get set if the corresponding type should be nudged to create.
        boolean[] awaitingTypes = new boolean[2];

        // The static helper receives the pending list, the current busy-time names, the 600000 ms
        // limit and the GUI flag, and it fills in awaitingTypes. Only the flag at index 1 triggers
        // nudgeResourceTask; the returned string is passed back unchanged.
        String result = PendingBusytimeEntry.checkPendingBusytimeEntries(pendingCreations, getAllBusyTimeNames(),
            MaxWaitForCreation, newWebConfigGUI, awaitingTypes);

        if(awaitingTypes[1])
            nudgeResourceTask();

        return result;
    }
}
