package com.zentatec.utils;

import com.zentatec.args.Unicode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
    EXAMPLE:

    pl = new PropertyList()
    pl.readFrom(strInputStream);

    produces a PropertyList from:

    <ServerConfigurationWebPage>
        <Users>
            user1=pass1
            user2=pass2
        </Users>
    </ServerConfigurationWebPage>

    elements of a PropertyList are Property objects whose values are
    either simple strings (from name=value lines) or nested PropertyList
    objects (from <tag>...</tag> sections).
*/

public class PropertyList extends LinkedList {
    private static Logger logger = Logger.getLogger("com.zentatec.utils.Property");

    /**
     * Used for resource bundle lookup and inherited properties. Set by nested parsing and by
     * addPropertyList.
     */
    public PropertyList parent;  // may be null for root
    protected boolean literal;   // lines of literal lists are kept as-is, not parsed as name=value
    /**
     * "<literal:BatchCmd>" creates a literal list named BatchCmd, which is closed by
     * "</BatchCmd>".
     */
    protected static final String LiteralTagPrefix="literal:";

    // ------------------------------------------------------------------------

    // get/setResourceBundle are used to define a resource bundle for
    // the current PropertyList.  The PropertyList may use a resource
    // bundle in the following ways:
    //   - keys in values.  A value beginning with '@' (e.g.
    //     '@JankABC') is replaced with the contents of that key
    // if ascendTree=true on getResourceBundle, then it will use the
    // ResourceBundle from a parent when this list has none
    private ResourceBundle resourceBundle;
    public void setResourceBundle(ResourceBundle resourceBundle) {this.resourceBundle=resourceBundle;}
    public ResourceBundle getResourceBundle(boolean ascendTree) {
        if (resourceBundle!=null)
            return resourceBundle;
        else
            return (ascendTree && parent!=null) ? parent.getResourceBundle(ascendTree) : null;
    }

    public String getLocalizedString(String keyOrValue) {
        return getLocalizedString(keyOrValue,getResourceBundle(true));
    }

    /**
     * "@ Greeting " is looked up as "Greeting". Null, non-'@' values, a missing bundle, or a
     * failed lookup return the input unchanged, keeping the '@'.
     */
    private String getLocalizedString(String keyOrValue,ResourceBundle effectiveResourceBundle) {
        String trans;

        if (keyOrValue==null || !keyOrValue.startsWith("@"))
            // does not look like a resource key
            trans=keyOrValue;

        // look like a resource key, try to translate it
        else if (effectiveResourceBundle==null)
            // no resource bundle, don't translate
            trans=keyOrValue;
        else {
            try {
                trans=effectiveResourceBundle.getString(keyOrValue.substring(1).trim());
            }
            catch (Exception e) {
                logger.warning("NOTRANS: No value for resource key: "+keyOrValue);
                trans=keyOrValue;
            }
        }

        return trans;
    }

    // ------------------------------------------------------------------------

    public boolean isLiteral() {return literal;}
    public void setLiteral(boolean literal)
    {this.literal=literal;}

    // ------------------------------------------------------------------------

    public boolean readFrom(File f) {
        BufferedReader in=null;
        boolean success=false;

        try {
            in=new BufferedReader(new FileReader(f));
            success=readFrom(in,null);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Error reading properties from: '"+f+"'",e);
        }
        finally {
            try {in.close();} catch (Exception e2) {}
        }

        return success;
    }

    /**
     * Closing the BufferedReader also closes inStream.
     */
    public boolean readFrom(InputStream inStream) {
        BufferedReader in=null;
        boolean success=false;

        try {
            in=new BufferedReader(new InputStreamReader(inStream));
            success=readFrom(in,null);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Error reading properties from InputStream",e);
        }
        finally {
            try {in.close();} catch (Exception e2) {}
        }

        return success;
    }

    /**
     * The passed reader is closed as well.
     */
    public boolean readFrom(Reader reader) {
        BufferedReader in=null;
        boolean success=false;

        try {
            in=new BufferedReader(reader);
            success=readFrom(in,null);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Error reading properties from InputStream",e);
        }
        finally {
            try {in.close();} catch (Exception e) {}
        }

        return success;
    }

    public void writeTo(PrintStream out) {writeTo(out,"");}

    // ------------------------------------------------------------------------

    /*
        Creates a flat-map representation of this property list, with
        all parent attributes resolved.
    */
    public Properties getSimpleProperties() {
        ResourceBundle effectiveResourceBundle=getResourceBundle(true);

        Properties simpleProps=new Properties();
        getAncestralProperties(simpleProps);

        if (!literal) {
            ListIterator lit=listIterator();
            while (lit.hasNext()) {
                Property p=(Property)lit.next();

                String name=p.getName();
                Object o=p.getValue();
                if (o instanceof String)
                    simpleProps.setProperty(name,getLocalizedString((String)o,effectiveResourceBundle));
            }
        }

        return simpleProps;
    }

    /*
        Convenience method for the common pattern of going to a section
        of the tree that may appear multiple times and traversing it.
    */
    public Vector getNamedPropertyList(String name) {
        Vector v=new Vector();
        ListIterator lit=listIterator();
        while (lit.hasNext()) {
            Property p=(Property)lit.next();
            Object o=p.getValue();
            if (p.getName().equals(name) && o instanceof PropertyList)
                v.add(o);
        }
        return v;
    }

    /*
        Returns the first simple Property with the specified name,
        or null if there is none.
    */
    public Property getNamedSimpleProperty(String name) {
        ListIterator lit=listIterator();
        while (lit.hasNext()) {
            Property p=(Property)lit.next();
            Object o=p.getValue();
            if (p.getName().equals(name) && o instanceof String)
                return p;
        }
        return null;
    }

    /*
        Creates a Vector of all the lines found in this PropertyList.
        Will return non-trivial results only if called on a PropertyList which
        was read in from a literal: tag, e.g.

    <literal:BatchCmd>
    echo 'first'
    echo 'second'
    </BatchCmd>
    */
    public Vector getLiteralLinesVector() {
        // Literal lines are stored as Properties whose name is the line and whose value is "".
        Vector v=new Vector();
        if (literal) {
            ListIterator lit=listIterator();
            while (lit.hasNext()) {
                Object o=lit.next();
                Property p=(Property)o;
                if (p.getValue() instanceof String)
                    v.add(p.getName());
            }
        }
        return v;
    }

    public String[] getLiteralLines() {
        Vector v=getLiteralLinesVector();
        return (String[])v.toArray(new String[v.size()]);
    }

    // ------------------------------------------------------------------------

    private void getAncestralProperties(Properties props) {
        if (parent==null)
            return;

        parent.getAncestralProperties(props);

        if (parent.isLiteral())
            return;

        ResourceBundle effectiveResourceBundle=getResourceBundle(true);

        // we're not at root or below a literal element
        ListIterator lit=parent.listIterator();
        while (lit.hasNext()) {
            Property p=(Property)lit.next();

            String name=p.getName();
            Object o=p.getValue();
            // Identity check: only siblings that appear before this list in the parent are
            // inherited.
            if (o==this)
                break; // only properties defined before us are inherited
            else if (o instanceof String)
                props.setProperty(name,getLocalizedString((String)o,effectiveResourceBundle));
        }
    }

    /**
     * A null endTag reads to end of input, and a nested call stops at "/tag". Parsing stops at the
     * first error, and entries already added stay in the list.
     */
    protected boolean readFrom(BufferedReader in,String endTag) {
        boolean success=true;

        while (success) {
            try {
                String line=readLine(in);
                if (line==null) {
                    if (endTag!=null) {
                        logger.log(Level.SEVERE,"Missing end tag: "+endTag);
                        success=false;
                    }
                    break;
                }

                // if we're reading comments or blank lines make sure
                // to skip them, lest they be interpreted as key=value lines
                if (isComment(line))
                    continue;

                String tag=getTag(line);
                if (tag==null) {
                    // not a tag
                    if (literal) {
                        // Literal lines are kept untrimmed. Tag-shaped lines are still parsed as
                        // tags, so the end tag is recognised.
                        Property p=new Property(line,"");
                        add(p);
                    }
                    else {
                        if (!parseNameValue(line))
                            success=false;
                    }
                }
                else if (endTag!=null && tag.equals(endTag)) {
                    // end tag and it's ours; we're done reading
                    break;
                }
                else if (tag.startsWith("/")) {
                    // end tag and it's NOT ours; we're done reading, and it's a mistake
                    logger.log(Level.SEVERE,"Unexpected end tag: "+tag);
                    success=false;
                }
                else {
                    // start tag
                    boolean tagIsLiteral=false;
                    if (tag.startsWith(LiteralTagPrefix)) {
                        tag=tag.substring(LiteralTagPrefix.length());
                        tagIsLiteral=true;
                    }

                    // The child consumes the same reader up to its end tag, and the parent then
                    // continues after it. The child is added only if it parsed cleanly.
                    PropertyList pl=new PropertyList();
                    pl.parent=this;
                    pl.setLiteral(tagIsLiteral);
                    if (pl.readFrom(in,"/"+tag))
                        add(new Property(tag,pl));
                    else
                        success=false;
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Error reading",e);
                success=false;
                break;
            }
        }

        return success;
    }

    /**
     * A trailing backslash joins the next physical line with no separator, so "a=1\" followed by
     * "2" gives "a=12". Empty or '#'-starting pieces are dropped, even in literal lists. Returns
     * null only at end of input with nothing collected.
     */
    private String readLine(BufferedReader in) throws IOException {
        StringBuilder lineBuffer=new StringBuilder();
        boolean isContinued=true;

        while (isContinued) {
            String line=in.readLine();
            if (line==null) {
                // end of stream, return what we got (possibly empty)
                if (lineBuffer.length()==0)
                    return null;
                // A continuation cut off by end of input still returns what was joined.
                break;
            }
            // allow for line continuation
            if (line.endsWith("\\")) {
                line=line.substring(0,line.length()-1);
                isContinued=true;
            }
            else {
                // this is the final part of the line (possibly the only part)
                isContinued=false;
            }
            // if this is a totally blank line or a totally commented out line,
            // then don't include it
            if (line.length()==0 || line.startsWith("#"))
                continue;
            lineBuffer.append(line);
        }

        return lineBuffer.toString();
    }

    /**
     * Setting parent makes inheritance and bundle lookups work for lists built in code.
     */
    public void addPropertyList(PropertyList pl,String tag) {
        pl.parent=this;
        add(new Property(tag,pl));
    }

    /**
     * Only whitespace-only or indented '#' lines get here, because readLine already dropped the
     * unindented ones.
     */
    protected boolean isComment(String line) {
        if (literal)
            return false; // no comments inside literals

        line=line.trim();
        return (line.length()==0 || line.startsWith("#"));
    }

    /**
     * "  <Users> " gives "Users", and "</Users>" gives "/Users".
     */
    protected String getTag(String line) {
        line=line.trim();

        if (line.startsWith("<") && line.endsWith(">"))
            return line.substring(1,line.length()-1);
        else
            return null;
    }

    /**
     * Splits at the first '=', so "a = b=c" gives name "a" and value "b=c". A line without '='
     * becomes a name with an empty value. A line starting with '=' is rejected.
     */
    public boolean parseNameValue(String line) {
        String name="";
        String value="";

        line=line.trim(); // remove leading/trailing whitespace

        int sep=line.indexOf('=');
        if (sep<0)
            // no '=': the whole line is the name, with an empty value
            name=line;
        else {
            name=line.substring(0,sep).trim();

            if (name.length()==0) {
                logger.log(Level.SEVERE,"Invalid property line, has no name: "+line);
                return false;
            }
            value=line.substring(sep+1).trim();
            // Only the value is unescaped, never the name.
            value=Unicode.unescape(value);
        }

        Property p=new Property(name,value);
        add(p);
        return true;
    }

    /*
        Writes this list in the same tagged format that readFrom reads.
    */
    public void writeTo(PrintStream out,String indent) {
        ListIterator lit=listIterator();
        while (lit.hasNext()) {
            Property p=(Property)lit.next();

            String name=p.getName();
            Object o=p.getValue();
            if (o instanceof String) {
                if (literal)
                    out.println(name);
                else
                    out.println(indent+name+"="+o);
            }
            else {
                PropertyList pl=(PropertyList)o;
                out.println(indent+"<"+(pl.literal?LiteralTagPrefix:"")+name+">");
                pl.writeTo(out,indent+"  ");
                out.println(indent+"</"+name+">");
            }
        }
    }

    // pass-in a PropertyListInterpreter, which is a delegate that will
    // be called to interpret each nested PropertyList; a public
    // interpret<Name>(PropertyList) method on the interpreter is used
    // when present, otherwise interpret(name,pl); return true if tree
    // was processed without error; call like:
    /*
        pli=new PropertyListInterpreter() {
            public boolean interpret(String pname,PropertyList pl) {
                if (pname.equals("source")) {
                    System.out.println(pl.getSimpleProperties());
                    return true;
                }
                return false;
            }
        }

        pl.interpret(pli)
    */
    public boolean interpret(PropertyListInterpreter pli) {
        // first map the interpret method on the interpreter so we
        // can quickly call the correct one
        Hashtable methods=findInterpreterMethods(pli);

        boolean success=true;

        ListIterator lit=listIterator();
        while (lit.hasNext()) {
            Property p=(Property)lit.next();
            Object o=p.getValue();

            // only nested PropertyLists are interpreted
            if (!(o instanceof PropertyList))
                continue;

            try {
                // Tag "Users" maps to interpretUsers. Without such a method, the generic
                // interpret(name,pl) is called.
                Method m=(Method)methods.get("interpret"+p.getName());
                if (m!=null) {
                    Object[] parameters={o};
                    m.setAccessible(true);
                    Boolean result=(Boolean)m.invoke(pli,parameters);
                    if (!result.booleanValue())
                        success=false;
                }
                else {
                    if (!pli.interpret(p.getName(),(PropertyList)o))
                        success=false;
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Exception interpreting '"+p.getName()+"'",e);
                success=false;
            }

            // Stops at the first nested list that fails.
            if (!success)
                break;
        }

        return success;
    }

    /**
     * getDeclaredMethods adds the class's own non-public methods, and getMethods adds inherited
     * public ones. Only methods named interpret* with exactly one parameter of type PropertyList
     * are kept, which excludes interpret(String,PropertyList).
     */
    private Hashtable findInterpreterMethods(PropertyListInterpreter pli) {
        HashSet set=new HashSet(); // a method may be returned by both getDeclaredMethods and getMethods

        // find all our class's methods and store them in a HashSet
        // to uniquify them
        Class klass=pli.getClass();
        Method[] methods=klass.getDeclaredMethods();
        for (int i=0;i<methods.length;i++)
            set.add(methods[i]);
        methods=klass.getMethods();
        for (int i=0;i<methods.length;i++)
            set.add(methods[i]);

        // keep the ones named interpret* that take a single PropertyList, keyed by name
        Hashtable table=new Hashtable();

        for (Iterator it=set.iterator();it.hasNext();) {
            Method m=(Method)it.next();

            if (!m.getName().startsWith("interpret"))
                continue;

            Class[] parameterClasses=m.getParameterTypes();
            if (parameterClasses.length!=1 || !parameterClasses[0].equals(PropertyList.class))
                continue;

            table.put(m.getName(),m);
        }

        return table;
    }
}
