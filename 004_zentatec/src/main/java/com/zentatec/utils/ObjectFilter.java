/*
 * A single-method interface: filter takes one Object and returns an Object.
 */
package com.zentatec.utils;

public interface ObjectFilter
{
  public Object filter(Object o);
}
