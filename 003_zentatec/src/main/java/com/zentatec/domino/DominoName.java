package com.zentatec.domino;

import com.zentatec.utils.ISOCodes;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Parses Domino name strings into their component parts.
 * <p/>
 * The Domino name format is:
 *
 * <code> CN=common name/OU=OU4/OU=OU3/OU=OU2/OU=OU1/O=organization name/C=country </code>
 * <p/>
 * The parts of a name can be retrieved and/or updated individually
 * using get/set methods.
 */
public class DominoName
{
   private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoName");
   
   /**
    * Every part is always non-null: constructors and setters map null to "". The methods below
    * call length() and equalsIgnoreCase() on the fields without null checks.
    */
   private String dominoNameCN;
   private String dominoNameOU4;
   private String dominoNameOU3;
   private String dominoNameOU2;
   private String dominoNameOU1;
   private String dominoNameO;
   private String dominoNameC;
	
   /**
    * Creates an empty object with all name parts set to the empty string.
    */
   public DominoName()
   {
      this( "" );
   }

	
   /**
    * Creates an object from the specified name string.  The string can
    * be in any the following two formats:
    * <p/>
    * <ol>
    *	<li><code>CN=common name/OU=OU4/OU=OU3/OU=OU2/OU=OU1/O=organization name/C=country</code>
    *	<li><code>name 1[/name 2[/name 3/...]]</code> </li></ol>
    * <p/>
    * If the name string contains the attribute CN=, then the first
    * format is assumed; otherwise the second format is assumed.
    * <p/>
    * In the first format, the input string must match the Domino name
    * canonical <code>toString()</code> format (as described at the top
    * of the class).  Attribute names (e.g., CN=, OU=) are matched
    * case-sensitive.  White space characters around the attribute
    * names are <strong>not</strong> ignored; that is, the name
    * <code>"cn=Bill"</code> will not match the CN attribute. Similarly,
    * the name <code>"CN = Bill"</code> will cause a CN attribute of
    * value " Bill".<br>
    * <p/>
    * In the second format, a last part that is a valid international
    * country code (e.g., "FR", "MX", etc.) is taken as the country.
    * For example, the name string
    * <code> "Billy Bob/High Schools/CA"</code> will be interpreted
    * as follows:
    * <p/>
    * <ul>
    *	<li>CN=Billy Bob</li>
    *	<li>O=High Schools</li>
    *	<li>C=CA</li></ul>
    *
    * @param name the name string to be parsed.  A null input string
    * is treated the same as "".
    *
    */
   public DominoName( String name )
   {
      if( name == null )
         name = "";
      
      // Only an upper-case "CN=" anywhere in the string selects keyword parsing. A lone "cn=Bill"
      // is read positionally and becomes the common name "cn=Bill".
      if( name.indexOf( "CN=" ) >= 0 )
      {
         parseWithKeywords( name );
      }
      else
      {
         parsePositional( name );
      }
   }

	
   /**
    * Creates an object using the specified name part values.
    * Null arguments are treated the same as "".
    *
    * @param commonName the common name.
    * @param ou4 organization unit 4.
    * @param ou3 organization unit 3.
    * @param ou2 organization unit 2.
    * @param ou1 organization unit 1.
    * @param organizationName the organization name.
    * @param country the country.
    */
   public DominoName( String commonName, String ou4, String ou3, String ou2, String ou1, String organizationName, String country )
   {
      this.dominoNameCN = ( commonName == null ? "" : commonName );
      this.dominoNameOU4 = ( ou4 == null ? "" : ou4 );
      this.dominoNameOU3 = ( ou3 == null ? "" : ou3 );
      this.dominoNameOU2 = ( ou2 == null ? "" : ou2 );
      this.dominoNameOU1 = ( ou1 == null ? "" : ou1 );
      this.dominoNameO = ( organizationName == null ? "" : organizationName );
      this.dominoNameC = ( country == null ? "" : country );
   }

	
   /**
    * Creates an object using the specified name part values.
    * An empty string is used for all other name parts.
    * Null arguments are treated the same as "".
    *
    * @param commonName the common name.
    * @param organizationName the organization name.
    */
   public DominoName( String commonName, String organizationName )
   {
      this( commonName, "", "", "", "", organizationName, "" );
   }
   
	
   /**
    * Creates a deep copy of the specified object.
    *
    * @param other the object to be copied.
    */
   public DominoName( DominoName other )
   {
      // Strings are immutable, so sharing the references gives the same independence as copying
      // them.
      this.dominoNameCN = other.dominoNameCN;
      this.dominoNameOU4 = other.dominoNameOU4;
      this.dominoNameOU3 = other.dominoNameOU3;
      this.dominoNameOU2 = other.dominoNameOU2;
      this.dominoNameOU1 = other.dominoNameOU1;
      this.dominoNameO = other.dominoNameO;
      this.dominoNameC = other.dominoNameC;
   }
	
	
   /**
    * Parts are compared ignoring case, so "CN=bill/O=Org" equals "CN=Bill/O=Org".
    */
   public boolean equals( Object obj )
   {
      if( !(obj instanceof DominoName) )
         return false;
      
      DominoName other = (DominoName)obj;
      return (
         this.dominoNameCN.equalsIgnoreCase( other.dominoNameCN ) &&
         this.dominoNameOU4.equalsIgnoreCase( other.dominoNameOU4 ) &&
         this.dominoNameOU3.equalsIgnoreCase(other.dominoNameOU3 ) &&
         this.dominoNameOU2.equalsIgnoreCase( other.dominoNameOU2 ) &&
         this.dominoNameOU1.equalsIgnoreCase( other.dominoNameOU1 ) &&
         this.dominoNameO.equalsIgnoreCase( other.dominoNameO ) &&
         this.dominoNameC.equalsIgnoreCase( other.dominoNameC ) );
   }

	
   /**
    * Returns a hash code consistent with equals(), which ignores case.
    */
   public int hashCode()
   {
      String[] parts = { this.dominoNameCN, this.dominoNameOU4, this.dominoNameOU3, this.dominoNameOU2,
                         this.dominoNameOU1, this.dominoNameO, this.dominoNameC };
      int h = 0;
      for( int i = 0; i < parts.length; i++ )
         h = 31 * h + caseFoldedHash( parts[i] );
      return h;
   }

	
   private static int caseFoldedHash( String s )
   {
      int h = 0;
      for( int i = 0; i < s.length(); i++ )
         h = 31 * h + Character.toLowerCase( Character.toUpperCase( s.charAt(i) ) );
      return h;
   }

	
   /**
    * Sets the common name part of the name.
    *
    * @param commonName the common name.  A null value is treated the
    * same as "".
    */
   public void setCommonName( String commonName )
   {
      this.dominoNameCN = ( commonName == null ? "" : commonName );
   }

	
   /**
    * Sets organization unit 4 of the name.
    *
    * @param ou4 organization unit 4.  A null value is treated the
    * same as "".
    */
   public void setOrgUnit4( String ou4 )
   {
      this.dominoNameOU4 = ( ou4 == null ? "" : ou4 );
   }

	
   /**
    * Sets organization unit 3 of the name.
    *
    * @param ou3 organization unit 3.  A null value is treated the
    * same as "".
    */
   public void setOrgUnit3( String ou3 )
   {
      this.dominoNameOU3 = ( ou3 == null ? "" : ou3 );
   }

	
   /**
    * Sets organization unit 2 of the name.
    *
    * @param ou2 organization unit 2.  A null value is treated the
    * same as "".
    */
   public void setOrgUnit2( String ou2 )
   {
      this.dominoNameOU2 = ( ou2 == null ? "" : ou2 );
   }

	
   /**
    * Sets organization unit 1 of the name.
    *
    * @param ou1 organization unit 1.  A null value is treated the
    * same as "".
    */
   public void setOrgUnit1( String ou1 )
   {
      this.dominoNameOU1 = ( ou1 == null ? "" : ou1 );
   }

	
   /**
    * Sets the organization name of the name.
    *
    * @param organizationName the organization name.  A null value is
    * treated the same as "".
    */
   public void setOrganizationName( String organizationName )
   {
      this.dominoNameO = ( organizationName == null ? "" : organizationName );
   }

	
   /**
    * Sets the country of the name.
    *
    * @param country the country.  The input string may be 2 characters
    * in length and correspond to an ISO country abbreviations
    * (e.g., "US", "CA", etc.). A null value is treated the
    * same as "".
    */
   public void setCountry( String country )
   {
      this.dominoNameC = ( country == null ? "" : country );
   }

	
   /**
    * Returns the common name part of the name.
    *
    * @return the common name part of the name.
    */
   public String getCommonName()
   {
      return this.dominoNameCN;
   }

	
   /**
    * Returns organization unit 4 of the name.
    *
    * @return organization unit 4 of the name.
    */
   public String getOrgUnit4()
   {
      return this.dominoNameOU4;
   }

	
   /**
    * Returns organization unit 3 of the name.
    *
    * @return organization unit 3 of the name.
    */
   public String getOrgUnit3()
   {
      return this.dominoNameOU3;
   }

	
   /**
    * Returns organization unit 2 of the name.
    *
    * @return organization unit 2 of the name.
    */
   public String getOrgUnit2()
   {
      return this.dominoNameOU2;
   }

	
   /**
    * Returns organization unit 1 of the name.
    *
    * @return organization unit 1 of the name.
    */
   public String getOrgUnit1()
   {
      return this.dominoNameOU1;
   }

	
   /**
    * Returns the organization name part of the name.
    *
    * @return the organization name part of the name.
    */
   public String getOrganizationName()
   {
      return this.dominoNameO;
   }

	
   /**
    * Returns the country part of the name.
    *
    * @return the country part of the name.  The returned string may
    * be 2 characters in length and correspond to an ISO country
    * abbreviations (e.g., "US", "CA", etc.).
    */
   public String getCountry()
   {
      return this.dominoNameC;
   }

	
   /**
    * Returns a string representation of the name in standard Domino
    * name format, which is equivalent to the return value of method
    * <code>getCanonical()</code>.
    *
    * @return a string representation of the name.
    *
    * @see #getCanonical()
    */
   public String toString()
   {
      return getCanonical();
   }

	
   /**
    * Returns a string containing the name in the following format:
    * <p/>
    * <code>CN=common name/OU=OU4/OU=OU3/OU=OU2/OU=OU1/O=organization name/C=country</code>
    * <p/>
    * Name parts having no value (e.g., OU4) are omitted from the
    * returned string.
    *
    * @return a string containing the name in the format shown above.
    */
   public String getCanonical()
   {
      StringBuilder sb = new StringBuilder();
      // CN= is always written, even when empty, so an all-empty name renders as "CN=". Other parts
      // appear only when non-empty, in the order OU4, OU3, OU2, OU1, O, C. For example, CN "Bill",
      // OU1 "Sales" and O "Org" give "CN=Bill/OU=Sales/O=Org".
      sb.append( "CN=" );
      sb.append( this.dominoNameCN );
      if( this.dominoNameOU4.length() > 0 )
      {
         sb.append( "/OU=" );
         sb.append( this.dominoNameOU4 );
      }
      if( this.dominoNameOU3.length() > 0 )
      {
         sb.append( "/OU=" );
         sb.append( this.dominoNameOU3 );
      }
      if( this.dominoNameOU2.length() > 0 )
      {
         sb.append( "/OU=" );
         sb.append( this.dominoNameOU2 );
      }
      if( this.dominoNameOU1.length() > 0 )
      {
         sb.append( "/OU=" );
         sb.append( this.dominoNameOU1 );
      }
      if( this.dominoNameO.length() > 0 )
      {
         sb.append( "/O=" );
         sb.append( this.dominoNameO );
      }
      if( this.dominoNameC.length() > 0 )
      {
         sb.append( "/C=" );
         sb.append( this.dominoNameC );
      }

      return sb.toString();
   }

	
   /**
    * Returns a string containing the name in the following format:
    *
    * <p/>
    *
    * <code>common name/organization unit 4/organization unit 3/organization unit 2/organization unit 1/organization name</code>
    *
    * <p/> If the common name or the organization name is empty, or
    * the country is set, then the method returns the same result as
    * getCanonical().
    *
    * <p/>The returned string excludes the parts names ("CN=", "OU=",
    * etc.).
    *
    * @return a string containing the name in the format shown above.
    *
    * @see #getCanonical
    */
   public String getAbbreviated()
   {
      // Without a common name or organization, or with a country, the canonical form is returned.
      // So the short form always holds a CN and an O and never a C. For example, CN "Bill", OU1
      // "Sales" and O "Org" give "Bill/Sales/Org".
      if( this.dominoNameCN.length() == 0 || this.dominoNameO.length() == 0 || this.dominoNameC.length() != 0 )
      {
         return getCanonical();
      }

      StringBuilder sb = new StringBuilder();
      sb.append( this.dominoNameCN );
      if( this.dominoNameOU4.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameOU4 );
      }
      if( this.dominoNameOU3.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameOU3 );
      }
      if( this.dominoNameOU2.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameOU2 );
      }
      if( this.dominoNameOU1.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameOU1 );
      }
      if( this.dominoNameO.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameO );
      }
      if( this.dominoNameC.length() > 0 )
      {
         sb.append( "/" );
         sb.append( this.dominoNameC );
      }

      return sb.toString();  
   }

   
   /**
    * Parses a name string that is assumed to be in the format
    * described in the first constructor's parameter description.
    *
    * @param name the name string to be parsed.
    */
   private void parseWithKeywords( String name )
   {
      StringBuilder sb = new StringBuilder(name);

      // Each extraction deletes its match from sb, so repeated searches for "OU=" find successive
      // units. CN, O and C are taken before the units.
      this.dominoNameCN = extractKeyword( "CN=", sb );
      this.dominoNameOU4 = "";
      this.dominoNameOU3 = "";
      this.dominoNameOU2 = "";
      this.dominoNameOU1 = "";
      this.dominoNameO = extractKeyword( "O=", sb );
      this.dominoNameC = extractKeyword( "C=", sb );

      int i;
      
      Vector ous = new Vector();
      // Units are collected in written order, leftmost first. An empty "OU=" uses up one of the
      // four attempts but adds nothing. A fifth or later unit is never extracted and is ignored.
      for( i = 0; i < 4; i++ )
      {
         String ou = extractKeyword( "OU=", sb );
         if( ou.length() > 0 )
            ous.add( ou );
      }
      
      // The rightmost unit becomes OU1 and earlier ones fill OU2 to OU4, matching getCanonical(),
      // which writes OU1 just before O. For example, "CN=A/OU=X/OU=Y/O=Z" gives OU2 "X" and OU1
      // "Y". At most four units were collected, so dst never exceeds 4.
      i = ous.size()-1;
      int dst = 1;
      while( i >= 0 )
      {
         String ou = (String)ous.elementAt(i);
         switch( dst )
         {
            case 1:
               this.dominoNameOU1 = ou;
               break;
            case 2:
               this.dominoNameOU2 = ou;
               break;
            case 3:
               this.dominoNameOU3 = ou;
               break;
            case 4:
               this.dominoNameOU4 = ou;
               break;
         }
         i--;
         dst++;
      }
   }

	
   /**
    * Extracts the first occurrence of the specified keyword and its
    * value from the name string.  When this method returns, the keyword
    * and its value are removed from the buffer.
    *
    * @param keyword the name prefix to be extracted (e.g., <code>"CN=" or "OU="</code>).
    * @param sb the buffer holding the remaining name string.
    *
    * @return the keyword value  (the text after the keyword up to the
    * next "/")  or the empty string if the specified keyword was not
    * found.
    */
   private String extractKeyword( String keyword, StringBuilder sb )
   {
      // This is a plain substring search, not anchored to a "/", so the first occurrence anywhere
      // in the remaining buffer wins.
      int start = sb.indexOf( keyword );
      if( start < 0 )
         return "";
      
      int end = sb.indexOf("/", start);
      if( end < 0 )
         end = sb.length();
      
      String value = sb.substring(start + keyword.length(), end );
      // Only the keyword and its value are deleted. The following "/" stays, so the remaining
      // segments stay delimited for later searches.
      sb.delete(start, end);
      
      return value;
   }


   /**
    * Parses a Domino name string that is assumed to be in
    * positional format (see constructor).
    * 
    * @param name the name string to be parsed.
    */
   private void parsePositional( String name )
   {
      // A limit of 7 caps the array at seven parts, with the last part keeping any further "/",
      // and it keeps trailing empty parts. So "a/b/c/d/e/f/g/h" gives C "g/h", and "a/b/c/d/e/f/"
      // gives an empty C.
      String[] split = name.split("/", 7);
      // With exactly seven parts the mapping is fixed, and the last part becomes the country
      // whether or not it is a valid code.
      if( split.length == 7 )
      {
         this.dominoNameCN = split[0];
         this.dominoNameOU4 = split[1];
         this.dominoNameOU3 = split[2];
         this.dominoNameOU2 = split[3];
         this.dominoNameOU1 = split[4];
         this.dominoNameO = split[5];
         this.dominoNameC = split[6];
      }
      else
      {
         this.dominoNameCN = "";
         this.dominoNameOU4 = "";
         this.dominoNameOU3 = "";
         this.dominoNameOU2 = "";
         this.dominoNameOU1 = "";
         this.dominoNameO = "";
         this.dominoNameC = "";
         
         if( split.length == 0 )
            return;
         
         // The first part is always the common name, even a lone part such as "FR".
         this.dominoNameCN = split[0];
         
         int i = split.length-1;
         // A country needs at least two parts, and an organization needs at least one part beyond
         // the common name. At most six parts reach here, which leaves at most four units, so dst
         // never exceeds 4.
         if( i > 0 && ISOCodes.isISOCountryCode(split[i]) )
            this.dominoNameC = split[i--];
         
         if( i > 0 )
            this.dominoNameO = split[i--];
         
         int dst = 1;
         // Units are filled from the right, as in parseWithKeywords. For example,
         // "Bill/Sales/East/Org/CA" gives C "CA", O "Org", OU1 "East" and OU2 "Sales".
         while( i > 0 )
         {
            String ou = split[i];
            switch( dst )
            {
               case 1:
                  this.dominoNameOU1 = ou;
                  break;
               case 2:
                  this.dominoNameOU2 = ou;
                  break;
               case 3:
                  this.dominoNameOU3 = ou;
                  break;
               case 4:
                  this.dominoNameOU4 = ou;
                  break;
            }
            i--;
            dst++;
         }
      }
   }
}
