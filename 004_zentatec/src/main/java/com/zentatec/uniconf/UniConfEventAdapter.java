/*
 * Supplies empty bodies for every UniConfEventListener callback, so a subclass such as
 * UniConfEventDumper overrides only the events it needs; the rest are silently ignored.
 */
package com.zentatec.uniconf;

import java.util.logging.Logger;

public class UniConfEventAdapter
    implements UniConfEventListener {

    private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfEventAdapter");

    public void uniConfConnected(UniConfClient client) {
    }

    public void uniConfDisconnected(UniConfClient client) {
    }

    public void uniConfFailed(UniConfClient client) {
    }

    public void gotOK(String contextKey) {
    }

    public void gotFAIL(String contextKey) {
    }

    public void gotCHILD(String key, boolean children) {
    }

    public void gotONEVAL(String contextKey, String key, String value) {
    }

    public void gotVAL(String contextKey, String key, String value) {
    }

    public void gotTEXT(String text) {
    }

    public void gotHELLO(String version, String message) {
    }

    public void gotNOTICE(String key, String newval) {
    }

    /**
     * Long.MAX_VALUE means no timeout is pending, so a subclass that overrides timeoutOccurred
     * must also override this to return a real time.
     */
    public long getTimeOfNextTimeout() {
	return Long.MAX_VALUE;
    }

    public void timeoutOccurred() {
    }

}
