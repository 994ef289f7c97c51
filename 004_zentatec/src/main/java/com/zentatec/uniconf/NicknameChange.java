package com.zentatec.uniconf;

import java.util.Vector;

// Helper class holding an override entry for the nicknames of the
// user or group it applies to.
class NicknameChange {
  public String userOrGroupName;
  public Vector nicknames;

  /**
   * Keeps the given vector itself, so later changes by the caller show here.
   */
  public NicknameChange(String userOrGroupName, Vector nicknames) {
    this.userOrGroupName = userOrGroupName;
    this.nicknames = nicknames;
  }
}
