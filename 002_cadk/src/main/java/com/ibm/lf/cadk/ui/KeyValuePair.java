package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * One key, value pair of a widget request's parameters; travels on the unibus as the struct (ss).
 */
public final class KeyValuePair implements Serializable {
  private static final long serialVersionUID = 1L;

  @StructField(position = 1)
  private String key;

  @StructField(position = 2)
  private String value;

  /**
   * Default no-arg constructor, empty key and value.
   */
  public KeyValuePair() {
    this("", "");
  }

  public KeyValuePair(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }
}
