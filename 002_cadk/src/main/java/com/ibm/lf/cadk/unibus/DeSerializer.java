/*
 * Reads D-Bus-style little-endian wire data from a stream and rebuilds a value shaped like a
 * template, as a driver such as the Walker in IncomingMessage invokes the Processor callbacks in
 * template order. Each finished value passes through addObj into the innermost open list or struct
 * on the containers stack, and the outermost finished value is what getObj returns. Every read
 * adds to count, the running byte offset that alignment padding is computed from. It also
 * subtracts its size from each open array's budget in arrayBytesLeft, so arrayNext can tell when a
 * declared length is used up. Calls are mirrored into a SignatureProcessor so the caller can
 * compare the parsed signature with the announced one.
 */
package com.ibm.lf.cadk.unibus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/* unmarshall data according to the Low Level Type Layer specifications defined for the D-Bus protocol 
 */

final class DeSerializer implements Processor {

    private InputStream stream;
    /**
     * Most recently completed value; addObj copies it into the enclosing container, and when no
     * container is open it remains as the final result for getObj.
     */
    private Serializable obj;
    /**
     * Stack of open lists and structs with the innermost at the head; addFirst, getFirst and peek
     * all work on the head.
     */
    private LinkedList<DeContainer> containers;
    /**
     * One IteratedCount per open array, innermost at the head and outermost at the tail, each
     * holding the bytes still left of that array's declared length.
     */
    private LinkedList<IteratedCount> arrayBytesLeft; 
    /**
     * Bytes consumed so far including padding; every alignment decision is taken from this offset,
     * which starts at zero for the start of the stream.
     */
    private int count;
    private SignatureProcessor signatureProcessor ;
    
    public DeSerializer(InputStream stream) {
        this.stream = stream;
        this.containers = new LinkedList<DeContainer>();
        this.arrayBytesLeft = new LinkedList<IteratedCount>();
        //note how many bytes of the message body we've seen
        this.count = 0;
        this.signatureProcessor = new SignatureProcessor();
    }

    @Override
    public void arrayEnd() throws ParsingException {

    	// The counter is popped before the guard below, so the guard then only sees the enclosing
    	// arrays.
    	this.arrayBytesLeft.removeFirst();
        final DeList deList = (DeList)containers.getFirst();
        containers.removeFirst();
        if (deList == null) {
            throw new ParsingException("Unable to parse list");
        }
        // The finished list becomes the current value and is handed to the enclosing container
        // just like a primitive.
        obj = (Serializable)deList.list;
        addObj();
        // Callbacks reach the signature processor only when no array is open or the outermost one
        // (the tail) is not yet flagged as iterated, so once the outermost array moves past its
        // first element nothing more is forwarded until it closes.
        if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
        	signatureProcessor.arrayEnd();
        }

    }

    @Override
    public void arrayStart(List<? extends Serializable> array) throws ParsingException {
    	
    	// The uint32 length is read before the new counter is pushed, so its 4 bytes count against
    	// enclosing arrays but not against this one, whose length covers only its elements.
    	this.arrayBytesLeft.addFirst(new IteratedCount(deSerializeInt(stream)));
        
    	List<? extends Serializable> list;
        final Class<?> cls = array.getClass();
        try {
            // A fresh empty list of the template's own class is created reflectively, so that
            // class needs an accessible no-argument constructor; any failure becomes a
            // ParsingException.
            list = (List<? extends Serializable>)cls.newInstance();
        } catch (Exception e) {
            throw new ParsingException(e);
        }
        
        containers.addFirst(new DeList(list));
        if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
        	signatureProcessor.arrayStart(array);
        }
    }

    @Override
    public boolean arrayNext() throws ParsingException {
        
    	// With no open array there is nothing to iterate.
    	if (arrayBytesLeft.size() == 0){
    		return false;
    	}
    	// Flags the innermost array only if it has already consumed bytes, so the first check
    	// before any element leaves the flag clear.
    	arrayBytesLeft.peek().setAlreadyIterated();
        // Example: an int32 array with declared length 8 drops to 4 and then 0 after two reads, so
        // the third call returns false; a budget driven below zero also ends the loop.
        return (arrayBytesLeft.peek().getCount() > 0);
    }

    /**
     * Only the padding before the first element is read.
     */
    @Override
    public void arrayEmpty(Serializable template) throws TypeException, ParsingException {
        // The padding up to the element type's boundary is still consumed so count keeps matching
        // the offsets in the data.
        align(SignatureProcessor.alignment(template));
        if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
            signatureProcessor.arrayEmpty(template);
        }
    }

    @Override
    public void primitiveValue(Serializable t) throws TypeException, ParsingException {
    	// A variant starts with three bytes read as a unit: signature length, a one-character type
    	// code and its terminator; no padding is read first.
    	if (t instanceof Variant){
            byte[] bytes = new byte[3];
            try {
                stream.read(bytes, 0, 3);
            } catch (IOException e) {
                throw new ParsingException(e);
            }
            if (arrayBytesLeft.size() > 0 ){
            	this.decrementAllArrayCounters(3);
            }
            count +=3;
            Serializable variantType = null;
            // Each code maps to an empty instance used only to steer readPrimitiveValue, e.g.
            // bytes 01 'u' 00 select UInt32, after which align(4) skips padding and four value
            // bytes follow.
            switch ((char)bytes[1]){
            case 'y':
            	variantType = new Byte("0");
            	break;
            case 'b':
            	variantType = new Boolean(false);
            	break;
            case 'n':
            	variantType = new Short((short)0);
            	break;
            case 'q':
            	variantType = new UInt16(0);
            	break;
            case 'i':
            	variantType = new Integer(0);
            	break;
            case 'u':
            	variantType = new UInt32((long)0);
            	break;
            case 'x':
            	variantType = new Long(0L);
            	break;
            case 't':
            	variantType = new UInt64(new BigInteger("0"));
            	break;
            case 'd':
            	variantType = new Double(0);
            	break;
            case 's':
            	variantType = new String();
            	break;
            case 'o':
            	variantType = new ObjectPath(null);
            	break;
            case 'g':
            	variantType = new Signature(null);
            	break;
            default:
                // Any other code, including container signatures, ends the parse with a
                // TypeException.
                throw new TypeException("Unsupported Variant type " + bytes[1]);    			
            }
            // The parsed value is wrapped back into a Variant so the result mirrors the template.
            this.obj = new Variant(readPrimitiveValue(variantType));
    	}else{
    		this.obj = readPrimitiveValue(t);
    	}
    	
        addObj();
        if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
        	// The signature processor receives the original template, a Variant for variant
        	// values, not the inner type.
        	signatureProcessor.primitiveValue(t);
        }
    }

    @Override
    public void structureEnd(Serializable obj)
        throws ParsingException {
        
        final DeStruct struct = (DeStruct)containers.getFirst();
        containers.removeFirst();
        if (struct == null) {
            throw new ParsingException("Unable to parse struct");
        }      
        // The instance from structureStart, filled field by field through addObj, becomes the
        // current value; fields never reached keep their default values.
        this.obj = struct.obj;
        addObj();
        if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
        	signatureProcessor.structureEnd(obj);
        }
    }

    @Override
    public void structureStart(Serializable obj, List<Field> fields) throws ParsingException {
    	
    	//objects annotated as a ParamList don't need to be aligned
    	ParamList paramList = obj.getClass().getAnnotation(ParamList.class);
    	if (paramList == null){
    		align(8);
    	}
    	
    	// The field list's order decides which field each following value is stored into.
    	DeStruct struct = new DeStruct(fields);
    	try {
    		// The template's class needs an accessible no-argument constructor; any failure is
    		// wrapped in a ParsingException.
    		struct.obj = (Serializable)obj.getClass().newInstance();
    	} catch (Exception e) {
    		throw new ParsingException(e);
    	}
    	//add struct to containers list (could mean its inner struct)
    	containers.addFirst(struct);
    	if (arrayBytesLeft.size() == 0 || arrayBytesLeft.getLast().isAlreadyIterated() == false){
    		signatureProcessor.structureStart(obj, fields);
    	}
    }

    // serialized as a 16-bit integer in little endian order
    private short deSerializeShort(InputStream stream) throws ParsingException {
        //shorts need to be aligned to 2 byte boundaries
        align(2); 
        if (arrayBytesLeft.size() > 0 ){
        	this.decrementAllArrayCounters(2);
        }
        count +=2;
        
        final byte[] bytes = new byte[2];
        final int l;
        try {
            l = stream.read(bytes, 0, 2);
        } catch (IOException e) {
            throw new ParsingException(e);
        }
        if (l != 2) {
            throw new ParsingException("Expected 2 bytes, got " + l);            
        }
        // Little-endian assembly: bytes 0x34, 0x12 give 0x1234, and the 0xff mask stops a negative
        // byte from sign-extending over the high bits.
        short r = 0;
        for (int i = 0; i < 2; ++i) {
            r |= (bytes[i] & 0xff) << (i*8);
        }
        return r;
    }

    // serialized as a 32-bit integer in little endian order
    private int deSerializeInt(InputStream stream) throws ParsingException {
        //ints need to be aligned to 4 byte boundaries
        align(4); 
        if (arrayBytesLeft.size() > 0 ){
        	this.decrementAllArrayCounters(4);
        }
        count +=4;
        
        final byte[] bytes = new byte[4];
        final int l;
        try {
            l = stream.read(bytes, 0, 4);
        } catch (IOException e) {
            throw new ParsingException(e);
        }
        if (l != 4) {
            throw new ParsingException("Expected 4 bytes, got " + l);
        }
        // Example: bytes 0x01 0x00 0x00 0x80 give 0x80000001, a negative int that unsigned callers
        // mask back below.
        int r = 0;
        for (int i = 0; i < 4; ++i) {
            r |= (bytes[i] & 0xff) << (i*8);
        }
        return r;
    }

    private Serializable readPrimitiveValue(Serializable t) throws TypeException, ParsingException {
        final Serializable v;
        //strings are valid utf-8, encoded as follow
        // bytes 1-4: string length: x, unsigned int
        // bytes 5-(x+5): the string itself
        // byte (x+5): 0, terminatin byte
        if (t instanceof String) {
            // The length prefix goes through deSerializeInt, so it is already aligned to 4 and
            // counted; only the text and terminator are counted later.
            final int l = deSerializeInt(stream);
            // Lengths of 2^31 or more arrive negative as a signed int and are rejected, printed as
            // their unsigned value.
            if (l < 0) {
                throw new ParsingException("Invalid string length " + (l & 0xffffffffL));
            }
            final byte[] bytes;
            final int k;
            try {
                // readBytes stops early at end of stream, so missing data shows up as k < l rather
                // than as an exception.
                bytes = readBytes(l);
                k = bytes.length;
                // The terminator is consumed but its value is not checked.
                stream.read(); //trailing 0 byte
            } catch (IOException e) {
                throw new ParsingException(e);
            }
            if (k != l) {
                throw new ParsingException("Expected " + l + "  bytes, got " + k);
            }
            final String s;
            try {
                s = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new ParsingException("Could not get proper UTF-8 charset upon deserializing."); 
            }
            v = s;
            
            if (arrayBytesLeft.size() > 0 ){
            	//length of string plus 1 byte for trailing 0 needs to be decremented from every array
            	this.decrementAllArrayCounters(l+1);
            }
            count += l+1;
       
        //boolean (0 or 1)
        } else if (t instanceof Boolean) {
            
            int x = deSerializeInt(stream);
            // Any non-zero 32-bit value reads as true, not only 1.
            boolean b = x != 0;

            v = new Boolean(b);

        //byte (0-255)
        } else if (t instanceof Byte) {
            int r;
            try {
                // A byte needs no alignment.
                r = stream.read();
            } catch (IOException e) {
                throw new ParsingException(e);
            }
            if (r < 0) {
                throw new ParsingException("Expected 1 byte, got end of stream");
            }
            byte b = (byte)r;
            v = new Byte(b);
            if (arrayBytesLeft.size() > 0 ){
                this.decrementAllArrayCounters(1);
            }
            count ++;
            
        //16 bit (2-byte) signed integer
        } else if (t instanceof Short) {
            short s = deSerializeShort(stream);
            v = new Short(s);
            
        //32 bit (4-byte) signed integer
        } else if (t instanceof Integer) {
            final int i = deSerializeInt(stream);
            v = new Integer(i);

        //64 bit integer
        } else if (t instanceof Long) {
            long l = deSerializeLong(stream);
            v = new Long(l);

        //IEEE 754 double-precision floating point
        } else if (t instanceof Double) {
            double d = deSerializeDouble(stream);
            v = new Double(d);
            
        //16 bit (2-byte) unsigned integer
        } else if (t instanceof UInt16) {
            short s = deSerializeShort(stream);
            // Masking gives the unsigned value: a short of -1 (0xFFFF) becomes 65535.
            v = new UInt16((s & 0xffff));
            
        //32 bit (4-byte) unsigned integer
        } else if (t instanceof UInt32) {
            int i = deSerializeInt(stream);
            // Same for 32 bits: an int of -1 becomes 4294967295.
            v = new UInt32(((long)i & 0xffffffffL));

        //64 bit unsigned integer
        } else if (t instanceof UInt64) {
            BigInteger bi = deSerializeUInt64(stream);
            v = new UInt64(bi);

        //object path
        } else if (t instanceof ObjectPath) {
            // Object paths share the string encoding, so the recursive call also handles alignment
            // and counting.
            String s = (String)readPrimitiveValue(new String());
            v = new ObjectPath(s);

        //signature
        } else if (t instanceof Signature) {

            //same string encoding, except the byte length is only one byte,
            byte[] bytes = null;
            int k = 0;
            int l = 0;
            try {
                // Unlike strings, the length is a single unaligned byte, so a signature holds at
                // most 255 characters.
                l = stream.read();
                if (l >= 0) {
                    bytes = new byte[l];
                    // A single read is used, so a stream returning fewer bytes than asked is
                    // reported as a length mismatch.
                    k = stream.read(bytes, 0, l);
                    stream.read(); //trailing 0 byte
                }
            } catch (IOException e) {
                throw new ParsingException(e);
            }
            if (l < 0) {
                throw new ParsingException("Expected signature length, got end of stream");
            }
            if (k != l) {
                throw new ParsingException("Expected " + l + "  bytes, got " + k);
            }
            // Decoded with the platform default charset, whereas strings above use UTF-8.
            v = new Signature(new String(bytes));
            //length of string plus 1 byte for total length of signature plus 1 byte for trailing zero needs to be decremented from every array
            if (arrayBytesLeft.size() > 0 ){
            	this.decrementAllArrayCounters(l + 2);
            }
            count += l + 2;

        } else {
            // Any template type not listed above is rejected.
            throw new TypeException("unknown type " + t.getClass());
        }
        return v;
    }

    private byte[] readBytes(int length) throws IOException {
        // Initial capacity is capped at 1024 so a large announced length reserves no memory before
        // data arrives; the result may be shorter than length at end of stream.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        final byte[] buf = new byte[1024];
        int total = 0;
        while (total < length) {
            final int n = stream.read(buf, 0, Math.min(buf.length, length - total));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    private BigInteger deSerializeUInt64(InputStream stream) throws ParsingException {

        // The little-endian long is written out byte by byte in big-endian order, the order
        // BigInteger expects.
        long l = deSerializeLong(stream);
        byte[] buf   = new byte[8];

        for (int i = 0; i < 8; ++i) {
            buf[7-i] = (byte)(l     & 0xff);
            l >>= 8;
        }

        // Signum 1 keeps the value non-negative: a long of -1 becomes 18446744073709551615.
        return new BigInteger(1, buf);
    }

    private double deSerializeDouble(InputStream stream) throws ParsingException {
        long l = deSerializeLong(stream);
        // The eight bytes are taken as the raw IEEE 754 bit pattern.
        return Double.longBitsToDouble(l);
    }

    private long deSerializeLong(InputStream stream) throws ParsingException {
        //64-bit values need to be aligned to 8 byte boundaries
        align(8);
        if (arrayBytesLeft.size() > 0 ){
        	this.decrementAllArrayCounters(8);
        }
        count +=8;
        
        final byte[] bytes = new byte[8];
        final int l;
        try {
            l = stream.read(bytes, 0, 8);
        } catch (IOException e) {
            throw new ParsingException(e);
        }
        if (l != 8) {
            throw new ParsingException("Expected 8 bytes, got " + l);
        }
        long r = 0L;
        for (int i = 0; i < 8; ++i) {
            // The long mask matters: with an int operand, shifts of 32 or more would be taken
            // modulo 32 and corrupt the result.
            r |= (bytes[i] & 0xffL) << (i*8);
        }
        return r;
    }
    
    /*
     * align bytes to a padding
	 * handle the need for padding bytes
	 * to make primitive Types begin at an “aligned” position, 
	 * which for most types means beginning directly at a memory address divisable by 2, 4, or 8.
    */
    private void align(int alignmentValue) throws ParsingException{
		// Padding to the next multiple: count 5 with alignment 4 gives (4 - 1) % 4 = 3 bytes,
		// while count 8 gives 0.
		int needAlignment = (alignmentValue - (count % alignmentValue)) % alignmentValue;
		if (needAlignment == 0){
			if (arrayBytesLeft.size() > 0 ){
				// Even without padding the innermost array is flagged, so later padding is charged
				// to it as well.
				arrayBytesLeft.peek().setCalledAlign();
			}
			return;
		}
		byte[] bytes = new byte[needAlignment];
		final int l;
        try {
            // Padding is read in one call and its byte values are not checked.
            l = stream.read(bytes, 0, needAlignment);
        } catch (IOException e) {
            throw new ParsingException(e);
        }
        if (l != needAlignment) {
            throw new ParsingException("Expected " + needAlignment + " byte padding, got " + l);
        }
        count +=needAlignment;
        if (arrayBytesLeft.size() > 0 ){
        	//if we call align more than once with no other methods in between then we only need to remove our padding bytes once from all arrays
        	if (arrayBytesLeft.peek().calledAlign()){
        		this.decrementAllArrayCounters(needAlignment);
        	}else{	
	        	//remove padding bytes from all but the most recent array
	        	for(int i = 1; i < arrayBytesLeft.size();i++){
	        		// The first alignment after an array opens is padding between its length and
	        		// first element, which the length excludes, so only enclosing arrays pay:
	        		// count 12 after an int64 array's length makes align(8) skip 4 bytes charged
	        		// to outer arrays only.
	        		arrayBytesLeft.get(i).decrementCount(needAlignment);
	        	}
        	}	
        	arrayBytesLeft.peek().setCalledAlign();
        }
	}

    /**
     * Returns the last completed value, which after a full walk is the top-level object.
     */
    public Serializable getObj() {
        
        return obj;
    }
    /**
     * Signature accumulated from the forwarded callbacks; it is complete only after the walk ends.
     */
    public Signature getSignature(){
    	return signatureProcessor.getSignature();
    }
    /**
     * Total bytes consumed including padding; IncomingMessage uses it to find the padding before
     * the body.
     */
    public int getCount(){
    	return count;
    }
    
    private void addObj() throws ParsingException {
        
        // peek returns null on an empty list, meaning the value is top-level and stays in obj for
        // getObj.
        final DeContainer container = containers.peek();
        if (container == null) {
            //no containers on the stack
            return;
        }

        if (container instanceof DeList) {
            DeList deList = (DeList)container;            
            deList.list.add(obj);

        } else if (container instanceof DeStruct) {
            final DeStruct struct = (DeStruct)container;
            Field f = null;
            // Null entries in the field list are skipped; running out of fields means the data
            // holds more values than the struct template.
            while (true) {
                if (!struct.fieldIterator.hasNext()) {
                    throw new ParsingException("Extra field in structure");
                }
                f = struct.fieldIterator.next();
                if (f != null) {
                    break;
                }
            }
            try {
                // Reflective assignment; an inaccessible field or a type mismatch is rethrown as a
                // ParsingException.
                f.set(struct.obj, obj);
            } catch (Exception e) {
                throw new ParsingException(e);
            }
        }
    }
    
	//remove bytes from all arrays
	private void decrementAllArrayCounters(int decrement) {
    	// Every open array loses the bytes just read, since nested data lies inside each enclosing
    	// array.
    	for(int i=0; i<arrayBytesLeft.size(); i++){
    		arrayBytesLeft.get(i).decrementCount(decrement);
    	}
	}   


    /**
     * Marker type letting the containers stack hold both lists and structs.
     */
    private interface DeContainer {}

    private class DeList implements DeContainer{

        private List<Serializable> list;

        public DeList(List<? extends Serializable> list) {
            // Unchecked cast so values of any Serializable type can be appended whatever the
            // list's declared element type.
            this.list = (List<Serializable>)list;
        }
    }

    private class DeStruct implements DeContainer{

        private Serializable obj;
        private List<Field> fields;
        /**
         * Points at the next field to fill and advances once per value added to this struct.
         */
        private ListIterator<Field> fieldIterator;

        public DeStruct(List<Field> fields) {

            this.fields     = fields;
            this.fieldIterator = fields.listIterator();
        }
    }    
}
