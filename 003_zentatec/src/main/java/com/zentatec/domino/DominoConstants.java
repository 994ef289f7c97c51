package com.zentatec.domino;

/**
 * Constants from the Domino server which can be controlled via the Java API.
 */
public interface DominoConstants {
    // --------------------------------------------------------
    // Constants: Database.open* options
    // --------------------------------------------------------

    int OPEN_SUMMARY = 0x01;       // Open for summary (only)
    int OPEN_NOVERIFYDEFAULT = 0x02;       // Open ignoring default template verification
    int OPEN_EXPAND = 0x04;       // Open expand note links automatically
    int OPEN_NOOBJECTS = 0x08;       // Open suppress OLE object processing
    int OPEN_SHARE = 0x20;       // try shared open if exclusive open fails
    int OPEN_CANONICAL = 0x40;       // open w/ canonical name; return canonical name
    int OPEN_MARK_READ = 0x100;      // mark it read
    int OPEN_ABSTRACT = 0x200;      // open with mime abstract

    int OPEN_RESPONSE_ID_TABLE = 0x1000;      // build response ID table when open

    int OPEN_WITH_FOLDERS = 0x20000;   // open with folders

    int OPEN_RAW_RFC822_TEXT = 0x1000000; // open raw RFC822 text mime message
    int OPEN_RAW_MIME_PART = 0x2000000; // open raw mime part
    /**
     * Equals OPEN_RAW_RFC822_TEXT | OPEN_RAW_MIME_PART (0x1000000 | 0x2000000 = 0x3000000), so it
     * selects both raw options at once.
     */
    int OPEN_RAW_MIME = 0x3000000; // open raw RFC822 text and raw mime part

    // -----------------------------------------------------------------
    // Constants: Document.save() options
    // -----------------------------------------------------------------

    int UPDATE_FORCE = 0x00000001;  // update even if someone else has
    /**
     * Each save option is a single bit, so several can be OR-ed into one flag word and tested with
     * &.
     */
    int UPDATE_NAME_KEY_WARNING = 0x00000002;       // warn when save causes a name key violation
    int UPDATE_NOCOMMIT = 0x00000004;       // call Abort rather than committing the write
    int UPDATE_NOREVISION = 0x00000100;       // don't update .revision and
    // .seqtime after update
    int UPDATE_NOSTUB = 0x00000200;       // prohibit mime stub for this save
    int UPDATE_INCREMENTAL = 0x00004000;       // if a numeric change field is being
    // updated, advance the change field
    // by a delta, rather than to an absolute value
    int UPDATE_DELETED = 0x00008000; // update even though the note has been marked for deletion

    /**
     * Zero sets no bit: OR-ing it changes nothing and it can never be detected with &, so it only
     * stands for passing no option.
     */
    int UPDATE_DUPLICATES = 0;

    // --------------------------------------------------------
    // Constants: Server ID
    // --------------------------------------------------------

    // minimum password length to use for new servers
    int MinPwLenForServerID = 5;

    // --------------------------------------------------------
    // Constants: Database option flags
    // --------------------------------------------------------

    long DBOPTION_FT_INDEX = 0x0000000000000001L; // Database is FT indexed
    /**
     * These are long, so a flag word tested against them should be a long; every bit shown still
     * lies within the low 32, the highest being 0x10000000.
     */
    long DBOPTION_IS_OBJSTORE = 0x0000000000000002L; // Object store
    long DBOPTION_USES_OBJSTORE = 0x0000000000000004L; // Uses object store
    long DBOPTION_OBJSTORE_NEVER = 0x0000000000000008L; // object store not allowed
    long DBOPTION_IS_LIBRARY = 0x0000000000000010L; // Is a library database
    long DBOPTION_UNIFORM_ACCESS = 0x0000000000000020L; // any uniform access database
    long DBOPTION_OBJSTORE_ALWAYS = 0x0000000000000040L; // object store always
    long DBOPTION_NO_BGAGENT = 0x0000000000000200L; // don't run agent in background
    long DBOPTION_OUT_OF_SERVICE = 0x0000000000000400L; // database is out of service
    long DBOPTION_IS_PERSONALJOURNAL = 0x0000000000000800L; // Personal Journal
    long DBOPTION_MARKED_FOR_DELETE = 0x0000000000001000L; // Database marked for delete
    long DBOPTION_HAS_CALENDAR = 0x0000000000002000L; // Database has calendar profile
    long DBOPTION_IS_CATALOG_INDEX = 0x0000000000004000L; // Catalog index database
    long DBOPTION_IS_ADDRESS_BOOK = 0x0000000000008000L; // Database is some form of address book
    long DBOPTION_IS_SEARCH_SCOPE = 0x0000000000010000L; // Database has search scope profile
    long DBOPTION_IS_UA_CONFIDENTIAL = 0x0000000000020000L; // Database is confidential in UserActivity (for Jump-To List)
    long DBOPTION_RARELY_USED_NAMES = 0x0000000000040000L; // Database names list rarely used
    long DBOPTION_IS_SITEDB = 0x0000000000080000L; // Database is a master site database
    long DBOPTION_ENABLE_CALENDAR_AUTOPROCESSING = 0x0000000008000000L; // Database has calendar autoprocessing enabled
    long DBOPTION_MAIL_FILTERS_ENABLED = 0x0000000010000000L; // Mail filters enabled

}
