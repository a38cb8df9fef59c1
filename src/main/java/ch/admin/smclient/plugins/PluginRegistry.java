/*
 * Keeps a registry of plug-in JARs found in the plug-in directories of active mandants. Each JAR's
 * plugin.xml is read, its version is compared with any installed plug-in of the same id, the JAR
 * is added to a URL class loader, its extension elements go to the registered extension point
 * handlers, and its non-restricted entries are copied into the deployment directory. Three maps
 * hold the shared state: id to plug-in, absolute JAR path to id, and id to extracted files;
 * deletePlugin and updatePlugin rely on all three staying in step. init must run first, because it
 * sets the restriction list that extraction reads.
 */
package ch.admin.smclient.plugins;

import ch.admin.smclient.model.Property;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.web.util.JsfUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.RaiseEvent;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * A plug-in must have the following structure:
 * <ul>
 * <li>It must be packaged as a JAR file (i.e. a *.jar);</li>
 * <li>It must contain a <em>plugin.xml</em> file holding the plug-in descriptor
 * in its root;</li>
 * </ul>
 */
@Name("pluginRegistry")
@Scope(ScopeType.APPLICATION)
@Synchronized
public class PluginRegistry implements IPluginRegistry {

	/**
	 * Patterns checked by shouldExtractFile; this stays null until init runs, so extraction before
	 * init would fail.
	 */
	List<String> extractedFileRestrictions;
	
	@Logger
	Log log;

	@In
	FileMonitor fileMonitor;
	
	@In
	IExtensionRegistry extensionRegistry;
	
	@In
	IExtensionPointRegistry extensionPointRegistry;
	
	@In
	DirectoryRepository directoryRepository;
	
	@In
	PropertyRepository propertyRepository;
	
	/**
	 * Plug-in id to the files extracted for it, so deletePlugin can remove exactly those files
	 * again.
	 */
	private final Map<String, List<File>> pluginFilesMap = new HashMap<String, List<File>>();

	/**
	 * List of available plugins
	 */
	private final Map<String, IPlugin> plugins = new HashMap<String, IPlugin>();
	
	/**
	 * Map for converting file path to plugin id
	 * (
	 *  key = absolute filepath
	 *  value = plugin id
	 * )
	 */
	private final Map<String, String> pluginIdMap = new HashMap<String, String>();

	private static final String PLUGIN_DIR = "plugins/";

	/**
	 * Runs after the extension points are initialized, so that descriptor extensions parsed here
	 * can find their handlers; completion is announced as pluginsInitialized.
	 */
	@Observer("extensionPointsInitialized")
	@RaiseEvent("pluginsInitialized")
	public void init() {
		log.info("initializing plug-in registry...");

		/*
		 * Restricted entries (must not be extracted from plug-ins)
		 */
		extractedFileRestrictions = getRestrictedFiles();

		/*
		 * Initialize all other already existing plugins
		 */
		initializeExistingPlugins();
		
		/*
		 * Add monitor for the plug-in directories
		 */
		List<File> pluginDirs = getPluginDirs();
		
		// Directories are watched only after the existing JARs are registered, so the listener
		// reacts to later changes.
		for (File dir: pluginDirs) {
			fileMonitor.addFile(dir);
		}
		
		fileMonitor.addListener((PluginListener)Component.getInstance("pluginListener"));
	}
	
	/**
	 * Entries are either exact names or "*.ext" patterns; shouldExtractFile treats a leading "*"
	 * as an extension match.
	 */
	private List<String> getRestrictedFiles() {
		List<String> restrictedFiles = new ArrayList<String>();
		
		restrictedFiles.add("*.class");
		restrictedFiles.add("*.java");
		restrictedFiles.add("META-INF");
		restrictedFiles.add(".project");
		restrictedFiles.add(".classpath");
		restrictedFiles.add("plugin.xml");
		restrictedFiles.add("pom.xml");
		restrictedFiles.add("*.svn");
		restrictedFiles.add("*.cvs");
		restrictedFiles.add("*.git");
		
		return restrictedFiles;
	}

	/**
	 * Registers a new plug-in given its JAR file.
	 *
	 * The JAR is added to the class path and every file of the <em>JAR</em>
	 * except the restricted ones (e.g. <em>*.class</em>, <em>*.java</em>,
	 * <em>plugin.xml</em>) is extracted into the deployment directory.
	 * An already installed plug-in is only replaced by a higher version.
	 */
	@Override
	public void registerPlugin(File file) {
		log.info("trying to register " + file.getAbsolutePath() + " as a plug-in...");
		URLClassLoader loader;

		// addURL is invoked reflectively on the URL class loader that loaded this class (the web
		// program's); where that is none (the system loader is none either from Java 9 on), the JAR
		// goes to a URL class loader of its own below this class's loader.
		if (this.getClass().getClassLoader() instanceof URLClassLoader)
			loader = (URLClassLoader) this.getClass().getClassLoader();
		else {
			loader = new URLClassLoader(new URL[0], this.getClass().getClassLoader());
		}

		Class<?> clazz = URLClassLoader.class;

		try (JarFile jar = new JarFile(file)) {
			JarEntry descriptorEntry = jar.getJarEntry("plugin.xml");

			if (descriptorEntry == null) {
				throw new RuntimeException("The plug-in descriptor in " + file.getAbsolutePath() + " is missing");
			}

			InputStream is = jar.getInputStream(descriptorEntry);
			SAXReader builder = new SAXReader();
			Document descriptor = builder.read(is);

			// The version check comes before the class path change and the extension handling, so
			// a JAR with an equal or lower version leaves nothing behind.
			if (!shouldOverwritePlugin(descriptor))
				return;

			// add it to class path
			Method method = clazz.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke(loader, file.toURI().toURL());

			// Building the plug-in already registers and handles its extensions, so this happens
			// before the plug-in is stored in the maps. The handlers load the plug-in's classes
			// through the context class loader.
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(loader);
			IPlugin plugin;
			try {
				plugin = createPluginFromDescriptor(descriptor);
			} finally {
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
			plugin.setFile(file);

			IPlugin oldPlugin = plugins.get(plugin.getId());
			if (oldPlugin != null && oldPlugin.getFile() != null) {
				pluginIdMap.remove(oldPlugin.getFile().getAbsolutePath());
			}

			plugins.put(plugin.getId(), plugin);
			// Keyed by the absolute path, which is the key that updatePlugin and deletePlugin must
			// be given.
			pluginIdMap.put(file.getAbsolutePath(), plugin.getId());

			log.debug("installing plug-in {0} temporarily", plugin.getId());

			installPluginTemporarily(plugin.getId(), jar);

			log.info("registered plug-in {0}", plugin.getId());
		} catch (PluginException pe) {
			log.info(pe.getMessage());
		} catch (NumberFormatException nfe) {
			log.error("Plugin version must be a numeric value (e.g. 1.0)", nfe);
		} catch (Exception e) {
			log.error("Cannot create plug-in", e);
		}

		return;
	}

	/**
	 * Extract all files of a plug-in into the deployment folder
	 *
	 * @param pluginId
	 *            The id of the plug-in
	 * @param file
	 *            The plug-in jar file
	 * @throws IOException
	 */
	private void installPluginTemporarily(String pluginId, JarFile file) throws IOException {
		Enumeration<JarEntry> entries = file.entries();
		String deploymentPath = ((JsfUtil) Component.getInstance("util")).getDeploymentPath();
		String deploymentDir = new File(deploymentPath, "").getCanonicalPath();
		// An existing list for this id is reused, so files from an earlier extraction stay tracked
		// alongside the new ones.
		List<File> files = pluginFilesMap.get(pluginId);

		if (files == null) {
			files = new ArrayList<File>();
		}

		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();

			if (!shouldExtractFile(entry.getName())) {
				continue;
			}

			File entryFile = new File(deploymentPath, entry.getName());

			// Entry names may contain "..". With deployment directory /srv/app, the entry ../etc/x
			// resolves to /srv/etc/x and is skipped. The trailing separator in the prefix also
			// rejects /srv/app2/x.
			if (!isWithinDirectory(deploymentDir, entryFile)) {
				log.warn("skipping entry {0} of plug-in {1}, it points outside the deployment directory", entry.getName(), pluginId);
				continue;
			}

			if (entryFile.exists() && !entryFile.isDirectory()) {
				// file was extracted some time before
				entryFile.delete();
			}

			// Directory entries create nothing themselves; a folder appears once a file inside it
			// is extracted and its parent is created here.
			entryFile.getParentFile().mkdirs(); // make sure the directory is there

			if (!entry.isDirectory()) {
				entryFile.createNewFile();
				files.add(entryFile);

				InputStream is = file.getInputStream(entry);

				try (FileOutputStream out = new FileOutputStream(entryFile)) {
					byte[] buffer = new byte[1024];
					int bytesRead;

					while ( (bytesRead = is.read(buffer)) != -1 ) {
						out.write(buffer, 0, bytesRead);
					}
				}

			}
		}

		pluginFilesMap.put(pluginId, files);
	}

	private static boolean isWithinDirectory(String canonicalDir, File file) throws IOException {
		String path = file.getCanonicalPath();
		// The separator is appended unless the path already ends with one, so the prefix check
		// only matches whole path components.
		String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
		return path.equals(canonicalDir) || path.startsWith(prefix);
	}

	/**
	 * Versions are compared as doubles. With installed 1.0 and new 1.1, 1.0 >= 1.1 is false, so
	 * the new JAR replaces the old. A non-numeric version throws NumberFormatException, which
	 * registerPlugin logs.
	 */
	private boolean shouldOverwritePlugin(Document descriptor) {
		String version = descriptor.getRootElement().attributeValue("version");
		IPlugin plugin = this.getPlugin(descriptor.getRootElement().attributeValue("id"));

		if (plugin != null) {
			if (Double.valueOf(plugin.getVersion()) >= Double.valueOf(version)) {
				log.warn("The newly installed plug-in {0} (version {1}) does not have a higher version, "
						+ "keeping old plug-in (version {2}).", plugin.getId(), version, plugin.getVersion());
				return false;
			}
		}

		return true;
	}

	@Override
	public void updatePlugin(String filePath) {
		try {
			try (JarFile jar = new JarFile(filePath)) {
				JarEntry descriptorEntry = jar.getJarEntry("plugin.xml");
				InputStream is = jar.getInputStream(descriptorEntry);
				SAXReader builder = new SAXReader();
				Document descriptor = builder.read(is);

				if (!shouldOverwritePlugin(descriptor))
					return;

				// filePath must match the absolute path stored by registerPlugin, otherwise the id
				// lookup finds nothing.
				String pluginId = pluginIdMap.get(filePath);

				// a JAR that was refused before is registered now that it changed
				if (pluginId == null) {
					registerPlugin(new File(filePath));
					return;
				}

				log.info("updating plug-in {0}", pluginId);

				File pluginFile = plugins.get(pluginId).getFile();

				/*
				 * Delete plug-in, but keep file and register new plug-in
				 */
				deletePlugin(filePath);
				// deletePlugin has just removed the old entry from plugins, so the version check
				// inside registerPlugin finds no installed plug-in and the JAR is registered
				// again.
				registerPlugin(pluginFile);
			}
		} catch (Exception e) {
			log.error("Cannot update plug-in", e);
		}
	}

	/**
	 * Deletes a plug-in given its file path.
	 *
	 * Note: Do not pass any URLs here!
	 *
	 * @param filePath The absolute path of a JAR file.
	 */
	public void deletePlugin(String filePath) {
		// Removes only the extracted files and the three map entries for this plug-in.
		String pluginId = pluginIdMap.get(filePath);

		log.info("uninstalling plug-in {0}", pluginId);

		List<File> files = pluginFilesMap.get(pluginId);

		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}

		pluginFilesMap.remove(pluginId);
		pluginIdMap.remove(filePath);
		plugins.remove(pluginId);
	}

	private boolean shouldExtractFile(String fileName) {
		// a restricted folder (META-INF) holds its entries too
		if (extractedFileRestrictions.contains(fileName) || extractedFileRestrictions.contains(fileName.split("/")[0])) {
			return false;
		}

		// Only the text after the last dot is compared. For com/x/Foo.class the last chunk is
		// "class", "*.class" matches, and the entry is skipped. For index.html, "*.html" is not in
		// the list, so the file is extracted.
		for (String restriction : extractedFileRestrictions) {
			if (restriction.startsWith("*")) {
				String[] chunks = fileName.split("\\.");

				if (("*." + chunks[chunks.length - 1]).equals(restriction)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Creates an object from a plug-in descriptor
	 *
	 * @param descriptor
	 *            The plug-in descriptor as dom4j document
	 * @return A plugin object
	 * @throws PluginException
	 */
	@SuppressWarnings("unchecked")
	private IPlugin createPluginFromDescriptor(Document descriptor) throws PluginException {
		IPlugin plugin = new Plugin();
		Element rootNode = descriptor.getRootElement();
		String version = rootNode.attributeValue("version");
		String id = rootNode.attributeValue("id");

		plugin.setId(id);
		plugin.setName(rootNode.attributeValue("name"));
		plugin.setVersion(version);

		List<IExtension> extensions = new ArrayList<IExtension>();

		/*
		 * Create extensions for plug-in
		 */
		for (Iterator<Element> i = rootNode.elementIterator(); i.hasNext(); ) {
			Element node = i.next();

			// Only direct child elements named extension are considered; any other element of the
			// descriptor is ignored.
			if (!node.getName().equals("extension")) {
				continue;
			}

			IExtension extension = new Extension();

			extension.setPoint(node.attributeValue("point"));
			// The node is copied into its own document, so the extension holds content detached
			// from the descriptor.
			extension.setContent(DocumentHelper.createDocument(node.createCopy()));

			/*
			 * The extension is registered before its extension point
			 * handler is looked up.
			 */
			extensionRegistry.registerExtension(extension);

			try {
				// A missing extension point returns null here, and the resulting
				// NullPointerException is caught below. The extension stays registered but is left
				// out of this plug-in's list.
				IExtensionPointHandler handler = extensionPointRegistry.getExtensionPoint(extension.getPoint())
						.getHandler();

				handler.handle(extension);

				/*
				 * Extension will be added to the plug-in,
				 * if everything went well by querying the
				 * appropriate extension point.
				 */
				extensions.add(extension);
			} catch (NullPointerException npe) {
				log.error("extension point {0} does not exist!", npe, extension.getPoint());
			} catch (Exception e) {
				log.error("could not handle extension: {0}", e, extension.getPoint());
			}
		}

		plugin.setExtensions(extensions);

		return plugin;
	}

	/**
	 * Searches for already deployed plugins and initializes them.
	 */
	@Override
	public void initializeExistingPlugins() {
		log.info("initializing existing plugins...");

		List<File> pluginDirs = getPluginDirs();
		
		for (File pluginDir: pluginDirs) {
			
			if (pluginDir.isDirectory()) {
				File [] plugins = pluginDir.listFiles();
				// null when the directory cannot be read
				if (plugins == null) {
					continue;
				}
		
				// Only files ending in .jar are registered; the directory itself is not searched
				// recursively.
				for (File plugin: plugins) {
					if (plugin.getName().endsWith(".jar")) {
						registerPlugin(plugin);
					}
				}
			}
		}
	}

	private List<File> getPluginDirs() {
		// repository locations of all mandants and domains
		List<Property> props = propertyRepository.findForAllMandantsAndDomainsByKey("repository.location");
		List<File> dirs = new ArrayList<File>();
		
		for (Property p : props) {
			if (p.getMandant().isActive()) {
				String path = directoryRepository.getLocations(p.getMandant().getSedexId(), p.getDomain()).getProperty("plugins.dir");
				
				if (path != null) {
					// A path is relative if it neither starts with "/" nor has a drive colon at
					// index 1, as in C:. A relative path is resolved against ablage.base.dir:
					// with the base /data and plugins.dir plugins, the result is /data/plugins.
					if (!path.startsWith("/") && (path.indexOf(':') != 1)) {	// posix or windows ?
						path = new File(directoryRepository.getLocations(p.getMandant().getSedexId(), p.getDomain()).getProperty("ablage.base.dir"), path).getPath();	// plugins.dir is relative to ablage.base.dir in this case
					}
					
					File dir = new File(path);
					
					if (dir.exists()) {
						dirs.add(dir);
					}
				}
			}
		}
		
		// The fallback is used only when no configured directory exists. It adds one default
		// directory per active mandant and domain without checking that it exists; init and
		// initializeExistingPlugins each call this and use its result.
		if (dirs.isEmpty()) { 
			// no configured dirs found for plugins, use the default plug-in dir in each repository
			
			for (Property p : props) {
				if (p.getMandant().isActive()) {
					dirs.add(new File(directoryRepository.getLocations(p.getMandant().getSedexId(), p.getDomain()).getProperty("ablage.base.dir"), PLUGIN_DIR));
				}
			}	
			
			log.debug("No configured directories for plug-ins were found. Use default '{0}' in each repository", PLUGIN_DIR);
		}
		
		return dirs;
	}

	@Override
	public IPlugin getPlugin(String id) {
		return plugins.get(id);
	}

	@Override
	public Map<String, IPlugin> getPlugins() {
		// Returns the live map, so callers see later registrations and deletions.
		return plugins;
	}

}
