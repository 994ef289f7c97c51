package com.zentatec.utils;

import com.zentatec.args.ProgramArgs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A reflective command interpreter. "cmd a b c" calls a method
 *   Object JavaCLI_cmd(String[] argStrings, int[] argInts, boolean[] argBooleans, int[] argTypes)
 * of this class or a subclass, of any access; argStrings[0] is the command, and argInts[i] and
 * argBooleans[i] are argStrings[i] read as an int (0 if it is none) and a boolean. Called with
 * empty arrays a command prints only its usage ("help" lists them all).
 *
 * A line that names no command, "object method args...", calls a public method of a referable
 * object (given by name or "#number") or a static method of a class (short names are looked up
 * in getPackageLists). Arguments that name a referable object stand for that object, or for its
 * text where the parameter wants a string or a number.
 *
 * A non-null result becomes a referable object. It is printed on out, through a method
 * dump(<its type>, PrintStream) of this class where there is one.
 */
public class JavaCLI
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.JavaCLI");

  //

  protected PrintStream out = System.out;

  /** An object's number is its index; number 0 is never an object. */
  protected Vector objectList = new Vector();

  private Hashtable objectNumbers = new Hashtable(); // name -> Integer

  private static final int ArgString  = 0;
  private static final int ArgInt     = 1;
  private static final int ArgBoolean = 2;

  private static final Class[] CommandParameters = { String[].class, int[].class, boolean[].class, int[].class };

  private final String[] JavaPackages = { "java.lang", "java.util", "java.io" };

  public JavaCLI()
  {
    objectList.add(null);
  }

  //

  public int addReferableObject(Object o)
  {
    objectList.add(o);
    return objectList.size() - 1;
  }

  /** A later object of the same name hides the earlier one. */
  public int addReferableObject(Object o, String name)
  {
    int number = addReferableObject(o);
    objectNumbers.put(name, new Integer(number));
    return number;
  }

  public void addAllReferable(Hashtable h)
  {
    for (Enumeration e = h.keys(); e.hasMoreElements(); )
    {
      Object name = e.nextElement();
      addReferableObject(h.get(name), name.toString());
    }
  }

  public Object getObjectByNumber(int number)
  {
    if (number <= 0 || number >= objectList.size())
      return null;
    return objectList.elementAt(number);
  }

  public Object getObjectByName(String name)
  {
    Integer number = (name == null) ? null : (Integer)objectNumbers.get(name);
    return (number == null) ? null : getObjectByNumber(number.intValue());
  }

  /** Adds arrays of package names, tried in turn for a short class name. */
  protected void getPackageLists(Vector packageLists)
  {
    packageLists.add(JavaPackages);
  }

  /** The class names (without package) of a vector's elements, the first maxElements of them. */
  protected String typesOf(Vector v, int maxElements)
  {
    if (v == null)
      return "<null>";
    Vector types = new Vector();
    for (int i = 0; i < v.size(); i++)
      types.add(v.elementAt(i) == null ? null : v.elementAt(i).getClass().getSimpleName());
    return Convert.vectorToString(types, maxElements);
  }

  //

  /**
   * @return true if the line named a command, or a method that could be called, and it ran
   *   without an exception
   */
  public boolean handleCommand(String line)
  {
    String[] argStrings = ProgramArgs.parseCommandLine(line);
    if (argStrings.length == 0)
      return false;

    try
    {
      Method m = findCommand(argStrings[0]);
      if (m != null)
      {
        int[] argInts = new int[argStrings.length];
        boolean[] argBooleans = new boolean[argStrings.length];
        int[] argTypes = new int[argStrings.length];
        for (int i = 0; i < argStrings.length; i++)
        {
          argBooleans[i] = Boolean.valueOf(argStrings[i]).booleanValue();
          argTypes[i] = ("true".equalsIgnoreCase(argStrings[i]) || "false".equalsIgnoreCase(argStrings[i])) ? ArgBoolean : ArgString;
          try
          {
            argInts[i] = Integer.parseInt(argStrings[i]);
            argTypes[i] = ArgInt;
          }
          catch (NumberFormatException e)
          {
          }
        }
        printResult(m.invoke(this, new Object[] { argStrings, argInts, argBooleans, argTypes }));
        return true;
      }
      return callMethod(argStrings);
    }
    catch (InvocationTargetException e)
    {
      out.println(argStrings[0] + ": " + e.getCause());
    }
    catch (Exception e)
    {
      out.println(argStrings[0] + ": " + e);
    }
    return false;
  }

  /** Stops at the first line that fails. */
  public boolean handleCommands(String[] lines)
  {
    for (int i = 0; i < lines.length; i++)
    {
      if (!handleCommand(lines[i]))
      {
        logger.severe("JavaCLI: command failed: " + lines[i]);
        return false;
      }
    }
    return true;
  }

  /** Reads commands from stdin until its end or "quit". */
  public void processCommands()
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try
    {
      while (true)
      {
        out.print("> ");
        out.flush();
        String line = in.readLine();
        if (line == null || line.trim().equals("quit"))
          break;
        if (line.trim().length() > 0 && !handleCommand(line))
          out.println("Failed or unknown: " + line.trim() + " (try 'help')");
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "JavaCLI: processCommands", e);
    }
  }

  //

  private Object JavaCLI_help(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
    throws Exception
  {
    if (argStrings.length < 1) {
      out.println("  help                 List the commands.");
      return null;
    }

    out.println("  <object> <method> [<arg>...]   Call a method of an object (name or #number) or a static method of a class.");
    TreeMap commands = new TreeMap();
    for (Class c = getClass(); c != null; c = c.getSuperclass())
    {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
      {
        String name = methods[i].getName();
        Method m = name.startsWith("JavaCLI_") ? findCommand(name.substring(8)) : null;
        if (m != null && !commands.containsKey(name))
          commands.put(name, m);
      }
    }
    Object[] empty = { new String[0], new int[0], new boolean[0], new int[0] };
    for (Iterator it = commands.values().iterator(); it.hasNext(); )
      ((Method)it.next()).invoke(this, empty);
    return null;
  }

  private Method findCommand(String command)
  {
    for (Class c = getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Method m = c.getDeclaredMethod("JavaCLI_" + command, CommandParameters);
        m.setAccessible(true);
        return m;
      }
      catch (NoSuchMethodException e)
      {
      }
    }
    return null;
  }

  private void printResult(Object result)
    throws Exception
  {
    if (result == null)
      return;

    out.println("Result is object #" + addReferableObject(result) + ": " + result);

    Method[] methods = getClass().getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Class[] types = methods[i].getParameterTypes();
      if (methods[i].getName().equals("dump") && types.length == 2 && types[1] == PrintStream.class
          && types[0].isInstance(result))
      {
        methods[i].setAccessible(true);
        methods[i].invoke(this, new Object[] { result, out });
        return;
      }
    }
  }

  /** "object method args...": false if no such object, class or method fits. */
  private boolean callMethod(String[] argStrings)
    throws Exception
  {
    if (argStrings.length < 2)
      return false;

    Object target = lookUp(argStrings[0]);
    Class c = (target != null) ? target.getClass() : findClass(argStrings[0]);
    if (c == null)
      return false;

    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Method m = methods[i];
      Class[] types = m.getParameterTypes();
      if (!m.getName().equals(argStrings[1]) || types.length != argStrings.length - 2
          || (target == null && !Modifier.isStatic(m.getModifiers())))
        continue;

      Object[] args = new Object[types.length];
      try
      {
        for (int j = 0; j < types.length; j++)
          args[j] = convert(argStrings[j + 2], types[j]);
      }
      catch (IllegalArgumentException e) // also a NumberFormatException
      {
        continue;
      }
      try
      {
        m.setAccessible(true);
      }
      catch (RuntimeException e)
      {
        // public method of a public class: callable as it is
      }
      printResult(m.invoke(target, args));
      return true;
    }
    return false;
  }

  private Object lookUp(String token)
  {
    Object o = getObjectByName(token);
    if (o == null && token.startsWith("#"))
    {
      try
      {
        o = getObjectByNumber(Integer.parseInt(token.substring(1)));
      }
      catch (NumberFormatException e)
      {
      }
    }
    return o;
  }

  private Class findClass(String name)
  {
    Vector packageLists = new Vector();
    getPackageLists(packageLists);
    packageLists.add(0, new String[] { null });
    for (int i = 0; i < packageLists.size(); i++)
    {
      String[] packages = (String[])packageLists.elementAt(i);
      for (int j = 0; j < packages.length; j++)
      {
        try
        {
          return Class.forName(packages[j] == null ? name : packages[j] + "." + name);
        }
        catch (ClassNotFoundException e)
        {
        }
      }
    }
    return null;
  }

  private Object convert(String token, Class type)
  {
    Object o = lookUp(token);
    if (o != null && !type.isPrimitive() && type.isInstance(o))
      return o;
    String s = (o != null) ? o.toString() : token;

    if (type == String.class || type == Object.class)
      return s;
    if (type == int.class || type == Integer.class)
      return Integer.valueOf(s);
    if (type == long.class || type == Long.class)
      return Long.valueOf(s);
    if (type == double.class || type == Double.class)
      return Double.valueOf(s);
    if (type == boolean.class || type == Boolean.class)
    {
      if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
        throw new IllegalArgumentException(s);
      return Boolean.valueOf(s);
    }
    throw new IllegalArgumentException(type.getName());
  }
}
