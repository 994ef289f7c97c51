/*
 * Finds, loads and drives NDC plugins: initializePlugins gathers candidates from named classes,
 * from jars under a fixed install directory and from caller-supplied files or directories, then
 * initializes them in that order and keeps only those that succeed. Each candidate is wrapped in
 * the inner Plugin class, which gets an NDCPlugin either by class name through Class.forName or
 * from a jar whose ndcplugin.properties names the class, loaded through a URLClassLoader for that
 * jar. The plugins vector is the shared state: initializePlugins fills it, sendEventToPlugins
 * reads it and terminatePlugins empties it, so events reach plugins only between the first and
 * last of these calls.
 */
package com.zentatec.nitixblue;

import com.zentatec.utils.Convert;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

public class PluginManager {

    private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.PluginManager");

    // This is where we look for install-time plugins.
    private static final String ndcPluginDir = "/sandbox-tools/ndc-plugins";

    /**
     * Name of the properties entry that must sit at the top level of a plugin jar; loadFrom
     * rejects any jar without it.
     */
    private static final String ndcPluginProps = "ndcplugin.properties";

    /**
     * Required entry property giving the fully qualified plugin class, while the name property
     * below is optional and for jars defaults to the class name.
     */
    private static final String ndcPluginClassProp = "ndcplugin_class";
    private static final String ndcPluginNameProp = "ndcplugin_name";

    // The loaded plugins
    private Vector plugins = new Vector();

    // The returned boolean is true if the initialize() is successful (called on each plugin
    // returning true).
    public boolean initializePlugins(Vector knownPluginClasses, Vector filesToExamine,
            NDCContext context) {
        // Candidates are collected here and moved into plugins only when initialize returns true,
        // so plugins holds only initialized plugins.
        Vector tempPlugins = new Vector();

        // First the known plugins
        loadKnownPlugins(knownPluginClasses, tempPlugins);

        // Next any plugins in the standard location
        loadPlugins(new File(ndcPluginDir), tempPlugins);

        // Then plugins from the given files and directories
        if (filesToExamine != null) {
            // Entries that are not File objects or do not exist are skipped silently; a directory
            // is searched recursively, and any other file is tried as a plugin jar whatever its
            // extension.
            Iterator it = filesToExamine.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof File)) {
                    continue;
                }
                File f = (File) o;
                if (!f.exists()) {
                    continue;
                }
                if (f.isDirectory()) {
                    loadPlugins(f, tempPlugins);
                } else {
                    Plugin plugin = new Plugin();
                    if (plugin.loadFrom(f)) {
                        tempPlugins.add(plugin);
                    }
                }
            }
        }

        logger.info("PluginManager initializing "
                + Convert.numberOf("plugin", tempPlugins.size()));

        boolean success = true;

        // Initialize each loaded plugin, stopping at the first one that fails
        while (!tempPlugins.isEmpty()) {
            // Removing from the front initializes candidates in collection order: known classes,
            // then the install directory, then the supplied files. If initialize returns false the
            // loop stops and the remaining candidates are dropped without being initialized; if it
            // throws, the error is logged, the plugin is not kept, and the loop goes on with
            // success unchanged.
            Plugin plugin = (Plugin) tempPlugins.remove(0);
            try {
                if (plugin.initialize(context)) {
                    plugins.add(plugin);
                } else {
                    success = false;
                    break;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Plugin error (" + plugin + ")", e);
            }
        }

        return success;
    }

    /**
     * Each plugin is removed before terminate is called, so the vector ends empty even when
     * terminate throws, and a second call does nothing.
     */
    public void terminatePlugins(NDCContext context) {
        logger.info("PluginManager terminating " + Convert.numberOf("plugin", plugins.size()));

        // Terminate each known plugin
        while (!plugins.isEmpty()) {
            Plugin plugin = (Plugin) plugins.remove(0);
            try {
                plugin.terminate(context);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Plugin error (" + plugin + ")", e);
            }
        }
    }

    /**
     * Every loaded plugin sees the event, even after one has handled it; the result is true if at
     * least one returned true, and a plugin that throws is logged and counts as not handling it.
     */
    public boolean sendEventToPlugins(String eventName, Object[] eventParams) {
        boolean anyHandled = false;

        Iterator it = plugins.iterator();
        while (it.hasNext()) {
            Plugin plugin = (Plugin) it.next();
            try {
                if (plugin.handleEvent(eventName, eventParams)) {
                    anyHandled = true;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Plugin error (" + plugin + ")", e);
            }
        }

        return anyHandled;
    }

    ///////////////////////////////////////////////////////////////
    // Internal methods

    // A plugin
    class Plugin {

        // The plugin's properties
        private Properties properties;

        // The loaded plugin class
        private NDCPlugin plugin;

        // The plugin's name
        private String idName;

        public Plugin() {
        }

        /**
         * Returns false when no NDCPlugin was loaded, which makes initializePlugins stop; the
         * properties passed on are the jar's entry contents or, for a class-name load, only the
         * name property.
         */
        public boolean initialize(NDCContext context) {
            if (plugin == null) {
                return false;
            }
            logger.info("PluginManager initializing " + idName);
            return plugin.initialize(properties, context);
        }

        public void terminate(NDCContext context) {
            if (plugin != null) {
                logger.info("PluginManager terminating " + idName);
                plugin.terminate(properties, context);
            }
        }

        public boolean handleEvent(String eventName, Object[] eventParams) {
            if (plugin != null) {
                return plugin.handleEvent(eventName, eventParams);
            }
            return false;
        }

        // Load a plugin from a known class name
        // The class name may be followed by '/' and a name for the plugin.
        // The name is recorded as "ndcplugin_name" in the properties.
        public boolean load(String classNameAndPluginName) {
            // For example "com.x.Foo/bar" gives class com.x.Foo and name bar, while "com.x.Foo"
            // gives name Foo, the part after the last dot; a string with no slash and no dot is
            // used whole for both.
            String className = null;
            int index = classNameAndPluginName.indexOf('/');
            if (index >= 0) {
                className = classNameAndPluginName.substring(0, index);
                idName = classNameAndPluginName.substring(index + 1);
            } else {
                className = classNameAndPluginName;
                index = classNameAndPluginName.lastIndexOf('.');
                if (index < 0) {
                    idName = className;
                } else {
                    idName = className.substring(index + 1);
                }
            }
            try {
                // Class.forName here resolves through this class's own loader, and newInstance
                // needs an accessible no-argument constructor; any failure is logged and yields
                // false.
                Class klass = Class.forName(className);
                Object o = klass.newInstance();
                if (!(o instanceof NDCPlugin)) {
                    logger.warning("Potential NDC plugin " + className + " does not implement NDCPlugin - plugin NOT being used");
                    return false;
                }
                plugin = (NDCPlugin) o;
                // Known-class plugins get fresh properties holding only the name, which initialize
                // and terminate later pass to the plugin.
                properties = new Properties();
                properties.setProperty(ndcPluginNameProp, idName);
                logger.info("PluginManager loaded " + idName);
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error loading NDC plugin " + className + " - plugin NOT being used", e);
                return false;
            }
        }

        // Load a plugin from a jar file
        public boolean loadFrom(File jar) {
            JarFile jarFile = null;
            try {
                // Get the properties file
                jarFile = new JarFile(jar);
                // The entry is matched by its exact top-level name, so a properties file inside a
                // folder of the jar is not found.
                ZipEntry zipEntry = jarFile.getEntry(ndcPluginProps);
                if (zipEntry == null) {
                    logger.warning("Potential NDC plugin jar (" + jar + ") has no " + ndcPluginProps + " file - plugin NOT being used");
                    return false;
                }
                InputStream is = jarFile.getInputStream(zipEntry);
                properties = new Properties();
                properties.load(is);
                is.close();

                // Get name of plugin class from properties
                String className = properties.getProperty(ndcPluginClassProp);
                if (className == null) {
                    logger.warning("Potential NDC plugin jar (" + jar + ") has no " + ndcPluginClassProp + " property - plugin NOT being used");
                    return false;
                }

                // This is how we cause the plugin class to be loaded from the plugin jar
                URL[] urls = new URL[1];
                urls[0] = jar.toURL();
                // Each jar gets its own loader with the default parent, so the named class comes
                // from that jar unless a parent loader already provides it.
                ClassLoader loader = URLClassLoader.newInstance(urls);

                // Load the plugin class found in the plugin jar, making sure it is initialized
                Class klass = Class.forName(className, true, loader);

                Object o = klass.newInstance();
                if (!(o instanceof NDCPlugin)) {
                    logger.warning("Potential NDC plugin jar (" + jar + ") class " + className + " does not implement NDCPlugin - plugin NOT being used");
                    return false;
                }
                plugin = (NDCPlugin) o;

                // Get the plugin name
                idName = properties.getProperty(ndcPluginNameProp, className);
                logger.info("PluginManager loaded " + idName);
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error loading NDC plugin from jar (" + jar + ") - plugin NOT being used", e);
                return false;
            } finally {
                // The jar is closed whether loading succeeded or not; a failure to close is
                // ignored so it cannot change the result.
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        public String toString() {
            // Supplies the plugin name shown in PluginManager's error log lines.
            return idName;
        }
    }

    // Load known plugins
    private void loadKnownPlugins(Vector knownPluginClasses, Vector plugins) {
        // A null list means no known plugins; each element must be a String in the class or
        // class/name form that Plugin.load parses.
        if (knownPluginClasses == null) {
            return;
        }

        for (int i = 0; i < knownPluginClasses.size(); i++) {
            Plugin plugin = new Plugin();
            if (plugin.load((String) knownPluginClasses.elementAt(i))) {
                plugins.add(plugin);
            }
        }
    }

    // Load plugins from the jar files in a directory (and its sub-directories).
    private void loadPlugins(File dir, Vector plugins) {
        // A missing directory, including the fixed install directory, is not an error and adds
        // nothing.
        if (!dir.exists()) {
            return;
        }

        // Keeps sub-directories and files whose lower-cased name ends in .jar, so PLUGIN.JAR is
        // accepted too.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                if (name.equals(".") || name.equals("..")) {
                    return false;
                }
                if (pathname.isDirectory()) {
                    return true;
                }
                return name.endsWith(".jar");
            }
        });
        // listFiles returns null when the path is not a readable directory, and that case adds
        // nothing.
        if (files == null) {
            return;
        }

        // listFiles guarantees no order, so the initialize order of jars within one directory is
        // not fixed.
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                loadPlugins(f, plugins);
            } else {
                Plugin plugin = new Plugin();
                if (plugin.loadFrom(f)) {
                    plugins.add(plugin);
                }
            }
        }
    }

}
