package com.zentatec.uniconf;

import java.util.EventListener;

/**
 * One callback per server reply kind, plus connection-state and timeout hooks.
 * UniConfEvent.deliverEvent picks the callback from the reply word.
 */
public interface UniConfEventListener
    extends EventListener {

    public void uniConfConnected(UniConfClient client);

    public void uniConfDisconnected(UniConfClient client);

    public void uniConfFailed(UniConfClient client);

    public void gotOK(String contextKey);

    public void gotFAIL(String contextKey);

    public void gotCHILD(String key, boolean children);

    public void gotONEVAL(String contextKey, String key, String value);

    public void gotVAL(String contextKey, String key, String value);

    public void gotTEXT(String text);

    public void gotHELLO(String version, String message);

    /** Called when a key's value changes. */
    public void gotNOTICE(String key, String newval);

    /**
     *  Returns the time at which {@link #timeoutOccurred()} should be called,
     *  or Long.MAX_VALUE for none.
     **/
    public long getTimeOfNextTimeout();

    /**
     * Counterpart of getTimeOfNextTimeout(); it has nothing to do when that returns
     * Long.MAX_VALUE.
     */
    public void timeoutOccurred();

}
