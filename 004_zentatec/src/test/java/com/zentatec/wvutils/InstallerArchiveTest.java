/*
 * Builds an installer zip with BasicInstallerFactory from a directory filtered by suffix, a
 * licence file, an ini file and a property list file. It reads the entries and the generated ini
 * back with WvIni and PropertyList to check that each setting survived. A second test checks that
 * a literal section keeps its lines unsplit.
 */
package com.zentatec.wvutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An installer archive built by BasicInstallerFactory and its ini files read back with WvIni. */
public class InstallerArchiveTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception
	{
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/**
	 * Reads the entry's bytes and decodes them as UTF-8.
	 */
	private static String entry(ZipFile zip, String name) throws Exception
	{
		InputStream in = zip.getInputStream(zip.getEntry(name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void archiveHoldsFilesLicenseAndIniFilesThatReadBack() throws Exception
	{
		File src = tmp.newFolder("src");
		write(new File(src, "app.nsf"), "database");
		write(new File(src, "notes.txt"), "notes");
		// docs is an InstallerFile whose files land under "docs" in the archive.
		InstallerFile docs = new InstallerFile(tmp.newFolder("docs").getPath());
		docs.setNewRelativeDirectory("docs");
		write(new File(docs, "license.txt"), "terms");

		WvAutoIniFile wvini = new WvAutoIniFile("mail");
		wvini.setMinWeaverVersion("4.1");
		wvini.setPackageDescription("Mail package");
		wvini.createInstallerCommand("setup.sh", "sh setup.sh");
		BasicInstallerFactory factory = new BasicInstallerFactory(wvini);
		// Only app.nsf is added, so ".NSF" matches its lower-case suffix.
		assertEquals(1, factory.addDirectory(src, ".NSF"));
		factory.addLicense(docs, "license", "txt");

		// LinkedHashMap keeps the properties in insertion order.
		Map section = new LinkedHashMap();
		section.put("Port", "8080");
		IniFileBuilder ini = new IniFileBuilder();
		ini.addSection("Server", section);
		factory.addIniFile(ini, "conf/server.ini");
		PropertyList plist = new PropertyList();
		PropertyList users = new PropertyList();
		users.add(new Property("admin", "yes"));
		plist.addPropertyList(users, "Users");
		factory.addPropertyListFile(plist, "users.conf");

		File zipFile = new File(tmp.getRoot(), "Application.zip");
		Map props = new HashMap();
		// Every entry goes under "pkg/".
		props.put(ZipFileArchive.CONFIG_ZIP_ROOT_DIRECTORY, "pkg");
		factory.makeZipFileArchive(zipFile.getPath(), props);

		ZipFile zip = new ZipFile(zipFile);
		assertEquals("database", entry(zip, "pkg/app.nsf"));
		assertNull(zip.getEntry("pkg/notes.txt"));
		assertEquals("terms", entry(zip, "pkg/docs/license.txt"));

		WvIni read = new WvIni();
		assertTrue(read.readFrom(zip.getInputStream(zip.getEntry("pkg/" + BasicInstallerFactory.WVINI_FILEPATH))));
		PropertyList main = read.getSection(WvAutoIniFile.WVAUTOINSTALL_SECTION);
		// The architecture was never set, so the default "all" is written.
		assertEquals("all", read.getSimplePropertyValue(main, WvAutoIniFile.ARCHITECTURE_PROPERTY));
		assertEquals("4.1", read.getSimplePropertyValue(main, WvAutoIniFile.MINWVVERSION_PROPERTY));
		// The package name given to WvAutoIniFile becomes the default package.
		assertEquals("mail", read.getSimplePropertyValue(main, WvAutoIniFile.DEFPCKNAME_PROPERTY));
		assertEquals("Mail package", read.getSimplePropertyValue(read.getSection(WvAutoIniFile.WVPACKAGES_SECTION), "mail"));
		// The installer command is written as a property named after its script, in the package's
		// own section.
		assertEquals("sh setup.sh", read.getSimplePropertyValue(read.getSection("mail"), "setup.sh"));
		PropertyList clicks = read.getSection(WvAutoIniFile.CLICKTHROUGH_SECTION);
		assertEquals(1, clicks.size());
		WvAutoIniFile.ClickThrough ct = new WvAutoIniFile.ClickThrough((Property)clicks.get(0));
		assertTrue(ct.isLicense());
		// The licence path is relative to the archive root and uses the platform separator.
		assertEquals("docs" + File.separator + "license.txt", ct.getFilePath());

		WvIni server = new WvIni();
		assertTrue(server.readFrom(zip.getInputStream(zip.getEntry("pkg/conf/server.ini"))));
		assertEquals("8080", server.getSimplePropertyValue(server.getSection("Server"), "Port"));

		PropertyList readUsers = new PropertyList();
		assertTrue(readUsers.readFrom(zip.getInputStream(zip.getEntry("pkg/users.conf"))));
		PropertyList u = (PropertyList)readUsers.getNamedPropertyList("Users").firstElement();
		assertEquals("yes", u.getNamedSimpleProperty("admin").getValue());
		zip.close();
	}

	@Test
	public void literalSectionKeepsItsLinesWhole()
	{
		WvIni ini = new WvIni();
		// The section name after "literal:" is "Run", and its line stays whole even though it
		// holds an '='.
		assertTrue(ini.readFrom(new java.io.StringReader("[literal:Run]\necho a=b\n[Vars]\nx = 1\n")));
		assertEquals("[echo a=b]", java.util.Arrays.toString(ini.getSection("Run").getLiteralLines()));
		assertEquals("1", ini.getSimplePropertyValue(ini.getSection("Vars"), "x"));
	}
}
