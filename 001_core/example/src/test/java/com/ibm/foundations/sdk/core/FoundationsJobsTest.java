/*
 * JUnit tests drive the plug-in's NVS and product extension processors and FoundationsCoreUtils
 * through the example host and the project that FoundationsExample builds. startHost runs once per
 * class, starts IdeHost and creates the shared project and temporary area that the test methods
 * use. The NVS test writes an answer file through the example contributor and checks two of its
 * sections. One test runs the example's main in a separate JVM to check its exit code on failure,
 * and the last test checks that every NLS key has catalog text.
 */
package com.ibm.foundations.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bbp.sdk.models.solution.BBPSolutionModel;
import com.ibm.foundations.sdk.core.extensionpoints.FoundationsNvsContributionExtensionProcessor;
import com.ibm.foundations.sdk.core.extensionpoints.IBMProductContributionExtensionProcessor;
import com.ibm.foundations.sdk.core.extensionpoints.INvsContribution;
import com.ibm.jsdt.eclipse.dominoapp.NotesIniConfigurableEntry;
import com.ibm.jsdt.eclipse.main.MainPlugin;

import example.foundations.FoundationsExample;
import example.foundations.IdeHost;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;

/** E1-E3 through the plug-in's own classes, with the example's host and registry. */
public class FoundationsJobsTest {

	/**
	 * The area holds the answer file, the ide properties folder and the child process log; all
	 * tests share it.
	 */
	private static File area;
	private static IProject project;

	@BeforeClass
	public static void startHost() throws Exception {
		area = Files.createTempDirectory("foundations-test").toFile();
		// The relative folder resolves against the working directory; if the host has already
		// started in this JVM, start returns the existing registry and both arguments are ignored.
		IdeHost.start(new File("example-plugin"), area);
		project = FoundationsExample.createSolutionProject(FoundationsExample.SOLUTION);
	}

	@Test(timeout = 60000)
	public void e1NvsContribution() throws Exception {
		FoundationsNvsContributionExtensionProcessor processor = FoundationsNvsContributionExtensionProcessor.getInstance();
		// The example plug-in contributes exactly one NVS, and an unknown id returns null instead
		// of throwing.
		assertEquals(1, processor.getNvsContributions().size());
		assertNull(processor.getNvsContributionById("no.such.nvs"));
		INvsContribution nvs = processor.getNvsContributionById("example.nvs.mailserver");
		assertEquals("Example Mail Server NVS", nvs.getNvsTitle());
		assertEquals("configureNvs.sh", nvs.getConfigurationScriptName());
		assertTrue(FoundationsCoreUtils.convertStreamToString(nvs.getConfigurationScript()).contains("configuring NVS"));
		try (InputStream image = nvs.getNvsImageInputStream()) {
			// Only the first four bytes are compared, against the standard PNG file signature.
			byte[] signature = Arrays.copyOf(image.readAllBytes(), 4);
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
		}
		File answerFile = new File(area, "answer.wvauto");
		FoundationsExample.writeAnswerFile(nvs.getWvautoPropertiesContributorClass(), project.getFile("wizard.xml"), answerFile);
		String answers = new String(Files.readAllBytes(answerFile.toPath()), "UTF-8");
		// The answer file's section text is checked with its newlines, which pins both the key
		// order and the line format.
		assertTrue(answers, answers.contains("[WVAUTO_INSTALL]\nNVS_HOSTNAME=mail1.example.com\n"));
		assertTrue(answers, answers.contains("[Teams]\nMail Admins\nHelp Desk\n"));
	}

	@Test(timeout = 60000)
	public void e2ProductContributions() {
		IBMProductContributionExtensionProcessor processor = IBMProductContributionExtensionProcessor.getInstance();
		// The expected list gives the order getDisplayNamesOfContributions must return.
		assertEquals(Arrays.asList("Example Mail", "Example Web"), processor.getDisplayNamesOfContributions());
		assertEquals("Example Web Server", processor.getContributionById("example.product.web").getProductName());
		assertEquals("8.5.2", processor.getContributionByDisplayName("Example Mail").getCodeVersion());
		assertNull(processor.getContributionById("no.such.product"));
		assertNull(processor.getContributionByDisplayName("No Such Product"));
	}

	@Test(timeout = 60000)
	public void e3FoundationsCoreUtils() throws Exception {
		IFile iniFile = project.getFolder(FoundationsCoreUtils.SERVER_FILES_DIR).getFile("notes.ini");
		FoundationsCoreUtils.createDefaultNotesIniFileForBranchOffice(iniFile);
		// A freshly created default notes.ini must checksum to the plug-in's stored default value.
		assertEquals(FoundationsCoreUtils.getDefaultNotesIniContentsChecksum(),
				FoundationsCoreUtils.getChecksum(FoundationsCoreUtils.convertStreamToString(iniFile.getContents())));
		NotesIniConfigurableEntry tasks = FoundationsCoreUtils.getBranchOfficeServerTasksToDisplay(iniFile.getLocation().toFile());
		assertTrue(tasks.getTasks().get("CalConn").isSelected());
		assertEquals("Calendar Connector", tasks.getTasks().get("CalConn").getLabel());
		assertFalse(tasks.getTasks().get("HTTP").isSelected());
		assertFalse(tasks.getTasks().get("Statlog").isSelected());

		BBPSolutionModel solution = FoundationsExample.createSolutionModel();
		Map<String, String> titles = new HashMap<String, String>();
		titles.put("DominoAppTitleForSelectedApp1", "Sales Tracking");
		titles.put("DominoAppTitleForSelectedApp3", "Help Desk");
		assertEquals(titles, FoundationsCoreUtils.getDominoAppTitles(solution));
		Map<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("MailInDocDescForSelectedApp1", "Sales mail-in");
		// The third application's null mail-in description comes back as an empty string, not as a
		// missing key.
		descriptions.put("MailInDocDescForSelectedApp3", "");
		assertEquals(descriptions, FoundationsCoreUtils.getMailInDocDescriptions(solution));

		// This is 35 minutes in seconds, for the application.axml written by
		// createSolutionProject.
		assertEquals(20 * 60 + 15 * 60, FoundationsCoreUtils.getInstallTimeInSeconds(() -> FoundationsExample.SOLUTION));

		File ideDir = new File(area, "ide");
		ideDir.mkdirs();
		// The upper-case TRUE and the value yes check how the two flags are parsed: the asserts
		// below expect branch options on and the licence page off.
		Files.write(new File(ideDir, FoundationsCoreUtils.FOUNDATIONS_PROPERTIES_FILE).toPath(),
				"enableFoundationsBranchOffice=TRUE\nenableFoundationsLicenses=yes\n".getBytes());
		MainPlugin.getDefault().setSolutionEnablerInstallDir(ideDir.getAbsolutePath());
		assertTrue(FoundationsCoreUtils.shouldShowBranchOptions());
		assertFalse(FoundationsCoreUtils.shouldShowFoundationsStartLicensePage());

		assertEquals("CN=Mail1/OU=Sales/O=Acme/C=US", FoundationsCoreUtils.getCanonicalDominoHierarchyPath("Mail1/Sales/Acme/US", true));
		// A path with only three parts is returned unchanged, while the four-part path above is
		// converted.
		assertEquals("Mail1/Sales/Acme", FoundationsCoreUtils.getCanonicalDominoHierarchyPath("Mail1/Sales/Acme", true));
		assertEquals(2, FoundationsCoreUtils.getPropertiesFileList(project).size());
	}

	@Test(timeout = 120000)
	public void exampleExitsNonZeroOnFailure() throws Exception {
		// A separate JVM is needed because main calls System.exit; it gets the same class path and
		// a plug-in folder that does not exist, so the run fails.
		Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), FoundationsExample.class.getName(), new File(area, "no-such-plugin").getPath())
				.redirectErrorStream(true).redirectOutput(new File(area, "example.log")).start();
		try {
			// waitFor returns false if the process is still alive after 60 s, for example if
			// framework threads keep it running.
			assertTrue("example still running", example.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, example.exitValue());
		} finally {
			// In finally, so a child still running after a failed assertion is killed; on a
			// process that has already exited it has no effect.
			example.destroyForcibly();
		}
	}

	@Test
	public void everyCatalogKeyIsTranslated() throws Exception {
		for (Field key : FoundationsCorePluginNLSKeys.class.getFields()) {
			String name = (String) key.get(null);
			// getResourceString returns the key itself when the catalog has no entry, so a result
			// equal to the key means the key is untranslated; the key also serves as the failure
			// message.
			assertNotEquals(name, name, FoundationsCorePlugin.getResourceString(name));
		}
	}
}
