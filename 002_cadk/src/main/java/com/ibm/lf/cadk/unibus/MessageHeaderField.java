/*
 * One header entry: a byte code and a Variant value, numbered 1 and 2 by StructField. The nested
 * Code enum names the codes 0 to 8 plus 96 and 97, and getCode gives each one as a Byte.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

final class MessageHeaderField implements Serializable
{
    @StructField(position = 1)
    Byte code;
    @StructField(position = 2)
    Variant value;
    
    private static final long serialVersionUID = 1L;

    public Byte getCode()
    {
        return code;
    }

    public void setCode(Byte code)
    {
        this.code = code;
    }

    public Variant getValue()
    {
        return value;
    }

    public void setValue(Variant value)
    {
        this.value = value;
    }

    /**
     * OutgoingMessage and its subclasses pass these constants to addHeaderField.
     */
    public enum Code
    {
        INVALID((byte)0),
        PATH((byte)1),
        INTERFACE((byte)2),
        MEMBER((byte)3),
        ERROR_NAME((byte)4),
        REPLY_SERIAL((byte)5),
        DESTINATION((byte)6),
        SENDER((byte)7),
        SIGNATURE((byte)8),
        CONTEXT_ID((byte)96),
        LANGUAGE((byte)97);
        
        private Byte code;
        
        private Code(Byte b)
        {
            code = b;
        }
        
        public Byte getCode()
        {
            return code;
        }
    }
}
