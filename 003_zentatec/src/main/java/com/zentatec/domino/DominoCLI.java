/*
 * Gives an interactive command shell over a Domino session: the class extends DominoSession and,
 * once init succeeds, registers the session, itself, the database directory, the names database
 * and, when they are available, the administration process, server info, registrar and user
 * manager as named objects in an embedded JavaCLI. Each JavaCLI_ method in the anonymous JavaCLI
 * subclass is one command. It reads string, int and boolean forms of the same argument list, with
 * operands starting at index 1. It resolves objects by number or name, calls Domino or helper
 * classes, and prints to the CLI's output. Objects a command opens itself are recycled at the end
 * unless they are in the CLI's object list, so objects the user registered stay usable. The static
 * search methods and checkMatchAndPrint walk documents from several collection types and print
 * each document whose items all match.
 */
package com.zentatec.domino;

import com.zentatec.args.Unicode;
import com.zentatec.logging.SingleLineFormatter;
import com.zentatec.ssl.CertFactory;
import com.zentatec.ssl.CertUtils;
import com.zentatec.uniconf.UniConfPasswordDecoder;
import com.zentatec.utils.Convert;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.JavaCLI;
import com.zentatec.utils.Pad;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.AdministrationProcess;
import lotus.domino.Agent;
import lotus.domino.Database;
import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.Item;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

public class DominoCLI extends DominoSession
  {
  /**
   * Shared by every command: it is passed to the DominoNative calls, and recertify attaches a file
   * handler to it for the length of one run.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoCLI");

  /**
   * When true, dump(Document) also prints each item's types and attributes after its values; the
   * setDumpItemTypes command sets it.
   */
  private boolean dumpItemTypes = true;
  /**
   * When true, dump(DocumentCollection) also dumps every document in the collection, not just the
   * count; the setDumpDocColls command sets it.
   */
  private boolean dumpDocColls = false;
  /**
   * Read from the Domino environment in makeObjectsAvailable. mkusers and makeUser take the server
   * name from it, so they depend on init having run.
   */
  private DominoServerInfo m_dsi = null;
  /**
   * Set only when the port waiter reports Domino ready, so it can be null; term and recertify test
   * for null before using these helpers.
   */
  private DominoRegistrar m_domreg = null;
  private DominoUserManager m_dum = null;

  public DominoCLI(DominoUserInfo dui)
    {
    super(dui, 51);
    }

  public DominoCLI()
    {
    // Uses a default DominoUserInfo, so the session starts with whatever identity that object
    // carries.
    this(new DominoUserInfo());
    }

  /**
   * The base session must be up before makeObjectsAvailable reads the session, directory and names
   * database from it. If the base init fails, nothing is registered and false is returned.
   */
  public boolean init() 
    { 
    if (!super.init())
      return false;
    makeObjectsAvailable();
    return true; 
    }  

  /**
   * The user manager is released before the registrar it was initialised with, and the base
   * session is terminated last, after both helpers.
   */
  public void term() 
    {  
    if (m_dum != null)
      m_dum.term();
    if (m_domreg != null)
      m_domreg.term();
    super.term(); 
    }  

  /**
   * Publishes objects under fixed names so commands can refer to them. ident calls it again after
   * switching identity, so names such as "sess" and "dbdir" then point at the new session's
   * objects.
   */
  private void makeObjectsAvailable()
    {
    javaCLI.addReferableObject(getSession(), "sess");
    javaCLI.addReferableObject(this, "dcli");
    javaCLI.addReferableObject(getDbDirectory(), "dbdir");
    javaCLI.addReferableObject(getNamesDatabase(), "namesdb");
    // "adminp" is registered only when both the wrapper and its AdministrationProcess are
    // non-null.
    DominoAdminProcess dominoAdminProc = getDominoAdminProcess();
    if (dominoAdminProc != null)
      {
      AdministrationProcess adminp = dominoAdminProc.getAdminProc();
      if (adminp != null)
        javaCLI.addReferableObject(adminp, "adminp");
      }
    // Server info is read from the environment and registered whether or not Domino is ready.
    m_dsi = DominoUtils.getServerInfoFromDominoEnv();
    javaCLI.addReferableObject(m_dsi, "dsi");
    
    // The registrar and user manager are created only when Domino reports ready. Otherwise the
    // fields keep their current values, which are null right after construction.
    if (new DominoPortWaiter().isDominoReady())
      {
      m_domreg = new DominoRegistrar(null);
      m_domreg.init();
      javaCLI.addReferableObject(m_domreg, "domreg");
      
      m_dum = new DominoUserManager();
      // The user manager is given the server info and registrar, so both must be set up before
      // this call.
      m_dum.init(m_dsi, m_domreg);
      javaCLI.addReferableObject(m_dum, "dum");
      }
    }
  
  /**
   * The embedded shell. Each public JavaCLI_ method is one command. The methods use out,
   * objectList and the object lookups that JavaCLI provides; objectList holds registered objects
   * indexed by object number.
   */
  private JavaCLI javaCLI = new JavaCLI()
    {
    public Object JavaCLI_recycle(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      // With no arguments at all, the command prints only its usage line.
      if (argStrings.length == 0)
        {
        out.println("  recycle <object number>... - recycle given objects");
        return null;
        }
        
      // Each operand is an object number. Numbers outside the list, or slots already emptied, are
      // reported and skipped, so one bad number does not stop the rest.
      for (int i = 1; i < argInts.length; ++i)
        {
        int objectNumber = argInts[i];
        if (objectNumber < 0 || objectNumber >= objectList.size())
          {
          out.println("#" + objectNumber + " - <invalid object number>");
          continue;
          }
          
        Object o = objectList.elementAt(objectNumber);
        if (o == null)
          {
          out.println("#" + objectNumber + " - <recycled already>");
          continue;
          }

        try
          {
          // Recycle the object via reflection, if it has a recycle() method.
          Method m = o.getClass().getMethod("recycle", (Class[])null);
          try
            {
            // getMethod either returns a method or throws NoSuchMethodException. An object without
            // recycle() therefore prints nothing here but still loses its slot below.
            if (m != null)
              m.invoke(o, (Object[])null);
            out.println("#" + objectNumber + " - <recycled OK>");
            }
          catch (Exception e)
            {
            out.println("#" + objectNumber + " - <recycle failed: " + e + ">");
            }
          }
        catch (NoSuchMethodException e)
          {}

        // Free the slot either way.  Anyone else still holding this object
        // will find it recycled.
        objectList.setElementAt(null, objectNumber);
        }
      return null;
      }

    public Object JavaCLI_stubs(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  stubs <database path> [<since time>]");
        return null;
        }
      
      // The native call fills noteIDs with the stubs it finds and nextSince with a time text. The
      // optional third operand is passed as the start time, or null when it is absent.
      HashSet noteIDs = new HashSet();
      StringBuffer nextSince = new StringBuffer();
      
      int result = new DominoNative().getDeletionStubs(logger, argStrings[1], 
        (argStrings.length > 2) ? argStrings[2] : null, noteIDs, nextSince, true);
      
      // A return code of 0 means success; any other value is printed only as Failure.
      out.println("Result: " + ((result == 0) ? "Success: " + noteIDs.size() + " stubs found" : "Failure"));
      out.println("Next since: " + nextSince);

      out.println("Now       : " + createDateTime(new Date()));
      // The returned since value is turned into a DateTime and printed next to the current time so
      // the two can be compared.
      out.println("DateTime(nextSince): " + createDateTime(nextSince.toString()));

      out.println("NoteIDs: " + noteIDs);

      return null;
      }

    public Object JavaCLI_export(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  export <object #> [<filename>]");
        return null;
        }
      
      // The operand is tried as an object number first, then as a registered name. If both fail,
      // the message shows only the numeric form.
      Object obj = getObjectByNumber(argInts[1]);
      if (obj == null)
        {
        obj = getObjectByName(argStrings[1]);
        if (obj == null)
          {
          out.println("Invalid object number: " + argInts[1]);
          return null;
          }
        }
      
      DxlExporter dx = null;
      try
        {
        // One exporter per call. The finally block recycles it on every path, including the early
        // return for a type that cannot be exported.
        dx = getSession().createDxlExporter();
        String result = null;
        // Only these four Domino types have a DXL export overload; anything else is reported and
        // left untouched.
        if (obj instanceof Database)
          result = dx.exportDxl((Database)obj);
        else if (obj instanceof Document)
          result = dx.exportDxl((Document)obj);
        else if (obj instanceof DocumentCollection)
          result = dx.exportDxl((DocumentCollection)obj);
        else if (obj instanceof NoteCollection)
          result = dx.exportDxl((NoteCollection)obj);
        else
          {
          out.println("Given object is not exportable: " + obj);
          return null;
          }
          
        if (argStrings.length > 2)
          {
          // With a filename, the whole DXL result goes to that file through FileUtils; without
          // one, it is printed to the shell.
          if (FileUtils.writeSingleLineToFile(new File(argStrings[2]), result))
            out.println("Wrote results to: " + argStrings[2]);
          else
            out.println("Failed to write results to: " + argStrings[2]);
          }
        else
          {
          out.println(result);
          }

        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        }
      finally
        {
        DominoUtils.safeRecycle(dx);
        }

      return null;
      }

    public Object JavaCLI_deleteview(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  deleteview <viewname> <db> [<remove docs>] [<remove view>]");
        out.println("       <db> can be name or object number");
        out.println("       <remove docs> if true, means remove docs in view (default = true)");
        out.println("       <remove view> if true, means remove view itself (default = true)");
        return null;
        }

      String viewName = argStrings[1];
      boolean removeDocs = true;
      // Booleans are optional trailing operands. For example, "deleteview V mydb false" gives four
      // booleans, so removeDocs becomes false while removeView keeps its default of true.
      if (argBooleans.length > 3)
        removeDocs = argBooleans[3];
      boolean removeView = true;
      if (argBooleans.length > 4)
        removeView = argBooleans[4];
      
      // The database comes from a registered object or is opened by path. A database opened by
      // path is recycled at the end through recycleUnreferenced, while a registered one stays
      // open.
      Database db = getDatabaseByNumberOrPath(argInts[2], argStrings[2]);
      if (db == null)
        return null;

      if (DominoUtils.deleteView(viewName, db, removeDocs, removeView))
        out.println("View '" + viewName + "' deleted.");

      // This recycle runs whether or not the delete succeeded.
      recycleUnreferenced(db);
      return null;
      }

    public Object JavaCLI_cloneview(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 4)
        {
        out.println("  cloneview <viewname> <source db> <dest db> [<copy docs>] [<copy view doc>]");
        out.println("       <source db> and <dest db> can be names or object numbers");
        out.println("       <copy docs> if true, means copy docs in view (default = true)");
        out.println("       <copy view doc> if true, means copy view doc itself (default = false)");
        return null;
        }

      String viewName = argStrings[1];
      Database srcDB = getDatabaseByNumberOrPath(argInts[2], argStrings[2]);
      Database dstDB = getDatabaseByNumberOrPath(argInts[3], argStrings[3]);
      boolean copyDocs = true;
      boolean copyViewDoc = false;
      
      if (argBooleans.length > 4)
        copyDocs = argBooleans[4];
      
      if (argBooleans.length > 5)
        copyViewDoc = argBooleans[5];
      
      // Cloning runs only if both databases resolved. Either one that did resolve is still
      // recycled below if it is not registered.
      if (srcDB != null && dstDB != null
          && DominoUtils.cloneView(viewName, srcDB, dstDB, copyDocs, copyViewDoc, null, null))
        out.println("View '" + viewName + "' cloned.");

      recycleUnreferenced(srcDB);
      recycleUnreferenced(dstDB);
      return null;
      }

    public Object JavaCLI_clonepolicies(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  clonepolicies <source db> <dest db>");
        out.println("       <source db> and <dest db> can be names or object numbers");
        return null;
        }

      Database srcDB = getDatabaseByNumberOrPath(argInts[1], argStrings[1]);
      Database dstDB = getDatabaseByNumberOrPath(argInts[2], argStrings[2]);
      // If either database failed to resolve, the other is released before returning, so a
      // path-opened database is not left open.
      if (srcDB == null || dstDB == null)
        {
        recycleUnreferenced(srcDB);
        recycleUnreferenced(dstDB);
        return null;
        }

      // Remove the existing policy and settings views (and their docs) from
      // the destination db before cloning them from the source db.
      String[] views = { "Policies\\Policies", "Policies\\Settings" };
      for (int i = 0; i < views.length; ++i)
        {
        if (DominoUtils.deleteView(views[i], dstDB, true, true))
          out.println("View '" + views[i] + "' deleted.");
        }
        
      // A single vector is passed to both cloneView calls, so whatever cloneView adds to it builds
      // up across the two views.
      Vector docUNIDs = new Vector();
      for (int i = 0; i < views.length; ++i)
        {
        // Each view's outcome is printed separately; a failure on the first view does not stop the
        // second.
        if (DominoUtils.cloneView(views[i], srcDB, dstDB, true, false, docUNIDs, null))
          out.println("View '" + views[i] + "' cloned.");
        else
          out.println("View '" + views[i] + "' NOT cloned.");
        }

      recycleUnreferenced(srcDB);
      recycleUnreferenced(dstDB);
      return null;
      }

    public Object JavaCLI_trimacl(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  trimacl <db>");
        out.println("       trims ACL, removing any entries not in the list:");
        for (int i = 0; i < DominoUtils.standardACLMembers.length; ++i)
          out.println("         " + DominoUtils.standardACLMembers[i]);
        return null;
        }

      Database db = getDatabaseByNumberOrPath(argInts[1], argStrings[1]);
      if (db == null)
        return null;

      // The helper decides which entries to keep, using the same list the usage text prints.
      if (DominoUtils.trimACL(db))
        out.println("ACL of " + db + " trimmed");

      recycleUnreferenced(db);
      return null;
      }

    public Object JavaCLI_showdbs(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  showdbs <showaccess|none> <type> - shows dbs from DbDirectory, optionally showing CurrentAccessLevel");
        out.println("                              - type is 0:DATABASE 1:TEMPLATE 2:REPLICA_CANDIDATE 3:TEMPLATE_CANDIDATE");
        return null;
        }

      // Access levels are shown only for the exact word "showaccess"; "none" or any other word
      // turns them off.
      boolean showAccess = false;
      if (argStrings.length > 1)
        {
        if ("showaccess".equals(argStrings[1]))
          showAccess = true;
        }
      
      // The numeric type operand is mapped to the directory's own type code; the switch below
      // gives the pairs.
      int type = argInts[2];
      int type_param = 0;
      
      // DbDirectory type codes
      switch (type)
        {
        case 0: 
          type_param = 1247;
          break;
        case 1: 
          type_param = 1248;
          break;
        case 2: 
          type_param = 1245;
          break;
        case 3: 
          type_param = 1246;
          break;
        // Any other type number prints an error and returns before the directory is touched.
        default:
          out.println("Invalid type parameter");
          return null;
        }

      // Counts every database visited, including those whose processing threw.
      int count = 0;
      Database db = null;
      try
        {
        // The loop has no update clause. Each branch below fetches the next database before
        // recycling the current one, so the walk never continues from a recycled handle.
        for (db = getDbDirectory().getFirstDatabase(type_param); db != null; )
          {
          ++count;
          try
            {
            String accessLevel = "";
  
            // Only open the database here if the user asked for access levels.
            if (showAccess && !db.isOpen())
              {
              // A database that cannot be opened is still listed, with a note in place of its
              // access level.
              if (db.open())
                accessLevel = " Access: " + DominoUtils.getACLAccessLevelString(db.getCurrentAccessLevel());
              else
                accessLevel = " Access: Couldn't open the database!";
              }
  
            String dbRelativePath = db.getFilePath();
            out.println("" + dbRelativePath + accessLevel);
            Database dbNext = getDbDirectory().getNextDatabase();
            recycleUnreferenced(db);
            db = dbNext;
            }
          catch (NotesException e)
            {
            out.println("Exception: " + e);
            Database dbNext = getDbDirectory().getNextDatabase();
            recycleUnreferenced(db);
            db = dbNext;
            }
          }
        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        }
      finally
        {
        // Releases the database that was current when an outer exception stopped the walk. After a
        // normal end db is null and nothing is recycled.
        recycleUnreferenced(db);
        }      

      // The total is printed even when the walk ended on an exception.
      out.println("Total: " + count);
      return null;
      }

    public Object JavaCLI_whoami(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length == 0)
        {
        out.println("  whoami - shows current session identity");
        return null;
        }

      out.println("Current session identity: " + getIdentity());
      return null;
      }      
            
    public Object JavaCLI_ident(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length == 0)
        {
        out.println("  ident <username> <password> - change current session identity");
        return null;
        }
        
      String username = null;
      // The literal operand "null" becomes a Java null, so either credential can be left out; for
      // example, "ident null pw" passes only a password.
      if (argStrings.length > 1 && !("null".equals(argStrings[1])))
        username = argStrings[1];
      String password = null;
      if (argStrings.length > 2 && !("null".equals(argStrings[2])))
        password = argStrings[2];

      DominoUserInfo dui = new DominoUserInfo(username, password);
      // The identity must be switched before the objects are re-registered, or the named objects
      // would still point at the old session's handles.
      switchIdentity(dui);
      makeObjectsAvailable();
      out.println("Current session identity: " + getIdentity());
      return null;
      }      

    public Object JavaCLI_unsign(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      Object obj = null;
      // Any failure here prints the usage line: a missing operand, a number with no object, or an
      // object that is not a Document. obj is assigned inside the condition.
      if (argStrings.length < 2 || (obj = getObjectByNumber(argInts[1])) == null || !(obj instanceof Document))
        {
        out.println("  unsign <object number> - unsigns a given document (<object number> must be a Document)");
        return null;
        }
      
      Document doc = (Document)obj;
      try
        {
        Item item = doc.getFirstItem("$Signature");
        if (item == null)
          {
          out.println("Document has no $Signature item, unsign not possible");
          return null;
          }
        
        // Removing the item changes only the in-memory document; the save that follows writes the
        // change to the database.
        item.remove();
        doc.save();
        
        out.println("Document #" + argInts[1] + " successfully unsigned.");
        }
      catch (NotesException e)
        {
        out.println("Error while unsigning: " + e);
        e.printStackTrace(out);
        }          
          
      return null;
      }
    
    public Object JavaCLI_getacldoc(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      Object obj = null;
      if (argStrings.length < 2 || (obj = getObjectByNumber(argInts[1])) == null || !(obj instanceof Database))
        {
        out.println("  getacldoc <database>");
        return null;
        }
      
      Database db = (Database)obj;
      try
        {
        // createNoteCollection(false) starts with nothing selected. Turning on the ACL selection
        // alone makes the first note ID the ACL note.
        NoteCollection nc = db.createNoteCollection(false);
        nc.setSelectAcl(true);
        nc.buildCollection();
        String noteID = nc.getFirstNoteID();
        
        out.println("ACL note ID: " + noteID);
        
        Document doc = db.getDocumentByID(noteID);
        // The ACL document is registered so later commands can refer to it by the number printed
        // here.
        int objNum = addReferableObject(doc);

        out.println("Result is object #" + objNum);
        
        dump(doc, out);
        }
      catch (NotesException e)
        {
        out.println("Error while getting ACL doc: " + e);
        e.printStackTrace(out);
        }          
          
      return null;
      }
    
    public Object JavaCLI_search(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 4)
        {
        out.println("  search obj itemName itemValue [itemName itemValue...]");
        out.println("       (obj = Database | DocumentCollection | ViewEntryCollection)");
        out.println("");
        out.println("  search obj1 obj2 itemName itemValue [itemName itemValue...]");
        out.println("       (obj1 = Database, obj2 = NoteCollection)");
        out.println("");
        out.println("       (itemValue can be an object number, or a String)");
        out.println("       (itemValue = '*' matches all documents that HAVE the itemName");
        return null;
        }
      
      try
        {
        Object obj1 = null;
        Object obj2 = null;
        
        // arg walks the operands. The first is always taken as an object number. The second is
        // used as a NoteCollection only when the first is a Database, there are at least five
        // operands, and that object really is a NoteCollection. For example, "search 3 7 Form
        // Memo", with #3 a Database and #7 a NoteCollection, leaves arg at 3.
        int arg = 1;
        obj1 = getObjectByNumber(argInts[arg++]);
        if ((obj1 instanceof Database) && argInts.length >= 5)
          {
          obj2 = getObjectByNumber(argInts[arg]);
          if (!(obj2 instanceof NoteCollection))
            obj2 = null;
          else
            ++arg;
          }
        
        Vector itemNames = new Vector();
        Vector itemValues = new Vector();

        // Operands are read in name and value pairs while at least two remain. A trailing odd
        // operand is ignored.
        while (arg <= argStrings.length - 2)
          {
          String itemName = null;
          Object itemValue = null;
  
          itemName = argStrings[arg++];
          // A value is first resolved as an object number, so a registered object can be matched.
          // If that gives no object, the raw operand text is used instead.
          itemValue = getObjectByNumber(argInts[arg]);
          if (itemValue == null)
            itemValue = argStrings[arg];
          ++arg;
  
          itemNames.add(itemName);
          itemValues.add(itemValue);
          }
  
        // The NoteCollection form is checked first because its obj1 is also a Database, which
        // would otherwise pick the whole-database search.
        if (obj2 instanceof NoteCollection)
          {
          search((Database)obj1, (NoteCollection)obj2, itemNames, itemValues, out);
          return null;
          }
        if (obj1 instanceof Database)
          {
          search((Database)obj1, itemNames, itemValues, out);
          return null;
          }
        if (obj1 instanceof DocumentCollection)
          {
          search((DocumentCollection)obj1, itemNames, itemValues, out);
          return null;
          }
        if (obj1 instanceof ViewEntryCollection)
          {
          search((ViewEntryCollection)obj1, itemNames, itemValues, out);
          return null;
          }
        }
      catch (Exception e)
        {
        // Errors here go to the logger, not to the shell output.
        logger.log(Level.SEVERE, "Exception", e);
        }
      return null;
      }
    
    public Object JavaCLI_findnote(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  findnote <db> <text> - Expensive brute force search");
        out.println("       <db> can be name or object number");
        out.println("       Finds all notes in the given Database that contain the given");
        out.println("       text in ANY of the items in ANY of its documents.");
        return null;
        }
      
      Database db = getDatabaseByNumberOrPath(argInts[1], argStrings[1]);
      if (db == null)
        return null;
      
      String text = argStrings[2];

      NoteCollection nc = null;
      Document doc = null;
      try
        {
        // A collection built with true selects every note in the database, so design notes are
        // scanned as well as data documents.
        nc = db.createNoteCollection(true);
        nc.buildCollection();
        
        String noteID = null;
        int found = 0;
        while (true)
          {
          // getNextNoteID needs the previous ID. The end of the collection shows up as a null or
          // empty ID.
          if (noteID == null)
            noteID = nc.getFirstNoteID();
          else
            noteID = nc.getNextNoteID(noteID);
          if (noteID == null || noteID.length() == 0)
            break;
            
          doc = db.getDocumentByID(noteID);
          // A note ID that yields no document is skipped without being counted.
          if (doc == null)
            continue;
          
          // Uses a plain, case-sensitive substring test over the joined text of every item, so a
          // match may span the boundary between two items.
          String allItems = getAllItemValues(doc);
          if (allItems.indexOf(text) >= 0)
            {
            out.println("Matching document: noteID: " + noteID + " doc: " + doc);
            ++found;
            }
          
          // Each document is released inside the loop, so handles do not build up across a large
          // database. Registered documents are kept.
          recycleUnreferenced(doc);
          doc = null;
          }
        
        out.println(Convert.numberOf("matching document", found) + " found");
        }
      catch (Exception e)
        {
        logger.log(Level.SEVERE, "Exception", e);
        }
      finally
        {
        // These cover the document that was current when an exception stopped the loop, plus the
        // collection and any path-opened database.
        recycleUnreferenced(doc);
        DominoUtils.safeRecycle(nc);
        recycleUnreferenced(db);
        }

      return null;
      }

    public Object JavaCLI_passwd(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 4)
        {
        out.println("  passwd <idfile> <old-password> <new-password>");
        out.println("       Changes password in a Domino .id file.");
        out.println("       <idfile> may be notesdata-relative, or absolute.");
        return null;
        }
      
      // The native return code is printed as it comes back; what each value means is defined by
      // DominoNative.
      long result = new DominoNative().changePassword(logger, argStrings[1], argStrings[2], argStrings[3]);
      out.println("Password change result: " + result);
      return null;
      }

    public Object JavaCLI_session(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  session <username> <password>");
        out.println("       Create a DominoSession with a given username and password.");
        return null;
        }

      // Builds a separate DominoSession with the given credentials. It is registered even when
      // init fails, so the object can still be inspected.
      DominoSession session = new DominoSession(
        new DominoUserInfo(argStrings[1], argStrings[2]));
      if (!session.init())
        out.println("session.init() failed");
      else
        out.println("session.init() succeeded");

      int objNum = addReferableObject(session);
      out.println("Result is object #" + objNum);
      return null;
      }
      
    public Object JavaCLI_setDumpItemTypes(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  setDumpItemTypes <true-or-false>");
        out.println("       Turn on/off document item data type and attribute dumping.");
        return null;
        }

      // The operand's boolean form, as parsed by JavaCLI, sets the flag.
      dumpItemTypes = argBooleans[1];
      out.println("DumpItemTypes is: " + (dumpItemTypes ? "on" : "off"));
      return null;
      }
      
    public Object JavaCLI_setDumpDocColls(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  setDumpDocColls <true-or-false>");
        out.println("       Turn on/off document dumping in doc collections.");
        out.println("       (Can be voluminous if lots of docs!)");
        return null;
        }

      // The same operand form as setDumpItemTypes, applied to the collection-dumping flag.
      dumpDocColls = argBooleans[1];
      out.println("DumpDocColls is: " + (dumpDocColls ? "on" : "off"));
      return null;
      }

    public Object JavaCLI_runAgent(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  runAgent <agentName> <databaseName>");
        out.println("       Calls the JNI method to run a database agent.");
        return null;
        }

      // The native call takes the database name first and the agent name second, the reverse of
      // the operand order. 0 means success.
      int x = new DominoNative().runAgent(logger, argStrings[2], argStrings[1]);
      
      if (x == 0)
        out.println("success");
      else
        out.println("failed");

      return null;
      }
      
    public Object JavaCLI_listViews(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  listViews <database>");
        out.println("       list all the views in a database.");
        return null;
        }

      // Resolves the database from the path operand, with a fixed object number of 0 passed to the
      // lookup.
      Database db = getDatabaseByNumberOrPath(0, argStrings[1]);      
      if (db == null)
        return null;

      try
        {
        Vector vec = db.getViews();
        for (int ix = 0; ix < vec.size(); ++ix)
          {
          View v = (View)vec.get(ix);
          out.println(v.getName());
          // Each view is recycled right after its name is printed. The finally block releases the
          // database unless it is registered.
          DominoUtils.safeRecycle(v);
          }
        
        }
        catch (Exception e)
        {
        out.println(e.toString());
        return null;
        }
        finally
        {
        recycleUnreferenced(db);
        }

      return null;
      }

    public Object JavaCLI_fixBproSymphony(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      String tmpPath = "C:\\Program Files\\IBM\\Lotus\\Notes\\framework\\shared\\eclipse\\plugins\\com.ibm.productivity.tools.notes.launcher.win32.x86_1.5.0.20081124-2154";
      // Accepts one or two operands. Without a second operand, the default directory above becomes
      // the new path.
      if (argStrings.length < 2 ||
          argStrings.length > 3)
        {
        out.println("  fixBproSymphony <database> <newpath>");
        out.println("       fix the path to <newpath> for Symphony applications in businessPro <database>.");
        out.println("       If <newpath> not specified, the default value for 8.5 clients is used.");
        return null;
        }
      String newPath=tmpPath;
      String dbName = argStrings[1];
      if( argStrings.length==3)
      {
        newPath = argStrings[2];
      }
      Database db = getDatabaseByNumberOrPath(0, dbName);      
      if (db == null)
        return null;
      View view;
      try
      {
        // Fix Profiles in Application Profiles - Application
        view = db.getView("Application Profiles - Applications");
        Document doc = view.getFirstDocument();
        while(doc != null)
        {
          out.println("Document found");
          Vector namev = doc.getItemValue("ProfileDescription");
          boolean found = false;
          if((namev != null) && ( namev.size()>0 ))
          {
            String desc = (String)namev.get(0);
            out.println("Profile Description: "+desc);
            // Only these three profile descriptions qualify, compared case-insensitively, and only
            // the first value of ProfileDescription is checked.
            if(desc.equalsIgnoreCase("Lotus Symphony Documents") ||
               desc.equalsIgnoreCase("Lotus Symphony Presentation") ||
               desc.equalsIgnoreCase("Lotus Symphony Spreadsheet"))
            {
              found=true;
            }
          }
          if(found)
          {
            namev = doc.getItemValue("ProfileValues");
            if((namev != null) && ( namev.size()>0 ))
            {
              String path = (String)namev.get(0);
              out.println("found path: "+path);
              // The file name part is kept from the last backslash onward, and newPath is placed
              // in front of it. For example, old "C:\\a\\b\\app.exe" with newPath "D:\\x" becomes
              // "D:\\x\\app.exe". A value with no backslash is left as it is.
              int pos = path.lastIndexOf('\\');
              if( pos>=0)
              { 
                String exe = newPath + path.substring(pos);
                out.println("replacing with path: "+exe);
                doc.replaceItemValue("ProfileValues", exe);
                doc.save();
              }
            }
          }
          // The next document is fetched before the current one is recycled, because
          // getNextDocument needs the current document as its position.
          Document olddoc = doc;
          doc = view.getNextDocument(doc);
          DominoUtils.safeRecycle(olddoc);
        }
      }
      catch (Exception e)
      {
        // An error in the first view returns at once, so the environment profiles below are not
        // processed.
        out.println(e.toString());
        recycleUnreferenced(db);
        return null;
      }
      // Fix Profiles in Application Profiles - Environment
      try
      {
        view = db.getView("Application Profiles - Environment");
        Document doc = view.getFirstDocument();
        while(doc != null)
        {
          out.println("Document found");
          Vector namev = doc.getItemValue("ProfileDescription");
          boolean found = false;
          if((namev != null) && ( namev.size()>0 ))
          {
            String desc = (String)namev.get(0);
            out.println("Profile Description: "+desc);
            // In this view only one exact description, compared case-insensitively, is rewritten.
            if(desc.equalsIgnoreCase("Location of the Lotus Symphony executable on the Notes Client for Windows (32-bit)"))
            {
              found=true;
            }
          }
          if(found)
          {
            namev = doc.getItemValue("ProfileValues");
            if((namev != null) && ( namev.size()>0 ))
            {
              String path = (String)namev.get(0);
              out.println("found path: "+path);
              int pos = path.lastIndexOf('\\');
              if( pos>=0)
              { 
                String exe = newPath + path.substring(pos);
                out.println("replacing with path: "+exe);
                doc.replaceItemValue("ProfileValues", exe);
                doc.save();
              }
            }
          }
          Document olddoc = doc;
          doc = view.getNextDocument(doc);
          DominoUtils.safeRecycle(olddoc);
        }
          
        }
        catch (Exception e)
        {
        out.println(e.toString());
        return null;
        }
      finally
      {
        // The database is released after the second pass, including on that pass's error return.
        recycleUnreferenced(db);
      }

      return null;
      }

    public Object JavaCLI_modifyAgent(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  modifyAgent [enable|disable] [setservername] [restricted=#] <Agent>|<Vector of Agents>|<Database>...");
        out.println("       Modifies the given agent(s).  If <Database> is given, ALL agents from that database are modified.");
        out.println("       Use 'setservername' to set the agent to run on THIS server.");
        out.println("       Use 'restricted=#' to set the agent's $Restricted field to some number (e.g. 0 = non-restricted, 1 = restricted.");
        return null;
        }
      
      Vector agents = new Vector();
      boolean enable = false;
      boolean disable = false;
      boolean setservername = false;
      Double restricted = null;
      
      Object o = null;
      // Operands are read left to right. Keywords set flags wherever they appear. Any other
      // operand is resolved as a registered name first and then as an object number, and the
      // agents it yields are collected.
      for (int i = 1; i < argStrings.length; ++i)
        {
        if ("enable".equals(argStrings[i]))
          enable = true;
        else if ("disable".equals(argStrings[i]))
          disable = true;
        else if ("setservername".equals(argStrings[i]))
          setservername = true;
        else if (argStrings[i].startsWith("restricted"))
          {
          int index = argStrings[i].indexOf('=');
          if (index < 0)
            out.println("modifyAgent: 'restricted' missing '='");
          else
            {
            String value = argStrings[i].substring(index+1);
            try
              {
              restricted = new Double(value);
              }
            catch (NumberFormatException e)
              {
              out.println("modifyAgent: bad 'restricted' value: " + value + " (must be numeric)");
              continue;
              }
            }
          }
        else
          {
          o = getObjectByName(argStrings[i]);
          if (o == null)
            o = getObjectByNumber(argInts[i]);
          if (o == null)
            out.println("modifyAgent: object unknown (ignoring): " + argStrings[i]);
          else if (o instanceof Agent)
            agents.add(o);
          else if (o instanceof Vector)
            {
            Vector v = (Vector)o;
            for (int j = 0; j < v.size(); ++j)
              {
              Object element = v.elementAt(j);
              if (element instanceof Agent)
                agents.add(element);
              }
            }
          else if (o instanceof Database)
            {
            Database db = (Database)o;
            try
              {
              // A Database operand contributes all of its agents.
              agents.addAll(db.getAgents());
              }
            catch (NotesException e)
              {
              out.println("modifyAgent: Cannot get agents from database (" + db + "): " + e);
              }
            }
          else
            out.println("modifyAgent: object type unsupported (ignoring): " + argStrings[i]);
          }
        }

      String serverName = null;
      try
        {
        // When the session reports no server name (null or empty), the session's toString is used
        // as the name instead.
        serverName = getSession().getServerName();
        if (serverName == null || serverName.length() == 0)
          serverName = getSession().toString();
        }
      catch (NotesException e)
        {
        out.println("modifyAgent: Could not get server name! Exception: " + e);
        }

      for (int i = 0; i < agents.size(); ++i)
        {
        Agent agent = (Agent)agents.elementAt(i);
        try
          {
          // Both flags may be set. disable is applied after enable, so "enable disable" leaves the
          // agent disabled.
          if (enable)
            agent.setEnabled(true);
          if (disable)
            agent.setEnabled(false);
          if (setservername)
            {
            if (serverName == null)
              out.println("modifyAgent: Could not set server name on agent '" + agent + "'! (Server name is unknown)");
            else
              agent.setServerName(serverName);
            }
          if (restricted != null)
            {
            try
              {
              // $Restricted is written on the agent's design note. That note is found through the
              // UNID parsed from the agent's Notes URL and saved on its own, apart from agent.save
              // below.
              String agentUNID = DominoUtils.getUNIDFromURL(agent.getNotesURL());
              if (agentUNID == null)
                out.println("modifyAgent: Could not set 'restricted' on agent '" + agent + "'! (Could not get agent's UNID)");
              else
                {
                Database db = agent.getParent();
                Document agentDoc = db.getDocumentByUNID(agentUNID);
                agentDoc.replaceItemValue("$Restricted", restricted);
                agentDoc.save();
                }
              }
            catch (Exception e)
              {
              out.println("modifyAgent: Exception setting 'restricted' on agent '" + agent + "': " + e);
              }
            }
          
          // The agent itself is saved only when enable, disable or setservername changed it; a
          // restricted-only change was already saved through its document.
          if (enable || disable || setservername)
            {
            agent.save();
            out.println("modifyAgent: Successfully modified agent '" + agent + "'");
            }
          }
        catch (Exception e)
          {
          // Failures are caught per agent, so the remaining agents are still processed.
          out.println("modifyAgent: Exception processing agent '" + agent + "': " + e);
          }
        }
      return null;
      }

    public Object JavaCLI_getUNIDFromURL(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  getUNIDFromURL <notes URL>  Extracts the UNID portion from a given Notes URL [returns: UNID string]");
        return null;
        }
      
      // The UNID is returned as the command's result, not printed.
      return DominoUtils.getUNIDFromURL(argStrings[1]);
      }

    public Object JavaCLI_fixContacts(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      DocumentCollection coll = null;
      View view = null;
      int num_seen = 0;
      int num_fixed = 0;
      if (argStrings.length < 2)
        {
        out.println("  fixContacts <userid>");
        out.println("       fix Contact list in the indicated user's mail file. Returns null.");
        return null;
        }
      // The mail file path is built from the user id with the platform separator; for example,
      // "fixContacts user1" opens mail/user1.nsf on Unix.
      Database db=getDatabaseByNumberOrPath(0, "mail"+File.separator+argStrings[1]+".nsf");
      if( db==null )
      {
        return null;
      }
      try
      {
        view = db.getView("$Contacts");
        Document doc = view.getFirstDocument();
        while(doc != null)
        {
          // Label used in the output when the contact has no FullName value.
          String name = "unkown";
          num_seen++;
          Vector namev = doc.getItemValue("FullName");
          if((namev != null) && ( namev.size()>0 ))
          {
            name = (String)namev.get(0);
          }
          if( doc.hasItem("URLFldsDisplayed") )
          {
            String ival = doc.getItemValueString("URLFldsDisplayed");
            // Only the exact value "0,,3" is rewritten, to "0,3", and the counter goes up. Any
            // other value is left unchanged.
            if( ival.equals("0,,3") )
            {
              doc.replaceItemValue("URLFldsDisplayed","0,3");
              doc.save();
              out.println(" Corrected contact "+name);
              num_fixed++;
            }
          }
          Document olddoc = doc;
          // The next document is fetched before recycling the current one, because the view needs
          // it to find its successor.
          doc = view.getNextDocument(doc);
          DominoUtils.safeRecycle(olddoc);
        }
      }
      catch (Exception e)
      {
        out.println(e.toString());
        return null;
      }
      finally
      {
        recycleUnreferenced(db);
        DominoUtils.safeRecycle(coll);
        DominoUtils.safeRecycle(view);
      }
      // The counts are printed only on the normal path; an exception returns after printing only
      // the error.
      out.println("Docs Examined: "+num_seen+" Contacts Fixed: "+num_fixed);
      return null;
      }

    public Object JavaCLI_udb(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length == 0)
        {
        out.println("  udb                         Update DWA / iNotes branding.");
        return null;
        }
        
      // term is called whether or not init succeeded.
      DominoConfigManager dcm = new DominoConfigManager();
      if (dcm.init())
        {
        out.println("Updating DWA / iNotes branding...");
        if (dcm.updateBranding())
          out.println("DWA / iNotes branding: Changes were made.");
        else
          out.println("DWA / iNotes branding: No changes were made.");
        }
      else
        {
        out.println("Failed to init DominoConfigManager, not updating DWA / iNotes branding!");
        }
      dcm.term();
      
      return null;
      }

    public Object JavaCLI_ffr(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  ffr <database> < file resource name>   Find file resource in a database.");
        return null;
        }

      // The database operand is tried as an object number, then as a registered name, and must
      // resolve to a Database.
      Object obj = getObjectByNumber(argInts[1]);
      if (obj == null)
        {
        obj = getObjectByName(argStrings[1]);
        if (obj == null)
          {
          out.println("Invalid object: " + argStrings[1]);
          return null;
          }
        }

      if (!(obj instanceof Database))
        {
        out.println("Not a database: " + argStrings[1]);
        return null;
        }
        
      String fileResourceName = argStrings[2];
      Database db = (Database)obj;

      // The helper's result is handed back as the command result, not printed.
      return DominoUtils.findFileResource(db, fileResourceName);
      }

    public Object JavaCLI_xfr(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  xfr <database> < file resource name> Export the file resource - store in a file named < file resource name>.");
        return null;
        }

      Object obj = getObjectByNumber(argInts[1]);
      if (obj == null)
        {
        obj = getObjectByName(argStrings[1]);
        if (obj == null)
          {
          out.println("Invalid object: " + argStrings[1]);
          return null;
          }
        }

      if (!(obj instanceof Database))
        {
        out.println("Not a database: " + argStrings[1]);
        return null;
        }
        
      String fileResourceName = argStrings[2];
      Database db = (Database)obj;
      // The output file takes the resource's name. As a relative File, it resolves against the
      // process's working directory.
      File exportFile = new File(fileResourceName);

      if (DominoUtils.exportFileResource(getSession(), db, fileResourceName, exportFile))
        out.println("Exported file: " + exportFile);
      else
        out.println("Failed to export file: " + exportFile);

      return null;
      }

    public Object JavaCLI_rfr(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 4)
        {
        out.println("  rfr <database> < file resource name> <new file> Replace the named file resource with the given new file.");
        return null;
        }

      Object obj = getObjectByNumber(argInts[1]);
      if (obj == null)
        {
        obj = getObjectByName(argStrings[1]);
        if (obj == null)
          {
          out.println("Invalid object: " + argStrings[1]);
          return null;
          }
        }

      if (!(obj instanceof Database))
        {
        out.println("Not a database: " + argStrings[1]);
        return null;
        }
        
      String fileResourceName = argStrings[2];
      String newFileName = argStrings[3];

      Database db = (Database)obj;
      // The replacement file is named by the fourth operand; a relative name resolves against the
      // working directory.
      File newFile = new File(newFileName);

      if (DominoUtils.replaceFileResource(getSession(), db, fileResourceName, newFile))
        out.println("Replaced '" + fileResourceName + "' with: " + newFile);
      else
        out.println("Failed to replace '" + fileResourceName + "' with: " + newFile);

      return null;
      }

    public Object JavaCLI_nlook(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  nlook <viewname> <itemname>...");
        out.println("       Does a NameLookup in the given view, for the given items");
        return null;
        }

      String viewName = argStrings[1];
      Vector items = new Vector();
      // Every operand after the view name is taken as an item name to return for each match.
      for (int i = 2; i < argStrings.length; ++i)
        items.add(argStrings[i]);

      try
        {
        Directory dir = getSession().getDirectory();
        DirectoryNavigator dirNav = dir.lookupAllNames(viewName, items);

        // The navigator steps through the matches. For each one, the first value of every
        // requested item is printed, separated by commas. Item positions in getNthItemValue start
        // at 1, hence i+1.
        while (dirNav.isMatchLocated())
          {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < items.size(); ++i)
            {
            if (i > 0)
              sb.append(", ");
            sb.append(itemFromVector(dirNav.getNthItemValue(i+1)));
            }
          out.println(sb.toString());
          dirNav.findNextMatch();
          }
        // The navigator is returned as the command result and not recycled here, so it stays
        // usable afterward.
        return dirNav;
        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        }

      return null;
      }
    
    // Gives the first element as text, or "" for a null or empty vector; later values of a
    // multi-value item are dropped.
    private String itemFromVector(Vector v)
      {
      if (v == null || v.size() == 0)
        return "";
      return v.elementAt(0).toString();
      }

    public Object JavaCLI_mkusers(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      // The count must be a positive number; otherwise the usage is printed.
      if (argStrings.length < 2 || argInts[1] <= 0)
        {
        out.println("  mkusers <n> [mail]");
        out.println("       Creates 'n' Domino users (person docs only), named 'user###'.");
        out.println("       If 'mail' is given, sets their MailServer to be this server.");
        return null;
        }

      String mailServer = null;
      // With the word "mail", each new person document gets this server's canonical name as
      // MailServer, taken from m_dsi.
      if (argStrings.length >= 3 && "mail".equals(argStrings[2]))
        mailServer = m_dsi.getDominoServerName().getCanonical();
      
      try
        {
        // Numbering continues above the highest existing user. For example, if user1 to user5
        // exist, "mkusers 2" creates user6 and user7.
        int userNumber = findHighestUserNumber() + 1;
        for (int i = 0; i < argInts[1]; ++i)
          out.println("Created user " + makeUser("user" + (userNumber++), mailServer));
        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        }
      
      // DominoUtils.updallDatabase runs on names.nsf afterward, including when creation stopped on
      // an exception.
      DominoUtils.updallDatabase(getSession(), "names.nsf", new Vector(), "mkusers");

      return null;
      }

    private int findHighestUserNumber() 
    throws NotesException
      {
      int highestUserNumber = 0;
      
      Directory dir = null;
      DirectoryNavigator dirNav = null;
      
      try
        {
        Vector items = new Vector();
        int index = 1;
        // index counts the requested items so each one's 1-based position in the navigator is
        // known; ShortName is item 1.
        int shortNameIndex = index++;
        items.add("ShortName");
        
        dir = getSession().getDirectory();
        dirNav = dir.lookupAllNames("($Users)", items);
  
        while (dirNav.isMatchLocated())
          {
          // The short name is lowercased first, so a name like "User7" also counts. Non-matching
          // names give -1 and never raise the maximum, so with no numbered users the result is 0.
          String shortName = itemFromVector(dirNav.getNthItemValue(shortNameIndex)).toLowerCase();
          int userNumber = getUserNumberFromName(shortName);
          if (userNumber > highestUserNumber)
            highestUserNumber = userNumber;
          dirNav.findNextMatch();
          }
  
        out.println("DEBUG: Current highest user number is: " + highestUserNumber);
        return highestUserNumber;
        }
      finally
        {
        DominoUtils.safeRecycle(dirNav);
        DominoUtils.safeRecycle(dir);
        }
      }

    // Returns the number after the "user" prefix, or -1. For example, "user12" gives 12, while
    // "user" and "userx" give -1 because parseInt rejects "" and "x". The match is case-sensitive.
    private int getUserNumberFromName(String shortName)
      {
      if (shortName == null)  return -1;
      if (!shortName.startsWith("user")) return -1;
      String number = shortName.substring(4);
      try
        {
        return Integer.parseInt(number);
        }
      catch (NumberFormatException e)
        {
        return -1;
        }
      }
    
    private DominoName makeUser(String shortName, String mailServer) 
    throws NotesException
      {
      Document personDoc = getNamesDatabase().createDocument();
      
      personDoc.replaceItemValue("Form", "Person");
      personDoc.replaceItemValue("Type", "Person");
      // computeWithForm runs before the specific items are set, so anything it computes for
      // ShortName, the names or MailServer is then overwritten by the values below.
      personDoc.computeWithForm(false, false);

      personDoc.replaceItemValue("ShortName", shortName);
      if (mailServer != null)
        personDoc.replaceItemValue("MailServer", mailServer);
      
      // The name starts from the server's DominoName, and its common name is then set to "User"
      // plus the short name, e.g. "User user6".
      DominoName username = new DominoName(m_dsi.getDominoServerName());      
      username.setCommonName("User " + shortName);
      personDoc.replaceItemValue("FirstName", "User");
      personDoc.replaceItemValue("LastName", shortName);
      personDoc.replaceItemValue("FullName", username.getCanonical());
      personDoc.save();
      return username;
      }

    public Object JavaCLI_delusers(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      // The count must be a positive number; otherwise the usage is printed.
      if (argStrings.length < 2 || argInts[1] <= 0)
        {
        out.println("  delusers <n>");
        out.println("       Deletes the first 'n' Domino users (person docs only), named 'user###'.");
        return null;
        }

      int numToDelete = argInts[1];      
      View peopleView = null;
      Document doc = null;
      Vector docsToDelete = new Vector();

      try
        {
        peopleView = getNamesDatabase().getView("People");
        // The view is refreshed before the walk, so person documents created since the last index
        // update are included.
        peopleView.refresh();
        
        // Gathers UNIDs of the first n documents in view order whose ShortName parses to a
        // non-negative user number, then stops. The walk ends early once n are found.
        for (doc = peopleView.getFirstDocument(); doc != null && docsToDelete.size() < numToDelete;)
          {
          String username = doc.getItemValueString("ShortName");
          int userNumber = getUserNumberFromName(username);
          if (userNumber >= 0)
            {
            String UNID = doc.getUniversalID();
            docsToDelete.add(UNID);
            out.println("Will delete " + UNID + " for " + username);
            }
          
          Document temp = peopleView.getNextDocument(doc);
          DominoUtils.safeRecycle(doc);
          doc = temp;
          }        
        
        int usersDeleted = 0;
        // Deleting happens in a second pass, after the view walk is done, by fetching each stored
        // UNID. A failure on one UNID is reported and the rest are still deleted.
        for (Iterator it = docsToDelete.iterator(); it.hasNext();)
          {
          String UNID = (String)it.next();
          try
            {
            doc = getNamesDatabase().getDocumentByUNID(UNID);
            // removePermanently(true) is called, so the document is deleted permanently rather
            // than soft-deleted.
            doc.removePermanently(true);
            DominoUtils.safeRecycle(doc);
            ++usersDeleted;
            }
          catch (NotesException e)
            {
            out.println("Exception deleting " + UNID + ": " + e);
            e.printStackTrace(out);
            }
            
          } 
          
        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        e.printStackTrace(out);
        }
      finally
        {
        DominoUtils.safeRecycle(doc);
        DominoUtils.safeRecycle(peopleView);
        }

      return null;
      }

    public Object JavaCLI_viewcount(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  viewcount <database> [ <viewname> ... ]");
        out.println("       Shows the count of documents in each named view in the database, or all views if none given.");
        return null;
        }

      Object obj = getObjectByNumber(argInts[1]);
      if (obj == null)
        {
        obj = getObjectByName(argStrings[1]);
        if (obj == null)
          {
          out.println("Invalid object number: " + argInts[1]);
          return null;
          }
        }

      if (!(obj instanceof Database))
        {
        out.println("First arg must be a database");
        return null;
        }
        
      Database db = (Database)obj;
      
      Vector views = new Vector();
      // Extra operands are view names. With none, every view object in the database is counted
      // instead.
      if (argStrings.length > 2)
        {
        for (int i = 2; i < argStrings.length; ++i)
          views.add(argStrings[i]);
        }
      else
        {
        try
          {
          views = db.getViews();
          }
        catch (NotesException e)
          {
          out.println("Exception: " + e);
          e.printStackTrace(out);
          return null;
          }
        }

      View view = null;
      try
        {
        for (Iterator it = views.iterator(); it.hasNext();)
          {
          Object o = it.next();
          String viewName = "";
          // Elements are View objects when they come from getViews and name strings when given as
          // operands, so each kind is turned into a View and a label differently.
          if (o instanceof View)
            {
            view = (View)o;
            viewName = "" + view;
            }
          else
            {
            viewName = (String)o;
            view = db.getView(viewName);
            }
          // A name that finds no view is reported and skipped.
          if (view == null)
            {
            out.println("View " + viewName + " not found");
            continue;
            }
            
          int entryCount = view.getEntryCount();
          // Each view is recycled once its count is read. view is cleared so the finally block
          // only releases a view left over from an exception.
          DominoUtils.safeRecycle(view);
          view = null;
          out.println("View " + viewName + " has " + entryCount + " entries");
          }
        }
      catch (NotesException e)
        {
        out.println("Exception: " + e);
        }
      finally
        {
        DominoUtils.safeRecycle(view);
        }
      
      return null;
      }

    public Object JavaCLI_recertify(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  recertify <username> [ <username> ...] | *");
        out.println("       Recertify one or more users - '*' means recertify ALL users.");
        return null;
        }
        
      // Needs the user manager, which exists only if Domino was ready during init.
      if (m_dum == null)
        {
        out.println("User manager is not available");
        return null;
        }

      String logToFile = "/home/notesbackup/recert.log";
        
      FileHandler recertLogFileHandler = null;
      try
        {
        // The handler appends to the log file and stays attached to the shared logger only for
        // this command. If it cannot be created, recertification still runs, logging through the
        // logger's other handlers.
        recertLogFileHandler = new FileHandler(logToFile, true);
        recertLogFileHandler.setFormatter(new SingleLineFormatter());
        logger.addHandler(recertLogFileHandler);
        }
      catch (IOException e)
        {
        logger.info("Failed to add logger for " + logToFile);
        }
        
      // Use a TreeSet so the users are processed in sorted order.
      TreeSet usersToCertify = new TreeSet();
      for (int i = 1; i < argStrings.length; ++i)
        {
        String username = argStrings[i];
        
        // "*" adds every user from the user manager. Since the set drops duplicates, "recertify x
        // *" recertifies x only once.
        if (username.equals("*"))
          usersToCertify.addAll(m_dum.getUsers());
        else
          usersToCertify.add(username);
        }
      
      try
        {
        for (Iterator it = usersToCertify.iterator(); it.hasNext();)
          {
          String username = (String)it.next();
          m_dum.recertifyUser(username, logger);
          }
        }
      finally
        {
        // The handler is detached and closed in the finally block, even if a recertification
        // throws, so later commands do not write to the file.
        if (recertLogFileHandler != null)
          {
          logger.removeHandler(recertLogFileHandler);
          recertLogFileHandler.close();
          logger.info("Actions logged to " + logToFile);
          }
        }
      
      return null;
      }

    public Object JavaCLI_checkid(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 3)
        {
        out.println("  checkid <idfile> <password>");
        out.println("       Returns true if the password can open the ID file, false if not.");
        return null;
        }
        
      // The file's existence is checked first, so a missing file gets a clear message instead of a
      // failed native call.
      if (!new File(argStrings[1]).exists())
        {
        out.println("File does not exist: " + argStrings[1]);
        return null;
        }

      DominoNative dn = new DominoNative();
      if (dn.testIDFilePassword(logger, argStrings[1], argStrings[2]))
        out.println("The password CAN OPEN the ID file (is correct).");
      else
        out.println("The password CANNOT OPEN the ID file (is incorrect).");

      return null;
      }

    public Object JavaCLI_obfu(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  obfu <string>");
        out.println("       Displays obfuscated and unobfuscated forms of the given string.");
        return null;
        }

      // Both directions are applied to the same operand, so either its encoded or plain form can
      // be given.
      out.println(argStrings[1] + " decoded: " + UniConfPasswordDecoder.decodePassword(argStrings[1]));
      out.println(argStrings[1] + " encoded: " + UniConfPasswordDecoder.encodePassword(argStrings[1]));
      
      return null;
      }

    public Object JavaCLI_certutil(
      String[] argStrings, 
      int[] argInts, 
      boolean[] argBooleans, 
      int[] argTypes)
      {
      if (argStrings.length < 2)
        {
        out.println("  certutil <command>");
        out.println("       certutil create <DN> <keystorefile> <password> <alias>.");
        out.println("       certutil export <keystorefile> <password> <alias> <exportfile>.");
        out.println("       certutil import <truststorefile> <password> <alias> <certfile>.");
        return null;
        }

      // Each subcommand needs four operands after its keyword, six strings in all. On success
      // nothing is printed; problems are reported only where a helper returns a failure value.
      if (argStrings[1].equals("create"))
        {
        if (argStrings.length < 6)
          {
          out.println("Wrong number of arguments");
          return null;
          }

        String dn = argStrings[2];
        String file = argStrings[3];
        String pwd = argStrings[4];
        String alias = argStrings[5];

        CertFactory fact = new CertFactory();
        fact.setDistinguishedName(dn);
        // Builds a self-signed certificate for the given distinguished name; a null result means
        // creation failed.
        CertFactory.CertInfo info = fact.getSelfSignedCert();
        if (info == null)
          {
          out.println("The certificate could not be created");
          return null;
          }
        if (!info.createKeyStoreFile(new File(file), pwd, alias))
          {
          out.println("The keystore could not be created");
          return null;
          }
        }
      else if (argStrings[1].equals("export"))
        {
        if (argStrings.length < 6)
          {
          out.println("Wrong number or arguments");
          return null;
          }

        String keysfile = argStrings[2];
        String pwd = argStrings[3];
        String alias = argStrings[4];
        String expfile = argStrings[5];
        
        // Reads the certificate under the alias from the keystore and writes it to the export
        // file.
        CertUtils.exportCertificate(CertUtils.getCertificate(new File(keysfile), alias, pwd), new File(expfile));

        }
      else if (argStrings[1].equals("import"))
        {
        if (argStrings.length < 6)
          {
          out.println("Wrong number or arguments");
          return null;
          }

        String keysfile = argStrings[2];
        String pwd = argStrings[3];
        String alias = argStrings[4];
        String impfile = argStrings[5];
        
        // Adds the certificate in the given file to the trust store under the alias.
        CertUtils.importCertToTrustStore(new File(impfile), new File(keysfile), pwd, alias);
        }
      else
        {
        out.println("unknown command");
        return null;
        }

      return null;
      }

    // A registered object for the number takes priority. Only when there is no such object is the
    // path opened through the directory. A registered object that is not a Database is rejected,
    // not replaced by the path. A database opened by path is not registered, so the caller must
    // release it with recycleUnreferenced.
    private Database getDatabaseByNumberOrPath(int objectNumber, String path)
      {
      Database db = null;
      Object obj = getObjectByNumber(objectNumber);
      if (obj == null)
        {
        try
          {
          return getDbDirectory().openDatabase(path);
          }
        catch (NotesException e)
          {
          out.println("Cannot open database (" + path + ")");
          return null;
          }
        }
      
      if (!(obj instanceof Database))
        {
        out.println("Invalid object (" + path + "), it must be a Database");
        return null;
        }

      db = (Database)obj;
      return db;
      }
    

    // Recycles only objects not in the object list, so anything the user registered stays valid;
    // null is ignored.
    private void recycleUnreferenced(Database obj)
      {
      if (obj != null && !objectList.contains(obj))
        DominoUtils.safeRecycle(obj);
      }
      
    private void recycleUnreferenced(Document obj)
      {
      if (obj != null && !objectList.contains(obj))
        DominoUtils.safeRecycle(obj);
      }

    public void dump(Document doc, PrintStream out)
      {
      // Each section below has its own try, so one failing property does not stop the rest of the
      // dump.
      out.println("Document: " + doc);
      
      try
        {
        out.println("  doc: LockHolders: " + doc.getLockHolders());
        } 
      catch (Exception e)
        {
        out.println("  ***: " + e);
        }

      try
        {        
        // Column names and values are printed only when the document has a parent view.
        View view = doc.getParentView();
        if (view != null)
          {
          try
            {
            out.println("  doc: ColumnNames:  " + view.getColumnNames());
            } 
          catch (Exception e)
            {
            out.println("  ***: " + e);
            }
  
          try
            {        
            out.println("  doc: ColumnValues: " + doc.getColumnValues());
            } 
          catch (Exception e)
            {
            out.println("  ***: " + e);
            }
          }
        } 
      catch (Exception e)
        {
        out.println("  ***: " + e);
        }

      // Sort the items in order by item name
      try
        {
        Vector items = doc.getItems();
        Item[] sortedItems = (Item[])items.toArray(new Item[0]);
        
        Arrays.sort(sortedItems,
          new Comparator()
            {
            // Items are compared by lowercased name. If reading a name throws, the pair is treated
            // as equal.
            public int compare(Object first, Object second)
              {
              Item item1 = (Item)first;
              Item item2 = (Item)second;
              try
                {
                return item1.getName().toLowerCase().compareTo(
                  item2.getName().toLowerCase());
                }
              catch (Exception e)
                {
                }
              return 0;
              }
            // The comparator equals itself only by identity.
            public boolean equals(Object obj)
              {
              return obj == this;
              }
          });
        
        for (int i = 0; i < sortedItems.length; ++i)
          {
          Item item = sortedItems[i];
          try
            {
            String label = "  doc: Item: " + Pad.pad(item.getName(), 20) + " ";
            // Values are Unicode-escaped so unprintable characters appear in readable form.
            out.println(label + "Values: " + Unicode.escape("" + item.getValues()));
            if (dumpItemTypes)
              {
              // The types and attributes lines are printed only when dumpItemTypes is on.
              out.println(label + "Types:  " + typesOf(item.getValues(), 3));
              out.println(label + "Attrs:  " + getItemAttributes(item));
              }
            } 
          catch (Exception e)
            {
            // A failure on one item prints that item's name and the error, and the loop goes on.
            out.println("  doc: Item: " + Pad.pad(item.getName(), 20) + " " + e);
            }
          }
        } 
      catch (Exception e)
        {
        out.println("  ***: " + e);
        }

      }
      
    public void dump(DocumentCollection dcoll, PrintStream out)
      {
      try
        {
        // The count is always printed; the documents themselves are dumped only when dumpDocColls
        // is on.
        out.println("DocumentCollection: " + dcoll + " (" + dcoll.getCount() + " documents)");
        if (dumpDocColls)
          {
          for (Document doc = dcoll.getFirstDocument(); doc != null; doc = dcoll.getNextDocument())
            dump(doc, out);
          }
        }
      catch (NotesException e)
        {
        out.println("  Error dumping DocumentCollection: " + dcoll);
        e.printStackTrace(out);
        }
      }



    private final String[] DominoPackages = { "lotus.domino" };

    // Adds the lotus.domino package list to the lists the base class supplies.
    protected void getPackageLists(Vector packageLists)
      {
      super.getPackageLists(packageLists);
      packageLists.add(DominoPackages);
      }

    
    };
    
  /**
   * Gives callers the embedded shell, with this session's objects registered once init has run.
   */
  public JavaCLI getJavaCLI()
    {
    return javaCLI;
    }
    
  /**
   * Joins every item's text, each preceded by a space; used by findnote for its substring test.
   */
  private String getAllItemValues(Document doc) 
  throws NotesException
    {
    StringBuilder sb = new StringBuilder();
    Vector items = doc.getItems();
    for (int i = 0; i < items.size(); ++i)
      {
      Item item = (Item)items.elementAt(i);
      sb.append(" ");
      sb.append(item.getText());
      }
    return sb.toString();
    }

  private static boolean checkMatchAndPrint(
    Document doc, Vector itemNames, Vector itemValues, PrintStream out)
    {
    // A null document or name or value list never matches.
    if (doc == null || itemNames == null || itemValues == null)
      return false;
    
    Item item = null;
    
    try
      {
      StringBuilder sb = new StringBuilder();
      
      int numItemsMatched = 0;
      for (int i = 0; i < itemNames.size(); ++i)
        {
        String itemName = (String)itemNames.elementAt(i);
        Object itemValue = itemValues.elementAt(i);
        // A value of "*" means "match all documents that HAVE the named item"
        boolean matchAll = "*".equals(itemValue);

        item = doc.getFirstItem(itemName);
        if (item != null && (matchAll || item.containsValue(itemValue)))
          {
          ++numItemsMatched;
          sb.append(" " + itemName + ": " + item.getValues());
          }
        // Each item is released as soon as it has been tested; the finally block catches one left
        // over from an exception.
        DominoUtils.safeRecycle(item);
        item = null;
        }
      // Every name and value pair must match. For example, with two pairs of which only one
      // matched, the document is not printed.
      if (numItemsMatched != itemNames.size())
        return false;

      out.println("Match: " + doc + " " + sb.toString());
      return true;
      }
    catch (Exception e)
      {
      // A document whose check throws is reported and counted as not matching.
      out.println("Exception while checking for match: " + e);
      e.printStackTrace(out);
      }
    finally
      {
      DominoUtils.safeRecycle(item);
      }
    
    return false;
    }
    
  public static void search(
    Database db, NoteCollection nc, 
    Vector itemNames, Vector itemValues, PrintStream out)
    {
    Document doc = null;

    int searched = 0;
    int found = 0;
    try
      {
      String noteID = null;
      // Steps through note IDs until one is null or empty. Each ID is loaded, counted and tested,
      // and its document is released before the next.
      for (noteID = nc.getFirstNoteID(); 
        noteID != null && noteID.length() > 0; noteID = nc.getNextNoteID(noteID))
        {
        doc = db.getDocumentByID(noteID);
        ++searched;
        if (checkMatchAndPrint(doc, itemNames, itemValues, out))
          ++found;
        DominoUtils.safeRecycle(doc);
        doc = null;
        }
      }
    catch (Exception e)
      {
      out.println("Exception while searching: " + e);
      e.printStackTrace(out);
      }
    finally
      {
      DominoUtils.safeRecycle(doc);
      }
    
    out.println("Searched: " + searched + "  Found: " + found);
    }

  public static void search(
    DocumentCollection dc,
    Vector itemNames, Vector itemValues, PrintStream out)
    {
    Document doc = null;

    int searched = 0;
    int found = 0;
    try
      {
      // The next document is fetched before the current one is recycled, because getNextDocument
      // reads its position from the collection.
      for (doc = dc.getFirstDocument(); doc != null;)
        {
        ++searched;
        if (checkMatchAndPrint(doc, itemNames, itemValues, out))
          ++found;
        Document nextDoc = dc.getNextDocument();
        DominoUtils.safeRecycle(doc);
        doc = nextDoc;
        }
      }
    catch (Exception e)
      {
      out.println("Exception while searching: " + e);
      e.printStackTrace(out);
      }
    finally
      {
      DominoUtils.safeRecycle(doc);
      }
    
    out.println("Searched: " + searched + "  Found: " + found);
    }
    
  public static void search(
    ViewEntryCollection vec,
    Vector itemNames, Vector itemValues, PrintStream out)
    {
    Document doc = null;
    ViewEntry ve = null;
    int searched = 0;
    int found = 0;
    try
      {
      // Each entry's document is tested and released; the finally block releases the last entry
      // and any document left from an exception.
      for (ve = vec.getFirstEntry(); ve != null; ve = vec.getNextEntry())
        {
        doc = ve.getDocument();
        ++searched;
        if (checkMatchAndPrint(doc, itemNames, itemValues, out))
          ++found;
        DominoUtils.safeRecycle(doc);
        doc = null;
        }
      }
    catch (Exception e)
      {
      out.println("Exception while searching: " + e);
      e.printStackTrace(out);
      }
    finally
      {
      DominoUtils.safeRecycle(doc);
      DominoUtils.safeRecycle(ve);
      }
    
    out.println("Searched: " + searched + "  Found: " + found);
    }

  public static void search(
    Database db,
    Vector itemNames, Vector itemValues, PrintStream out)
    {
    DocumentCollection dc = null;
    try
      {
      // Searches every document in the database through the DocumentCollection form, then releases
      // the collection.
      dc = db.getAllDocuments();
      search(dc, itemNames, itemValues, out);
      }
    catch (Exception e)
      {
      out.println("Exception while searching: " + e);
      e.printStackTrace(out);
      }
    finally
      {
      DominoUtils.safeRecycle(dc);
      }
    }

  public String toString()
    {
    // Shows Local for a local server, or the remote IP address otherwise, together with the
    // current identity.
    return "Server: " + (isServerLocal() ? "Local" : getRemoteServerIPAddress())
      + " Identity: " + getIdentity();
    }
  }
