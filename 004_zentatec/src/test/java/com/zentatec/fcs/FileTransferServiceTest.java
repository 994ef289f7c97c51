/*
 * Exercises the file-transfer service end to end against a temporary folder. A server is started
 * on a free loopback port and a client is obtained for that port. Listing, downloads, uploads from
 * bytes, files and streams, and failing writes are then checked, and the client is detached at the
 * end.
 */
package com.zentatec.fcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Core:FileTransfer served on a loopback port and used through CoreServices' client endpoint. */
public class FileTransferServiceTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void listGetAndPutFilesOverTheSocket() throws Exception
	{
		// Opening and closing a ServerSocket on port 0 yields a port that was free a moment ago,
		// though another process could still take it before the service binds.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// a negative port binds 127.0.0.1 only
		CoreServices.provideFileTransferService(-port);

		File dir = tmp.getRoot();
		tmp.newFolder("sub");
		byte[] data = "line one\n\u00e9t\u00e9\n".getBytes("UTF-8");
		Files.write(new File(dir, "a.txt").toPath(), data);

		FileTransferService fts = CoreServices.getFileTransferService("127.0.0.1", new int[] { port },
			new CoreServiceAccessCredentials());
		try
		{
			Vector files = new Vector();
			Vector dirs = new Vector();
			// getList fills both vectors in place; a.txt is the only file and sub the only
			// directory at this point.
			fts.getList(dir.getPath(), files, dirs);
			assertEquals("[a.txt]", files.toString());
			assertEquals("[sub]", dirs.toString());
			assertEquals("[sub]", fts.getDirList(dir.getPath()).toString());

			assertArrayEquals(data, fts.getFileToByteArray(new File(dir, "a.txt").getPath()));
			// A missing file is expected to give null, not an exception.
			assertNull(fts.getFileToByteArray(new File(dir, "missing").getPath()));

			String put = new File(dir, "sub/b.bin").getPath();
			// 40000 bytes, each the low 8 bits of its index, so 0..255 repeats and a shifted or
			// truncated transfer fails the comparison.
			byte[] bytes = new byte[40000];
			for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)i;
			assertTrue(fts.putFileFromByteArray(put, bytes));
			assertArrayEquals(bytes, Files.readAllBytes(new File(put).toPath()));

			String local = new File(dir, "copy.bin").getPath();
			assertTrue(fts.getFileToFile(put, local));
			assertArrayEquals(bytes, Files.readAllBytes(new File(local).toPath()));
			assertTrue(fts.putFileFromFile(new File(dir, "sub/c.bin").getPath(), local));
			assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "sub/c.bin").toPath()));
			// Only the first 100 bytes of the stream are expected to be sent, as the length
			// argument asks, so d.bin is 100 bytes long.
			assertTrue(fts.putFileFromStream(new File(dir, "sub/d.bin").getPath(), new ByteArrayInputStream(bytes), 100));
			assertEquals(100, new File(dir, "sub/d.bin").length());
			// sub now holds b.bin, c.bin and d.bin, hence three entries.
			assertEquals(3, fts.getFileList(new File(dir, "sub").getPath()).size());
			// A target whose parent directory does not exist is expected to make the put return
			// false.
			assertFalse(fts.putFileFromByteArray(new File(dir, "nodir/c").getPath(), bytes));
			// an existing directory cannot be written as a file
			assertFalse(fts.putFileFromByteArray(new File(dir, "sub").getPath(), bytes));
		}
		finally
		{
			// Detach sits in finally so it runs whether or not an assertion fails.
			CoreServices.detach(fts);
		}
	}
}
