package com.zentatec.args;

import java.util.logging.Logger;

/**
 * Describes one accepted argument. It is either a tag with one mode bit, or a position with no
 * mode bits, and characteristic bits share the same flag word.
 */
public class ArgDesc implements Cloneable
    {
    private static Logger logger = Logger.getLogger("com.zentatec.args.ProgramArgs");


    /** Tag for tagged arg, null for pure positional arg. */
    private String tag;

    /** Position for untagged arg, 0 for first, 1 for next, etc. */
    private int position;

    /** Flag bits. */
    private int flags;


    // Modes.

    /** Mode flags for bit field. */
    public static final int TagIsSwitch   = 0x0002;                             // 0000 0000 0000 0010
    public static final int TagIsPair     = 0x0004;                             // 0000 0000 0000 0100
    public static final int TagIsPrefix   = 0x0008;                             // 0000 0000 0000 1000


    // Characteristic flags.

    /** Characteristic flags for bit field. */
    public static final int Required      = 0x0010;                             // 0000 0000 0001 0000
    /**
     * Inside this class, Boolean, Byte, Double, Float, Long and Short in expressions refer to
     * these fields, not to the java.lang types of the same names. Code here must qualify those
     * types, e.g. java.lang.Long.parseLong.
     */
    public static final int Boolean       = 0x0020;                             // 0000 0000 0010 0000
    public static final int Byte          = 0x0040;                             // 0000 0000 0100 0000
    public static final int Char          = 0x0080;                             // 0000 0000 1000 0000
    public static final int Double        = 0x0100;                             // 0000 0001 0000 0000
    public static final int Float         = 0x0200;                             // 0000 0010 0000 0000
    public static final int Int           = 0x0400;                             // 0000 0100 0000 0000
    public static final int Long          = 0x0800;                             // 0000 1000 0000 0000
    public static final int Short         = 0x1000;                             // 0001 0000 0000 0000
    public static final int CaseSensitive = 0x2000;                             // 0010 0000 0000 0000
    public static final int LastArg       = 0x4000;                             // 0100 0000 0000 0000
    public static final int HexSerialized = 0x8000;                             // 1000 0000 0000 0000

    /** All mode bits. */
    public static final int Tagged = TagIsSwitch | TagIsPair | TagIsPrefix;
    /** All type bits. */
    public static final int AllTypes = Boolean | Byte | Char | Double | Float | Int | Long | Short | HexSerialized;
    /**
     * Count of the bits in AllTypes. toString walks this many masks and typeNames entries.
     */
    public static final int NumTypes = 9;



    /** Constructor for tagged switch arg. */
    public ArgDesc(String tagArg)
        {
        this(tagArg, TagIsSwitch);
        }


    /**
     * Constructor for general tagged arg.  Determines arg mode according to flags.  That is, if it's
     * a tagged arg, and no mode was specified in the flags, the default is TagIsSwitch.
     */
    public ArgDesc(String tagArg, int f)
        {
        tag = tagArg;
        // A tagged arg with no mode bit becomes a switch. Switches take no value, so their type
        // bits are dropped. Required and the other characteristic bits stay.
        if ((f & Tagged) == 0)
            f |= TagIsSwitch;
        if ((f & TagIsSwitch) != 0)
            // Clear all type bits if it's a switch.
            f &= ~AllTypes;

        flags = f;
        }


    /** Constructor for positional arg. */
    public ArgDesc(int pos)
        {
        this(pos, 0);
        }


    /** Constructor for general positional arg. */
    public ArgDesc(int pos, int f)
        {
        position = pos;
        // Mode bits are stripped so that isPositionalArg holds even if the caller passed a tag
        // mode.
        flags = f & ~Tagged;
        }


    /**
     * Field-by-field copy; the tag String is shared with the copy.
     */
    public Object clone()
        {
        try
            {
            return super.clone();
            }
        catch (CloneNotSupportedException e)
            {
            // We know this shouldn't occur, because we are cloneable.
            throw new InternalError();
            }
        }


    // Retrieval methods.

    public final String getTag()                    { return tag; }
    public final int    getPosition()               { return position; }
    public final int    getFlags()                  { return flags; }


    /**
     * Any mode bit makes a desc tagged; positional means no mode bit at all.
     */
    public final boolean isTaggedArg()              { return (flags & Tagged) != 0; }
    public final boolean isPositionalArg()          { return (flags & Tagged) == 0; }
    public final boolean isSwitch()                 { return (flags & TagIsSwitch) != 0; }
    public final boolean isPair()                   { return (flags & TagIsPair) != 0; }
    public final boolean isPrefix()                 { return (flags & TagIsPrefix) != 0; }
    public final boolean isRequired()               { return (flags & Required) != 0; }
    public final boolean isCaseSensitive()          { return (flags & CaseSensitive) != 0; }
    public final boolean isLastArg()                { return (flags & LastArg) != 0; }


    private static final String[] typeNames = new String[] {
                "Boolean", "Byte", "Char", "Double", "Float", "Int", "Long", "Short", "HexSerialized" };


    /** Text description of obj according to flags. */
    public final String toString()
        {
        String types = "";
        if ((flags & AllTypes) != 0)
            {
            // Collect and report all type names.
            StringBuilder sb = new StringBuilder();
            // Index i tests the bit Boolean << i, except the last index, which tests HexSerialized,
            // so typeNames must list the names in rising bit order. For example, i = 2 tests 0x80, Char.
            for (int i = 0, mask = Boolean; i < NumTypes; ++i, mask <<= 1)
                if ((flags & (i == NumTypes - 1 ? HexSerialized : mask)) != 0)
                    {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(typeNames[i]);
                    }
            types = " [" + sb + "]";
            }


        // Mode bits are tested in the order switch, pair, prefix. A positional arg is shown
        // 1-based, so position 0 prints as Arg #1.
        if (this.isSwitch())
            return "Switch [" + tag + "]" + types;
        if (this.isPair())
            return "Arg pair [" + tag + " <arg>]" + types;
        if (this.isPrefix())
            return "Arg [" + tag + "<arg>]" + types;
        else
            return "Arg #" + (position + 1) + types;
        }


    // User-definable method to allow for customized user messages, and for i18n, etc.
    public String[] getMessage(int which, String arg)            { return null; }
    }
