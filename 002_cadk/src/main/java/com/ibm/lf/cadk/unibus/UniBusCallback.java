package com.ibm.lf.cadk.unibus;

/**
 * UniBus Callback for Client applications.
 * 
 */
public interface UniBusCallback {
    
    public void receive(IncomingMessage incomingMsg);
}
