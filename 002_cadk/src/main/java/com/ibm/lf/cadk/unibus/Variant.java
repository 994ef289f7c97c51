package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

/**
 * A generic object wrapper suitable for use with UniBus serialized
 * within an array or structure.  This class allows the use of types that
 * are unknown at compile time and is roughly equivalent to Variant types
 * found in other programming languages.  If a function is
 * declared to take a Variant type argument and that value is
 * intended to be non-null, then the Java object must implement
 * Serializable.
 * 
 * Example 1
 * Passing a null through a parameter list declared as Variant.  The
 * receiver will receive a null without any indication about the
 * expected serialization type.
 * 
 * String testNull(Variant obj)      //obj==null
 * 
 * Example 2
 * Passing a String through a parameter list declared as Variant.  The
 * receiver will get an object with the same data as the original.
 *
 * String testString(Variant obj)    //obj==<some String instance>
 * 
 * Example 3
 * The following example illustrates passing a value wrapped in a Variant
 * class to a method which expects a parameter of the Variant type.
 * 
 * String call() {
 *   Variant arg = new Variant(100);
 *   objProxy.testVariant(arg);
 * }
 * 
 * This example illustrates how a server-side method implementation
 * should handle a parameter of the Variant type.
 * 
 * String testVariant(Variant obj) {
 *   if (obj.getObj() instanceof String) {
 *       return "It was String";
 *   } else if (obj.getObj() instanceof Integer) {
 *       return "It was Integer";
 *   }
 *       
 *   return "It was some other type";
 * }
 */
public final class Variant implements Serializable {
	/**
	 * Fixed serialization id. It must stay unchanged for serialized Variants to remain readable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * May be null, either after the no-argument constructor or after setObj(null). Callers of
	 * getObj must handle that.
	 */
	private Serializable obj;
	
	/**
	 * Constructs a new Variant class with the given argument.
	 * @param obj The object that the Variant class will wrap.
	 */
	public Variant(Serializable obj) {
		// The value is stored as given, by reference.
		this.obj = obj;
	}
	
	/**
	 * Constructs a new empty Variant class.
	 */
	public Variant() {}
	
	/**
	 * Gets the object wrapped by this instance of the Variant class.
	 * @return the object wrapped by this Variant class.
	 */
	public Serializable getObj() { return obj; }
	
	/**
	 * Sets the object wrapped by this instance of the Variant class.
	 * @param obj The object that the Variant class will wrap.
	 */
	public void setObj(Serializable obj) { this.obj = obj; }
}
