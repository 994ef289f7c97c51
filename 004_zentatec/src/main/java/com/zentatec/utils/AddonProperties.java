package com.zentatec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * AddonProperties lets an addon access addon properties.  It will automatically
 * load properties from Addon.properties and Addon*.properties in /sandbox-tools
 * and in the current working directory.
 * </p>
 * <p>
 * Like Java Property file, this file contains a list of "key=value" pairs.  More
 * information about the Java properties file format can be found in the Javadoc
 * for java.util.Properties.
 * </p>
 */
public class AddonProperties {

  private static Logger logger = Logger.getLogger("com.zentatec.utils.AddonProperties");
  
  //-----------------------------------------------------------------------------
  // private static fields  
  //-----------------------------------------------------------------------------
  private static Properties addonProps;


  //--------------------------------------------------------
  // AddonProperties - private constructor
  //--------------------------------------------------------
  private AddonProperties() {
  }

  
  //--------------------------------------------------------
  // logAllProps - Print all property=value pairs to the log.
  //--------------------------------------------------------
  public static void logAllProps() {
    // getProperties is called for its side effect: it loads the files on first use, so addonProps
    // below is never null.
    getProperties();
    for(Iterator it = addonProps.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      logger.info("AddonProperties: " + key + " = '" + addonProps.get(key) + "'");
    }
  }

  
  //------------------------------------------------------
  // getProperties - return Addon properties.
  //------------------------------------------------------
  public static Properties getProperties() {
    // Loaded once, on the first call; later changes to the files are not seen by this class.
    if(addonProps == null) {
      load();
    }
    
    return addonProps;
  }
  
  
  //-----------------------------------------------------------------------------
  // getProperty - Return the value of the named property, or null if the
  //               property does not exist.
  //-----------------------------------------------------------------------------
  public static String getProperty(String key) {
    return getProperties().getProperty(key);
  }
  
  
  //-----------------------------------------------------------------------------
  // getProperty - Return the value of the named property, or defaultValue if
  //               the property does not exist.
  //-----------------------------------------------------------------------------
  public static String getProperty(String key, String defaultValue) {
    return getProperties().getProperty(key, defaultValue);
  }
  
  
  //-----------------------------------------------------------------------------
  // getAddonName - Return the name of the Addon, e.g. Worm.
  //-----------------------------------------------------------------------------
  public static String getAddonName() {
    String addonName = getProperty("AddonProperties.addonName");
    if(addonName == null) {
      // Only consulted when the key is absent; a key present with an empty value still wins over
      // this file.
      addonName = FileUtils.readSingleLineFromFile(new File("/TWISTER/name"), null);
    }
    
    return addonName;
  }

  
  //-----------------------------------------------------------------------------
  // getAddonID - Return the unique ID of the addon, which is used to identify
  //              this particular Addon instance, e.g. Worm.456.
  //-----------------------------------------------------------------------------
  public static String getAddonID() {
    String addonID = getProperty("AddonProperties.addonID");
    if(addonID == null) {
      // With no explicit ID the addon name is used, so ID and name can be the same string.
      addonID = getAddonName();
    }
    
    return addonID;
  }
  
  
  //-----------------------------------------------------------------------------  
  // load - load properties from Addon.properties, if it exists, and any
  //        other Addon*.properties files.  Load properties first from
  //        /sandbox-tools, then from the working directory.  Later files will
  //        override previously obtained values.
  //-----------------------------------------------------------------------------
  private static void load() {
    // Both directories load into this one object, so a key set in both keeps the working-directory
    // value.
    addonProps = new Properties();
    
    // Properties in /sandbox-tools are loaded first
    load(new File("/sandbox-tools")); 
    
    // Properties in the working directory will override properties in
    // /sandbox-tools
    load(new File("."));      
  }

  //-----------------------------------------------------------------------------  
  // load - load properties from Addon.properties, if it exists, and any other
  //        Addon*.properties files.
  //-----------------------------------------------------------------------------
  private static void load(File dir) {
    // A missing path or a plain file is skipped silently; neither location has to exist.
    if(!dir.isDirectory())
      return;
    
    File f = new File(dir, "Addon.properties");
    // Addon.properties is loaded first, so any Addon*.properties file in the same directory
    // overrides its keys.
    if(f.exists()) {    
      loadProps(f);
    }

    File[] files = dir.listFiles(
      new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // Addon.properties is excluded so it is not loaded a second time after the others, which
          // would let it win.
          return !name.equals("Addon.properties")
            && name.startsWith("Addon")
            && name.endsWith(".properties");
        }
      }
    );
    
    // listFiles returns null on an I/O error; that is handled like an empty directory.
    if(files == null)
      return;
    
    // Sorting by pathname fixes the override order, e.g. AddonB.properties overrides
    // AddonA.properties.
    Arrays.sort(files);
    
    for(int i=0; i < files.length; i++) {
      // Properties loaded later will override previously loaded properties.
      loadProps(files[i]);
    }    
  }
  
  
  static void loadProps(File f) {
    InputStream is = null;
    try {
      is = new FileInputStream(f);
      // Properties.load merges into the existing entries, replacing values of keys that repeat.
      addonProps.load(is);
    } catch (IOException e) {
      // A failing file is logged and skipped; entries already read from it before the error stay.
      logger.log(Level.SEVERE, "Error loading addon properties from: " + f, e);
    } finally {
      try {
       // A close failure is ignored so it cannot replace the outcome of the load.
       if(is != null) is.close();
      } catch (Exception e) {
      }
    }
  }
}
