package com.zentatec.uniconf;

import java.util.logging.Logger;

/**

* Utility class so that you can quickly get to read the state of the disk
* partitions from UniConf. You only need to implement the
* diskSpaceChanged() method.
*/

public abstract class UniConfDiskSpaceListener
    extends UniConfKeyCacheAdapter {

    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfDiskSpaceListener");

    private static final String diskSpaceKey = "tmp/disk/status/disk-space/";

    /**
    * The percentage of space used on the filesystem.
    */
    public int getPercentUsed() {
        // Until the keys arrive, the percentages read as 0 used and 100 free.
        return getKeyValue(diskSpaceKey+"pct/used", 0);
    }

    /**
    * The percentage of space free on the filesystem.
    */
    public int getPercentFree() {
        return getKeyValue(diskSpaceKey+"pct/free", 100);
    }

    /**
    * The size of the partition as a display string.
    */
    public String getDisplayTotal() {
        return getKeyValue(diskSpaceKey+"sizetoa/total", "");
    }

    /**
    * The size of the occupied space on the partition as a display string.
    */
    public String getDisplayUsed() {
        return getKeyValue(diskSpaceKey+"sizetoa/used", "");
    }

    /**
    * The size of the free space on the partition as a display string.
    */
    public String getDisplayFree() {
        return getKeyValue(diskSpaceKey+"sizetoa/free", "");
    }
    /**
    * The size of the partition in blocks. You need to know the size of those
    * blocks to convert to bytes. see blocks/block-size below.
    */
    public long getBlocksTotal() {
        return getKeyValue(diskSpaceKey+"blocks/total", 0L);
    }

    /** 
    * The size of the occupied space on the partition in blocks. You need to know the
    * size of those blocks to convert to bytes. see blocks/block-size below.
    */
    public long getBlocksUsed() {
        return getKeyValue(diskSpaceKey+"blocks/used", 0L);
    }

    /**
    * The size of the free space on the partition in blocks. You need to know the
    * size of those blocks to convert to bytes. see blocks/block-size below.
    */
    public long getBlocksFree() {
        return getKeyValue(diskSpaceKey+"blocks/free", 0L);
    }

    /**
    * The size of the blocks that form the total, used and free blocks 
    * value.
    */
    public long getBlockSize() {
        // Defaults to 0, so blocks times block size gives 0 until this key has arrived.
        return getKeyValue(diskSpaceKey+"blocks/block-size", 0L);
    }

    /**
    * The size of the partition in bytes.
    */
    public long getBytesTotal() {
        return getKeyValue(diskSpaceKey+"bytes/total", 0L);
    }

    /**
    * The size of the occupied space on the partition in bytes.
    */
    public long getBytesUsed() {
        return getKeyValue(diskSpaceKey+"bytes/used", 0L);
    }

    /**
    * The size of the free space on the partition in bytes.
    */
    public long getBytesFree() {
        return getKeyValue(diskSpaceKey+"bytes/free", 0L);
    }

    /**
    * Subclasses should override this methods to be notified when the
    * disk space information changes.
    */
    protected void diskSpaceChanged() {
    }

    /* ******************** Implementation of AutoCache stuff *************** */
    private long nextTimeout;

    public String[] getRequiredKeys() {
        // A single wildcard key asks for every value under the disk-space prefix.
        String ret[] = { diskSpaceKey+"*"};
        return ret;
    }

    /**
     * Notifies once the whole set has arrived and cancels any pending delayed notice.
     */
    public void allKeysAvailable() {
        diskSpaceChanged();
        nextTimeout = Long.MAX_VALUE;
    }

    /**
     * Each change pushes the deadline 3 s past the latest change, so a burst gives one
     * diskSpaceChanged(). For example, changes at 0, 1 and 2 s notify at 5 s.
     */
    public void keyChanged(String keyname, String newval) {
	final long timeToStretchNotices = 3*1000;
        // Wait 3 seconds for the related values to come in before
        // notifying.
        nextTimeout = System.currentTimeMillis()+timeToStretchNotices;
    }

    public long getTimeOfNextTimeout() {
        return nextTimeout;
    }

    /**
     * Declared final, so subclasses react through diskSpaceChanged() and cannot skip resetting the
     * timeout.
     */
    public final void timeoutOccurred() {
        diskSpaceChanged();
        // no timeout pending
        nextTimeout = Long.MAX_VALUE;
    }

}
