package com.zentatec.uniconf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.appliance.Main;

/**
 * L1: UniConfClient's command shell (JavaCLI_* commands through handleCommand) against the UniConf
 * daemon stand-in, each client watched by a UniConfEventDumper as the connector does.
 */
public class UniConfClientShellTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Main appliance;
  private String socket;

  @Before
  public void startAppliance() throws Exception
  {
    File keys = tmp.newFile("keys");
    Files.write(keys.toPath(), "cfg/users/root = secret\ncfg/Full Names/root = Administrator\n".getBytes(StandardCharsets.UTF_8));
    socket = new File(tmp.getRoot(), "uniconfd").getPath();
    appliance = Main.start(keys.toPath(), 0, socket, 0, null);
  }

  @After
  public void stopAppliance()
  {
    appliance.close();
  }

  /** A shell with a dumper whose lines (less their time stamp) can be awaited. */
  private static class Shell
  {
    final UniConfClient client = new UniConfClient("test");
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    Shell()
    {
      client.addUniConfEventListener(new UniConfEventDumper(new PrintStream(new OutputStream() {
        private final StringBuilder line = new StringBuilder();
        public void write(int b)
        {
          if (b != '\n')
            line.append((char) b);
          else {
            lines.add(line.toString());
            line.setLength(0);
          }
        }
      }, true)));
    }

    void run(String command)
    {
      assertTrue(command, client.handleCommand(command));
    }

    void await(String expected) throws InterruptedException
    {
      String line;
      while ((line = lines.poll(10, TimeUnit.SECONDS)) != null)
        if (line.endsWith(" " + expected))
          return;
      fail("no '" + expected + "'");
    }
  }

  @Test(timeout = 60000)
  public void shellCommandsWorkOnTheTreeAndSetsReachOtherClientsAsNotices() throws Exception
  {
    Shell a = new Shell();
    Shell b = new Shell();
    a.run("connect tcp:127.0.0.1:" + appliance.getUniConfPort());
    b.run("connect unix:" + socket);

    a.run("set \"cfg/Full Names/bob\" \"Bob Example\"");
    b.await("NOTICE {cfg/Full Names/bob} {Bob Example}");

    a.run("get \"CFG/full names/BOB\"");
    a.await("ONEVAL {CFG/full names/BOB} {Bob Example}");

    a.run("subt \"cfg/Full Names\" true");
    a.await("VAL {cfg/Full Names} bob {Bob Example}");
    a.await("VAL {cfg/Full Names} root Administrator");
    a.await("OK {cfg/Full Names}");

    b.run("hchild cfg");
    b.await("CHILD cfg TRUE");

    a.run("del \"cfg/Full Names/bob\"");
    b.await("NOTICE {cfg/Full Names/bob} {}");
    b.run("get \"cfg/Full Names/bob\"");
    b.await("FAIL {cfg/Full Names/bob}");
  }
}
