/*
 * Reads and writes the Primary Server Package, a jar holding a PSP.properties entry with a
 * directory server name, address and NDC certificate. load reads that entry into the instance's
 * properties, by default from PrimaryServerPackage.jar in the data team's home directory, and
 * accepts it only if all three values are present; the getters then return those values. The
 * setters change the same in-memory properties, and store writes them out as a new jar holding
 * just that entry.
 */
package com.zentatec.nitixblue;

import com.zentatec.domino.DominoTeamNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 
 A Primary Server Package (PSP) is a jar file called "PrimaryServerPackage.jar". This jar MUST contain a
 top-level file called "PSP.properties".
 
 The PSP.properties file stores information used for server setup:
 <ul>
 <li>The name of the Directory Server
 <li>The address of the Directory Server
 <li>The NDC certificate
 </ul>
 
 */

public class PrimaryServerPackage {
    
    private static Logger logger = Logger.getLogger( "com.zentatec.nitixblue.PrimaryServerPackage" );
    
    private Properties properties = new Properties();
    
    /**
     * Computed once at class load from DominoTeamNames.getDataTeam(), so exists() and load() look
     * under /home/ followed by that team name.
     */
    private static final String PSPDir = "/home/" + DominoTeamNames.getDataTeam();
    private static final String PSPFile = "PrimaryServerPackage.jar";
    private static final File PSPJarFile = new File( PSPDir, PSPFile );
    private static final String PSPPropsFile = "PSP.properties";
    
    private static final String PSPDirectoryServerAddressProp = "DirectoryServerAddress";
    private static final String PSPDirectoryServerNameProp = "DirectoryServerName";
    private static final String PSPNDCCertificateProp = "NDCCertificate";
    
    /**
     * Checks only the default location, not a file passed to load or store.
     */
    public boolean exists() {
        return PSPJarFile.exists();
    }
    
    /**
     * Returns null until load or the setter supplies a value; the other two getters work the same
     * way.
     */
    public String getDirectoryServerAddress() {
        return properties.getProperty( PSPDirectoryServerAddressProp );
    }
    
    /**
     * Properties rejects null values, so passing null throws NullPointerException; the other
     * setters behave the same.
     */
    public void setDirectoryServerAddress( String directoryServerAddress ) {
        properties.setProperty( PSPDirectoryServerAddressProp, directoryServerAddress );
    }
    
    public String getDirectoryServerName() {
        return properties.getProperty( PSPDirectoryServerNameProp );
    }
    
    public void setDirectoryServerName( String directoryServerName ) {
        properties.setProperty( PSPDirectoryServerNameProp, directoryServerName );
    }
    
    public String getNDCCertificate() {
        return properties.getProperty( PSPNDCCertificateProp );
    }
    
    public void setNDCCertificate( String NDCCertificate ) {
        properties.setProperty( PSPNDCCertificateProp, NDCCertificate );
    }
    
    public boolean load() {
        return load( PSPJarFile );
    }
    
    // Attempts to load a PSP and get config data from it.
    public boolean load( File file ) {
        // Any exception, such as an unreadable or corrupt jar, is logged and turned into false.
        try {
            // If the PSP doesn't exist, we return false.
            if( !file.exists() ) {
                logger.info( "Primary Server Package not found" );
                return false;
            }
            logger.info( "Primary Server Package found - examining it for server setup info." );
            
            // Get the properties file
            JarFile jarFile = new JarFile( file );
            try {
                ZipEntry zeProps = jarFile.getEntry( PSPPropsFile );
                if( zeProps == null ) {
                    logger.warning( "Primary Server Package has no " + PSPPropsFile + " file - will NOT be used for server setup" );
                    return false;
                }
                InputStream is = jarFile.getInputStream( zeProps );
                // Earlier values are replaced as soon as the entry is found, so they are gone even
                // when load later returns false for a missing value.
                properties = new Properties();
                properties.load( is );
            } finally {
                // The jar is closed on both the found and missing-entry paths before the values
                // are checked.
                jarFile.close();
            }
            logger.info( "Primary Server Package found for server name/addr: " + getDirectoryServerName() + "/" + getDirectoryServerAddress() );
            
            // Check that it has the required properties.
            if( getDirectoryServerAddress() == null ) {
                logger.warning( "Primary Server Package has no DirectoryServerAddress property - will NOT be used for server setup" );
                return false;
            }
            if( getDirectoryServerName() == null ) {
                logger.warning( "Primary Server Package has no DirectoryServerName property - will NOT be used for server setup" );
                return false;
            }
            if( getNDCCertificate() == null ) {
                logger.warning( "Primary Server Package has no NDCCertificate property - will NOT be used for server setup" );
                return false;
            }
            logger.info( "Primary Server Package loaded OK - will be used for server setup" );
            return true;
        } catch( Exception e ) {
            logger.log( Level.SEVERE, "Error loading Primary Server Package (" + file + ") - will NOT be used for server setup", e );
            return false;
        }
    }
    
    /**
     * Overwrites any existing file at the path; the written jar has no manifest, only
     * PSP.properties, including the header comment and the date line that Properties.store adds.
     */
    public boolean store( File file ) {
        JarOutputStream jos = null;
        
        try {
            jos = new JarOutputStream( new FileOutputStream( file ) );
            
            {
                // Save the properties
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                properties.store( baos, "Primary Server Package Properties" );
                baos.close();
                // The properties are serialized to memory first so the whole text, in ISO 8859-1
                // with escapes, goes into the entry in one write.
                byte[] propData = baos.toByteArray();
                
                jos.putNextEntry( new JarEntry( PSPPropsFile ) );
                jos.write( propData, 0, propData.length );
                jos.closeEntry();
            }
            
            jos.close();
            logger.info( "Stored Primary Server Package to " + file );
            return true;
        } catch( Exception e ) {
            logger.log( Level.SEVERE, "Error storing Primary Server Package to " + file, e );
            return false;
        } finally {
            // Covers paths where an exception skipped the close in the try; errors from this close
            // are ignored and do not change the returned value.
            if( jos != null ) {
                try {
                    jos.close();
                } catch( Exception e ) {
                    //Eat it...
                }
            }
        }
    }
    
}
