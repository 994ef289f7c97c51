/*
 * Checks IdbClient against a local appliance whose idb daemon answers on a unix socket and stores
 * each created job under cfg/idb/jobs/<id>, in the same key tree its UniConf side serves. One test
 * reads those jobs back over UniConf and checks that the client can disconnect and connect again.
 * The other serves a bare socket that sends only half a reply, so the client must give up at its
 * command timeout.
 */
package com.zentatec.idb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentatec.uniconf.UniConfClient;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.appliance.Main;

/**
 * L2: IdbClient against the idb daemon stand-in, which keeps the jobs in the UniConf tree.
 */
public class IdbClientTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Main appliance;
  private String socket;

  @Before
  public void startAppliance() throws Exception
  {
    File keys = tmp.newFile("keys");
    // The appliance loads its key tree from this file of "key = value" lines before it serves.
    Files.write(keys.toPath(), "cfg/idb/MaxJobs = 4\n".getBytes());
    socket = new File(tmp.getRoot(), "idbd").getPath();
    // The idb socket path goes in the last argument. The UniConf shell test passes its unix socket
    // third instead and leaves this one null.
    appliance = Main.start(keys.toPath(), 0, null, 0, socket);
  }

  @After
  public void stopAppliance()
  {
    appliance.close();
  }

  @Test(timeout = 60000)
  public void createdJobsGetIdsAndAreKeptUntilTheClientDisconnects() throws Exception
  {
    IdbClient idb = new IdbClient(true);
    idb.connect(socket);
    String id = idb.createJob("Nightly Mail", 5, 1, true, false, null);
    assertNotNull(id);
    // the Tcl-style overload fills in what is missing
    String other = idb.createJob(new String[] {"Weekly"});
    assertNotNull(other);
    // The daemon makes each id a fresh random UUID, so two jobs never share one.
    assertFalse(id.equals(other));

    UniConfClient uniconf = new UniConfClient("test");
    uniconf.connect("tcp:127.0.0.1:" + appliance.getUniConfPort());
    String job = "cfg/idb/jobs/" + id + "/";
    // The daemon stores each argument as the string it received, so priority 5 reads back as "5".
    assertEquals("Nightly Mail", uniconf.synchronousFetch(job + "Job Name", 10000));
    assertEquals("5", uniconf.synchronousFetch(job + "Priority", 10000));
    // The one-word overload is expected to send priority 999 when none is given.
    assertEquals("999", uniconf.synchronousFetch("cfg/idb/jobs/" + other + "/Priority", 10000));

    idb.disconnect();
    // With no connection, a request yields null rather than throwing.
    assertNull(idb.createJob("Late", 1, 1, false, false, ""));
    // a client that was disconnected connects again
    idb.connect(socket);
    assertNotNull(idb.createJob("Again", 1, 1, false, false, ""));
  }

  @Test(timeout = 20000)
  public void aResponseThatStopsMidwayEndsAtTheCommandTimeout() throws Exception
  {
    File path = new File(tmp.getRoot(), "stalled");
    try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
      server.bind(UnixDomainSocketAddress.of(path.toPath()));
      IdbClient idb = new IdbClient();
      idb.setCommandTimeout(1000);
      idb.connect(path.getPath());
      try (SocketChannel peer = server.accept()) {
        // Reply lines starting with '-' are continuations. This sends one whole continuation line
        // and part of another but no closing line, so the reply never completes and only the 1000
        // ms command timeout ends the wait.
        peer.write(ByteBuffer.wrap("-first line\n-sec".getBytes()));
        assertNull(idb.createJob("Stalled", 1, 1, false, false, ""));
        assertTrue(idb.lastCommandTimedOut());
      }
    }
  }
}
