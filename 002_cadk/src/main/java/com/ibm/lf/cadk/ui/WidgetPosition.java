/*
 * Holds a widget name and a position flag string. The flag is one of "n", "s", "e", "w", or "t "
 * followed by a tab name. Both constructors start the flag at north. Each setter overwrites the
 * flag, so only the last position set counts.
 */
package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/** Collection of relative positions for a widget */
public class WidgetPosition implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Widget name.
   */
  @StructField(position = 1)
  private String widgetName;
  /**
   * Position flag.
   */
  @StructField(position = 2)
  private String pos;

  /** Widget Position Constructor. */
  public WidgetPosition() {
    this.widgetName = "";
    this.setPositionNorth();
  }

  /** Widget Position Constructor */
  public WidgetPosition(String widgetInfo) {
    this.widgetName = widgetInfo;
    this.setPositionNorth();
  }

  public void setPositionNorth() {
    this.pos = "n";
  }

  public boolean isPositionNorth() {
    // This is an exact whole-string match, so a tab flag such as "t n" never reads as north.
    return (this.pos.compareTo("n") == 0);
  }

  public void setPositionSouth() {
    this.pos = "s";
  }

  public boolean isPositionSouth() {
    return (this.pos.compareTo("s") == 0);
  }

  public void setPositionEast() {
    this.pos = "e";
  }

  public boolean isPositionEast() {
    return (this.pos.compareTo("e") == 0);
  }

  public void setPositionWest() {
    this.pos = "w";
  }

  public boolean isPositionWest() {
    return (this.pos.compareTo("w") == 0);
  }

  public void setPositionTab(String tabName) {
    // For example, setPositionTab("Main") stores "t Main": getTabName then returns "Main" and all
    // four compass checks return false.
    this.pos = "t " + tabName;
  }

  public String getTabName() {
    // For a compass flag this returns null, not an empty string.
    if (this.pos.indexOf("t ") == 0) {
      return this.pos.substring(2);
    }
    return null;
  }

  public String getWidgetName() {
    return this.widgetName;
  }
}
