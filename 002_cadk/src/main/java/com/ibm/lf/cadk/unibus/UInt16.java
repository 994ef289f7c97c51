/*
 * Unsigned 16-bit number stored as an Integer masked to its low 16 bits, so values run from 0 to
 * 65535. Comparison and equality use intValue against any Number, and compareTo(Object) rejects
 * anything else with ClassCastException.
 */
package com.ibm.lf.cadk.unibus;

public final class UInt16 extends Number implements Comparable 
{
	private Integer value;
	
	private static final long serialVersionUID = 1L;
	
	public UInt16()
	{		
		value = 0;
	}
	
	public UInt16(Integer i)
	{
		// Example: 65541 keeps 5, and -1 becomes 65535.
		value = i&0xFFFF;
	}

	public double doubleValue()
	{
		return (double) value;
	}

	public float floatValue()
	{
		return (float) value;
	}

	public short shortValue()
	{
		// Values above 32767 come back negative, so 65535 gives -1; Serializer writes this bit
		// pattern.
		return value.shortValue();
	}

	public int intValue()
	{
		return value.intValue();
	}

	public long longValue()
	{
		return (long) value.intValue();
	}

	public int compareTo(Number n)
	{
		if(n.intValue() == value.intValue())
		{
			return 0;
		}
		else if(n.intValue() > value.intValue())
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
	
	public boolean equals(Object rhs)
    {
		if(rhs instanceof Number)
		{
			return this.compareTo((Number) rhs) == 0;
		}
		else
		{
			return false;
		}
    }
	
	public int hashCode()
	{
		return value.hashCode();
	}
	
	public int compareTo(Object n)
	{
		if(n instanceof Number) return compareTo((Number) n);
		String msg = "UInt16 cannot be compared to type " + n.getClass().toString();
		throw new ClassCastException(msg);		
	}
	
	public String toString()
	{
		return this.value.toString();
	}
}
