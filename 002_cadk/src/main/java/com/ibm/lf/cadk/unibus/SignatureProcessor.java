package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Builds the type signature alongside Serializer. Each primitive adds one code, arrays add 'a',
 * and structs add '(' and ')'.
 */
final class SignatureProcessor implements Processor
{
    private String signature;
    private boolean inArray;
    private boolean inArrayElement;
    private boolean inStructure;
    
    public SignatureProcessor()
    {
        signature = new String();
        inArray = false;
        inStructure = false;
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
        inArray = false;
    }

    public void arrayStart(List<? extends Serializable> obj)
    {
        // Only the first element describes the array. For example, three Integers give "ai".
        signature += (char)'a';
        inArrayElement = true;
        inArray = true;
    }

    public void primitiveValue(Serializable obj) throws TypeException
    {
        // After the first element of an array, values add nothing.
        if (inArray && !inArrayElement) return;
        
        // Inside a struct the flag stays set, so every field of the first struct element is
        // recorded.
        if (!inStructure) inArrayElement = false;
        
        char c = signatureType(obj);
        signature += c;
    }

    public void structureEnd(Serializable obj)
    {
        if (inArray && !inArrayElement) return;
        
        // ParamList classes add no parentheses, only the codes of their fields.
        if (!obj.getClass().isAnnotationPresent(ParamList.class))
        {
            signature += ')';
            inArrayElement = false;
            inStructure = false;
        }
    }

    public void structureStart(Serializable obj, List<Field> fields)
    {
        if (inArray && !inArrayElement) return;
        
        if (!obj.getClass().isAnnotationPresent(ParamList.class))
        {
            signature += '(';
            inStructure = true;
        }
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
