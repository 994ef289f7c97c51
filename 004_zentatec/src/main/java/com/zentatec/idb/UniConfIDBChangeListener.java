package com.zentatec.idb;

import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.utils.AddonProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Listens for changes in global properties and job properties,
 * calling abstract methods jobChanged() and generalPropertiesChanged()
 * when something has changed.
 */
public abstract class UniConfIDBChangeListener extends UniConfKeyCacheAdapter {
  
  /**
   * Standard logger.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfIDBChangeListener");
  
  /**
   * Long.MAX_VALUE means no timeout is pending until the first job change.
   */
  private long timeOfNextTimeout = Long.MAX_VALUE;
  /**
   * A null addon name becomes "unknown" so that the seed below always has a value.
   */
  private final static String addonName = AddonProperties.getAddonName() == null ? "unknown" : AddonProperties.getAddonName();
  
  // Random delay between 0 and 24 seconds, seeded by the addon name so it is
  // the same value every time the addon starts up.
  private static Random numberGen = new Random(addonName.hashCode());
  /**
   * The value is static, so every listener in the process shares the same delay. For example, 7
   * gives a 12-second wait after a job change.
   */
  private static long interval = numberGen.nextInt(25);
  private HashMap dirtyJobs = new HashMap();
  
  
  /**
   * Our listener will be called every time one of
   * these values changes.
   */
  private static final String cfgJobsPrefix = "cfg/idb/jobs/";
  private static final String cfgIdbPrefix = "cfg/idb/";
  private static final String cfg_idb_daily = "cfg/idb/Daily";
  private static final String cfg_idb_weekly = "cfg/idb/Weekly";
  private static final String cfg_idb_master_job = "cfg/idb/Master Job";
  private static final String cfg_idb_email_log_level = "cfg/idb/Email Log Level";
  private static final String cfg_idb_email_report = "cfg/idb/Email Report";
  private static final String cfg_idb_send_micro_email = "cfg/idb/Send Micro Email";
  private static final String cfg_idb_max_jobs = "cfg/idb/MaxJobs";
  private static final String cfg_idb_jobs_TREE = "cfg/idb/jobs/*";
  
  
  /**
   * All keys we want are required keys.
   */
  private String requiredKeys[] = {
    cfg_idb_daily,
    cfg_idb_weekly,
    cfg_idb_master_job,
    cfg_idb_email_log_level,
    cfg_idb_email_report,
    cfg_idb_send_micro_email,
    cfg_idb_max_jobs,
    cfg_idb_jobs_TREE
  };
  
  
  /**
   * Returns the configuration keys under cfg/idb that should be monitored.
   * @return the keys in cfg/idb that we want to be made aware of changes to.
   */
  @Override
  public String[] getRequiredKeys() {
    return this.requiredKeys;
  }
  
  
  /**
   * Called when all requiredKeys have been made available.
   * Stub implementation here, does nothing.
   */
  @Override
  public void allKeysAvailable() {
  }
  
  
  /**
   * Called whenever a key changes.
   * Calls jobChanged() if a job configuration setting is modified.
   * Calls generalPropertiesChanged() if a non-job setting changes.
   */
  @Override
  public synchronized void keyChanged(String key, String value) {
    // The prefix test ignores case. The substring below still works because only the length of the
    // prefix is used.
    String keyLower = key.toLowerCase();
    if (keyLower.startsWith(cfgJobsPrefix)) {
      // Each job change pushes the shared timeout forward, while every job keeps its own deadline
      // in dirtyJobs.
      timeOfNextTimeout = System.currentTimeMillis() + (5 + interval) * 1000;
      String uuid = key.substring(cfgJobsPrefix.length());
      // Both "cfg/idb/jobs/abc" and "cfg/idb/jobs/abc/Name" mark job "abc" as dirty, so several
      // changes to one job are reported once.
      if (uuid.indexOf("/") < 0) {
        dirtyJobs.put(uuid, new Long(timeOfNextTimeout));
      } else {
        dirtyJobs.put(uuid.substring(0, uuid.indexOf("/")), new Long(timeOfNextTimeout));
      }
      // This reports only jobs whose own deadline has already passed. The new entry is always in
      // the future.
      expireChanges(false);
    } else {
      // The name passed on is relative, for example "Daily" for "cfg/idb/Daily".
      String generalParam = key.substring(cfgIdbPrefix.length());
      generalPropertiesChanged(generalParam, value);
    }
  }
  
  
  /**
   * Calls jobChanged() for every dirty job whose delay has passed,
   * or for all dirty jobs if force is set, and forgets them.
   */
  private synchronized void expireChanges(boolean force) {
    // Keys are removed after the iteration, because removing them while iterating the HashMap
    // would break the iterator.
    Stack toRemove = new Stack();
    Iterator i = dirtyJobs.keySet().iterator();
    while (i.hasNext()) {
      String uuid = (String)i.next();
      if (uuid == null) {
        continue;
      }
      Long millis = (Long)dirtyJobs.get(uuid);
      if (millis >= System.currentTimeMillis() && (! force)) {
        continue;
      }
      toRemove.push(uuid);
      // jobChanged runs while this listener's lock is held.
      jobChanged(uuid);
    }
    while (!toRemove.empty()) {
      String uuid = (String)toRemove.pop();
      dirtyJobs.remove(uuid);
    }
  }
  
  
  /**
   * Returns the time when the next timeout will occur.
   */
  @Override
  public long getTimeOfNextTimeout() {
    return timeOfNextTimeout;
  }
  
  /**
   * Invoked when a timeout has happened.  Reports all pending job changes.
   */
  @Override
  public void timeoutOccurred() {
    // All pending jobs are reported, even those whose own deadline has not yet passed.
    expireChanges(true);
  }
  
  /**
   * Returns all general properties.  Not including jobs.
   */
  public HashMap getGeneralProperties() {
    HashMap props = new HashMap();
    String prefix = "cfg/idb/";
    String keys[] = getKeysStartingWith(prefix);
    for (int i = 0; i < keys.length; i++) {
      String keyLower = keys[i].toLowerCase();
      if (keyLower.startsWith(cfgJobsPrefix)) {
        continue;
      }
      // Names are relative to cfg/idb/, for example "MaxJobs".
      props.put(keys[i].substring(prefix.length()), getKeyValue(keys[i], ""));
    }
    return props;
  }
  
  /**
   * Returns HashSet of all job UUIDs
   */
  public HashSet getJobs() {
    HashSet jobs = new HashSet();
    String keys[] = getKeysStartingWith(cfgJobsPrefix);
    for (int i = 0; i < keys.length; i++) {
      String temp = keys[i].substring(cfgJobsPrefix.length());
      // Only direct children are jobs: "cfg/idb/jobs/abc" counts, and "cfg/idb/jobs/abc/Name" does
      // not.
      if (temp.indexOf("/") < 0) {
        jobs.add(temp);
      }
    }
    return jobs;
  }
  
  /**
   * Returns HashMap of all properties for the job.
   */
  public HashMap getJob(String uuid) {
    HashMap job = new HashMap();
    String prefix = cfgJobsPrefix + uuid + "/";
    String keys[] = getKeysStartingWith(prefix);
    for (int i = 0; i < keys.length; i++) {
      // Property names are relative to the job, for example "Name" for "cfg/idb/jobs/abc/Name".
      job.put(keys[i].substring(prefix.length()), getKeyValue(keys[i], ""));
    }
    return job;
  }
    
  /**
   * Returns the uuid of the current master job or an empty string if
   * no master job selected.
   */
  public String getMasterJobID() {
    return getKeyValue(cfg_idb_master_job, "");
  }
    
  /**
   * Called when changes to a job are made.
   */
  public abstract void jobChanged(String uuid);
    
  /**
   * Called when a general (non-job) property changes.
   */
  public abstract void generalPropertiesChanged(String name, String value);
    
}
