package com.zentatec.uniconf;

import java.util.logging.Logger;

/**
 * Utility class that holds in a common place the IP addresses associated with
 * eth0 through eth7 and whether the addresses are on the trusted interface.
 */
public class UniConfEthConfig {

    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfEthConfig");

    private String[] ipAddrs;
    private boolean[] trustedFlags;

    /** creates a new object. */
    public UniConfEthConfig() {
        // Index n holds ethn. Every bounds check uses the array length, so 0..7 is the valid
        // range.
        ipAddrs = new String[8];
        trustedFlags = new boolean[8];
    }

    /**
     *   Gets an IP address.
     *
     *   @param n
     *        the 'n' in 'eth<i>n</i>' ranging from 0 to 7.
     *   @return
     *        the IP address of eth<i>n</i>, or null if the interface has no
     *        address or if n is out of range.
     */
    public String getIPAddr(int n) {
        if (n<0 || n>=ipAddrs.length)
            return null;
        return ipAddrs[n];
    }

    /**
     *   Sets an IP address. If the value set is out of range (n&lt;0 or &gt;7)
     *   then it is ignored and the function returns <code>false</code>.
     *
     *   @param n     the 'n' of 'eth<i>n</i>' (ranges from 0 to 7)
     *   @param ipAddr the new value for the IP address
     *   @return <code>true</code> if the IP address was changed and
     *        <code>false</code> if it was unchanged or if <code>n</code> was
     *        an invalid interface number.
     */
    public boolean setIPAddr(int n, String ipAddr) {
        if (n<0 || n>=ipAddrs.length)
            return false;
        // Returns true only on a real change: null to null reports no change, while setting or
        // clearing an address does.
        if (ipAddrs[n]==null) {
            if (ipAddr==null)
                return false;
            ipAddrs[n] = ipAddr;
            return true;
        } else if (ipAddr==null) {
            ipAddrs[n] = null;
            return true;
        } else if (!ipAddrs[n].equals(ipAddr)) {
            ipAddrs[n] = ipAddr;
            return true;
        }
        return false;
    }

    /** 
     * Gets same interface's trusted attribute. Like the setter {@link
     * #setTrusted}, if <i>n</i> is out of range, this returns
     * <code>false</code> as well.
     *
     * @param n Ranges from 0 to 7, as do the names eth0 to eth7.
     * @return <code>true</code> if the interface is trusted,
     * <code>false</code> if it is not trusted or <i>n</i> is out of range.
     */
    public boolean getTrusted(int n) {
        if (n<0 || n>=trustedFlags.length)
            return false;
        return trustedFlags[n];
    }

    /**
     * Sets an interface as trusted or untrusted.
     *
     * @param n
     *        the interface number ranging from 0 to 7
     * @param trustedFlag
     *        whether the interface's IP address should be considered as 
     *        trusted or untrusted.
     * @return
     *        true if the value was changed and false
     *        if the value was unchanged or if <code>n</code> was not in the
     *        valid range.
     */
    public boolean setTrusted(int n, boolean trustedFlag) {
        if (n<0 || n>=trustedFlags.length)
            return false;
        if (trustedFlags[n] == trustedFlag)
            return false;
        trustedFlags[n]=trustedFlag;
        return true;
    }

    /**
     * Gets all the IP addresses.
     *
     * @return
     *        a copy of the array that may contain null entries (for undefined
     *        interfaces).
     */
    public String[] getIPAddrs() {
        // Both array getters return copies, so callers cannot alter the stored state.
        String[] copy = new String[ipAddrs.length];
        System.arraycopy(ipAddrs, 0, copy, 0, ipAddrs.length);
        return copy;
    }

    /**
     * Gets all the boolean values for the trusted interfaces.
     *
     * @return
     *        a copy of the array that is <code>true</code> for each entry in
     *        {@link #getIPAddrs()} that is on a trusted interface.
     */
    public boolean[] getTrustedFlags() {
        boolean[] copy = new boolean[trustedFlags.length];
        System.arraycopy(trustedFlags, 0, copy, 0, trustedFlags.length);
        return copy;
    }

    /**
     *   Gets the IP address of the first interface with <tt>trusted</tt>
     *   enabled.
     *
     *   @return the first trusted IP address. Returns null if there is no
     *     trusted interface in eth0 through eth7.
     */
    public String getFirstTrustedIPAddr() {
        // Only the first trusted interface is considered. If it has no address, this returns null
        // even when a later trusted interface has one.
        for (int i=0; i<trustedFlags.length; i++)
            if (trustedFlags[i])
                return ipAddrs[i];
        return null;
    }

    /**
     *   Gets a string representation of the config, for debugging.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        // Interfaces without an address are omitted. Each entry ends with a space, and the result
        // is empty when no addresses are set.
        for (int i=0; i<ipAddrs.length; i++)
              if (ipAddrs[i]!=null)
                    sb.append("eth"+i+"["+ipAddrs[i]+","+
                          (trustedFlags[i] ? "Trusted" : "Untrusted")+"] ");
        return sb.toString();
    }
}
