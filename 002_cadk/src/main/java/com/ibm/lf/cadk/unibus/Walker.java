package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Vector;

/**
 * This is the walker responsible for recursively traversing a java object.
 * Walker is responsible for converting Java objects into an iterable class
 * which can then be passed along to a Processor.
 */
final class Walker {
	
	/**
	 * Receives the start, end and value callbacks in depth-first order.
	 */
	private Processor processor;
	
	/**
	 * Creates a new Walker class.
	 * Walker is responsible for converting a Object into an iterable entity.
	 * @param processor the processor used to help walk through the Object.
	 */
	public Walker(Processor processor) {
		this.processor = processor;
	}
	
	/**
	 * Performs a depth-first tree iteration on the given object.
	 * In order to support determination of subclass types,
	 * the object must implement the Serializable interface.
	 * @param obj the Object to walk.
	 * @param clazz the class type of the object being walked.
	 * @throws TypeException if the exact type of a object cannot be determined
	 * @throws ParsingException if any other error was encountered.
	 */
	public void walk(Serializable obj, Class<?> clazz) throws TypeException, ParsingException {
		walk(obj, clazz, clazz);
	}

	/**
	 * As walk(obj, clazz); type is the declared type, whose type argument describes an empty list.
	 */
	private void walk(Serializable obj, Class<?> clazz, Type type) throws TypeException, ParsingException {
		
		// A class is required even for a non-null object. Null values are walked by their declared
		// field type, so the class cannot be inferred from them.
		if (clazz == null) {
			throw new TypeException("Unknown class");
		}
		
		//If we have a null object then construct an instance so we don't get null pointer exceptions later.
		if (obj == null) {
			obj = defaultValue(clazz);
		}
		
		Field[] fields = clazz.getDeclaredFields();
		
		//Try to translate this object into a structure
		
		//Put the list of struct fields into a Vector
		Vector<Field> headStructList = new Vector<Field>(fields.length);
		// Fields are placed by StructField position, not by declaration order. For example,
		// positions 1 and 2 give a vector of size 3 with slot 0 empty. A duplicate position
		// overwrites the field placed before it.
		for (Field field : fields) {
			StructField structAnnot = field.getAnnotation(StructField.class);
			if (structAnnot != null) {
				int indx = structAnnot.position();
				if (indx >= headStructList.size()) {
					headStructList.setSize(indx + 1);
				}
				headStructList.set(indx, field);
			}
		}
		
		//Not a structure, try casting to list
		if (headStructList.isEmpty()) {
			
			//Try to translate this object into an array
			if (obj instanceof List) {
				List<?> listObj = (List<?>)obj;
				processor.arrayStart((List<? extends Serializable>)listObj);
				
				// The first element's class describes the whole list, so a null first element
				// is rejected. An empty list takes a zero value of its declared element type.
				Serializable firstElement = listObj.isEmpty() ? defaultValue(elementClass(type)) : (Serializable)listObj.get(0);
				if (firstElement == null) {
					throw new ParsingException("List is empty, need at least one element");
				}
				if (processor.arrayNext()) {
					// While the processor keeps asking for elements, the first element is walked
					// again each time as the template.
					do {
						walk(firstElement, firstElement.getClass());
					} while (processor.arrayNext());
				} else if (listObj.isEmpty() || processor instanceof DeSerializer) {
					// No element to write or to read: the template still gives the element's
					// alignment and signature.
					processor.arrayEmpty(firstElement);
				} else {
					for (Serializable element : (List<Serializable>)listObj) {
						walk(element, element.getClass());
					}
				}
				
				processor.arrayEnd();
			}
			//Not an array, must be a primitive
			else {
				processor.primitiveValue(obj);
			}
			
		}
		
		//Object is a structure
		else {
			//Start the structure, then walk each of its fields in position order.
			processor.structureStart(obj, headStructList);
			for (Field field : headStructList) {
				// Unused positions, including slot 0 when numbering starts at 1, are skipped.
				if (field==null) {continue;}
				// Struct fields are private, so access checks must be lifted before reading them.
				field.setAccessible(true);
				Serializable element;
				try {
					element = (Serializable)field.get(obj);
				} catch (Exception e) {
					throw new ParsingException(e);
				}
				// The declared field type is passed so that a null field still gets a typed
				// default.
				walk(element, field.getType(), field.getGenericType());
			}
			
			processor.structureEnd(obj);
			
		}
	}
	
	/**
	 * Walk through the given Object.  A null Object is administratively skipped.
	 * @throws TypeException
	 * @throws ParsingException
	 */
	public void walk(Serializable obj) throws TypeException, ParsingException {
		// A null top-level object produces no processor calls.
		if (obj==null)
			return;
		walk(obj, obj.getClass());
	}
	
	/**
	 * A zero value of the class, for a null field or an empty list's template.
	 */
	private static Serializable defaultValue(Class<?> clazz) throws ParsingException {
		Serializable obj;
		try {
			// The boxed types have no no-argument constructor, so each gets an explicit zero
			// value. Other classes need an accessible no-argument constructor, otherwise the walk
			// ends in a ParsingException.
			if (clazz.equals(Long.class)) {
				obj = new Long(0);
			} else if (clazz.equals(Integer.class)) {
				obj = new Integer(0);
			} else if (clazz.equals(Double.class)) {
				obj = new Double(0);
			} else if (clazz.equals(Boolean.class)) {
				obj = new Boolean(false);
			} else if (clazz.equals(Byte.class)) {
				obj = new Byte((byte)0);
			} else {
				obj = (Serializable) clazz.newInstance();
			}
		} catch (Exception e) {
			throw new ParsingException(e);
		}
		return obj;
	}

	/**
	 * The element class named by a declared list type such as List&lt;KeyValuePair&gt;.
	 */
	private static Class<?> elementClass(Type type) throws ParsingException {
		if (type instanceof ParameterizedType) {
			Type arg = ((ParameterizedType)type).getActualTypeArguments()[0];
			if (arg instanceof Class) {
				return (Class<?>)arg;
			}
		}
		throw new ParsingException("List is empty and its element type is unknown");
	}

}
