package com.zentatec.args;

import com.zentatec.utils.Convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

/**
 * Carries a Serializable object inside a text argument: its Java serialization written as hex
 * (ArgDesc.HexSerialized).
 */
public class Hexifier
    {
    private static Logger logger = Logger.getLogger("com.zentatec.args.Hexifier");


    private Hexifier()
        {
        }


    public static String hexify(Object o) throws IOException
        {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return Convert.byteArrayToHexString(bytes.toByteArray());
        }


    /**
     * Hex that is not even or not hex at all gives an IOException, like a broken stream.
     */
    public static Object dehexify(String hex) throws IOException, ClassNotFoundException
        {
        byte[] data;
        try
            {
            data = hexStringToByteArray(hex);
            }
        catch (NumberFormatException e)
            {
            throw new IOException("Not a hex string: " + e.getMessage());
            }

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try
            {
            return in.readObject();
            }
        finally
            {
            in.close();
            }
        }


    public static byte[] hexStringToByteArray(String hex) throws NumberFormatException
        {
        return Convert.hexStringToByteArray(hex);
        }
    }
