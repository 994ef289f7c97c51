package com.zentatec.uniconf;

public interface UniConfResourceIdentifier
{
  /** Can be used for storing children. */
  public int IS_ROOM = 0x1; // bit0

  /** Holds a string value of key null means no value */
  public int IS_RESOURCE = 0x2; // bit1

  /** Does not exist. */
  public int NO_SUCH_RESOURCE = 0x0;

  /**
   * Returns the kind of resource that the given key performs in the data 
   * model.  If the key is an (Label, value) pair, then IS_RESOURCE is returned.
   * If the key could have children, but does not currently have any, then the
   * result is IS_ROOM.  If the key does not exist, then the result is 
   * NO_SUCH_RESOURCE.
   */
  public int checkResource(String key);
}
