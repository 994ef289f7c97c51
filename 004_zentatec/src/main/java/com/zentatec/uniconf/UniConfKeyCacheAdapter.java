package com.zentatec.uniconf;

import com.zentatec.utils.Convert;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UniConfKeyCacheAdapter allows one to expect never to deal with the asynchronous
 * nature of UniConf and instead always act as if all the information was
 * available on startup [eventually].
 */
public abstract class UniConfKeyCacheAdapter
extends  UniConfEventAdapter
{
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfKeyCacheAdapter");

  // Populated as UniConf responds to the initial fetch.
  // All keys are mapped to lowercase.
  private HashMap keyCache = new HashMap();

  // All keys, as received from UniConf.
  private HashSet keySet = new HashSet();

  // Implementor should stick the keys they want to watch for in this method.
  // Keys ending in "/*" request a whole tree.
  public abstract String[] getRequiredKeys();

  // These are filled out by "interpretRequiredKeys()"
  private String[] requiredKeys;
  private String[] requiredTrees;
  private boolean[] requiredKeysSeen;
  private boolean[] requiredTreesSeen;

  private void interpretRequiredKeys()
  {
    String[] requestedKeys = getRequiredKeys();
    if (requestedKeys == null)
    {
      requestedKeys = new String[0];
    }

    Vector keys = new Vector();
    Vector trees = new Vector();

    // Sort into lists of (a) keys to fetch and (b) trees to fetch.
    for (int i = 0; i < requestedKeys.length; i++)
    {
      if (requestedKeys[i].endsWith("/*"))
      {
        trees.add(requestedKeys[i].substring(0, requestedKeys[i].length() - 2));
      }
      else
      {
        keys.add(requestedKeys[i]);
      }
    }

    requiredKeys = (String[]) keys.toArray(new String[keys.size()]);
    requiredTrees = (String[]) trees.toArray(new String[trees.size()]);
    requiredKeysSeen = new boolean[requiredKeys.length];
    requiredTreesSeen = new boolean[requiredTrees.length];
  }

  // Implementers should implement this method to tell them when all keys are available.
  public void allKeysAvailable()
  {
    // Default to Do Nothing.
  }

  // Override this to be informed when a key changes value.
  public void keyChanged(String key, String newval)
  {
    // Default to Do Nothing.
  }

  /**
   * Returns the value associated with the given key, or null if
   * that key doesn't exist.
   */
  public String getKeyValue(String key)
  {
    synchronized(keySet)
    {
      return (String) keyCache.get(key.toLowerCase());
    }
  }

  /**
   * Returns the value associated with the given key as interpreted as
   * a string, returning the default value if the key wasn't found.
   */
  public String getKeyValue(String key, String default_value)
  {
    String value = getKeyValue(key);

    if (value == null) value = default_value;

    return value;
  }

  /**
   * Returns the value associated with the given key as interpreted as
   * an integer, returning the default value if the key wasn't found
   * or cannot be interpreted as a base-10 number.
   */
  public int getKeyValue(String key, int default_value)
  {
    String value = getKeyValue(key);

    try
    {
      if (value == null)
      {
        return default_value;
      }
      else
      {
        return Integer.parseInt(value);
      }
    }
    catch (NumberFormatException e)
    {
      return default_value;
    }
  }

  /**
   * Returns the value associated with the given key as interpreted as
   * a long, returning the default value if the key wasn't found
   * or cannot be interpreted as a base-10 number.
   */
  public long getKeyValue(String key, long default_value)
  {
    String value = getKeyValue(key);

    try
    {
      if (value == null)
      {
        return default_value;
      }
      else
      {
        return Long.parseLong(value);
      }
    }
    catch (NumberFormatException e)
    {
      return default_value;
    }
  }

  /**
   * Returns the value associated with the given key as interpreted as
   * an boolean, returning the default value if the key wasn't found.
   *
   * <p>0 is false, and anything else is true.</p>
   */
  public boolean getKeyValue(String key, boolean default_value)
  {
    int default_as_int = default_value ? 1 : 0;

    return (getKeyValue(key, default_as_int) != 0);
  }

  public String[] getKeysStartingWith(String prefix)
  {
    prefix = prefix.toLowerCase();

    Vector temp = new Vector();

    synchronized(keySet)
    {
      for (Iterator it = keySet.iterator(); it.hasNext();)
      {
        String key = (String)it.next();

        if (key == null) continue;

        if (!key.toLowerCase().startsWith(prefix)) continue;

        temp.add(key);
      }
    }

    return (String[]) temp.toArray(new String[temp.size()]);
  }

  public void logAllKeysAndValues()
  {
    String sep = "-----------------------------------------------------------------------------";

    logger.info(sep);

    for (Iterator it = keySet.iterator(); it.hasNext();)
    {
      String key = (String)it.next();

      if (key == null) continue;

      logger.info(key + " = " + getKeyValue(key));
    }

    logger.info("requiredKeys:      " + Convert.arrayToString(requiredKeys));
    logger.info("requiredTrees:     " + Convert.arrayToString(requiredTrees));
    logger.info("requiredKeysSeen:  " + Convert.arrayToString(requiredKeysSeen));
    logger.info("requiredTreesSeen: " + Convert.arrayToString(requiredTreesSeen));

    logger.info("keyCache: " + keyCache);
    logger.info("keySet:   " + keySet);

    logger.info("haveCalledAllKeysAvailable: " + haveCalledAllKeysAvailable);

    logger.info(sep);
  }

  public void uniConfConnected(UniConfClient client)
  {
    interpretRequiredKeys();

    for (int i = 0; i < requiredKeys.length; i++)
    {
      try
      {
        client.sendGet(requiredKeys[i]);
      }
      catch (IOException ioe)
      {
        logger.log(Level.SEVERE, getClass().getName()
                    + ": Failed to request key: '" + requiredKeys[i], ioe);
      }
    }

    for (int i = 0; i < requiredTrees.length; i++)
    {
      try
      {
        client.sendSubt(requiredTrees[i], true);
      }
      catch (IOException ioe)
      {
        logger.log(Level.SEVERE, getClass().getName()
                    + ": Failed to request tree: '" + requiredTrees[i], ioe);
      }
    }
  }

  public void gotOK(String context_key)
  {
    // Just check if our list of keys is now complete, so that we can call allKeysAvailable().
    int requiredTreeIndex = lookupRequiredTree(context_key);

    if (requiredTreeIndex >= 0)
    {
      requiredTreesSeen[requiredTreeIndex] = true;

      informIfAllKeysAvailable();
    }
  }

  public void gotFAIL(String context_key)
  {
    int requiredTreeIndex = lookupRequiredTree(context_key);

    if (requiredTreeIndex >= 0)
    {
      requiredTreesSeen[requiredTreeIndex] = true;

      informIfAllKeysAvailable();
    }
    else
    {
      // Cause removal of a non-existant key.
      gotNOTICE(context_key, null);
    }
  }

  public final void gotONEVAL(String context_key, String key, String newval)
  {
    gotNOTICE(key, newval);
  }

  public final void gotVAL(String context_key, String key, String newval)
  {
    gotNOTICE(context_key + "/" + key, newval);
  }

  public final void gotNOTICE(String key, String newval)
  {
    int requiredKeyIndex = lookupRequiredKey(key);
    int requiredTreeIndex = lookupRequiredTree(key);

    if (requiredKeyIndex < 0 && requiredTreeIndex < 0)
    {
      return;
    }

    if (requiredKeyIndex >= 0)
    {
      requiredKeysSeen[requiredKeyIndex] = true;
    }

    String storeKey = key.toLowerCase();

    // Determine if value has changed.
    boolean valueChanged;

    valueChanged = !keyCache.containsKey(storeKey);

    if (!valueChanged)
    {
      String oldval = (String) keyCache.get(storeKey);

      if (newval != null)
      {
        valueChanged = !newval.equals(oldval);
      }
      else if (oldval != null)
      {
        valueChanged = !oldval.equals(newval);
      }
    }

    synchronized(keySet)
    {
      if (newval != null)
      {
        keyCache.put(storeKey, newval);
        keySet.add(key);
      }
      else
      {
        keyCache.remove(storeKey);

        if (!keySet.remove(key))
        {
          // Or search for case-insensitive variation and remove that.
          for (Iterator it = keySet.iterator(); it.hasNext();)
          {
            String this_key = (String)it.next();

            if (this_key.equalsIgnoreCase(key)) it.remove();
          }
        }
      }
    }

    if (!haveCalledAllKeysAvailable)
    {
      informIfAllKeysAvailable();
    }
    else
    {
      informIfAllKeysAvailable();

      if (valueChanged)
      {
        keyChanged(key, newval);
      }
    }
  }

  protected boolean haveCalledAllKeysAvailable;

  private Vector notifyWhenAllKeysAvailableList = new Vector();

  /**
   * See if all keys have showed up.  Inform if not done so already.
   */
  private void informIfAllKeysAvailable()
  {
    if (!areAllKeysAvailable()) return;

    // Call allKeysAvailable(), if needed.
    if (!haveCalledAllKeysAvailable)
    {
      try
      {
        allKeysAvailable();
      }
      catch (Throwable t)
      {
        logger.log(Level.SEVERE, getClass().getName()
                    + ": Exception from allKeysAvailable()", t);
      }

      haveCalledAllKeysAvailable = true;
    }

    // Tell anyone waiting for all keys.
    Vector waiters = null;

    synchronized(notifyWhenAllKeysAvailableList)
    {
      if (notifyWhenAllKeysAvailableList.size() == 0) return;

      waiters = new Vector(notifyWhenAllKeysAvailableList);
      notifyWhenAllKeysAvailableList.clear();
    }

    for (Iterator it = waiters.iterator(); it.hasNext();)
    {
      Object notifier = it.next();

      synchronized(notifier)
      {
        notifier.notifyAll();
      }
    }
  }

  public final boolean areAllKeysAvailable()
  {
    return (!anyFalse(requiredKeysSeen) && !anyFalse(requiredTreesSeen));
  }

  public boolean waitUntilAllKeysAvailable(long maxWaitMillis)
  {
    Object notifier = new Object();

    synchronized(notifier)
    {
      // Queue up as someone to notify when all keys are available.
      synchronized(notifyWhenAllKeysAvailableList)
      {
        notifyWhenAllKeysAvailableList.add(notifier);
      }

      // If they're still not available, then wait until they are.
      if (!areAllKeysAvailable())
      {
        try
        {
          notifier.wait(maxWaitMillis);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
    }

    synchronized(notifyWhenAllKeysAvailableList)
    {
      notifyWhenAllKeysAvailableList.remove(notifier);
    }

    // Return true or false depending on if all keys are now available.
    return areAllKeysAvailable();
  }

  private int lookupRequiredKey(String key)
  {
    if (requiredKeys == null) return -1;

    for (int i = 0; i < requiredKeys.length; i++)
    {
      if (requiredKeys[i].equalsIgnoreCase(key)) return i;
    }

    return -1;
  }

  private int lookupRequiredTree(String key)
  {
    if (requiredTrees == null) return -1;

    for (int i = 0; i < requiredTrees.length; i++)
    {
      if (key.length() <= requiredTrees[i].length())
      {
        if (requiredTrees[i].equalsIgnoreCase(key))
        {
          // Equal to a discovered tree.
          return i;
        }
      }
      else
      {
        String prefix = key.substring(0, requiredTrees[i].length());

        if (key.charAt(prefix.length()) != '/') continue;
        if (!requiredTrees[i].equalsIgnoreCase(prefix)) continue;

        // This is a sub-key of a requested tree.
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns 'true' if there is a 'false' value in the given array, or if the array is null.
   */
  private boolean anyFalse(boolean[] flags)
  {
    if (flags == null) return true;

    for (int i = 0; i < flags.length; i++)
    {
      if (!flags[i]) return true;
    }

    return false;
  }
}
