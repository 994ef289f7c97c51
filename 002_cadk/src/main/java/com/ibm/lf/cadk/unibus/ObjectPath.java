/*
 * Wraps an object path string so it gets its own type code o rather than s. Equality compares the
 * text with another ObjectPath or a String, and hashCode is the string's hash, or 0 when it is
 * null.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public final class ObjectPath implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private String val;
    
    public ObjectPath(String s)
    {
        val = s;
    }

    public boolean equals(Object obj)
    {
        if ( ! (obj instanceof ObjectPath) && ! (obj instanceof String) )
        {
            return false;
        }
        return val.compareTo(obj.toString()) == 0;
    }

    public String toString()
    {
        return val;
    }

    public int hashCode()
    {
        return val == null ? 0 : val.hashCode();
    }
}
