/*
 * Resolves per-mandant (sedexId) directory locations and settings by joining database properties
 * with properties files. PropertyRepository supplies the paths of a "message-handler.location"
 * file and a "repository.location" file, and getLocations loads both into one Properties that is
 * cached per sedexId. A domain-specific Properties uses that mandant-level set as its defaults and
 * is cached per (sedexId, domain id). The public getters pick a base-directory property and a
 * relative-location property, join them into a File, and create the directory when makedirs is
 * set. Numeric and boolean getters fall back to fixed defaults when a value is missing or not a
 * number.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name("directoryRepository")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
public class DirectoryRepository {
	@Logger
	Log log;

	public final static String VERSION       = "version";
	
	@In
	PropertyRepository propertyRepository;

	@In
	DomainRepository domainRepository;
	
	@In("messageProcessConfiguration")
	MessageProcessConfiguration config;

	/**
	 * Mandant-level cache keyed by sedexId. Entries are filled while holding a lock on this map,
	 * and only once both files were read, so a failed load is tried again on the next call.
	 */
	private final Map<String, Properties> locations = new ConcurrentHashMap<>();

	/**
	 * Domain-level cache keyed by (sedexId, domain id). Each value has the mandant-level
	 * Properties of the same sedexId as its defaults, so a key missing at domain level falls
	 * through to the mandant level.
	 */
	private final Map<Pair<String, Long>, Properties> domainLocations = new ConcurrentHashMap<>(2);
	
	/**
	 * When true, createIfNotExists creates missing directories. The Seam component takes it from the
	 * system property directoryRepository.makedirs (default true, so a mandant's folders are created
	 * on first use); false returns paths unchanged.
	 */
	private final boolean makedirs;
	
	public DirectoryRepository() {
		this(Boolean.parseBoolean(System.getProperty("directoryRepository.makedirs", "true")));
	}

	public DirectoryRepository(boolean makedirs) {
		this.makedirs = makedirs;
	}

	/**
	 * Builds the mandant-level properties on first use. It reads the two file paths from the
	 * database properties and loads both files into one Properties, so on a duplicate key the
	 * repository file's value replaces the message-handler file's.
	 */
	public Properties getLocations(String sedexId) {
		synchronized (this.locations) {
			Properties locationsProps = this.locations.get(sedexId);
			if (locationsProps == null) {
				log.info("Prepare locations for sedexId: {0}", sedexId);
				locationsProps = new Properties();
				Properties properties = this.propertyRepository.findByMandant(sedexId);
				
				// Missing or empty database properties for the mandant stop resolution with a
				// RuntimeException.
				if (properties == null || properties.isEmpty()) {
					throw new RuntimeException("Could not locate message-handler.location or repository.location file for mandant: " + sedexId);
				}
				
				String location = properties.getProperty("message-handler.location");
				String repository = properties.getProperty("repository.location");
				
				log.info("Current location: {0}, repository: {1}", location, repository);
				// loadProperties throws only for a blank path. A read error is just logged, so a
				// file that cannot be read leaves its keys absent and the entry uncached.
				boolean complete = loadProperties(locationsProps, location);
				complete &= loadProperties(locationsProps, repository);
				if (complete) {
					this.locations.put(sedexId, locationsProps);
				}
			}
			// An empty result means neither file contributed a key.
			if (locationsProps.isEmpty()) {
				throw new RuntimeException("Error loading properties for mandant: " + sedexId);
			}
			return locationsProps;
		}
	}

	/**
	 * An unknown domain id falls back to the mandant-level properties instead of failing.
	 */
	public Properties getLocations(String sedexId, Long domainId) {
		Domain dom = domainRepository.findById(domainId);
		
		if (dom == null) {
			log.info("No domain with id {0} found. Use default properties", domainId);
			return getLocations(sedexId);
		}
		
		return getLocations(sedexId, dom);
	}
	
	/**
	 * new Properties(defaults) makes lookups check the domain's message-handler file first and
	 * then the mandant-level keys. Only the domain's message-handler.location file is loaded here,
	 * and domain must not be null because its id forms the key.
	 */
	public Properties getLocations(String sedexId, Domain domain) {
		Pair<String, Long> key = new Pair<>(sedexId, domain.getId());
		synchronized (domainLocations) {
			Properties locationsDomainProps = this.domainLocations.get(key);
			if (locationsDomainProps == null) {
				
				locationsDomainProps = new Properties(getLocations(sedexId));
				Properties prop = this.propertyRepository.findByMandantAndDomain(sedexId, domain);
				
				// Without domain-specific database entries, the default-chained Properties is
				// returned without being stored in domainLocations, so this lookup runs again on
				// the next call.
				if (prop == null || prop.isEmpty()) {
					log.info("Could not locate message-handler.location or repository.location file for mandant {0} " +
							"and domainId {1}. Will use default properties.", sedexId, domain.getId());
					return locationsDomainProps;
				}
				
				String messageHandlerLoc = prop.getProperty("message-handler.location");
				// The entry is cached only once the domain file has been read.
				if (loadProperties(locationsDomainProps, messageHandlerLoc)) {
					this.domainLocations.put(key, locationsDomainProps);
				}
			}
			return locationsDomainProps;
		}
	}
	
	/**
	 * The key's prefix chooses the base-directory property, and the key itself names the relative
	 * path. For example, "adapter.receipt.location" uses base.dir.adapter, "cantonal…" uses
	 * ablage.cantonal.base.dir, and anything else, such as "inbox.location", uses
	 * base.dir.smclient.interface.
	 */
	public File getDirectoryLocation(String sedexId, String key, Domain domain) {
		Properties loc;
		
		if (domain == null) {
			loc = getLocations(sedexId);
		} else {
			loc = getLocations(sedexId, domain);
		}
		
		String baseDir;
		if (key.startsWith("adapter")) {
			baseDir = loc.getProperty("base.dir.adapter");
		} else if (key.startsWith("cantonal")) {
			baseDir = loc.getProperty("ablage.cantonal.base.dir");
		} else if (key.startsWith("sedex")) {
			// "sedex" keys always take the adapter base directory from the mandant level, whatever
			// the domain.
			baseDir = getLocations(sedexId).getProperty("base.dir.adapter");
		} else {
			baseDir = loc.getProperty("base.dir.smclient.interface");
		}
		
		// The value is trimmed so that whitespace around it in the properties file does not become
		// part of the path.
		baseDir = StringUtils.trim(baseDir);
		
    	File location = getFile(sedexId, new File(baseDir), key, domain);
    	
    	 if (location == null) {
    	     log.warn("The directory location is not available!");
    	     throw new IllegalStateException("Could not find location '" + key + "' for mandant " + sedexId);
         }
    	 
    	return location;
    }
	
	public File getDirectoryLocation(String sedexId, String key) {
		return getDirectoryLocation(sedexId, key, null);
	}
	
	/**
	 * The value is returned untrimmed, unlike in the domain overload below.
	 */
	public String getFileRepositoryProperty(String sedexId, String propName) {
		return getLocations(sedexId).getProperty(propName);
	}
	
	public String getFileRepositoryProperty(String sedexId, String propName, Domain domain) {
		return StringUtils.trim(getLocations(sedexId, domain).getProperty(propName));
	}
	
	/**
	 * Resolves key under the directory named by ablage.base.dir at the mandant level.
	 */
	public File getFileRepositoryLocation(String sedexId, String key) {
		return getFile(sedexId, "ablage.base.dir", key);
	}
	
	public File getDocumentationLocation(String sedexId) {
		return getFileRepositoryLocation(sedexId, "documentation");
	}
	
	public File getMessagePacksLocation(String sedexId) {
		return getFileRepositoryLocation(sedexId, "message-packages");
	}
	
	public File getFile(String sedexId, String baseDir, String key) {
		return getFile(sedexId, baseDir, key, null);
	}
	
	/**
	 * Returns the trimmed elm.timeout.days as a String, or "60" when it is missing or not numeric.
	 */
	public String getElmTimeoutDuration(String sedexId, Domain domain) {
		return resolveProperty("elm.timeout.days", "60", sedexId, domain);
	}
	
	/**
	 * Order: export.pdf.splitting for the given domain, else for the default domain; then an
	 * "export-pdf-splitting" boolean in the message configuration for messageType and subType
	 * replaces it when present. A null domain means the default domain. If no value is found
	 * anywhere the result is false, because Boolean.parseBoolean(null) is false.
	 */
	public boolean getShouldSplitPdfonExport(String sedexId, Domain domain, String messageType, String subType) {
		Domain defaultDomain    = this.domainRepository.getDefaultDomain();
		
		if (domain == null) {
			domain = defaultDomain;
		}
		
		String propKey          = "export.pdf.splitting";
		
		String defaultValue     = this.getFileRepositoryProperty(sedexId, propKey, domain);
		
		if (defaultValue == null) {
			defaultValue = this.getFileRepositoryProperty(sedexId, propKey, defaultDomain);
		}
		
		try {
			// if a message process is available we check if there is a special configuration for this message and subType.
			// we first try to read a domain specific config, then fall back to the default domain if it is empty.
			Configuration mandantConfig = this.config.getConfiguration(sedexId, domain);
	    	// An empty domain configuration falls back to the default domain's configuration.
	    	if (mandantConfig.isEmpty()) {
	    		mandantConfig = this.config.getConfiguration(sedexId, defaultDomain);
	    	}
			Configuration msgConfig = this.config.getMessageConfiguration(mandantConfig, messageType, subType);
			
			Boolean obj = msgConfig.getBoolean("export-pdf-splitting", null);
			
			if (obj != null) {
				defaultValue = obj.toString();
			}
		} catch (IOException e) {
			log.info("could not get message-process.xml, will use default property for {0}: {1}. cause:{2}", propKey, defaultValue, e.getMessage());
			log.debug("stacktrace", e);
		}
		
		return Boolean.parseBoolean(defaultValue);
	}
	
	public File getReceiptLocation(String sedexId, Domain domain) {
		String baseDir = "base.dir.adapter";
		return getFile(sedexId, baseDir, "adapter.receipt.location", domain);
	}
	
	public File getReceiptLocation(String sedexId) {
		return getReceiptLocation(sedexId, null);
	}
	
	public File getSmclientOutbox(String sedexId) {
		return getDirectoryLocation(sedexId, "outbox.location");
	}
	
	public File getSmclientOutbox(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "outbox.location", domain);
	}
	
	public File getSmclientInbox(String sedexId) {
		return getDirectoryLocation(sedexId, "inbox.location");
	}
	
	public File getSmclientInbox(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "inbox.location", domain);
	}
	
	public File getSmclientFailed(String sedexId) {
		return getSmclientFailed(sedexId, null);
	}
	
	public File getSmclientFailed(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "failed.location", domain);
	}

	public File getSmclientDeleted(String sedexId) {
		return getSmclientDeleted(sedexId, null);
	}
	
	public File getSmclientDeleted(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "deleted.location", domain);
	}
	
	public File getAdapterInbox(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.inbox.location", domain);
	}
	
	public File getAdapterInbox(String sedexId) {
		return getAdapterInbox(sedexId, null);
	}
	
	/**
	 * A missing key gives "false". Boolean.valueOf is true only for "true", ignoring case.
	 */
	public boolean getShouldSedexReceiptBeAdded(String sedexId, Domain domain) {
		final String key = "should.sedex.receipt.be.added";
		final String defaultValue = "false";
		String value;
		
		if (domain == null) {
			value = getLocations(sedexId).getProperty(key, defaultValue);
		} else {
			value = getLocations(sedexId, domain).getProperty(key, defaultValue);
		}
		return Boolean.valueOf(value);
	}
	
	public File getAdapterSent(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.sent.location", domain);
	}
	
	public File getAdapterFailedToTransmit(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.failed.transmit.location", domain);
	}
	
	/**
	 * Reads max.num.msg.pdf or max.num.msg, with a default of 1. For example, "abc" fails
	 * isCreatable and becomes 1, while "10" gives 10. dom goes straight to the domain overload, so
	 * it must not be null.
	 */
	public int getMaxNumMsg(String sedexId, boolean isPdfGeneration, Domain dom) {
        String value;
		
		if (isPdfGeneration) {
			value = getLocations(sedexId, dom).getProperty("max.num.msg.pdf", "1");
		} else {
			value = getLocations(sedexId, dom).getProperty("max.num.msg", "1");
		}
		
        if (StringUtils.isBlank(value) || !NumberUtils.isCreatable(value)) {
            value = "1";
        }
        
        return Integer.parseInt(value);
    }

	/**
	 * Same pattern as getMaxNumMsg for max.size.pdf or max.size, with a default of 1024.
	 */
	public int getMaxSize(String sedexId, boolean isPdfGeneration, Domain dom) {
		String value;
		
		if (isPdfGeneration) {
			value = getLocations(sedexId, dom).getProperty("max.size.pdf", "1024");
		} else {
			value = getLocations(sedexId, dom).getProperty("max.size", "1024");
		}

		if (StringUtils.isBlank(value) || !NumberUtils.isCreatable(value)) {
			value = "1024";
		}
		
		return Integer.parseInt(value);
	}
	
	/**
	 * The instant at which a PDF generation started now times out: now plus pdf.generation.timeout
	 * minutes of the mandant's location properties (60 when missing or not a number).
	 */
	public Calendar getPdfGenerationTimeout(String sedexId) {
		Calendar timeout = Calendar.getInstance();
		timeout.add(Calendar.MINUTE, Integer.parseInt(resolveProperty("pdf.generation.timeout", "60", sedexId, null)));
		return timeout;
	}

	public String getVersion(String sedexId) {
    	return getLocations(sedexId).getProperty(VERSION);
    }
	
	/**
	 * Looks up the base directory by property name, then delegates. A missing base directory
	 * throws unless its property name contains "cantonal"; in that case null is returned, so
	 * callers treat the location as optional.
	 */
	private File getFile(String sedexId, String baseDir, String key, Domain domain) {
		String dir;
		if (domain == null) {
			dir = getFileRepositoryProperty(sedexId, baseDir);
		} else {
			dir = getFileRepositoryProperty(sedexId, baseDir, domain);
		}

		if (dir == null) {
			// Allow for optional baseDirs with key 'cantonal'
			if (baseDir != null && !baseDir.contains("cantonal")) {
				log.error("e-0402 | Could not find baseDir with key '{0}' and domain: {1}. Please check the configuration.", key, domain);
				throw new RuntimeException("Could not find baseDir with key '" + key + "' and domain '" + domain + "'. Please check the configuration.");
			}
			if (baseDir != null) {
				log.info("e-0402 | Could not find optional 'cantonal' baseDir with key '{0}' and domain: {1}. Please check the configuration.", key, domain);
				log.debug("The optional baseDir {0} is not configured.", baseDir);
				return null;
			}
		}

		return getFile(sedexId, new File(dir), key, domain);
	}

	/**
	 * Joins baseDir with the trimmed relative path stored under key, and returns null when key is
	 * not configured. For example, base "/data/adapter" with adapter.inbox.location "inbox" gives
	 * /data/adapter/inbox.
	 */
	private File getFile(String sedexId, File baseDir, String key, Domain domain) {
		String locationKey;
		
		if (domain == null) {
			locationKey = getLocations(sedexId).getProperty(key);
		} else {
			locationKey = getLocations(sedexId, domain).getProperty(key);
		}
		
		locationKey = StringUtils.trim(locationKey);
		
		if (locationKey != null) {
			File location = new File(baseDir, locationKey);
			return createIfNotExists(location);
		}
		return null;
	}

	/**
	 * Directories are created only when makedirs is set. The result of mkdirs is not checked, so
	 * the returned File may still not exist.
	 */
	private File createIfNotExists(File location) {
		if (!location.exists() && makedirs) {
			log.warn("The directory repository is configured to create directories! This is used for testing only.");
			location.mkdirs();
		}
		return location;
	}


	private static String PREFIX_CLASSPATH = "classpath:";
	
	/**
	 * Loads a file into the given Properties, adding keys or replacing existing ones. With a
	 * "classpath:" prefix, the rest is resolved through Class.getResourceAsStream, relative to
	 * this class's package unless it starts with "/". Any other value is treated as a file path.
	 * Read failures are logged and not thrown; the result tells whether the file was read.
	 */
	private boolean loadProperties(final Properties properties, String location) {
		if (StringUtils.isBlank(location)) {
			throw new IllegalArgumentException("location must not be empty");
		} else {
			if (location.startsWith(PREFIX_CLASSPATH)) {
				log.info("Load the properties from classpath location: {0}", location);
				try (InputStream is = DirectoryRepository.class.getResourceAsStream(location.substring(PREFIX_CLASSPATH.length()))) {
					properties.load(is);
					return true;
				} catch (Exception ex) {
					log.error("e-0405 | Can't read configuratioin file", ex);
				}
			} else {
				log.info("Load the properties from file location: {0}", location);
				try (FileInputStream fis = new FileInputStream(location)) {
					// A zero-length file is skipped with an error log instead of being loaded.
					if (fis.getChannel().size() > 0) {
						properties.load(fis);
						return true;
					} else {
						log.error("e-0405 | {0} sounds to be empty", location);
					}
				} catch (Exception ex) {
					log.error("e-0405 | Can't read configuratioin file", ex);
				}
			}
		}
		return false;
	}

	/**
	 * Trims the value and substitutes defaultValue when it is blank or not a number. For example,
	 * " 30 " gives "30" and "x" gives the default.
	 */
	private String resolveProperty(String key, String defaultValue, String sedexId, Domain domain) {
		String value;
		
		if (domain == null) {
			value = getLocations(sedexId).getProperty(key, defaultValue).trim();
		} else {
			value = getLocations(sedexId, domain).getProperty(key, defaultValue).trim();
		}
		
		if (StringUtils.isBlank(value) || !NumberUtils.isCreatable(value)) {
			value = defaultValue;
		}
		
		return value;
	}
}
