/*
 * Wraps type signature text such as SignatureProcessor builds. Equality accepts another Signature
 * or a String with the same text, and hashCode is the text's hash, or 0 when it is null.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class Signature implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private String val;
    
    public Signature(String s)
    {
        val = s;
    }

    public boolean equals(Object obj)
    {
        if ( ! (obj instanceof Signature) && ! (obj instanceof String) )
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
