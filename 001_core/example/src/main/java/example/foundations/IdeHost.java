// Example only: does the IDE's part for the Foundations SDK core plug-in. It starts an OSGi framework (Equinox)
// holding the example's contributing plug-in, an extension registry with the plugin.xml of every plug-in on the
// class path (this one's and Eclipse's) and of the contributing plug-in as the default registry, the Eclipse
// runtime and workspace against the framework, and the plug-in itself.
package example.foundations;

import com.ibm.foundations.sdk.core.FoundationsCorePlugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.internal.jobs.JobActivator;
import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class IdeHost {

	private static IExtensionRegistry registry;

	private static Framework framework;

	/**
	 * The host's classes and plug-ins all sit on one class path, so each of them belongs to the system bundle
	 * (named in META-INF/services, asked by FrameworkUtil.getBundle).
	 */
	public static class SystemBundleHelper implements FrameworkUtilHelper {
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return Optional.ofNullable(framework);
		}
	}

	/**
	 * Starts the host once per process: contributorDir is the contributing plug-in's folder, areaDir holds the
	 * framework's storage and the workspace.
	 */
	public static synchronized IExtensionRegistry start(File contributorDir, File areaDir) throws Exception {
		if (registry != null) {
			return registry;
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(areaDir, "configuration").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("osgi.instance.area", new File(areaDir, "workspace").toURI().toString());
		config.put("eclipse.consoleLog", "true");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.installBundle("reference:" + contributorDir.getAbsoluteFile().toURI()).start();

		// every plug-in on the class path (Eclipse's and this one) and the contributing plug-in, as the IDE loads them
		Object token = new Object();
		IExtensionRegistry created = RegistryFactory.createRegistry(null, token, token);
		for (URL pluginXml : Collections.list(IdeHost.class.getClassLoader().getResources("plugin.xml"))) {
			addPlugin(created, token, new URL(pluginXml.toString().replaceFirst("plugin\\.xml$", "")));
		}
		addPlugin(created, token, contributorDir.getAbsoluteFile().toURI().toURL());
		RegistryFactory.setDefaultRegistryProvider(() -> created);
		context.registerService(IExtensionRegistry.class, created, null);
		// the content type manager, as the declarative services runtime would make it from its component
		ContentTypeManager contentTypeManager = new ContentTypeManager();
		contentTypeManager.addRegistryChangeListener(created);
		context.registerService(IContentTypeManager.class, contentTypeManager, null);

		// the activators of the Eclipse bundles, in the order the framework would start them, then this plug-in's
		BundleActivator[] activators = {new org.eclipse.core.internal.runtime.Activator(), new JobActivator(),
				new org.eclipse.core.internal.preferences.Activator(), new PlatformActivator(), new ResourcesPlugin(),
				new FoundationsCorePlugin()};
		for (BundleActivator activator : activators) {
			activator.start(context);
		}
		registry = created;
		return registry;
	}

	private static void addPlugin(IExtensionRegistry created, Object token, URL root) throws Exception {
		String name;
		try (InputStream in = new URL(root, "META-INF/MANIFEST.MF").openStream()) {
			name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim();
		}
		try (InputStream in = new URL(root, "plugin.xml").openStream()) {
			created.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
		}
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
}
