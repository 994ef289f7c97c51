package com.ibm.lf.cadk.unibus;

/**
 * Class representation of the UInt32 UniBus data type.
 * 
 */
public final class UInt32 extends Number implements Comparable {

    /** The underlying value being stored, as a Long object. */
    private Long v;

    /** Serial Version for de/serialization of the UInt32 class. */
    private static final long serialVersionUID = 1L;


    /**
     * Default constructor.   The underlying Long object will be set to the
     * value of 0.
     */
    public UInt32() {
        this.v = 0L;
    }


    /**
     * Constructor that takes an Integer object and converts it to a UInt32.
     * 
     * @param i An Integer that is used to set the underlying value of this
     * UInt32 class.
     */
    public UInt32(Integer i) {
        long l = i;
        this.v = l & 0x00000000FFFFFFFFL;
    }


    /**
     * Constructor that takes a Long object and converts it to a UInt32.
     * 
     * @param i A Long that will be converted to a UInt32.
     */
    public UInt32(Long i) {
        this.v = i & 0x00000000FFFFFFFFL;
    }


    /**
     * Gets the double value represented by this UInt32.
     * 
     * @return A double value represented by this UInt32 class.
     */
    public double doubleValue() {
        return this.v;
    }


    /**
     * Gets the float value represented by this UInt32.
     * 
     * @return A float value represented by this UInt32 class.
     */
    public float floatValue() {
        return this.v;
    }


    /**
     * Gets the short value represented by this UInt32.
     * 
     * @return A short value represented by this UInt32 class.
     */
    public short shortValue() {
        return this.v.shortValue();
    }


    /**
     * Gets the integer value represented by this UInt32.
     * 
     * @return A integer value represented by this UInt32 class.
     */
    public int intValue() {
        return this.v.intValue();
    }


    /**
     * Gets the long value represented by this UInt32.
     * 
     * @return A long value represented by this UInt32 class.
     */
    public long longValue() {
        return this.v;
    }


    /**
     * Compares two UInt32 values.
     * 
     * @param o The object being compared against this instance.  These must
     * be instances of the Number class in order to match.
     * 
     * @return true if they are equal, otherwise false.
     */
    public boolean equals(Object o) {
        if (o instanceof Number) {
            return compareTo((Number)o) == 0;
        }
        else {
            return false;
        }
    }


    /**
     * Gets the hash code for this UInt32, so equal UInt32 values hash alike.
     * 
     * @return The hash code of the underlying value.
     */
    public int hashCode() {
        return this.v.hashCode();
    }


    /**
     * Compares two UInt32 values, returning if they are equal and which is
     * larger/smaller.
     * 
     * @param o The object being compared against this instance.  
     * 
     * @return 0 if equal.  -1 if this object is less than the other, or 1 if this
     * object is greater than the other.
     */
    public int compareTo(Number o) {
        if (o.longValue() == this.v) {
            return 0;
        }
        else if (o.longValue() > this.v) {
            return -1;
        }
        return 1;
    }


    /**
     * Compares two UInt32 values, returning if they are equal and which is
     * larger/smaller.
     * 
     * @param o The object being compared against this instance.  If o is not
     * of a type that can be used as a Number, then it will throw a ClassCastException.
     * 
     * @return 0 if equal.  -1 if this object is less than the other, or 1 if this
     * object is greater than the other.
     */
    public int compareTo(Object o) {
        if (o instanceof Number) {
            return compareTo((Number)o);
        }
        else {
            throw new ClassCastException("UInt32 cannot be compared to type " + o.getClass().toString());
        }
    }


    /**
     * Returns the current value as a string.
     * 
     * @return A string value representing this UInt32 value.
     */
    public String toString() {
        return this.v.toString();
    }
}
