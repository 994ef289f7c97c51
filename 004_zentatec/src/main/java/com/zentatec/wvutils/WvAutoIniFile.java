package com.zentatec.wvutils;

import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.util.Vector;
import java.util.logging.Logger;

/**
** This class is used to build wvauto.ini files for use
** with pre-built Application.zip archives.
**<p>
** It is designed to wrap the PropertyList class so that
** only user-friendly things are exposed.  Most of the
** interface is made up of interaction with the file
** by announcing a desired change, which then gets made
** to the internal property lists.
** <p>
** Also stores the current package name.
**/
public class WvAutoIniFile extends WvIni {

	// Log message handler.
	private static Logger s_logger = Logger.getLogger( "com.zentatec.wvutils.WvAutoIniFile" );

	public static final String WVAUTOINSTALL_SECTION = "WvAutoInstall";
	public static final String WVPACKAGES_SECTION = "WvAutoInstall Packages";
	public static final String CLICKTHROUGH_SECTION = "Clickthroughs";

	public static final String ARCHITECTURE_PROPERTY = "Architecture";
	public static final String MINWVVERSION_PROPERTY = "Min Weaver Version";
	public static final String DEFPCKNAME_PROPERTY = "Default Package";

	String m_packageName;


	public static class ClickThrough {
		public static class Type {
			/**
			 * The private constructor means LICENSE and README are the only Types; they are
			 * compared by identity.
			 */
			private Type() {}
		}
		public static final Type LICENSE = new Type();
		public static final Type README = new Type();

		Type   m_type;
		String m_path;

		public ClickThrough( Type type, String filePath ) {
			m_type = type;
			m_path = filePath;
		}

		/** Build a clickthrough from a property of the clickthrough section. */
		public ClickThrough( Property prop ) {
			// If the name of the incoming property contains
			// /readme it is a readme, otherwise a license.
			boolean readme = prop.getName().indexOf( "/readme" ) >= 0;
			// Any name without "/readme" becomes a license.
			if ( readme ) m_type = README;
			else m_type = LICENSE;

			// Assumes a String value; any other type throws ClassCastException.
			m_path = (String)prop.getValue();
		}

		public String getFilePath() { return m_path; }

		public boolean isLicense() {
			if ( m_type == LICENSE ) return true; else return false;
		}

		public boolean isReadme() {
			if ( m_type == README ) return true; else return false;
		}

		/**
		 ** Make a properly formatted property to add to the list, given a position
		 ** to get the number right.  Internally, the name of the property is
		 ** set to be something like 00Entry/license, where the number is incremented
		 ** each time we add a new clickthrough.
		 **/
		public Property toProperty( int position ) {
			// the number needs to have a leading zero if it is less than 10.
			String pname = position < 10 ? "0" : "";
			// Example: position 3 gives "03Entry/license", 12 gives "12Entry/readme". Padding
			// stops at two digits, so 100 gives "100Entry/...".
			pname += Integer.toString( position );

			if ( isLicense() ) pname += "Entry/license";
			else pname += "Entry/readme";

			Property p = new Property( pname, m_path );
			return p;
		}
	}


	/** 
	 ** Create a new wvauto.ini file object given the new package name.  The package
	 ** created will be set to be the default package name.
	 **/
	public WvAutoIniFile( final String packageName ) {
		super();

		// Make a normal wvauto.ini file.
		initialize();

		// set the new package name as the default.
      setDefaultPackageName( packageName );
	}

	/**
	 ** Set up a default wvauto.ini file's section-headers.
	 **/
	protected void initialize() {
		// add the default sections that everybody needs
		PropertyList pl = new PropertyList();
      // Every new file starts with Architecture = all in the WvAutoInstall section.
      pl.add( new Property( ARCHITECTURE_PROPERTY, "all" ) );

		addPropertyList( pl, WVAUTOINSTALL_SECTION );
	}


	/** Create or make a change to the "Min Weaver Version" property, under
	 ** the "WvAutoInstall" section.
	 **/
	public void setMinWeaverVersion( String version ) {
		PropertyList pl = getPLByName( WVAUTOINSTALL_SECTION );

		// create the section if it doesn't exist yet
		if ( pl == null ) {
			pl = createNewSection( WVAUTOINSTALL_SECTION, 0 );
		}
		setSimpleProperty( pl, MINWVVERSION_PROPERTY, version );
	}

	/** Get the current version of the minimum weaver version specified. */
	public String getMinWeaverVersion() {
		PropertyList pl = getPLByName( WVAUTOINSTALL_SECTION );

		if ( pl == null ) {
			return null;
		}
		else {
			return getSimplePropertyValue( pl, MINWVVERSION_PROPERTY );
		}
	}


	/** Create or make a change to the "Default Package" property, under
	 ** the "WvAutoInstall" section.
	 **/
	public void setDefaultPackageName( String packageName ) {

		// Whenever the default package is altered, we may have to edit its description
		// in the "WvAutoInstall Packages" section if that section had
		// been built.
      if (m_packageName != null && m_packageName.equals( packageName ) ) {
         // Setting the same name again changes nothing, so the existing description entry is left
         // alone.
         return;
      }

      PropertyList pl = getPLByName( WVAUTOINSTALL_SECTION );

		// create the section if it doesn't exist yet
		if ( pl == null ) {
			pl = createNewSection( WVAUTOINSTALL_SECTION, 0 );
		}
		setSimpleProperty( pl, DEFPCKNAME_PROPERTY, packageName );


		// Also change the name of its corresponding entry in the packages section.
		PropertyList pckpl = getPLByName( WVPACKAGES_SECTION );
		if ( pckpl != null ) {
			// Looks up the entry under the old name so the description moves to the new name
			// unchanged.
			Property p = pckpl.getNamedSimpleProperty( m_packageName );
			if (p != null) {
				p.setName( packageName );
			}
		}

		// don't forget to set the new packageName as the current package name!
		m_packageName = packageName;
	}

	/** Get the currently selected default package name. */
	public String getDefaultPackageName() {
		return m_packageName;
	}


	/** 
	 ** Set a new package description to the WvAutoInstall Packages
	 ** section for the currently specified package.
	 ** @see setDefaultPackageName
	 **/
	public void setPackageDescription( String description ) {
		PropertyList pl = getPLByName( WVPACKAGES_SECTION );
		if ( pl == null ) {
			pl = createNewSection( WVPACKAGES_SECTION, 1 );
		}
		// Keyed by the current package name, so setDefaultPackageName carries it over on a rename.
		setSimpleProperty( pl, m_packageName, description );
	}

	/** Get the currently selected default package name's description. */
	public String getPackageDescription() {
		PropertyList pl = getPLByName( WVPACKAGES_SECTION );

		if ( pl == null ) {
			return null;
		}
		else {
			return getSimplePropertyValue( pl, m_packageName );
		}
	}



	/**
	 ** Create a simple property on this package's section to be run.
	 ** Search for the section heading with the current package name, 
	 ** create it if it doesn't exist, and add the property.
	 **/
	public void createInstallerCommand( String fileName, String commandString ) {
		// The section is named after the current package. A later setDefaultPackageName does not
		// rename this section.
		PropertyList pl = getPLByName( m_packageName );

		if ( pl == null ) {
			// Add this section to the file at position -1 since it is the
			// actual command defn.
			pl = createNewSection( m_packageName, -1 );
		}

		pl.add( new Property( fileName, commandString ) );
	}


	/** Replaces the vector of clickthrough objects with a given list of clickthrough objects. */
	public void setClickThroughs( Vector clickthroughs ) {

		// A null or empty Vector leaves the existing section untouched rather than clearing it.
		if ( clickthroughs == null || clickthroughs.size() == 0 ) {
			return;
		}

		// if the section exists, replace it.  If not, make it.
		PropertyList ct = getClickthroughSection();
		ct.clear();

		for ( int i=0; i < clickthroughs.size(); i++ ) {
			Object o = clickthroughs.get( i );
			if ( o instanceof ClickThrough ) {
				ClickThrough entry = (ClickThrough)o;
				// Position is the index in the given Vector, from 0, so skipped non-ClickThrough
				// elements leave gaps. Example: [ct, "x", ct] gives 00 and 02.
				ct.add( entry.toProperty( i ) );
			}
		}
	}


	/**
	 ** Add a new ClickThrough object to the end of the list of entries.
	 ** Properly positions the entry in the PropertyList by setting up its name.
	 **/
	public void addClickthrough( ClickThrough ct ) {
		if ( ct == null ) {
			return;
		}

		PropertyList pl = getClickthroughSection();

		// positions are counted from zero.
		int ctpos = pl.size();
		pl.add( ct.toProperty( ctpos ) );
	}


	/**
	 ** Helper method to break down the section in the PropertyList that refers
	 ** to the clickthrough section and convert it to a vector of ClickThrough 
	 ** objects.
	 **/
	public Vector getClickThroughs() {
		Vector v = new Vector();
		PropertyList pl = getPLByName( CLICKTHROUGH_SECTION );
		if ( pl == null ) {
			return v;
		}
		for ( int i=0; i < pl.size(); i++ ) {
			Object o = pl.get( i );
			if ( o instanceof Property ) {
				// The type is rebuilt from the property name; the order follows the section.
				v.add( new ClickThrough( (Property)pl.get( i ) ) );
			}
		}
		return v;
	}


	/**
	 * Creates the section on first use. getClickThroughs, by contrast, never creates it.
	 */
	protected PropertyList getClickthroughSection() {
		// if the section exists, return it.  If not, make it.
		PropertyList pl = getPLByName( CLICKTHROUGH_SECTION );

		if ( pl == null ) {
			pl = createNewSection( CLICKTHROUGH_SECTION, 1 );
		}
		return pl;
	}




}
