/*
 * Encodes a value reported through the Processor callbacks into bytes, while a SignatureProcessor
 * fed the same calls builds its type signature. Each struct or array opens a buffer on a stack,
 * and its end appends that buffer to the one below. An array's 4-byte length is written only at
 * arrayEnd, once its elements' size is known. One running byte count spans all buffers, so
 * alignment padding follows a value's offset in the whole output. Numbers are written least
 * significant byte first.
 */
package com.ibm.lf.cadk.unibus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

final class Serializer implements Processor
{
    /**
     * Innermost open struct or array first; writes go to the first buffer, and after a balanced
     * walk only the root is left.
     */
    private LinkedList<ByteArrayWithPadding> buffers = new LinkedList<ByteArrayWithPadding>();
    /**
     * Offset of the next byte in the whole output, not in the current buffer; align pads against
     * it. Example: a struct starting at offset 13 gets 3 zero bytes.
     */
    private int count;
    private SignatureProcessor signatureProcessor;
    
    public Serializer()
    {
        buffers.addFirst(new ByteArrayWithPadding());
        count = 0;
        signatureProcessor = new SignatureProcessor();
    }
    
    public void arrayEnd() throws ParsingException
    {
        ByteArrayWithPadding a = buffers.getFirst();
        ByteArrayOutputStream b = a.getBuffer();
        
        buffers.removeFirst();
        
        ByteArrayWithPadding d = buffers.peek();

        ByteArrayOutputStream c = d.getBuffer();
        
        if ((c != null) && (b != null))
        {
            Integer length = (Integer) b.size();
            
            // arrayStart only counted the length word. So count is rewound to before it, the
            // length is written, and the elements are counted again. Example: from offset 8, two
            // Integers leave count at 20; it drops to 8, the length moves it to 12, and the
            // elements bring it back to 20.
            count -= 4;
            count -= b.size();
            
            // The element buffer's recorded padding is taken off. For an empty array that padding
            // is all the buffer holds, so the length is 0.
            length -= a.getInitialPadding();
            
            try
            {
                serialize(d, length);
                c.write(b.toByteArray());
                count += b.size();
            }
            catch (IOException e)
            {
                throw new ParsingException("I/O exception");
            }
        }
        else
        {
            throw new ParsingException("Unable to parse array");
        }
        
        signatureProcessor.arrayEnd();
    }

    public void arrayStart(List<? extends Serializable> obj) throws ParsingException
    {
        try
        {
            align(buffers.peek(), 4);
        }
        catch (IOException e)
        {
            throw new ParsingException(e);
        }

        buffers.addFirst(new ByteArrayWithPadding());
        
        // Reserves the length word in count so elements align to their real offsets; arrayEnd
        // takes it back before writing it.
        count += 4;
        
        signatureProcessor.arrayStart(obj);
    }

    /**
     * Only the padding before the first element is written; the array's length stays 0.
     */
    public void arrayEmpty(Serializable template) throws TypeException, ParsingException
    {
        try
        {
            // Example: for an empty array of Long whose length word ends at 12, 4 zero bytes reach
            // 16 and are recorded as the padding that arrayEnd subtracts.
            align(buffers.peek(), SignatureProcessor.alignment(template));
        }
        catch (IOException e)
        {
            throw new ParsingException(e);
        }
        signatureProcessor.arrayEmpty(template);
    }

    public boolean arrayNext() throws ParsingException
    {
        return false;
    }

    public void primitiveValue(Serializable obj) throws TypeException, ParsingException
    {
        ByteArrayWithPadding stream = buffers.peek();
        ByteArrayOutputStream buf = stream.getBuffer();
        
        // Runs before any write; an unsupported class ends in TypeException, either here or in the
        // final branch.
        signatureProcessor.primitiveValue(obj);
        
        try
        {
            if (obj instanceof String)
            {
                // Writes the UTF-8 byte count without the terminator, then the bytes and a zero
                // byte. The string ab writes 02 00 00 00 61 62 00 and adds 7 to count.
                byte[] stringBytes = ((String)obj).getBytes("UTF-8");
                Integer length = stringBytes.length;

                serialize(stream, length);
                
                buf.write(stringBytes);
                buf.write(0);
                
                count += length + 1;
            }
            else if (obj instanceof Boolean)
            {
                Integer i = ((Boolean)obj) ? 1 : 0;

                serialize(stream, (int)i);
            }
            else if (obj instanceof Byte)
            {
                buf.write((Byte)obj);
                count++;
            }
            else if (obj instanceof Short)
            {
                serialize(stream, (Short)obj);
            }
            else if (obj instanceof Integer)
            {
                serialize(stream, (int)(Integer)obj);
            }
            else if (obj instanceof Long)
            {
                serialize(stream, (Long)obj);
            }
            else if (obj instanceof Double)
            {
                serialize(stream, (double)(Double)obj);
            }
            else if (obj instanceof UInt16)
            {
                serialize(stream, ((UInt16)obj).shortValue());
            }
            else if (obj instanceof UInt32)
            {
                serialize(stream, ((UInt32)obj).intValue());
            }
            else if (obj instanceof UInt64)
            {
                serialize(stream, ((UInt64)obj).longValue());
            }
            else if (obj instanceof ObjectPath)
            {
                align(stream, 4);
                stream.setInitialPadding(4);
                
                primitiveValue(((ObjectPath)obj).toString());
            }
            else if (obj instanceof Signature)
            {
                String s = ((Signature)obj).toString();
                Integer length = s.length();
                
                buf.write(length.byteValue());
                buf.write(s.getBytes());
                buf.write(0);
                
                count += length + 2;
            }
            else if (obj instanceof Variant)
            {
                Serializable v = ((Variant)obj).getObj();
                
                // A variant carries its own one-character signature (length 1, type code, zero)
                // before the value. Example: at offset 0, a Variant holding an Integer writes 01
                // 69 00, one zero pad byte to reach 4, then the integer.
                byte[] b = new byte[] { 1, (byte) SignatureProcessor.signatureType(v), 0 };
                
                buf.write(b);
                count += 3;
                
                primitiveValue(v);
            }
            else
            {
                throw new TypeException("unknown type " + obj.getClass());
            }
        }
        catch (IOException e)
        {
            throw new ParsingException("I/O exception");
        }
    }

    /**
     * count stays as it is: these bytes were counted when written and, unlike an array, nothing is
     * inserted before them.
     */
    public void structureEnd(Serializable obj) throws ParsingException
    {
        ByteArrayWithPadding stream = buffers.getFirst();
        ByteArrayOutputStream a = stream.getBuffer();
        
        buffers.removeFirst();
        
        ByteArrayWithPadding d = buffers.peek();
        ByteArrayOutputStream b = d.getBuffer();
        
        if ((b != null) && (a != null))
        {
            try
            {
                b.write(a.toByteArray());
            }
            catch (IOException e)
            {
                throw new ParsingException(e);
            }
        }
        else
        {
            throw new ParsingException("Unable to parse struct");
        }
        
        signatureProcessor.structureEnd(obj);
    }

    public void structureStart(Serializable obj, List<Field> fields) throws ParsingException
    {
        try
        {
            // ParamList types get no 8-byte alignment, being a flat run of values rather than a
            // struct.
            if (!obj.getClass().isAnnotationPresent(ParamList.class))
            {
                align(buffers.peek(), 8);
            }
        }
        catch (IOException e)
        {
            throw new ParsingException(e);
        }

        buffers.addFirst(new ByteArrayWithPadding());

        signatureProcessor.structureStart(obj, fields);
    }
    
    /**
     * Pops the buffer it returns, so call it once, after a balanced walk. A second call finds the
     * list empty, and getFirst throws NoSuchElementException.
     */
    public byte[] getBuffer() throws ParsingException
    {
        ByteArrayOutputStream a = buffers.getFirst().getBuffer();
        buffers.removeFirst();
        
        if (a != null) return a.toByteArray();
        throw new ParsingException("Bad structure");
    }
    
    public Signature getSignature()
    {
        return signatureProcessor.getSignature();
    }
    
    public int getCount()
    {
    	return count;
    }
    
    private void serialize(ByteArrayWithPadding b, double v) throws IOException
    {
        serialize(b, Double.doubleToLongBits(v));
    }

    private void serialize(ByteArrayWithPadding stream, short v) throws IOException
    {
        align(stream, 2);
        
        byte[] bytes = new byte[2];
        
        // Low byte first: 0x1234 becomes 34 12.
        for (int i = 0; i < 2; i++)
        {
            bytes[i] = (((Short)((short)(v&0x00FF))).byteValue());
            v >>= 8;
        }
        
        stream.getBuffer().write(bytes);
        count += 2;
    }

    private void serialize(ByteArrayWithPadding stream, int v) throws IOException
    {
        align(stream, 4);
        
        byte[] bytes = new byte[4];
        
        for (int i = 0; i < 4; i++)
        {
            bytes[i] = (((Integer)(v&0x000000FF)).byteValue());
            v >>= 8;
        }
        
        stream.getBuffer().write(bytes);
        count += 4;
    }
    
    private void serialize(ByteArrayWithPadding stream, long v) throws IOException
    {
        align(stream, 8);
        byte[] bytes = new byte[8];
        
        for (int i = 0; i < 8; i++)
        {
            bytes[i] = (((Long)(v&0x00000000000000FFL)).byteValue());
            v >>= 8;
        }
        
        stream.getBuffer().write(bytes);
        count += 8;
    }
    
    /**
     * Pads with zeros to the next multiple of len and records the pad on the stream. Count 5 with
     * len 4 gives (4 - 1) % 4 = 3 zeros; count 8 gives none.
     */
    private void align(ByteArrayWithPadding stream, int len) throws IOException
    {
        int paddingBytes = (len - count % len) % len;
        
        int byteOfZeros = 0;
        
        ByteArrayOutputStream b = stream.getBuffer();
        
        for (int i = 0; i < paddingBytes; i++)
        {
            b.write(byteOfZeros);
        }
            
        count += paddingBytes;
        
        stream.setInitialPadding(paddingBytes);
    }
}
