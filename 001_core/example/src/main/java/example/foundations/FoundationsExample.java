// Example only: the IDE's part for the Foundations SDK core plug-in (README names the command). It starts the
// host (IdeHost), makes a solution for the plug-in to work on, and calls the plug-in's extension point
// processors (E1, E2) and FoundationsCoreUtils (E3) as the IDE would, printing each result.
package example.foundations;

import com.ibm.bbp.appregistries.DominoConfigurationRegistry;
import com.ibm.bbp.sdk.core.ISolutionComponent;
import com.ibm.bbp.sdk.core.utils.BBPCoreUtilities;
import com.ibm.bbp.sdk.models.solution.BBPSolutionModel;
import com.ibm.eec.fef.core.models.ModelRegistry;
import com.ibm.foundations.sdk.core.FoundationsCoreUtils;
import com.ibm.foundations.sdk.core.extensionpoints.FoundationsNvsContributionExtensionProcessor;
import com.ibm.foundations.sdk.core.extensionpoints.IBMProductContributionExtensionProcessor;
import com.ibm.foundations.sdk.core.extensionpoints.IIBMProductContribution;
import com.ibm.foundations.sdk.core.extensionpoints.INvsContribution;
import com.ibm.foundations.sdk.core.extensionpoints.IWvautoPropertiesContributor;
import com.ibm.jsdt.eclipse.dominoapp.DominoApplication;
import com.ibm.jsdt.eclipse.dominoapp.DominoConfiguration;
import com.ibm.jsdt.eclipse.dominoapp.MailInDatabaseDocument;
import com.ibm.jsdt.eclipse.dominoapp.NotesIniConfigurableEntry;
import com.ibm.jsdt.eclipse.dominoapp.NotesIniTask;
import com.ibm.jsdt.eclipse.main.MainPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.QualifiedName;

/**
 * run works through three parts, each printed under its own header, E1 to E3; all of them share
 * one temporary area and the project that createSolutionProject builds once.
 */
public class FoundationsExample {

	/**
	 * One name serves as the workspace project, the key under which createSolutionModel registers
	 * the component configuration, and the id returned by the component lambdas, so all three
	 * refer to the same solution.
	 */
	public static final String SOLUTION = "ExampleSolution";
	/**
	 * createSolutionModel adds the component holding the configured applications under this
	 * factory id, and a second component under another id.
	 */
	public static final String DOMINO_APP_FACTORY = "com.ibm.bbp.dominoapp.dominoAppComponentFactory";

	/** args[0], optional: the contributing plug-in's folder. Exits 1 on any failure, as the framework's threads keep the JVM alive. */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable e) {
			// The stack trace is printed before exiting, because the exit code alone does not give
			// the cause; the test checks that a failed run ends with 1.
			e.printStackTrace();
			System.exit(1);
		}
		// Reached only when run returns normally.
		System.exit(0);
	}

	private static void run(String[] args) throws Exception {
		// The default path resolves against the working directory; the test runs main in a child
		// process with a folder that does not exist.
		File contributorDir = new File(args.length > 0 ? args[0] : "001_core/example/example-plugin");
		// A fresh directory for each run holds the framework storage, the workspace, the answer
		// files, the ide properties folder and the copy target.
		File area = Files.createTempDirectory("foundations-ide").toFile();
		// This must run before createSolutionProject, because the workspace comes from the
		// ResourcesPlugin that the host starts.
		IdeHost.start(contributorDir, area);
		IProject project = createSolutionProject(SOLUTION);

		System.out.println("== E1 NVS contributions");
		// Each NVS contribution gets its own answer file, named by its id, for example
		// example.nvs.mailserver.wvauto.
		for (INvsContribution nvs : FoundationsNvsContributionExtensionProcessor.getInstance().getNvsContributions()) {
			System.out.println(nvs.getNvsId() + ": " + nvs.getNvsTitle() + ", script " + nvs.getConfigurationScriptName()
					+ ", image " + nvs.getNvsImageName());
			System.out.print(FoundationsCoreUtils.convertStreamToString(nvs.getConfigurationScript()));
			// try-with-resources closes the image stream; only its byte count is printed.
			try (InputStream image = nvs.getNvsImageInputStream()) {
				System.out.println("image bytes: " + image.readAllBytes().length);
			}
			File answerFile = new File(area, nvs.getNvsId() + ".wvauto");
			// The model comes from the wizard.xml that createSolutionProject wrote, so the
			// contributor sees mail1.example.com, Admin One and the two teams.
			writeAnswerFile(nvs.getWvautoPropertiesContributorClass(), project.getFile("wizard.xml"), answerFile);
			System.out.print(new String(Files.readAllBytes(answerFile.toPath()), "UTF-8"));
		}

		System.out.println("== E2 product contributions");
		IBMProductContributionExtensionProcessor products = IBMProductContributionExtensionProcessor.getInstance();
		for (IIBMProductContribution product : products.getContributions()) {
			System.out.println(product.getID() + ": " + product.getDisplayName() + " " + product.getDisplayVersion() + " ("
					+ product.getProductName() + ", " + product.getCodeName() + " " + product.getCodeVersion() + ")");
		}
		System.out.println("display names: " + products.getDisplayNamesOfContributions());
		// getContributionById returns null for an unknown id, as the test shows, so a missing id
		// here would throw in the chained call, and main would then exit with 1.
		System.out.println("by id example.product.web: " + products.getContributionById("example.product.web").getDisplayName());
		System.out.println("by display name Example Mail: " + products.getContributionByDisplayName("Example Mail").getID());

		System.out.println("== E3 FoundationsCoreUtils");
		BBPSolutionModel solution = createSolutionModel();
		// The maps are copied into TreeMaps so that the keys print in sorted, repeatable order.
		System.out.println("Domino app titles: " + new TreeMap<String, String>(FoundationsCoreUtils.getDominoAppTitles(solution)));
		System.out.println("mail-in descriptions: " + new TreeMap<String, String>(FoundationsCoreUtils.getMailInDocDescriptions(solution)));
		IFile iniFile = project.getFolder(FoundationsCoreUtils.SERVER_FILES_DIR).getFile("notes.ini");
		// Creates notes.ini in the server files folder that createSolutionProject made, so the
		// folder must already exist.
		FoundationsCoreUtils.createDefaultNotesIniFileForBranchOffice(iniFile);
		String checksum = FoundationsCoreUtils.getChecksum(FoundationsCoreUtils.convertStreamToString(iniFile.getContents()));
		// storeChecksum takes a long, so the decimal string from getChecksum is parsed first; the
		// print below reads the value back from the project's persistent property.
		FoundationsCoreUtils.storeChecksum(project, "notesIniChecksum", Long.parseLong(checksum));
		System.out.println("notes.ini " + iniFile.getLocation() + " checksum " + checksum + ", default "
				+ FoundationsCoreUtils.getDefaultNotesIniContentsChecksum() + ", stored "
				+ project.getPersistentProperty(new QualifiedName(MainPlugin.PLUGIN_ID, "notesIniChecksum")));
		NotesIniConfigurableEntry tasks = FoundationsCoreUtils.getBranchOfficeServerTasksToDisplay(iniFile.getLocation().toFile());
		// Tasks are sorted by their map key so the listing order is stable.
		for (NotesIniTask task : new TreeMap<String, NotesIniTask>(tasks.getTasks()).values()) {
			System.out.println("  " + tasks.getName() + " " + task.getName() + " (" + task.getLabel() + "): " + (task.isSelected() ? "on" : "off"));
		}
		File ideDir = new File(area, "ide");
		// The properties file must be written before setSolutionEnablerInstallDir points the
		// plug-in at this folder, and both must happen before the two queries below read it.
		ideDir.mkdirs();
		try (FileWriter out = new FileWriter(new File(ideDir, FoundationsCoreUtils.FOUNDATIONS_PROPERTIES_FILE))) {
			out.write("enableFoundationsBranchOffice=true\nenableFoundationsLicenses=no\n");
		}
		MainPlugin.getDefault().setSolutionEnablerInstallDir(ideDir.getAbsolutePath());
		System.out.println("branch options: " + FoundationsCoreUtils.shouldShowBranchOptions() + ", licence page: "
				+ FoundationsCoreUtils.shouldShowFoundationsStartLicensePage());
		// The component is a lambda that returns the project name; the test expects 2100 s, which
		// is 35 minutes, for the application.axml written by createSolutionProject.
		System.out.println("install time: " + FoundationsCoreUtils.getInstallTimeInSeconds(() -> SOLUTION) + " s");
		// The test shows that "Mail1/Sales/Acme/US" with true becomes
		// CN=Mail1/OU=Sales/O=Acme/C=US.
		System.out.println("canonical: " + FoundationsCoreUtils.getCanonicalDominoHierarchyPath("Mail1/Sales/Acme/US", true)
				+ ", " + FoundationsCoreUtils.getCanonicalDominoHierarchyPath("Mail1/Acme", false));
		System.out.println("comparison 'greater than': " + FoundationsCoreUtils.getDependencyComparisonOperatorKey("greater than"));
		File copyDir = new File(area, "copy");
		// The target is a relative path under copyDir, and the two listings below show what was
		// written there.
		FoundationsCoreUtils.copyFile(new ByteArrayInputStream("readme\n".getBytes()), "docs/en/readme.txt", copyDir.getPath());
		System.out.println("copied: " + FoundationsCoreUtils.listRelativeFilePaths(copyDir, copyDir.getAbsolutePath())
				+ ", files " + FoundationsCoreUtils.listFilesRecursively(copyDir).size());
		// Of the three property files that createSolutionProject writes, the test expects this
		// list to hold two.
		System.out.println("properties files: " + FoundationsCoreUtils.getPropertiesFileList(project) + ", Foundations machine: "
				+ FoundationsCoreUtils.isFoundationsMachine(null));
		System.out.println("language file: " + FoundationsCoreUtils.getLanguageFile("help.js", "fr") + ", path "
				+ FoundationsCoreUtils.normalizePath("C:\\sdk\\app") + ", click-through " + FoundationsCoreUtils.getClickThroughEntryNumber(7));
	}

	/** The workspace project of a solution component: its application.axml, a wizard model and property files. */
	public static IProject createSolutionProject(String name) throws Exception {
		// An existing project is reused and create skips resources that already exist, so the
		// example and the tests can share one workspace; existing files keep their earlier
		// contents.
		IProject project = IdeHost.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFolder src = project.getFolder("src");
		create(src, null);
		create(src.getFolder(name), null);
		create(project.getFolder(FoundationsCoreUtils.SERVER_FILES_DIR), null);
		// There are three program entries: an attached one with installTime 20, an attached one
		// without installTime, and an unattached one with 5.
		create(src.getFolder(name).getFile("application.axml"), "<application><programs>"
				+ "<list><attached>true</attached><installTime>20</installTime></list>"
				+ "<list><attached>true</attached></list>"
				+ "<list><attached>false</attached><installTime>5</installTime></list>"
				+ "</programs></application>");
		create(project.getFile("wizard.xml"), "<wizard><hostName>mail1.example.com</hostName><adminName>Admin One</adminName>"
				+ "<teams>Mail Admins, Help Desk</teams></wizard>");
		// Takes at most the first 14 characters: "ExampleSolution" has 15, so the files become
		// ExampleSolutio_en.properties and ExampleSolutio_fr.PROPERTIES.
		String stem = name.length() > 14 ? name.substring(0, 14) : name;
		create(project.getFile(stem + "_en.properties"), "title=Example\n");
		// The upper-case extension and the file without the stem at 192 give the property file
		// listing cases beyond the plain one.
		create(project.getFile(stem + "_fr.PROPERTIES"), "title=Exemple\n");
		create(project.getFile("other.properties"), "title=Other\n");
		return project;
	}

	private static void create(IResource resource, String contents) throws Exception {
		// An existing resource is left as it is, even if contents differ.
		if (resource.exists()) {
			return;
		}
		// Folders ignore contents; files need non-null contents, since getBytes is called on them.
		if (resource instanceof IFolder) {
			((IFolder) resource).create(true, true, null);
		} else {
			((IFile) resource).create(new ByteArrayInputStream(contents.getBytes("UTF-8")), true, null);
		}
	}

	/** A solution with one Domino component holding three selected Domino applications. */
	public static BBPSolutionModel createSolutionModel() {
		// The three applications are a selected one, an unselected one with an empty title, and a
		// selected one with a null mail-in description; the test expects keys for App1 and App3
		// only, with "" for the null description.
		DominoConfigurationRegistry.getInstance().setComponentConfiguration(SOLUTION, new DominoConfiguration(Arrays.asList(
				new DominoApplication("Sales Tracking", true, new MailInDatabaseDocument("Sales mail-in")),
				new DominoApplication("", false, new MailInDatabaseDocument("unused")),
				new DominoApplication("Help Desk", true, new MailInDatabaseDocument(null)))));
		BBPSolutionModel solution = new BBPSolutionModel();
		ISolutionComponent component = () -> SOLUTION;
		solution.addComponent(DOMINO_APP_FACTORY, BBPCoreUtilities.FOUNDATIONS_START_CONTEXT, component);
		// A second component under another factory, whose project is never created.
		solution.addComponent("other.factory", BBPCoreUtilities.FOUNDATIONS_START_CONTEXT, () -> "OtherProject");
		return solution;
	}

	/** The IDE's answer file for an NVS: each section filled by the NVS's wvauto properties contributor. */
	public static void writeAnswerFile(IWvautoPropertiesContributor contributor, IFile wizardModelFile, File answerFile) throws Exception {
		// The model is populated from the wizard file, and every contributor method gets this same
		// instance.
		com.ibm.eec.fef.core.models.AbstractModel model = ModelRegistry.getPopulatedModel(wizardModelFile);
		try (FileWriter out = new FileWriter(answerFile)) {
			writeSection(out, "WVAUTO_INSTALL", contributor.getWvautoInstallSectionProperties(model));
			// Clickthroughs is written inline because the contributor returns a list: each entry
			// gets the key from getClickThroughEntryNumber, counting from 1.
			out.write("[Clickthroughs]\n");
			List<String> clickthroughs = contributor.getClickthroughsSectionProperties(model);
			for (int i = 0; i < clickthroughs.size(); i++) {
				out.write(FoundationsCoreUtils.getClickThroughEntryNumber(i + 1) + "=" + clickthroughs.get(i) + "\n");
			}
			writeSection(out, "InstallInstructions", contributor.getInstallInstructionsSectionProperties(model));
			writeSection(out, "WVAUTO_ADDONPROPERTIES", contributor.getAddonPropertiesSectionProperties(model));
			// The team names are joined one per line, giving "[Teams]\nMail Admins\nHelp Desk\n"
			// for the example wizard.
			out.write("[Teams]\n" + String.join("\n", contributor.getTeamsToCreate(model)) + "\n");
		}
	}

	private static void writeSection(FileWriter out, String section, Map<String, String> properties) throws Exception {
		out.write("[" + section + "]\n");
		// Lines follow the map's iteration order, which the example contributor fixes with
		// LinkedHashMap.
		for (Map.Entry<String, String> property : properties.entrySet()) {
			out.write(property.getKey() + "=" + property.getValue() + "\n");
		}
	}
}
