package com.ibm.lf.cadk.unibus;

import java.math.BigInteger;

/**
 * Class representation of the UInt64 UniBus data type.
 * 
 */
public final class UInt64 extends Number implements Comparable {

    /** The underlying value being stored, as a BigInteger object. */
    private BigInteger v;

    /** Serial Version for de/serialization of the UInt64 class. */
    private static final long serialVersionUID = 1L;


    /**
     * Default constructor.   The underlying BigInteger object will be set to the
     * value of 0.
     */
    public UInt64() {
        this.v = new BigInteger("0");
    }


    /**
     * Constructor that takes an BigInteger object and converts it to a UInt64.
     * 
     * @param i A BigInteger that is used to set the underlying value of this
     * UInt64 class.
     */
    public UInt64(BigInteger i) {
        this.v = i;
    }


    /**
     * Gets the double value represented by this UInt64.
     * 
     * @return A double value represented by this UInt64 class.
     */
    public double doubleValue() {
        return this.v.doubleValue();
    }


    /**
     * Gets the float value represented by this UInt64.
     * 
     * @return A float value represented by this UInt64 class.
     */
    public float floatValue() {
        return this.v.floatValue();
    }


    /**
     * Gets the short value represented by this UInt64.
     * 
     * @return A short value represented by this UInt64 class.
     */
    public short shortValue() {
        return this.v.shortValue();
    }


    /**
     * Gets the integer value represented by this UInt64.
     * 
     * @return A integer value represented by this UInt64 class.
     */
    public int intValue() {
        return this.v.intValue();
    }


    /**
     * Gets the long value represented by this UInt64.
     * 
     * @return A long value represented by this UInt64 class.
     */
    public long longValue() {
        return this.v.longValue();
    }


    /**
     * Gets the big integer value represented by this UInt64.
     * 
     * @return A BigInteger value represented by this UInt64 class.
     */
    public BigInteger bigIntValue() {
        return this.v;
    }


    /**
     * Compares two UInt64 values.
     * 
     * @param o The object being compared against this instance.  These must
     * be instances of the UInt64 class in order to match.
     * 
     * @return true if they are equal, otherwise false.
     */
    public boolean equals(Object o) {
        if (o instanceof UInt64) {
            return compareTo((UInt64)o) == 0;
        }
        else {
            return false;
        }
    }


    /**
     * Gets the hash code for this UInt64, consistent with equals.
     * 
     * @return The hash code of the underlying value.
     */
    public int hashCode() {
        return this.v.hashCode();
    }


    /**
     * Compares two UInt64 values, returning if they are equal and which is
     * larger/smaller.
     * 
     * @param o The object being compared against this instance.  
     * 
     * @return 0 if equal.  -1 if this object is less than the other, or 1 if this
     * object is greater than the other.
     */
    public int compareTo(UInt64 o) {
        return this.v.compareTo(o.bigIntValue());
    }


    /**
     * Compares two UInt64 values, returning if they are equal and which is
     * larger/smaller.
     * 
     * @param o The object being compared against this instance.  If o is not
     * of a type that can be used as a UInt64, then it will throw a ClassCastException.
     * 
     * @return 0 if equal.  -1 if this object is less than the other, or 1 if this
     * object is greater than the other.
     */
    public int compareTo(Object o) {
        if (o instanceof UInt64) {
            return compareTo((UInt64)o);
        }
        else {
            throw new ClassCastException("UInt64 cannot be compared to type " + o.getClass().toString());
        }
    }


    /**
     * Returns the current value as a string.
     * 
     * @return A string value representing this UInt64 value.
     */
    public String toString() {
        return this.v.toString();
    }
}
