package com.zentatec.utils;

  /**
   * Convenience interface.
   * Allows a Runnable to give itself a name.
   */
public interface NamedRunnable extends Runnable
{
  public void setRunnableName(String runnableName);
  public String getRunnableName();
}
