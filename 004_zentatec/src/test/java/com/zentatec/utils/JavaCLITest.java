/*
 * Checks that JavaCLI's handleCommand finds a command method by name in a subclass, even a private
 * one. It also checks that objects can be registered and then referred to by number, by name or
 * with "#n".
 */
package com.zentatec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class JavaCLITest
{
  private static class TestCLI extends JavaCLI
  {
    String[] strings;
    int[] ints;

    TestCLI()
    {
      // Swallows the shell's output.
      out = new PrintStream(new ByteArrayOutputStream());
    }

    /**
     * Reached by the command "take", the word after the JavaCLI_ prefix. argStrings holds each
     * word as text and argInts the numbers among them.
     */
    private Object JavaCLI_take(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
    {
      strings = argStrings;
      ints = argInts;
      // Returns the object numbered by the first argument.
      return getObjectByNumber(argInts[1]);
    }
  }

  @Test
  public void commandGoesToPrivateMethodOfSubclass()
  {
    TestCLI cli = new TestCLI();
    Object o = new Object();
    int n = cli.addReferableObject(o);

    assertTrue(cli.handleCommand("take " + n + " \"two words\""));
    assertEquals("take", cli.strings[0]);
    assertEquals("two words", cli.strings[2]);
    assertEquals(n, cli.ints[1]);
    // A non-null result is registered as the next numbered object.
    assertSame(o, cli.getObjectByNumber(n + 1)); // the result became the next object
    assertFalse(cli.handleCommand("nosuchcommand 1"));
  }

  @Test
  public void objectsAreReferredToByNumberAndName()
  {
    TestCLI cli = new TestCLI();
    Vector v = new Vector();
    int n = cli.addReferableObject(v, "list");
    Properties p = new Properties();
    p.setProperty("greeting", "hello");
    cli.addAllReferable(p);

    assertSame(v, cli.getObjectByNumber(n));
    assertSame(v, cli.getObjectByName("list"));
    assertNull(cli.getObjectByNumber(0));
    assertNull(cli.getObjectByName("nothing"));

    // "greeting" resolves to its property value "hello". "literal" names nothing, so it passes as
    // the word itself.
    assertTrue(cli.handleCommand("list add greeting"));
    assertTrue(cli.handleCommand("#" + n + " add literal"));
    assertEquals("[hello, literal]", v.toString());
  }
}
