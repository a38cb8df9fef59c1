package ch.admin.smclient;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.Locale;
import org.jboss.seam.core.ResourceLoader;

/**
 * Customized ResourceBundleLoader that loads dynamic properties for the users mandant and the
 * selected language.
 */
@Name("org.jboss.seam.core.resourceLoader")
@BypassInterceptors
public class SmClientResourceBundleLoader extends ResourceLoader {

	DirectoryRepository getDirecoryRepository() {
		return (DirectoryRepository) Component.getInstance("directoryRepository");
	}

	User getUser() {
		return (User) Component.getInstance("user");
	}

	/**
	 * Registered under Seam's own resource loader name, so it replaces the built-in loader. The
	 * dynamic bundle is built only for a user with a mandant; everything else goes to the standard
	 * loader.
	 */
	@Override
	public ResourceBundle loadBundle(String bundleName) {

		if (bundleName.equals("dynamic-bundle") && getUser() != null && getUser().getMandant() != null) {
			return ResourceBundle.getBundle("dynamic-bundle", Locale.instance(), new XSDBundleControl());
		}

		return super.loadBundle(bundleName);

	}

	/**
	 * ResourceBundle implementation for a list of XSDs that are present as folder structure.
	 */
	private static class XSDResourceBundle extends ResourceBundle {

		/**
		 * The combined properties
		 */
		private Properties props = new Properties();

		/**
		 * Create one new resouce bundle containing the values of the given file
		 * collection.
		 * 
		 * @param files the files to extract resource bundle values from
		 */
		XSDResourceBundle(Collection<File> files) throws IOException {
			// Keys loaded from a later file replace the same keys from an earlier one.
			for (File bundle : files) {
				loadBundle(props, bundle);
			}
		}

		/**
		 * Loads the given properties and adds them to the given props.
		 * 
		 * @param p the properties to add the loaded the props to
		 * @param bundle the XML properties file to load
		 */
		private void loadBundle(Properties p, File bundle) {
			BufferedInputStream bis = null;
			try {
				// A file that cannot be read as an XML properties document is skipped, and the
				// bundle lacks its keys.
				bis = new BufferedInputStream(new FileInputStream(bundle));

				p.loadFromXML(bis);
			} catch (Exception e) {
				// intentionally left blank
			} finally {
				IOUtils.closeQuietly(bis);
			}
		}

		@Override
		protected Object handleGetObject(String key) {

			// a key like 'name-f-version|field' is looked up as 'name.field',
			// falling back to the capitalized field name

			int index = key.indexOf('|');

			if (index != -1) {
				// The split uses the last '-' in the whole key, so the field part must not contain
				// '-'. For example, "person-f-1|firstName" is looked up as "person.firstName",
				// then "person.FirstName". Without any '-', only the field and its capitalized
				// form are tried.
				int versionIndex = key.lastIndexOf('-');
				String name = null;
				String prefix = "";
				String suffix = key.substring(index + 1);

				if (versionIndex != -1) {
					prefix = StringUtils.removeEnd(key.substring(0, versionIndex), "-f") + ".";
					name = prefix + suffix;
				} else {
					name = suffix;
				}

				Object value = props.getProperty(name);

				if (value == null) {
					value = props.getProperty(prefix + StringUtils.capitalize(suffix));
				}

				// Returning null lets ResourceBundle try the parent bundle and then throw
				// MissingResourceException.
				return value;
			} else {
				return props.getProperty(key);
			}

		}

		@Override
		public Enumeration getKeys() {
			// Only the stored property names are listed, not the '|' forms that handleGetObject
			// accepts.
			Set handleKeys = props.stringPropertyNames();
			return Collections.enumeration(handleKeys);
		}
	}

	/**
	 * Control implementation for mandants that loads the {@link ResourceBundle}
	 * dynamically from the xsd_xslt folder of the mandant. All *.properties files
	 * whose names contain the language are combined into one bundle.
	 */
	public class XSDBundleControl extends ResourceBundle.Control {

		@Override
		public List<String> getFormats(String baseName) {
			// Only "xml" is offered, so newBundle never receives the class or plain properties
			// formats.
			return Arrays.asList("xml");
		}

		@Override
		public long getTimeToLive(String baseName, java.util.Locale locale) {
			// The bundle depends on the current user's mandant, so it is not kept between lookups.
			return ResourceBundle.Control.TTL_DONT_CACHE;
		}

		@Override
		public ResourceBundle newBundle(String baseName, java.util.Locale locale, String format, ClassLoader loader,
		        boolean reload) throws IllegalAccessException, InstantiationException, IOException {

			// Throwing NullPointerException on null arguments follows the ResourceBundle.Control
			// contract.
			if (baseName != null && locale != null && format != null && loader != null) {

				// The root locale has a blank language and gets no bundle. Returning null, here or
				// for an empty file list, makes getBundle try the next candidate locale.
				if (format.equals("xml") && StringUtils.isNotBlank(locale.getLanguage())) {

					DirectoryRepository directoryRepository = getDirecoryRepository();
					File dir = directoryRepository.getFileRepositoryLocation(getUser().getMandantSedexId(), "xsd_xslt");
					// Any name containing the language code matches, so "de" also picks up files
					// whose names merely contain those letters.
					String[] wildcards = { "*" + locale.getLanguage().toLowerCase() + "*.properties" };

					Collection<File> files = FileUtils.listFiles(dir, new WildcardFileFilter(wildcards),
					        TrueFileFilter.INSTANCE);

					return files.isEmpty() ? null : new XSDResourceBundle(files);
				}

				return null;
			} else {
				throw new NullPointerException();
			}
		}
	}
}
