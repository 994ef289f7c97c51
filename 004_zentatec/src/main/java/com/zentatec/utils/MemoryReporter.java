/*
 * Logs JVM heap figures from Runtime, along with the change in each since the previous report, or
 * since construction for the first one. The constructor and each report call store a snapshot in
 * the last* fields, and report overwrites them after logging, so successive reports cover
 * back-to-back intervals.
 */
package com.zentatec.utils;

import java.util.logging.Logger;

public class MemoryReporter
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.MemoryReporter");

  //

  private long lastFreeMemory;
  private long lastTotalMemory;
  private long lastMaxMemory;
  private long lastUsedMemory;
  private String name;

  public MemoryReporter()
  {
    this("MEMORY");
  }

  public MemoryReporter(String name)
  {
    this.name = name;

    Runtime rt = Runtime.getRuntime();
    lastFreeMemory = rt.freeMemory();
    lastTotalMemory = rt.totalMemory();
    lastMaxMemory = rt.maxMemory();
    lastUsedMemory = lastTotalMemory - lastFreeMemory;
  }

  public void report()
  {
    report(null); // Use our own logger
  }

  public void report(Logger logger)
  {
    // Reassigns only the parameter; the class name reaches the static logger that the parameter
    // hides.
    if (logger == null) logger = MemoryReporter.logger;

    Runtime rt = Runtime.getRuntime();
    long freeMemory= rt.freeMemory();
    long totalMemory = rt.totalMemory();
    long maxMemory = rt.maxMemory();
    long usedMemory = totalMemory - freeMemory;

    logger.info(""
        + name + ": "
        + memoryStats("Free", lastFreeMemory, freeMemory, totalMemory)
        + " | " + memoryStats("Used", lastUsedMemory, usedMemory, totalMemory)
        + " | " + memoryStats("Total", lastTotalMemory, totalMemory, totalMemory)
        + " | Max: " + maxMemory);

    lastFreeMemory = freeMemory;
    lastTotalMemory = totalMemory;
    lastMaxMemory = maxMemory;
    lastUsedMemory = usedMemory;
  }

  private String memoryStats(String label, long oldValue, long newValue, long total)
  {
    long delta = newValue - oldValue;
    String deltaSign = "+";
    if (delta < 0)
    {
      deltaSign = "-";
      // The sign is printed apart from the padded magnitude: a fall from 500 to 420 shows 80
      // followed by '-'.
      delta *= -1;
    }

    // Total always equals total, so its percentage is omitted; used 30 of 120 gives " 25%".
    String percent = (newValue == total)
      ? ""
      : " " + newValue * 100 / total + "%";

    return Pad.pad(label, 5)
      + ": " + Pad.pad(newValue, 10)
      + " " + Pad.pad(delta, 6) + deltaSign
      + percent;
  }
}
