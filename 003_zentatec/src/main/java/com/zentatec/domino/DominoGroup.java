package com.zentatec.domino;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * <p>Represents a Domino group.</p> 
 * 
 * <p>Conveniences are provided for working with the more commonly used fields of a Domino 'Group' 
 * document, including Group Name, Group Type, Group Description, Category, Internet Address, 
 * Mail Domain and Group Members.</p>
 * 
 * <p>Instantiating a <code>DominoGroup</code> object does not create the group in the Domino
 * directory. Call saveGroupDocument() to write the group.</p>
 */
public class DominoGroup {

  private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoGroup");

  private final String groupName;
  /**
   * These are the values stored in the GroupType item. setGroupType maps the TYPE_ names onto
   * them.
   */
  public static final String DominoMultiPurposeGroup = "0";
  public static final String DominoMailOnlyGroup = "1";
  public static final String DominoAccessControlListOnlyGroup = "2";
  public static final String DominoDenyListOnlyGroup = "3";
  public static final String DominoServersOnlyGroup = "4";
  private String groupType;
  private Vector groupMembersShort;
  private Vector groupMembersFull;
  private String groupDescription;
  private String category;
  private String internetAddress;
  private String mailDomain;
  /**
   * This stays null when the Session constructor is used. In that case the lazy getters find no
   * group document and return null or an empty Vector.
   */
  private DominoUserManager dum;
  private Document groupDoc;
  /**
   * Once true, this stays true. A false value is checked again against the directory on every
   * groupExists call.
   */
  private boolean groupExists;

  public DominoGroup( String groupName, DominoUserManager dum ) {
    this.groupName = groupName;
    this.dum = dum;
  }

  public DominoGroup( String groupName, DominoUserManager dum, Document groupDoc ) {
    this.groupName = groupName;
    this.dum = dum;
    this.groupDoc = groupDoc;
  }
  
  /**
   * Creates a DominoGroup instance and looks up the group in the Domino directory,
   * populating the group fields from the lookup result. 
   * @param groupName the name of the group 
   * @param session the Session to perform the lookup
   * @throws NotesException
   */
  public DominoGroup( String groupName, Session session ) throws NotesException {
    this.groupName = groupName;
    Directory directory  = null;
    DirectoryNavigator dirNav = null;
    try {
      // item positions in the lookup result are 1-based
      int index = 1;
  
      Vector names = new Vector();
      names.add( groupName );
  
      Vector items = new Vector();
      items.add( "ListName" ); 
      index++;
      final int groupTypeIndex = index++;
      items.add( "GroupType" ); 
      final int listDescriptionIndex = index++;
      items.add( "ListDescription" ); 
      final int listCategoryIndex = index++;
      items.add( "ListCategory" ); 
      final int internetAddressIndex = index++;
      items.add( "InternetAddress" ); 
      final int mailDomainIndex = index++;
      items.add( "MailDomain" ); 
      final int membersIndex = index++;
      items.add( "Members" );  
      
      directory = session.getDirectory();
      // The lookup asks for no partial matches, so only the exact group name counts.
      dirNav = directory.lookupNames( "Groups", names, items, false );
      
      if ( dirNav.isMatchLocated() ) {
        groupExists = true;
        groupType = itemFromVector( dirNav.getNthItemValue( groupTypeIndex ) );
        groupDescription = itemFromVector( dirNav.getNthItemValue( listDescriptionIndex ) );
        category = itemFromVector( dirNav.getNthItemValue( listCategoryIndex ) );
        internetAddress = itemFromVector( dirNav.getNthItemValue( internetAddressIndex ) );
        mailDomain = itemFromVector( dirNav.getNthItemValue( mailDomainIndex ) );
        // The member vector from the lookup is kept as is. Short names are not derived here.
        groupMembersFull = dirNav.getNthItemValue( membersIndex );
      }
    } finally {
      // Runs even when the lookup throws, so directory handles are released on every path.
      DominoUtils.safeRecycle( dirNav );
      DominoUtils.safeRecycle( directory );
    }
  }

  /**
   * Uses only the first value of a multi-value item. A null or empty vector gives null.
   */
  private String itemFromVector( Vector v ) {
    if ( v == null || v.size() == 0 ) {
      return null;
    } else {
      return v.elementAt( 0 ).toString();
    }
  }

  /**
   * Only the document is released. A later call to getGroupDocument looks it up again through the
   * user manager.
   */
  public void recycle() throws NotesException {
    DominoUtils.safeRecycle( groupDoc );
    groupDoc = null;
  }

  /**
   * @return true if the group exists in the Notes Address Book.
   */
  public boolean groupExists() {
    if ( groupExists || getGroupDocument() != null ) {
      groupExists = true;
    }

    return groupExists;
  }

  /**
   * Wait for up to timeoutMillis for the group to exist in the notes address book.
   * 
   * @param timeoutMillis Maximum time in milliseconds to wait for the group to exist.
   * @return true if the group exists, false if the timeout elapsed with the group still missing.
   */
  public boolean waitforGroupToExist( long timeoutMillis ) {
    // Polls about once a second. An interrupt is swallowed and polling goes on. The wait can run
    // past the timeout by up to one sleep plus one lookup. A timeout of 0 or less returns false
    // without checking.
    long startTime = System.currentTimeMillis();
    while ( ( System.currentTimeMillis() - startTime ) < timeoutMillis ) {
      if ( groupExists() ) return true;
      try {
        Thread.sleep( 1000 ); //Sleep one second
      } catch ( InterruptedException e ) {
      }
    }
    return false;
  }

  /**
   * Loads all group values by fully populating all property values
   */
  public void loadAllValues() {
    // The getters are called for their caching side effect. Fields that are already set, including
    // ones set by setters, are not reloaded.
    if ( getGroupDocument() != null ) {
      getGroupType();
      getGroupDescription();
      getGroupCategory();
      getInternetAddress();
      getMailDomain();
      getGroupMembersFull();
      getGroupMembersShort();
    }
  }

  @Override
  public String toString() {
    return "DominoGroup: " + "groupName: " + groupName + " groupType: " + groupType
        + " groupDescription: " + groupDescription + " category: " + category
        + " internetAddress: " + internetAddress + " mailDomain: " + mailDomain
        + " groupMembersShort: " + groupMembersShort + " groupMembersFull: " + groupMembersFull;
  }

  /**
   * Saves the group to the Domino directory, creating the group document if it does not exist yet.
   * 
   * @return true if the group document was saved, false otherwise.
   */
  public boolean saveGroupDocument() {
    String label = "DominoGroup.saveGroupDocument: '" + groupName + "'";
    Document doc = getGroupDocument();
    if ( dum == null ) {
      logger.info( label + ": cannot save, no user manager" );
      return false;
    }
    try {
      // Fetched once before the member loop so that each member's short name can be tested against
      // the known groups.
      HashSet groupNames = dum.getGroupNames();
      if ( doc == null ) {
        doc = dum.createNamesDocument();
        if ( doc == null ) {
          logger.info( label + ": cannot save, doc == null" );
          return false;
        }
        // Form, Type and ListName are written only on a new document. An existing document keeps
        // its ListName.
        doc.replaceItemValue( "Form", "Group" );
        doc.replaceItemValue( "Type", "Group" );
        doc.replaceItemValue( "ListName", groupName );
      }
      // Written even when groupType is null. Callers load or set it first so an existing type is
      // not overwritten.
      doc.replaceItemValue( "GroupType", groupType );

      // Members are rewritten only when a full member list has been loaded or set. Otherwise the
      // existing item is left unchanged.
      if ( groupMembersFull != null ) {
        // Members whose short name is a known group are stored by that short name,
        // all other members by their full name.
        Vector membersVector = new Vector();
        Vector membersVectorTmp = new Vector();
        for ( int i = 0; i < groupMembersFull.size(); i++ ) {
          String memberNameFull = (String) groupMembersFull.elementAt(i);
          // A one-element vector is used to get the short name of just this member. It is cleared
          // after each lookup. For example, "CN=Team/O=Org" with short name "Team" in the group
          // names is stored as "Team".
          membersVectorTmp.add( memberNameFull );
          Vector shortNameVector = dum.getShortNames( membersVectorTmp );
          // If no short name is found, the member is stored by its full name.
          String shortName = shortNameVector.size() == 0 ? null : 
            (String) shortNameVector.elementAt( 0 );
          membersVectorTmp.clear();
          if ( shortName != null && groupNames.contains( shortName ) ) {
            membersVector.add( shortName );
          } else {
            membersVector.add( memberNameFull );
          }
        }

        doc.replaceItemValue( "Members", membersVector );
      }

      // Null fields leave their existing items untouched. The setters turn null into "" so that
      // setting null clears the item.
      if ( groupDescription != null ) {
        doc.replaceItemValue( "ListDescription", groupDescription );
      }
      if ( category != null ) {
        doc.replaceItemValue( "ListCategory", category );
      }
      if ( internetAddress != null ) {
        doc.replaceItemValue( "InternetAddress", internetAddress );
      }
      if ( mailDomain != null ) {
        doc.replaceItemValue( "MailDomain", mailDomain );
      }
      // The document is signed before saving so the signature is stored with it.
      doc.sign();
      doc.save();
      logger.info( label + ": group modified OK" );
      return true;
    } catch ( NotesException e ) {
      logger.log(Level.SEVERE, label + " failed", e);
      return false;
    }
  }

  /**
   * @return true if passed in 'name' exists as a member of this internal DominoGroup object.
   */
  public boolean isMember( String name ) {
    // A name matches if it appears in either the short or the full member list. Both lists are
    // loaded lazily.
    return getGroupMembersShort().contains( name ) || getGroupMembersFull().contains( name );
  }

  public String getGroupName() {
    return groupName;
  }

  public String getGroupType() {
    // Null means not loaded yet. A stored null is fetched from the document again on the next
    // call.
    if ( groupType == null ) {
      groupType = getGroupField( "GroupType" );
    }

    return groupType;
  }

  public String getGroupDescription() {
    if ( groupDescription == null ) {
      groupDescription = getGroupField( "ListDescription" );
    }

    return groupDescription;
  }

  public String getGroupCategory() {
    if ( category == null ) {
      category = getGroupField( "ListCategory" );
    }

    return category;
  }

  public String getInternetAddress() {
    if ( internetAddress == null ) {
      internetAddress = getGroupField( "InternetAddress" );
    }

    return internetAddress;
  }

  public String getMailDomain() {
    if ( mailDomain == null ) {
      mailDomain = getGroupField( "MailDomain" );
    }

    return mailDomain;
  }

  public void setGroupType( String groupType ) {
    // Null defaults to a multi-purpose group. A TYPE_ name is mapped to its stored value. Any
    // other string, such as "2", is stored as given.
    if ( groupType == null) {
      groupType = DominoMultiPurposeGroup;
    }

    if ( groupType.equals( "TYPE_MULTI_PURPOSE" ) ) {
      groupType = DominoMultiPurposeGroup;
    }

    if ( groupType.equals( "TYPE_MAIL_ONLY" ) ) {
      groupType = DominoMailOnlyGroup;
    }

    if ( groupType.equals( "TYPE_ACCESS_CONTROL_LIST_ONLY" ) ) {
      groupType = DominoAccessControlListOnlyGroup;
    }

    if ( groupType.equals( "TYPE_DENY_LIST_ONLY" ) ) {
      groupType = DominoDenyListOnlyGroup;
    }

    if ( groupType.equals( "TYPE_SERVERS_ONLY" ) ) {
      groupType = DominoServersOnlyGroup;
    }

    this.groupType = groupType;
  }

  public void setGroupDescription( String groupDescription ) {
    // Null becomes "" so that saveGroupDocument writes an empty description instead of skipping
    // the item.
    if (groupDescription == null) {
      groupDescription = "";
    }
    this.groupDescription = groupDescription;
  }

  public void setGroupCategory( String category ) {
    // Null becomes "" so that saveGroupDocument writes an empty category instead of skipping the
    // item.
    if (category == null) {
      category = "";
    }
    this.category = category;
  }

  /**
   * Sets the internet address of the group.
   * @param internetAddress the address; if null, groupName@mail domain of the server is used when known.
   */
  public void setInternetAddress( String internetAddress ) {
    if (internetAddress == null && dum != null && dum.getDominoServerInfo() != null) {
      internetAddress = groupName + "@" + dum.getDominoServerInfo().getDominoMailDomainName();
    }
    
    this.internetAddress = internetAddress;
  }

  /**
   * Sets the mail domain of the group.
   * @param mailDomain the mail domain; if null, the domain of the server is used when known.
   */
  public void setMailDomain( String mailDomain ) {
    if (mailDomain == null && dum != null && dum.getDominoServerInfo() != null) {
      mailDomain = dum.getDominoServerInfo().getDominoDomainName();
    }

    this.mailDomain = mailDomain;
  }

  /**
   * Sets the group members from a list of short names. The group's own name is skipped.
   * @param members shortNames enclosed in one string, multiple entries separated (" ")
   */
  public void setGroupMembers(String members) {
    Vector v = new Vector();
    // Splits on single spaces. Repeated spaces give empty tokens, which the length check drops.
    String[] shortNames = members.split(" ");
    for (int i=0; i<shortNames.length; i++) {
      String name = shortNames[i].trim();
      if (name.length() > 0 && !name.equals(groupName)) {
        v.add(name);
      }
    }
    setGroupMembersShort(v);
  }
  
  /**
   * Replaces the group members with the given short names. The group's own name is removed, 
   * and the full names are derived from the short names when a user manager is available.
   * @param members a collection of short names replacing the current members
   */
  public void setGroupMembersShort(Collection members){
    
    // Copies the input, so later changes to the caller's collection do not affect the group.
    groupMembersShort = new Vector(members);
    
    //
    // Sanity: remove this group from its own members if there
    //
    if (groupMembersShort.contains(groupName)) {
      // Vector.remove(Object) removes only the first occurrence of the group's own name.
      groupMembersShort.remove(groupName);
    }
    
    if (dum != null) { // and this will populate the collection groupMembersFull.    
      // The full list is derived only when a user manager is present. Without one, the full list
      // keeps its previous value.
      groupMembersFull = dum.namesToCanonicalForm( groupMembersShort ); 
    }
  }

  public void setGroupMembersFull(Collection members) {    
    
    groupMembersFull = new Vector(members);
    
    if (dum != null) {
      // The short list is derived only when a user manager is present. Without one, the short list
      // keeps its previous value.
      groupMembersShort = dum.getShortNames(groupMembersFull);
    }
  }
  
  public Vector getGroupMembersShort(){
    if ( groupMembersShort == null) {
      groupMembersShort = getMembers(true);
    }
    return groupMembersShort;
  }

  /**
   * Never null, but may be an empty collection.
   */
  public Vector getGroupMembersFull() {
    if ( groupMembersFull == null) {
      groupMembersFull = getMembers(false);
    }
    return groupMembersFull;
  }

  public boolean ensureGroupMembership(String canonicalUsername, boolean member) {
    String label = "DominoGroup.ensureGroupMembership: group: " + groupName + 
      " user: " + canonicalUsername + " member: " + (member ? "yes" : "no");
    // Loads every field first so the save below does not write a null GroupType or drop fields
    // that were never loaded.
    loadAllValues();
    // This is the cached member vector itself, so the changes below go directly into what
    // saveGroupDocument writes. The short-name list is not updated here.
    Vector members = getGroupMembersFull();

    boolean membersModified = false;
    if (member) {
      if (!members.contains(canonicalUsername)) {
        members.add(canonicalUsername);
        membersModified = true;
      }
    } else {
      // Loops until every copy of the name is gone, since the stored list may hold duplicates.
      while (members.remove(canonicalUsername)) {
        membersModified = true;
      }
    }

    // No change means no save, and the call counts as success.
    if (!membersModified) return true;

    logger.info(label + " (changed)");
    return saveGroupDocument();
  }

  /**
   * Returns the members of this group, as short names or as stored in the group document.
   */
  private Vector getMembers(boolean returnShortNames) {
    Document doc = getGroupDocument();
    if (doc == null) {
      return new Vector();
    }

    if (groupName == null || groupName.length() == 0) {
      return new Vector();
    }

    Vector members;
    try {
      // For full names, the item values are returned exactly as stored in the document.
      members = doc.getItemValue("Members");
      if (members == null) {
        return new Vector();
      }

      if (!returnShortNames) {
        return members;
      }
      // Short names are derived through the user manager.
      return dum.getShortNames(members);
    } catch (NotesException e) {
      logger.log(Level.SEVERE, "getMembers failed", e);
      return new Vector();
    }
  }

  /**
   * The document is cached once found. While it is null, each call asks the user manager again,
   * and it stays null when there is no user manager.
   */
  private Document getGroupDocument() {
    if ( groupDoc == null && dum != null ) {
      groupDoc = dum.getGroupDocument(groupName);
    }
    return groupDoc;
  }
  
  private String getGroupField(String fieldName) {
      Document doc = getGroupDocument();
      if (doc != null) {
        try {
          // Returns only the item's text value. Errors are logged and give null, which the lazy
          // getters treat as not loaded.
          return doc.getItemValueString(fieldName);
        } catch (NotesException e) {
          logger.log(Level.SEVERE, "Error getting " + fieldName, e);
          return null;
        }
      }
      return null;
    }

}
