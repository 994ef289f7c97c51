package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the type signature alongside Serializer. Each primitive adds one code, arrays add 'a',
 * and structs add '(' and ')'.
 */
final class SignatureProcessor implements Processor
{
    private String signature;
    /**
     * Open structs and arrays; the level of each open array, innermost first; and the level of the
     * array whose first element is complete, after which nothing is recorded until it ends (0: none).
     */
    private int level;
    private LinkedList<Integer> arrayLevels = new LinkedList<Integer>();
    private int muted;
    
    public SignatureProcessor()
    {
        signature = new String();
    }
    
    public Signature getSignature()
    {
        return new Signature(signature);
    }

    public boolean arrayNext() throws ParsingException
    {
        return false;
    }

    public void arrayEnd()
    {
        if (muted == level) muted = 0;
        arrayLevels.removeFirst();
        level--;
        elementDone();
    }

    public void arrayStart(List<? extends Serializable> obj)
    {
        // Only the first element describes the array. For example, three Integers give "ai".
        if (muted == 0) signature += 'a';
        arrayLevels.addFirst(++level);
    }

    /**
     * The template element of an empty array is recorded like a first element.
     */
    public void arrayEmpty(Serializable template) throws TypeException, ParsingException
    {
        new Walker(this).walk(template);
    }

    public void primitiveValue(Serializable obj) throws TypeException
    {
        // After the first element of an array, values add nothing.
        if (muted == 0) signature += signatureType(obj);
        elementDone();
    }

    public void structureEnd(Serializable obj)
    {
        level--;
        // ParamList classes add no parentheses, only the codes of their fields.
        if (muted == 0 && !obj.getClass().isAnnotationPresent(ParamList.class))
        {
            signature += ')';
        }
        elementDone();
    }

    public void structureStart(Serializable obj, List<Field> fields)
    {
        if (muted == 0 && !obj.getClass().isAnnotationPresent(ParamList.class))
        {
            signature += '(';
        }
        level++;
    }

    /**
     * A value that ends at the level of the innermost array completes that array's first element.
     */
    private void elementDone()
    {
        if (muted == 0 && !arrayLevels.isEmpty() && arrayLevels.peek() == level) muted = level;
    }

    /**
     * The boundary a value starts on: 8 for structs and 64-bit values, 1 for bytes, signatures
     * and variants, 2 for 16-bit values and 4 for the rest.
     */
    static int alignment(Serializable obj)
    {
        if (obj instanceof Long || obj instanceof Double || obj instanceof UInt64) return 8;
        if (obj instanceof Short || obj instanceof UInt16) return 2;
        if (obj instanceof Byte || obj instanceof Signature || obj instanceof Variant) return 1;
        if (obj instanceof String || obj instanceof Boolean || obj instanceof Integer
                || obj instanceof UInt32 || obj instanceof ObjectPath || obj instanceof List) return 4;
        return 8;
    }
    
    /**
     * Maps a value's class to its one-character code. Any other class throws TypeException.
     */
    public static char signatureType(Serializable obj) throws TypeException
    {
        int c = 32;
        
        if (obj instanceof String) c = 's';
        else if (obj instanceof Boolean) c = 'b';
        else if (obj instanceof Byte) c = 'y';
        else if (obj instanceof Short) c = 'n';
        else if (obj instanceof Integer) c = 'i';
        else if (obj instanceof Long) c = 'x';
        else if (obj instanceof Double) c = 'd';
        else if (obj instanceof UInt32) c = 'u';
        else if (obj instanceof UInt16) c = 'q';
        else if (obj instanceof UInt64) c = 't';
        else if (obj instanceof Signature) c = 'g';
        else if (obj instanceof Variant) c = 'v';
        else if (obj instanceof ObjectPath) c = 'o';
        else
        {
            String msg = "unknown type " + obj.getClass();
            throw new TypeException(msg);
        }
        
        return (char) c;
    }
}
