/*
 * Implements every event callback as a no-op, so a subclass overrides only what it needs; all
 * methods except uniConfDisconnected, uniConfFailed and gotNOTICE are final and cannot be changed.
 */
package com.zentatec.uniconf;

public class UniConfNoticeListener
implements UniConfEventListener
{
  public final void uniConfConnected(UniConfClient client) {}
  public void uniConfDisconnected(UniConfClient client) {}
  public void uniConfFailed(UniConfClient client) {}
  public final void gotOK(String context_key) {}
  public final void gotFAIL(String context_key) {}
  public final void gotCHILD(String key, boolean hasChildren) {}
  public final void gotONEVAL(String context_key, String key, String newval) {}
  public final void gotVAL(String context_key, String key, String newval) {}
  public void gotNOTICE(String key, String newval) {}
  public final void gotTEXT(String text) {} 
  public final void gotHELLO(String version, String message) {} 
  
  /**
   * Reports the largest long as its next timeout time.
   */
  public final long getTimeOfNextTimeout()
  {
    return Long.MAX_VALUE;
  }

  public final void timeoutOccurred() {}
}
