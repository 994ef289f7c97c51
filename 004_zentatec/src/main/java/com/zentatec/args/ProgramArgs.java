package com.zentatec.args;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Parses argument lists against an ordered array of ArgDesc into switches, tagged values and
 * positional values. Problems are reported through printMessage and leave parsedOK false.
 */
public class ProgramArgs implements Cloneable
    {
    private static Logger logger = Logger.getLogger("com.zentatec.args.ProgramArgs");


    /**
     * Order matters here. Lookup takes the first matching desc, and the positional limit counts
     * descs in this order.
     */
    private ArgDesc[] argDescs = new ArgDesc[0];


    private boolean parsedOK = false;


    /**
     * Maps tag to value: a String for one occurrence, a Vector of Strings once the tag repeats.
     */
    private Hashtable taggedArgs = new Hashtable();
    private Vector positionalArgs = new Vector();
    /**
     * Desc tags of the switches seen, each held at most once.
     */
    private Vector switches = new Vector();


    /**
     * Message codes passed to printMessage and on to ArgDesc.getMessage.
     */
    public static final int Usage              = 0;

    public static final int ArgMissing         = 1;
    public static final int ArgTypeWrong       = 2;

    public static final int UnknownSwitch      = 3;
    public static final int TaggedPairMissingValue = 4;

    public static final int TooManyPositionalArgs = 5;


    /**
     * getSubclassArgDescs runs during construction, before a subclass's own field initializers. An
     * override must not rely on its instance fields.
     */
    public ProgramArgs()
        {
        addArgDescs(getSubclassArgDescs());
        }


    /** Constructor.  Calls parse on given String Array args. */
    public ProgramArgs(String[] args)
        {
        addArgDescs(getSubclassArgDescs());
        parse(args);
        }


    /** Constructor.  Calls parse on given Vector args. */
    public ProgramArgs(Vector args)
        {
        addArgDescs(getSubclassArgDescs());
        parse(args);
        }


    /** Constructor.  Calls parse on given String Array args, following given argDescs. */
    public ProgramArgs(String[] args, ArgDesc[] a)
        {
        // The given descs are used instead of getSubclassArgDescs.
        addArgDescs(a);
        parse(args);
        }


    /** Constructor.  Calls parse on given Vector args, following given argDescs. */
    public ProgramArgs(Vector args, ArgDesc[] a)
        {
        addArgDescs(a);
        parse(args);
        }


    /** Constructor.  Breaks String command into args, passes to parse. */
    public ProgramArgs(String command)
        {
        addArgDescs(getSubclassArgDescs());
        parse(command);
        }


    /** Constructor.  Breaks String command into args, passes to parse, follwing given argDescs. */
    public ProgramArgs(String command, ArgDesc[] a)
        {
        addArgDescs(a);
        parse(command);
        }


    /**
     * Shallow copy. The clone shares the descs array and the result collections until parse on
     * either side replaces them. Until then, addArgs, insert and remove on one object are seen by
     * the other.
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


    /**
     * Appends after the existing descs into a new array, so an array returned earlier by
     * getArgDescs is unchanged. Null adds nothing.
     */
    public final void addArgDescs(ArgDesc[] descs)
        {
        if (descs == null)
            return;

        Vector temp = new Vector();
        for (int i = 0; i < argDescs.length; ++i)
            temp.add(argDescs[i]);
        for (int i = 0; i < descs.length; ++i)
            temp.add(descs[i]);

        argDescs = (ArgDesc[])temp.toArray(new ArgDesc[temp.size()]);
        }


    protected ArgDesc[] getSubclassArgDescs()                                       { return null; }


    /** Returns current working argument descriptions. */
    public ArgDesc[] getArgDescs()                                                  { return argDescs; }


    /** Setup the object for a parse of some argument list. */
    private void reset()
        {
        // Fresh collections rather than clearing, so a clone taken earlier keeps its results.
        parsedOK = false;

        taggedArgs = new Hashtable();

        positionalArgs = new Vector();                                          // Default capacity.
        switches = new Vector();
        }


    /** Whether or not arguments handled correctly during object creation/parsing.
        @return Did the object parse the arguments successfully? */
    public final boolean parsedOK()                                                 { return parsedOK; }


    /** Parse & import a command line. */
    public final void parse(String command)
        {
        parse(parseCommandLine(command));
        }


    /** Parse & import a String Array of arguments. */
    public final void parse(String[] args)
        {
        // Only parse clears earlier results; addArgs accumulates onto them.
        reset();
        addArgs(args);
        }


    /** Parse & import a Vector of arguments. */
    public final void parse(Vector v)
        {
        parse((String[])v.toArray(new String[v.size()]));
        }


    /** Parse & add a command line. */
    public final void addArgs(String command)
        {
        addArgs(parseCommandLine(command));
        }


    /** Parse & add a String Array of args. */
    public final void addArgs(String[] args)
        {
        // Cleared first so every early return below leaves it false. Values stored before the
        // failing arg are kept.
        parsedOK = false;

        // Computed once per call. Positional args stored by earlier calls count against it.
        int numPositionalArgsAllowed = getNumPosArgsAllowed();

        ArgDesc argDesc;
        for (int i = 0; i < args.length; ++i)
            {
            // Lookup of a positional desc depends on how many positional args are stored so far.
            argDesc = lookupArgDesc(args[i]);

            if (argDesc == null)
                {
                // No description for given arg.
                if (argDescs.length > 0 && args[i].startsWith("-"))
                    {
                    // Looks like an attempt at a switch, but it didn't match a description.  Complain.
                    printMessage(UnknownSwitch, null, args[i]);
                    return;
                    }

                // Looks like a positional arg, put it in its place as positional.
                if (positionalArgs.size() >= numPositionalArgsAllowed)
                    {
                    printMessage(TooManyPositionalArgs, null, args[i]);
                    return;
                    }

                positionalArgs.add(args[i]);
                continue;
                }


            // If we get here, we have a desc.  Handle arg/switch.

            // Handle tagged vs positional.
            String tag = argDesc.getTag();
            String argString = args[i];
            // A pair consumes the next arg as its value, and i is advanced so that value is never
            // looked up as an arg itself. A pair tag as the final arg fails.
            if (argDesc.isPair())
                {
                // Has a value for the arg following the tag.
                if (i == args.length - 1)
                    {
                    // No value following arg.  Complain.
                    printMessage(TaggedPairMissingValue, argDesc, null);
                    return;
                    }

                // Next arg is the tag's value.
                argString = args[++i];
                }
            else if (argDesc.isPrefix())
                // Has arg joined with the tag.
                argString = args[i].substring(argDesc.getTag().length());


            // The value checked is the arg after a pair tag, or the rest after a prefix tag, or
            // else the arg itself. Tag "-D" with "-Dx" gives "x", and "-D" alone gives an empty
            // string. Switches always pass, as their type bits were cleared.
            if (!argTypeOK(argDesc, argString))
                {
                // Arg string (whether tagged or not) doesn't satisfy criteria.
                printMessage(ArgTypeWrong, argDesc, argString);
                return;
                }


            // Add switch, positional arg, or tagged argString.

            if (argDesc.isPositionalArg())
                {
                // Same limit as for unmatched args; argString equals args[i] here.
                if (positionalArgs.size() >= numPositionalArgsAllowed)
                    {
                    printMessage(TooManyPositionalArgs, null, args[i]);
                    return;
                    }

                // Add arg.
                positionalArgs.add(argString);
                }
            else if (argDesc.isSwitch())
                // Add switch.
                {
                // Stored under the desc tag, so "-V" matched case-insensitively to tag "-v" is
                // kept as "-v". Repeats add nothing.
                if (! switches.contains(tag))
                    switches.add(tag);
                }
            else
                // Non-switch tagged arg - add as argString.
                {
                // A second value turns the String into a Vector. Later values append, keeping
                // command-line order.
                Object value = taggedArgs.get(tag);
                if (value == null)
                    {
                    // Create/store new tagged arg
                    taggedArgs.put(tag, argString);
                    }
                else if (value instanceof String)
                    {
                    // Create String/Vector, add new value to the end
                    Vector v = new Vector();
                    v.add(value);
                    v.add(argString);
                    taggedArgs.put(tag, v);
                    }
                else
                    {
                    // Vector - append to the end
                    Vector v = (Vector)value;
                    v.add(argString);
                    }
                }
            }

        // Checked only once all args are in; every absent required arg gets its own message.
        parsedOK = allRequiredArgsPresent();
        }


    /**
     * Reports each required desc not satisfied: a positional slot with no value, an unseen switch,
     * or a tag with no stored value.
     */
    private boolean allRequiredArgsPresent()
        {
        boolean allRequiredArgsPresent = true;
        for (int i = 0; i < argDescs.length; ++i)
            {
            ArgDesc desc = argDescs[i];
            if (desc.isRequired())
                {
                // See if present or not.
                boolean isPresent = true;
                if (desc.isPositionalArg())
                    {
                    if (getArg(desc.getPosition()) == null)
                        isPresent = false;
                    }
                else if (desc.isSwitch())
                    {
                    if (! switches.contains(desc.getTag()))
                        isPresent = false;
                    }
                else
                    {
                    if (getArg(desc.getTag()) == null)
                        isPresent = false;
                    }


                if (!isPresent)
                    {
                    printMessage(ArgMissing, desc, null);
                    allRequiredArgsPresent = false;
                    }
                }
            }

        return allRequiredArgsPresent;
        }


    /** Remove arg at given position. */
    public void removeArg(int position)
        {
        // Out-of-range positions are ignored; later positions shift down by one.
        if (position < 0 || position >= positionalArgs.size())
            return;

        positionalArgs.removeElementAt(position);
        }


    /** Remove switch. */
    public void removeSwitch(String tag)
        {
        switches.remove(tag);
        }


    /** Remove tagged arg. */
    public void removeArg(String tag)
        {
        taggedArgs.remove(tag);
        }


    /** Insert an additional positional arg. */
    public void insertArg(int position, String argString)
        {
        // Positions past the end append and negative ones insert at the front, so no position
        // throws.
        if (position > positionalArgs.size())
            {
            positionalArgs.add(argString);
            return;
            }

        if (position < 0)
            {
            positionalArgs.add(0, argString);
            return;
            }

        positionalArgs.add(position, argString);
        }


    /** Insert an additional switch. */
    public void insertSwitch(int position, String sw)
        {
        // Clamped like insertArg. There is no duplicate check here, unlike switches added while
        // parsing.
        if (position > switches.size())
            {
            switches.add(sw);
            return;
            }

        if (position < 0)
            {
            switches.add(0, sw);
            return;
            }

        switches.add(position, sw);
        }


    /**
     * Counts positional descs in array order, up to and including the first desc flagged LastArg.
     * For example, [pos 0, tag, pos 1 LastArg] allows 2. Without LastArg the count is unlimited.
     */
    private int getNumPosArgsAllowed()
        {
        // Count positional arg descs up to the LastArg arg desc.
        int numPositionalArgsAllowed = 0;
        for (int i = 0; i < argDescs.length; ++i)
            {
            ArgDesc desc = argDescs[i];
            if (desc.isPositionalArg())
                ++numPositionalArgsAllowed;

            if (desc.isLastArg())
                return numPositionalArgsAllowed;
            }

        // No last arg spec, allow infinity # of args.
        return Integer.MAX_VALUE;
        }


    /**
     * Tagged descs are tried first, in array order, and the first match wins. A non-prefix tag
     * must equal the whole string. A prefix tag need only match the leading characters, so "-Dx"
     * matches tag "-D". Comparison ignores case unless CaseSensitive is set.
     */
    private ArgDesc lookupArgDesc(String argString)
        {
        // Look for tagged args first.
        for (int i = 0; i < argDescs.length; ++i)
            {
            ArgDesc desc = argDescs[i];
            if (desc.isTaggedArg())
                {
                String tag = desc.getTag();
                if (argString.length() < tag.length())
                    // String too short to contain tag.
                    continue;

                String compare = argString;
                if (desc.isPrefix())
                    // This helps us with when we're detecting the value for a prefix~ arg that had its whole value
                    // touching its tag, rather than the value as the following arg.
                    compare = argString.substring(0, tag.length());

                if (desc.isCaseSensitive())
                    {
                    if (tag.equals(compare))
                        return desc;
                    }
                else if (tag.equalsIgnoreCase(compare))
                    return desc;
                }
            }


        // Now check if this corresponds to a positional arg.
        int pos = positionalArgs.size();
        // A positional desc applies to the arg that would fill the next free slot, i.e. its
        // position equals the current count.
        for (int i = 0; i < argDescs.length; ++i)
            {
            ArgDesc desc = argDescs[i];
            if (desc.isPositionalArg() && desc.getPosition() == pos)
                return desc;
            }

        // With no descs at all, any dash arg except a lone "-" becomes a switch whose tag is the
        // arg itself. A new desc is made on each call.
        if (argDescs.length == 0 && argString.startsWith("-") && !argString.equals("-"))
            // Allow for fully standard switches (they're so common).
            return new ArgDesc(argString);

        return null;
        }


    /**
     * Passes if the string parses as any one allowed type, tried in flag order. Boolean accepts
     * only true or false in any case; Char needs exactly one character.
     */
    private boolean argTypeOK(ArgDesc argDesc, String argString)
        {
        int f = argDesc.getFlags();

        // Don't need to attempt to parse arg value if there are no allowed value types given.
        if ((f & ArgDesc.AllTypes) == 0)
            return true;

        if ((f & ArgDesc.Boolean) != 0 && (argString.equalsIgnoreCase("true") || argString.equalsIgnoreCase("false")))
            return true;

        if ((f & ArgDesc.Byte) != 0)
            try
                {
                Byte.parseByte(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }

        if ((f & ArgDesc.Char) != 0 && argString.length() == 1)
            return true;

        if ((f & ArgDesc.Double) != 0)
            try
                {
                Double.parseDouble(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }

        if ((f & ArgDesc.Float) != 0)
            try
                {
                Float.parseFloat(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }

        if ((f & ArgDesc.Int) != 0)
            try
                {
                Integer.parseInt(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }


        if ((f & ArgDesc.Long) != 0)
            try
                {
                Long.parseLong(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }


        if ((f & ArgDesc.Short) != 0)
            try
                {
                Short.parseShort(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { }


        if ((f & ArgDesc.HexSerialized) != 0)
            try
                {
                Hexifier.hexStringToByteArray(argString);
                return true;
                }
            // Ignoring message
            catch (NumberFormatException e) { return false; }

        // if none of the above, return false.
        return false;
        }


    /** Splits a command line into args, honouring single and double quotes. */
    public static String[] parseCommandLine(String line)
        {
        // Every char up to space is whitespace. Quoted text becomes one arg without its quotes,
        // and backslash escapes inside quotes are decoded, which argEscape relies on. A quote ends
        // an unquoted word, so x="a b" yields x= and a b. Chars 0x80 to 0x9f are neither word nor
        // whitespace: they split words and are dropped.
        StreamTokenizer st = new StreamTokenizer(new StringReader(line));
        st.resetSyntax();
        st.wordChars('!', '\u007f');
        st.wordChars('\u00a0', '\u00ff');
        st.ordinaryChars(0, ' ');
        st.whitespaceChars(0, ' ');
        // Must follow wordChars, which had made both quote characters part of words.
        st.ordinaryChars('\"', '\"');
        st.quoteChar('\"');
        st.ordinaryChars('\'', '\'');
        st.quoteChar('\'');
        Vector v = new Vector();
        try
            {
            int tokenFound;
            // Only words and quoted strings are kept; any other token is skipped.
            while ((tokenFound = st.nextToken()) != StreamTokenizer.TT_EOF)
                if (tokenFound == StreamTokenizer.TT_WORD
                    || tokenFound == '\"' || tokenFound == '\'')
                    v.add(st.sval);
            }
        catch (IOException e) { }
        return (String[])v.toArray(new String[v.size()]);
        }


    public void println(String s) { System.out.println(s); }


    /**
     * Counts each desc once as a switch, as tagged (pair or prefix), or else as positional.
     * Positional descs are only counted, not listed.
     */
    public void usage()
        {
        int numSwitches = 0;
        int numTags = 0;
        int numPositional = 0;


        println("Usage:");
        for (int i = 0; i < argDescs.length; ++i)
            {
            ArgDesc desc = argDescs[i];

            if (desc.isSwitch())
                ++numSwitches;
            else if (desc.isPair() || desc.isPrefix())
                ++numTags;
            else
                ++numPositional;
            }


        if (numSwitches > 0)
            {
            println("Switches:");

            // Print in ArgDesc order
            for (int i = 0; i < argDescs.length; ++i)
                {
                ArgDesc desc = argDescs[i];
                if (desc.isSwitch())
                    printMessage(Usage, desc, "");
                }
            }


        if (numTags > 0)
            {
            println("Tagged args:");

            // Print in ArgDesc order
            for (int i = 0; i < argDescs.length; ++i)
                {
                ArgDesc desc = argDescs[i];
                if (desc.isPair() || desc.isPrefix())
                    printMessage(Usage, desc, "");
                }
            }


        if (numPositional > 0)
            println("Plus " + numPositional + " positional args.");
        }


    /**
     * A non-null array from the desc's getMessage replaces the default text. Usage needs a
     * non-null desc.
     */
    public void printMessage(int msgType, ArgDesc desc, String s)
        {
        String[] s2 = (desc == null ? null : desc.getMessage(msgType, s));

        if (s2 != null)
            {
            for (int j = 0; j < s2.length; ++j)
                println(s2[j]);
            return;
            }


        switch (msgType)
            {
            case Usage:
                // For default usage, come up with the default.
                if (desc.isTaggedArg())
                    println("  " + desc);
                break;

            case ArgMissing:
                // For ArgMissing, have a simple default.
                println("" + desc + " missing.");
                break;

            case ArgTypeWrong:
                println("" + desc + " '" + s + "'" + " type wrong.");
                break;

            case UnknownSwitch:
                println("'" + s + "'" + " unknown switch.");
                break;

            case TaggedPairMissingValue:
                println("" + desc + " missing value <arg>.");
                break;

            case TooManyPositionalArgs:
                println("Too many args, starting from '" + s + "'");
                break;
            }
        }


    /** Returns number of positional arguments (tagged args and switches don't count). */
    public final int getArgCount()                                                  { return positionalArgs.size(); }


    /** Retrieves positional arg at given position. */
    public final String getArg(int position)
        {
        if (position < 0 || position >= positionalArgs.size())
            return null;

        return (String)positionalArgs.elementAt(position);
        }


    /** Retrieves positional arg at given position, or default if does not exist. */
    public final String getArg(int position, String defaultValue)
        {
        String s = getArg(position);
        return s == null ? defaultValue : s;
        }


    /**
     * Returns a copy, so changes do not reach the stored args.
     */
    public final Vector getPositionalArgs()
        {
        Vector v = new Vector();
        v.addAll(positionalArgs);
        return v;
        }


    public final String[] getPositionalArgsArray()
        {
        return (String[])positionalArgs.toArray(new String[positionalArgs.size()]);
        }



    /** @return boolean position arg, or defaultValue if missing. */
    public final boolean getArg(int position, boolean defaultValue)                 { return convertArg(getArg(position), defaultValue); }

    /** @return byte position arg, or defaultValue if missing or invalid. */
    public final byte getArg(int position, byte defaultValue)                       { return convertArg(getArg(position), defaultValue); }

    /** @return char position arg, or defaultValue if missing or empty. */
    public final char getArg(int position, char defaultValue)                       { return convertArg(getArg(position), defaultValue); }

    /** @return double position arg, or defaultValue if missing or invalid. */
    public final double getArg(int position, double defaultValue)                   { return convertArg(getArg(position), defaultValue); }

    /** @return float position arg, or defaultValue if missing or invalid. */
    public final float getArg(int position, float defaultValue)                     { return convertArg(getArg(position), defaultValue); }

    /** @return int position arg, or defaultValue if missing or invalid. */
    public final int getArg(int position, int defaultValue)                         { return convertArg(getArg(position), defaultValue); }

    /** @return long position arg, or defaultValue if missing or invalid. */
    public final long getArg(int position, long defaultValue)                       { return convertArg(getArg(position), defaultValue); }

    /** @return short position arg, or defaultValue if missing or invalid. */
    public final short getArg(int position, short defaultValue)                     { return convertArg(getArg(position), defaultValue); }

    /** @return Object position arg, or defaultValue if missing or invalid. */
    public final Object getArg(int position, Object defaultValue) throws ClassNotFoundException
                                                                                    { return convertArg(getArg(position), defaultValue); }


    /** @return How many switches there are. */
    public final int getSwitchCount()                                               { return switches.size(); }


    /** @return Whether or not the given switch was set. */
    public final boolean getSwitch(String name)
        {
        // The name goes through lookupArgDesc, so any spelling that matches the tag under the
        // desc's case rules finds the switch.
        ArgDesc desc = lookupArgDesc(name);
        if (desc == null)
            return false;

        return switches.contains(desc.getTag());
        }


    /** Tagged argument (last value if repeated); return null when missing. */
    public final String getArg(String name)
        {
        // Looked up through the desc, as in getSwitch, so a prefix name only needs to start with
        // the tag. A repeated tag yields its last value.
        ArgDesc desc = lookupArgDesc(name);
        if (desc == null)
            return null;

        Object value = taggedArgs.get(desc.getTag());
        if (value == null)
            // Tagged arg not found.
            return null;


        if (value instanceof String)
            return (String)value;

        Vector v = (Vector)value;
        if (v.size() == 0)
            return null;

        return (String)v.lastElement();
        }


    public final String getArg(String tag, String defaultValue)
        {
        String s = getArg(tag);
        return s == null ? defaultValue : s;
        }


    /**
     * For a repeated tag this is the stored Vector itself, so changes to it alter the parsed
     * values. Otherwise a new Vector is returned.
     */
    public final Vector getArgVector(String tag)
        {
        ArgDesc desc = lookupArgDesc(tag);
        if (desc == null)
            return new Vector();

        Object value = taggedArgs.get(desc.getTag());
        if (value == null)
            return new Vector();

        if (value instanceof String)
            {
            Vector v = new Vector();
            v.add(value);
            return v;
            }

        return (Vector)value;
        }


    /** @return boolean tagged arg, or defaultValue if missing. */
    public final boolean getArg(String tag, boolean defaultValue)                   { return convertArg(getArg(tag), defaultValue); }

    /** @return byte tagged arg, or defaultValue if missing or invalid. */
    public final byte getArg(String tag, byte defaultValue)                         { return convertArg(getArg(tag), defaultValue); }

    /** @return char tagged arg, or defaultValue if missing or empty. */
    public final char getArg(String tag, char defaultValue)                         { return convertArg(getArg(tag), defaultValue); }

    /** @return double tagged arg, or defaultValue if missing or invalid. */
    public final double getArg(String tag, double defaultValue)                     { return convertArg(getArg(tag), defaultValue); }

    /** @return float tagged arg, or defaultValue if missing or invalid. */
    public final float getArg(String tag, float defaultValue)                       { return convertArg(getArg(tag), defaultValue); }

    /** @return int tagged arg, or defaultValue if missing or invalid. */
    public final int getArg(String tag, int defaultValue)                           { return convertArg(getArg(tag), defaultValue); }

    /** @return long tagged arg, or defaultValue if missing or invalid. */
    public final long getArg(String tag, long defaultValue)                         { return convertArg(getArg(tag), defaultValue); }

    /** @return short tagged arg, or defaultValue if missing or invalid. */
    public final short getArg(String tag, short defaultValue)                       { return convertArg(getArg(tag), defaultValue); }

    /** @return Object tagged arg, or defaultValue if missing or invalid. */
    public final Object getArg(String tag, Object defaultValue) throws ClassNotFoundException
                                                                                    { return convertArg(getArg(tag), defaultValue); }


    /**
     * Any value other than true, in any case, gives false. The default applies only when the arg
     * is absent.
     */
    private boolean convertArg(String arg, boolean defaultValue)
        {
        if (arg == null)
            return defaultValue;

        return "true".equalsIgnoreCase(arg);
        }


    private byte convertArg(String arg, byte defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Byte.parseByte(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    /**
     * Only the first character is used; an empty string gives the default.
     */
    private char convertArg(String arg, char defaultValue)
        {
        if (arg != null && arg.length() != 0)
            return arg.charAt(0);

        return defaultValue;
        }


    private double convertArg(String arg, double defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Double.parseDouble(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    private float convertArg(String arg, float defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Float.parseFloat(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    private int convertArg(String arg, int defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Integer.parseInt(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    private long convertArg(String arg, long defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Long.parseLong(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    private short convertArg(String arg, short defaultValue)
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Short.parseShort(arg);
            }
        catch (NumberFormatException e)
            {
            return defaultValue;
            }
        }


    /**
     * An IOException from dehexify gives the default; ClassNotFoundException reaches the caller.
     */
    private Object convertArg(String arg, Object defaultValue) throws ClassNotFoundException
        {
        if (arg == null)
            return defaultValue;

        try
            {
            return Hexifier.dehexify(arg);
            }
        catch (IOException e)
            {
            return defaultValue;
            }
        }


    /**
     * Rebuilds an arg list: switches, then tagged args, then positional args. Tagged order follows
     * Hashtable enumeration, not input order, and each stored tag must still match a desc.
     */
    public String[] getArgsArray()
        {
        Vector v = new Vector();

        // Make sure we use the tag/rather than how it was used in the first place.
        for (int i = 0; i < switches.size(); ++i)
            {
            String s = (String)switches.elementAt(i);
            ArgDesc desc = lookupArgDesc(s);
            if (desc != null)
                s = desc.getTag();
            v.add(s);
            }


        for (Enumeration e = taggedArgs.keys(); e.hasMoreElements();)
            {
            String s = (String)e.nextElement();
            ArgDesc desc = lookupArgDesc(s);


            Object value = taggedArgs.get(s);
            if (value instanceof String)
                {
                // A pair emits tag and value as two args; a prefix joins them into one.
                if (desc.isPair())
                    {
                    v.add(s);
                    v.add(value);
                    }
                else if (desc.isPrefix())
                    v.add(s + value);
                }
            else
                {
                // Vector contents.
                Vector v2 = (Vector)value;

                for (Enumeration e2 = v2.elements(); e2.hasMoreElements();)
                    {
                    value = e2.nextElement();

                    if (desc.isPair())
                        {
                        v.add(s);
                        v.add(value);
                        }
                    else if (desc.isPrefix())
                        v.add(s + value);
                    }
                }
            }

        for (Enumeration e = positionalArgs.elements(); e.hasMoreElements();)
            v.add(e.nextElement());


        return (String[])v.toArray(new String[v.size()]);
        }


    /** Returns the args as a command line string. */
    public String toString()
        {
        return getArgsString();
        }

        public String getArgsString()
        {
        StringBuilder sb = new StringBuilder();
        String[] s = getArgsArray();

        for (int i = 0; i < s.length; ++i)
            {
            if (i > 0)
                sb.append(' ');

            // Joined with single spaces. Each arg is escaped so parseCommandLine splits it back
            // the same way.
            sb.append(argEscape(s[i]));
            }

        return sb.toString();
        }

        /**
         * An empty arg, or one containing a space or quote, is wrapped in double quotes, with
         * backslashes doubled and double quotes becoming \" inside. So a b becomes "a b", and a"b
         * becomes "a\"b".
         */
        private String argEscape(String s)
            {
            if (s.length() == 0 || s.matches(".*[ '\"].*"))
                s = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; // Escape out quotes.
            return s;
            }

    public void dump()
        {
        System.out.println("*** taggedArgs    : " + taggedArgs);
        System.out.println("*** positionalArgs: " + positionalArgs);
        System.out.println("*** switches      : " + switches);
        System.out.println("*** argDescs      : " + argDescs);
        }

    }
