/*
 * Loads and caches, per mandant keyed by sedexId, the client's file-based settings: properties
 * files, the message list, participant lists, XSD schemas and generated XML catalogs. Each getter
 * checks a ConcurrentHashMap first. On a miss it reads the files through DirectoryRepository and
 * PropertyRepository, merges the cantonal variants when the "elm" domain is configured for the
 * mandant, and stores the result for later calls. Message definitions are the join of the message
 * list with the participants-list groups the mandant belongs to, and most message lookups filter
 * that joined list. Schema files feed the catalog generator, whose output is then scanned line by
 * line to resolve schema locations and monitoring templates.
 */
package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Messages;
import ch.admin.smclient.model.validate.message.ObjectFactory;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.model.validate.participant.Participants;
import ch.admin.smclient.service.BackupUtility;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.util.LambdaUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Spring service whose three repositories are field-injected, so no getter works until the
 * container has wired the bean; no method here removes a cache entry, and only the catalog getters
 * rebuild, when their file has vanished from disk.
 */
@Service
public class FileRepository {

	private static final Logger log = LoggerFactory.getLogger(FileRepository.class);
	/**
	 * file name of message participants list
	 */
	private static final String MESSAGE_PARTICIPANTS_LOCATION = "message.participants.list";
	
	/**
	 * file name of cantonal message participants list
	 */
	private static final String CANTONAL_PARTICIPANTS_LOCATION = "cantonal.message.participants.list";
	
	/**
	 * location of xsd catalog
	 */
	static final String XSD_XSLT = "xsd_xslt";
	
	/**
	 * key for cantonnal xsd_xslt directory
	 */
	private static final String CANTONAL_XSD_XSLT = "cantonal.xsd_xslt";
	
	/**
	 * Multiplier that turns the kilobyte value of print.message.smaller into bytes.
	 */
	private static final long ONE_KB = 1024L;

	/**
	 * location of cantonal directory
	 */
	private static final String ABLAGE_CANTONAL_BASE_DIR_KEY = "ablage.cantonal.base.dir";
	
	@Autowired
	DomainRepository domainRepository;
	
	@Autowired
	DirectoryRepository directoryRepository;
	
	@Autowired
	PropertyRepository propertyRepository;
	
	/**
	 * Loaded Properties per sedexId, plus one entry under the global-config key; it is
	 * package-private, unlike the other caches, and is filled lazily by getConfiguration and
	 * getGlobalConfiguration.
	 */
	Map<String, Properties> config = new ConcurrentHashMap<>(); 
	
	/**
	 * Recursive list of .xsd files per mandant, computed once by getSchemas and used as the input
	 * of catalog generation.
	 */
	private final Map<String, File[]> schemaFilesMap = new ConcurrentHashMap<>();
	/**
	 * Generated catalog.xml per mandant; getCatalogXml rebuilds it when the cached file no longer
	 * exists on disk.
	 */
	private final Map<String, File> catalogLocationMap = new ConcurrentHashMap<>();
	/**
	 * Same as the catalog cache above, but for catalog-public.xml, which maps namespaces through
	 * public elements instead of uri elements.
	 */
	private final Map<String, File> catalogLocationWithPublicMap = new ConcurrentHashMap<>();
	/**
	 * Merged participants-list DOM per mandant; the same mutable Document is shared by all callers
	 * and queried with XPath.
	 */
	private final Map<String, Document> messsageParticipantsListMap = new ConcurrentHashMap<>();
	/**
	 * Joined message definitions per mandant; callers that filter in place must copy first, as
	 * getFormServiceMessageDefinitions does, so the cached list stays intact.
	 */
	private final Map<String, List<MessageDefinition>> validMessageDefinitionsMap = new ConcurrentHashMap<>();
	

	/**
	 * get the location of a particular schema file version
	 * 
	 * @param sedexId
	 * @param versionName
	 * @return
	 * @throws IOException
	 */
	public String getSchemaLocation(String sedexId, String versionName) throws IOException {
		// Resolves the schema URI by scanning the generated catalog as text rather than parsing
		// it. The first entry whose name contains versionName wins, and the URI is cut from just
		// after the first uri=" up to three characters before the line end. For the pretty-printed
		// line <uri name="ns1" uri="file:/repo/v2/a.xsd"/> the result is file:/repo/v2/a.xsd, so
		// each entry must sit on its own line ending in "/>.
		File catalog = getCatalogXml(sedexId);
		List<String> lines;
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(catalog))) {
			lines = IOUtils.readLines(bis, StandardCharsets.UTF_8);
		}
		for (String line : lines) {
			if (StringUtils.contains(StringUtils.substringBetween(line, "name=\"", "\""), versionName)) {
				return line.substring(line.indexOf("uri=\"") + 5, line.length() - 3);
			}
		}
		// Null when no catalog entry's name mentions the version; this includes a null versionName,
		// because StringUtils.contains returns false for a null search string.
		return null;
	}
	
	/**
	 * retrieves the configuration for a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public Properties getConfiguration(String sedexId) {
		// On first use for a mandant, the config.location file is loaded, then
		// formservice.location (if set) into the same Properties, so a key defined in both files
		// takes the form service value.
		Properties configuration = config.get(sedexId);
		if (configuration == null) {
			configuration = new Properties();
			Properties systemProperties = propertyRepository.findByMandant(sedexId);
			if (systemProperties == null || systemProperties.isEmpty()) {
				// A mandant without any property rows is a hard error, not an empty configuration.
				throw new RuntimeException("error could not locate formservice.location or config.location file for mandant: " + sedexId);
			}
			String configLocation = systemProperties.getProperty("config.location");
			String formServiceLocation = systemProperties.getProperty("formservice.location");
			// The object is cached only after the files are read, so a failed load is tried again.
			try (FileInputStream configStream = new FileInputStream(configLocation)) {
				configuration.load(configStream);
				if (formServiceLocation != null) {
					try (FileInputStream formServiceStream = new FileInputStream(formServiceLocation)) {
						configuration.load(formServiceStream);
					}
				}

			} catch (IOException ex) {
				// Any IOException on either file is logged and rethrown unchecked, so every
				// configuration getter below can fail with a RuntimeException.
				log.error("e-0408 | error could not locate formservice.location or config.location file");
				throw new RuntimeException("error could not locate formservice.location or config.location file", ex);
			}
			config.put(sedexId, configuration);
		}
	    return configuration;
	}

	/**
	 * retrieves the global configuration for all mandants
	 * 
	 * @return
	 */
	public Properties getGlobalConfiguration() {
		// The global configuration lives in the same map under the GLOBAL_CONFIG key. Its file
		// path comes from the single property row with that key across all mandants and domains.
		Properties globalConfig = config.get(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue());
		if (globalConfig == null) {
			globalConfig = new Properties();
			// Cached once read. With zero or several rows, or an unreadable file, it stays empty and
			// every getGlobalProperty call falls back to its default without a new attempt to load.
			List<Property> globalLocationProperty = propertyRepository
					.findForAllMandantsAndDomainsByKey(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue());
			if (globalLocationProperty.size() != 1) {
				log.warn(
						"w-0503 |error could not locate global-config.location definition in configuration table. Only one Mandant is allowed to define this location. Found {} definitions. Will use global defaults",
						globalLocationProperty.size());
			} else {
				try (FileInputStream inStream = new FileInputStream(globalLocationProperty.get(0).getValue())) {
					globalConfig.load(inStream);
				} catch (IOException ex) {
					log.error("e-0408 | error could not locate global-config.location");
				}
			}
			config.put(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue(), globalConfig);
		}
		return globalConfig;
	}

	/**
	 * retrieves the catalog.xml of a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 * @throws IOException
	 */
	public File getCatalogXml(String sedexId) throws IOException {
		// Recreates the catalog both on first use and when the cached file was deleted; the
		// rebuild takes its entries from the cached schema array, not from a new directory scan.
		File localCatalog = catalogLocationMap.get(sedexId);
		if (localCatalog == null || !localCatalog.exists()) {
			localCatalog = createCatalog(sedexId, false);
			catalogLocationMap.put(sedexId, localCatalog);
		}
		return localCatalog;
	}
	
	/**
	 * retrieves the catalog-public.xml (with public references) of a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 * @throws IOException
	 */
	public File getCatalogWithPublicReferences(String sedexId) throws IOException {
		// Same lazy rebuild as getCatalogXml, but writing catalog-public.xml, so the two catalogs
		// are separate files and separate cache entries.
		File localCatalogPublic = catalogLocationWithPublicMap.get(sedexId);
		if (localCatalogPublic == null || !localCatalogPublic.exists()) {
			localCatalogPublic = createCatalog(sedexId, true);
			catalogLocationWithPublicMap.put(sedexId, localCatalogPublic);
		}
		return localCatalogPublic;
	}

	public Document getMessageParticipantsList(String sedexId) throws DocumentException {
		// The base list is read with a reader that has external entities turned off. For mandants
		// with the "elm" domain, the children of the cantonal list's root are appended to the base
		// root, so XPath over /groups/group sees both lists.
		Document localMessageParticipantList = messsageParticipantsListMap.get(sedexId);
		if (localMessageParticipantList == null) {
			File participantsLocation = directoryRepository.getFileRepositoryLocation(sedexId,
					MESSAGE_PARTICIPANTS_LOCATION);
			log.debug("found message participant list at '{}'", participantsLocation.getAbsolutePath());

			SAXReader reader = createReader();
			localMessageParticipantList = reader.read(participantsLocation);
			if (domainRepository.domainIsConfigured("elm", sedexId)) {
				File cantonalParticipantListLocation = directoryRepository.getFile(sedexId,
					ABLAGE_CANTONAL_BASE_DIR_KEY, CANTONAL_PARTICIPANTS_LOCATION);
				if (cantonalParticipantListLocation != null && cantonalParticipantListLocation.exists()) {
					Document cantonalParticipantList = reader.read(cantonalParticipantListLocation);
					List<Element> children = cantonalParticipantList.getRootElement().elements();
					for (Element e : children) {
						// detach is required because dom4j refuses to add an element that still
						// has a parent in another document.
						localMessageParticipantList.getRootElement().add(e.detach());
					}
				} else {
					// A missing cantonal file is only logged; the base list is then used alone.
					log.error("can't find cantonal participant-list: {}", cantonalParticipantListLocation == null ? null : cantonalParticipantListLocation.getAbsolutePath());
				}
			}
			// Cached even when the cantonal part was missing, so later calls don't look for that
			// file again.
			messsageParticipantsListMap.put(sedexId, localMessageParticipantList);
		}
		return localMessageParticipantList;
	}

	/**
	 * retrieve all valid message definitions from the message.list and
	 * message.participants.list for a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 * @throws JAXBException
	 * @throws DocumentException 
	 */
	public List<MessageDefinition> getValidMessageDefinitions(String sedexId) throws JAXBException, DocumentException {
		// Built once per mandant as a join: for every participant element carrying this sedexId,
		// the message elements of its enclosing group are matched by type and subtype against the
		// parsed message list.
		List<MessageDefinition> localValidMessageDefinitions = validMessageDefinitionsMap.get(sedexId);

		if (localValidMessageDefinitions == null) {
			localValidMessageDefinitions = new ArrayList<>();
			Messages messages = parseMessageList(sedexId);
			List<Node> nodes = getParticipantsNodes(sedexId);
			log.debug("messages found {}, nodes found {}", messages.getMessage().size(), nodes.size());
			// A definition listed by several groups of the mandant, for example two groups that
			// both list type 1 subtype 2, is added only once.
			for (Node node : nodes) {
				log.debug("going through node {}", node.getParent().attributeValue("name"));
				Iterator<Element> iter = node.getParent().elementIterator("message");
				while (iter.hasNext()) {
					Element element = iter.next();
					String messageType = element.attributeValue("type");
					String messageSubType = element.attributeValue("subtype");
					log.debug("testing messageType {} and subtype {}", messageType, messageSubType);
					for (MessageDefinition message : messages.getMessage()) {
						// StringUtils.equals treats two nulls as equal, so a message element
						// without a subtype matches a definition without a subtype.
						if (StringUtils.equals(message.getType(), messageType)
								&& StringUtils.equals(message.getSubtype(), messageSubType)
								&& !localValidMessageDefinitions.contains(message)) {
							log.debug("adding message type to list");
							localValidMessageDefinitions.add(message);
						}
					}
				}
			}
			// An empty result is cached too, so a mandant without matching groups gets the same
			// empty list on every later call.
			validMessageDefinitionsMap.put(sedexId, localValidMessageDefinitions);
		}
		log.debug("returning message definitions size={}", localValidMessageDefinitions.size());
		return localValidMessageDefinitions;
	}
	
	/**
	 * get all message definitions for a particular message type
	 * 
	 * @param sedexId
	 * @param messageType
	 * @return
	 * @throws JAXBException
	 * @throws DocumentException 
	 */
	public List<MessageDefinition> getMessageDefinition(String sedexId, String messageType) throws JAXBException, DocumentException {
		// Filters the cached joined list by type only, keeping every subtype, and returns a new
		// list.
		return getValidMessageDefinitions(sedexId).stream().filter(md -> md.getType().equals(messageType)).collect(Collectors.toList());
	}
	
	/**
	 * get a particular message definition identified by type and subtype 
	 * 
	 * @param sedexId
	 * @param type
	 * @param subtype
	 * @return
	 * @throws JAXBException
	 * @throws DocumentException 
	 */
	public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype)
			throws JAXBException, DocumentException{
		// Filters by both type and subtype and collects through LambdaUtil.zeroOrOne; an absent
		// match comes back as null, which callers such as getDomain and getVersion receive
		// directly.
		return getValidMessageDefinitions(sedexId).stream()
				.filter(md -> md.getType().equals(type) && md.getSubtype().equals(subtype)).collect(LambdaUtil.zeroOrOne()).orElse(null);
	}
	
	/**
	 * Retrieve the domain for a particular message type as defined in the message.list
	 * @param sedexId - the mandant
	 * @param messageType - the message.type
	 * @param subtype - the message.subtype
	 * @return the domain, or the default domain if none is defined or it can't be determined
	 */
	public Domain getDomain(String sedexId, String messageType, String subtype) {
		// Every failure is caught and logged at info level, including a missing definition or an
		// unreadable list, and the default domain is returned instead; a definition with an empty
		// domain name also ends with the default.
		Domain domain = null;
		try {
			MessageDefinition messageDefinition = getMessageDefinition(sedexId, messageType, subtype);
			String domName = messageDefinition.getDomain();
			if (StringUtils.isNotEmpty(domName)) {
				domain = domainRepository.findByName(domName);
			}
		} catch (Exception e) {
			log.info("can't get domain for {} {}. Default domain will be used", messageType, subtype);
 		}
		if (domain == null) {
			domain = domainRepository.getDefaultDomain();
		}
		return domain;
	}
	
	public MessageDefinition getRedirectedMessageDefinition(String sedexId, String type, String subtype)
			throws JAXBException, DocumentException{
		// Finds the definition whose redirectFrom entry names the given type and subtype.
		// Definitions without redirectFrom are dropped first, so their fields are never read.
		return getValidMessageDefinitions(sedexId).stream()
				.filter(md -> md.getRedirectFrom() != null)
				.filter(md -> md.getRedirectFrom().getType().equals(type) && md.getRedirectFrom().getSubtype().equals(subtype))
				.collect(LambdaUtil.zeroOrOne()).orElse(null);
	}

	/**
	 * get the message definitions configured for the form service with a current version
	 * @param sedexId
	 * @return
	 * @throws JAXBException
	 * @throws DocumentException
	 */
	public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId)
			throws JAXBException, DocumentException {
		// Copies the cached list so that the removeIf below doesn't shrink the shared cache entry.
		List<MessageDefinition> messageDefinitions = new ArrayList<MessageDefinition>(getValidMessageDefinitions(sedexId));
		log.debug("message definitions before filter pass {}", messageDefinitions.size());
		messageDefinitions.forEach(message -> log.debug("Found message type {}, subtype {}", message.getType(), message.getSubtype()));
		
		// Keeps only definitions that are flagged for the form service and also have a current
		// version.
		messageDefinitions.removeIf(message -> !message.isInFormService() || message.getCurrentVersion() == null);
		log.debug("message definitions after filter pass {}", messageDefinitions.size());
		messageDefinitions.forEach(message -> log.debug("Found message type {}, subtype {}", message.getType(), message.getSubtype()));
		return messageDefinitions;
	}
	
	/**
	 * Returns the schema file for a message type
	 * @param sedexId
	 * @param type
	 * @param subType
	 * @return
	 * @throws IOException
	 */
	public String getSchemaFile(String sedexId, String type, String subType) throws IOException {
		// Chains two lookups: the current version number of the definition, then the catalog line
		// that mentions that version. A null version from a parse failure makes the result null.
		String versionName = getVersion(sedexId, type, subType);
		return getSchemaLocation(sedexId, versionName);
	}
	
	/**
	 * Returns the version of the message
	 * @param sedexId
	 * @param type
	 * @param subType
	 * @return
	 */
	public String getVersion(String sedexId, String type, String subType) {
		// Only parse failures of the message or participants list become null; any other exception
		// propagates to the caller.
		try {
			return getMessageDefinition(sedexId, type, subType).getCurrentVersion().getNumber();
		} catch (JAXBException | DocumentException e) {
			log.debug("error reading message-list.xml or message-participants-list.xml", e);
			return null;
		}
	}
	
	/**
	 * Value key for the participants cache. Equality and hash use type and subtype, with null
	 * allowed, so two instances built from the same strings find the same entry.
	 */
	class MessageId {
		private final String type;
		private final String subtype;
		
		public MessageId(final String type, final String subtype) {
			this.type = type;
			this.subtype = subtype;
		}

		public String getType() {
			return type;
		}

		public String getSubtype() {
			return subtype;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof FileRepository.MessageId)) return false;
			final MessageId other = (MessageId) o;
			if (!other.canEqual((Object) this)) return false;
			final Object this$type = this.getType();
			final Object other$type = other.getType();
			if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
			final Object this$subtype = this.getSubtype();
			final Object other$subtype = other.getSubtype();
			if (this$subtype == null ? other$subtype != null : !this$subtype.equals(other$subtype)) return false;
			return true;
		}

		/**
		 * Lets a subclass opt out of equality; equals asks the other object too, so both sides
		 * must agree before two keys count as equal.
		 */
		protected boolean canEqual(final Object other) {
			return other instanceof FileRepository.MessageId;
		}

		@Override
		public int hashCode() {
			// Example: with both fields null the hash is (1*59+43)*59+43 = 6061, because each null
			// field contributes 43.
			final int PRIME = 59;
			int result = 1;
			final Object $type = this.getType();
			result = result * PRIME + ($type == null ? 43 : $type.hashCode());
			final Object $subtype = this.getSubtype();
			result = result * PRIME + ($subtype == null ? 43 : $subtype.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "FileRepository.MessageId(type=" + this.getType() + ", subtype=" + this.getSubtype() + ")";
		}
	}

	/**
	 * Per-mandant map from MessageId to the participants listed for that message, filled by
	 * getParticipants.
	 */
	private final Map<String, Map<MessageId, List<Participant>>> participants = new ConcurrentHashMap<>();
	
	/**
	 * Get a list of participants allowed to send a particular message type 
	 * @param sedexId
	 * @param type
	 * @param subtype
	 * @return
	 * @throws JAXBException
	 * @throws DocumentException 
	 */
	public List<Participant> getParticipants(String sedexId, String type, String subtype) throws JAXBException, DocumentException {
		// The inner map is created on demand, and it is stored in the outer map only after a list
		// has been computed.
		MessageId id = new MessageId(type, subtype);
		Map<MessageId, List<Participant>> localParticipants = participants.get(sedexId);
		if (localParticipants == null) {
			localParticipants = new ConcurrentHashMap<> ();
		}
		// On a miss, XPath finds the first group that lists this type and subtype and has the
		// mandant as a participant. Each participant sedexId in that group is then resolved
		// against the parsed participants list, so the mandant itself is included, and a sedexId
		// repeated in that list yields duplicates.
		if (localParticipants.get(id) == null) {
			List<Participant> participantsList = new ArrayList<>();
			Participants p = parseParticipantList(sedexId);
			Element node = getParticipantsNodes(sedexId, type, subtype);
			Iterator<Element> iter = node == null ? new ArrayList<Element>().iterator() : node.elementIterator("participant");
			while (iter.hasNext()) {
				Element element = iter.next();
				String sedexIdAttr = element.attributeValue("sedexId");
				for (Participant participant : p.getParticipant()) {
					if (StringUtils.equals(participant.getSedexId(), sedexIdAttr)) {
						participantsList.add(participant);
					}
				}
			}
			localParticipants.put(id, participantsList);
			participants.put(sedexId, localParticipants);
		}
		// Returns the cached list instance, so all later callers share it.
		return localParticipants.get(id);
	}
	
	/**
	 * get the location of a particular integrity check script 
	 * @param sedexId
	 * @param script
	 * @return
	 */
	public File getIntegrityCheckGroovyScript(String sedexId, String script) {
		// Builds the path under the mandant's integrity directory without checking that the script
		// exists.
		return new File(directoryRepository.getFileRepositoryLocation(sedexId, "integrity"), script);
	}
	
	/**
	 * get the default locale of a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public String getDefaultLocale(String sedexId) {
		// Null when default.locale is not set.
		return getConfiguration(sedexId).getProperty("default.locale");
	}
	
	/**
	 * get the file change listener interval for a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public int getFileChangeInterval(String sedexId) {
		// Integer.parseInt throws NumberFormatException when the key is missing or not numeric;
		// there is no default.
		return Integer.parseInt(getConfiguration(sedexId).getProperty("filechange.listener.interval"));
	}
	
	/**
	 * determines whether messages from a particular mandant should be validated or not
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean getShouldMessageBeValidated(String sedexId) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key
		// means no validation.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.message.be.validated"));
	}
	
	/**
	 * returns the list of configured filter folders
	 * 
	 * @param sedexId
	 * @return
	 */
	public List<String> getFilterFolders(String sedexId) {
		// Defaults to unread,important. Entries are trimmed, so "unread , important" gives
		// [unread, important]; an empty value gives one empty entry.
		String filterFolderProperty = getConfiguration(sedexId).getProperty("filterfolders", "unread,important");
		return Arrays.stream(filterFolderProperty.split(",")).map(String::trim).collect(Collectors.toList());
	}

	/**
	 * determines whether attachments should be validated or not
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean getShouldAttachmentsBeValidated(String sedexId) {
		// A missing key means false.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.attachments.be.validated"));
	}
	
	/**
	 * get the backup directory
	 * 
	 * @param sedexId
	 * @return
	 */
	public String getBackupDirectory(String sedexId) {
		return getConfiguration(sedexId).getProperty("backupDirectory");
	}
	
	/**
	 * get the prefix number for message ids 
	 * 
	 * @param sedexId
	 * @return
	 */
	public String getPrefixNumber(String sedexId) {
		// defaultString turns a missing value into an empty string, so this never returns null.
		return StringUtils.defaultString(getConfiguration(sedexId).getProperty("messageId.prefix.number"));
	}
	
	/**
	 * get the location of the starting batchfile for backups
	 * 
	 * @param sedexId
	 * @return
	 */
	public String getBackupBatchLocation(String sedexId) {
		return getConfiguration(sedexId).getProperty("backupBatch");
	}

	/**
	 * determines whether a mandant is configured for inbox or not
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean isInboxEnabled(String sedexId) {
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("inbox.enabled"));
	}
	
	/**
	 * determines whether a mandant is configured for the formservice or not
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean isFormserviceEnabled(String sedexId) {
		// Read from the merged properties, so it may come from the formservice.location file.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("formservice.enabled"));
	}
	
	/**
	 * determines whether a mandant is configured for backup or not
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean isBackupEnabled(String sedexId) {
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.enabled"));
	}
	
	/**
	 * determines whether a mandant considers full DB backups
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean isbackupFullDBEnabled(String sedexId) {
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.fullDB.enabled"));
	}
	
	/**
	 * get the message pickup size for a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public int getMessageBatchPickupSize(String sedexId) {
		// Defaults to 50; a non-numeric value throws NumberFormatException, and the Integer is
		// unboxed to int.
		return Integer.valueOf(getConfiguration(sedexId).getProperty("message.batch.pickup.size", "50"));
	}
	
	/**
	 * determines whether a mandant retrieves users from ldap or has them configured locally in the database
	 * 
	 * @param sedexId
	 * @return
	 */
	public boolean isLDAPEnabled(String sedexId) {
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("LDAP.enabled"));
	}
	
	/**
	 * determines at what time of the day a backup should run
	 * 
	 * @param sedexId
	 * @return
	 */
	public Integer getBackupTime(String sedexId) {
		// Defaults to 0 when not set; the value is not range-checked.
		return Integer.valueOf(getConfiguration(sedexId).getProperty("time.of.day.for.backup", "0"));
	}
	
	/**
	 * determines whether a particular mandant should wait for the envelope before loading a message or not
	 * @param sedexId
	 * @return
	 */
	public boolean isShouldWaitForEnvelope(String sedexId) {
		// The explicit "false" default gives the same result that parseBoolean gives for a missing
		// key.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.wait.for.envelope", "false"));
	}

	/**
	 * determines whether a particular mandant should validate recipients of a particular message type
	 * @param sedexId
	 * @param messageType
	 * @return
	 */
	public boolean isShouldValidateRecipents(String sedexId, String messageType) {
		// When validate.recipients.message.types is absent, every type is validated. When it is
		// present, only the listed types are, compared exactly as split and without trimming, so
		// "a, b" does not match b.
		List<String> msgTypes = getValidateRecipentsMessageTypes(sedexId);
		if (msgTypes != null) {
			return msgTypes.contains(messageType);
		} else {
			return Boolean.TRUE;
		}
	}
	
	private String getGlobalProperty(String key, String defautValue) {
		// A missing key takes the given default, and the value is trimmed before callers parse it.
		String result = getGlobalConfiguration().getProperty(key, defautValue);
		return result.trim();
	}
	
	public long getMinimalDirectorySize() {
		// Parsed as a long from the global configuration; the default string applies when the key
		// is missing or the global file wasn't loaded.
		String value = getGlobalProperty("directory.min.size", "1048576");
		return Long.parseLong(value);
	}
	
	public long getPrintMessageSmaller(String sedexId) {
		// The value is in kilobytes: the default 2048 becomes 2048 * 1024 = 2097152 bytes. Any
		// negative value becomes Long.MAX_VALUE, so every size compares as smaller.
		String value = getConfiguration(sedexId).getProperty("print.message.smaller", "2048").trim();
		long longValue = Long.parseLong(value);
		if (longValue < 0) {
			longValue = Long.MAX_VALUE;
		} else {
			longValue = longValue * ONE_KB;
		}
		return longValue;
	}
	
	/**
	 * determines whether a particular PDF should be (re)created for an export or not
	 * @param sedexId
	 * @return
	 */
	public boolean isReCreatePdfForExportEnabled(String sedexId) {
		// A missing key means true, unlike most flags here.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("reCreatePdfForExport", Boolean.TRUE.toString()));
	}
	
	/**
	 * determines whether a particular PDF should be ALWAYS created at upload
	 * @param sedexId
	 * @return
	 */
	public boolean isPdfForceCreation(String sedexId) {
		// A missing key also means true.
		return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("pdf.force.creation", Boolean.TRUE.toString()));
	}
	
	/**
	 * returns a list of all valid schemas for a particular mandant 
	 * @param sedexId
	 * @return
	 */
	public File[] getSchemas(String sedexId) {
		// Scans recursively for .xsd files in the mandant's xsd_xslt directory and, for ELM
		// mandants, in the cantonal directory too. A RuntimeException while resolving the cantonal
		// directory is logged, and the cantonal schemas are left out.
		File[] localSchemaFiles = schemaFilesMap.get(sedexId);
		if (localSchemaFiles == null) {
			File cantonRepo = null;
			if (domainRepository.domainIsConfigured(DomainParameters.ELM.getName(), sedexId)) {
				try {
					cantonRepo = directoryRepository.getFile(sedexId,
							ABLAGE_CANTONAL_BASE_DIR_KEY, CANTONAL_XSD_XSLT);
				} catch (RuntimeException e) {
					log.info("property {} not configured and will be ignored", ABLAGE_CANTONAL_BASE_DIR_KEY, e);
				}
			}
			
			List<File> schemaDirs = new ArrayList<>();
			schemaDirs.add(directoryRepository.getFileRepositoryLocation(sedexId, XSD_XSLT));
			Collection<File> files = new ArrayList<>();
			for (File schemaDir : schemaDirs) {
				files.addAll(FileUtils.listFiles(schemaDir, new String[] {"xsd"}, true));
			}
			if (cantonRepo != null) {
				files.addAll(FileUtils.listFiles(cantonRepo, new String[] {"xsd"}, true));
			}
			// Once stored, the array is never replaced by this class, so schemas added later don't
			// reach rebuilt catalogs.
			localSchemaFiles = files.toArray(new File[]{});
			schemaFilesMap.put(sedexId, localSchemaFiles);
		}
		return localSchemaFiles;
	}

	/**
	 * returns the LDAP configuration of a particular mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public LDAPProperties getLDAPProperties(String sedexId) {
		// A new object is filled on every call from the merged properties. The four role mappers
		// fall back to LDAPProperties defaults; the other fields are null when absent.
		LDAPProperties ldapProp = new LDAPProperties();
		Properties props = getConfiguration(sedexId);
		ldapProp.setLdapEnabled(props.getProperty("LDAP.enabled"));
		ldapProp.setProviderURL(props.getProperty("ldap.provider.url"));
		ldapProp.setBaseFilter(props.getProperty("baseFilter"));
		ldapProp.setBaseCtxDN(props.getProperty("baseCtxDN"));
		ldapProp.setAuthenticationType(props.getProperty("authentication.type"));
		ldapProp.setBindDN(props.getProperty("bindDN"));
		ldapProp.setBindCredential(props.getProperty("bindCredential"));
		ldapProp.setRolesCtxDN(props.getProperty("rolesCtxDN"));
		ldapProp.setRoleFilter(props.getProperty("roleFilter"));
		ldapProp.setRoleAttributeID(props.getProperty("roleAttributeID"));
		ldapProp.setLanguageAttributeID(props.getProperty("languageAttributeID"));
		ldapProp.setAdminRoleMapper(props.getProperty("AdminRoleMapper", LDAPProperties.DEFAULT_ADMIN_ROLE));
		ldapProp.setActiveUserRoleMapper(props.getProperty("ActiveUserRoleMapper", LDAPProperties.DEFAULT_ACTIVEUSER_ROLE));
		ldapProp.setPassiveUserRoleMapper(props.getProperty("PassiveUserRoleMapper", LDAPProperties.DEFAULT_PASSIVEUSER_ROLE));
		ldapProp.setSuperUserRoleMapper(props.getProperty("SuperUserRoleMapper", LDAPProperties.DEFAULT_SUPERUSER_ROLE));
		return ldapProp;
	}

	private List<String> getValidateRecipentsMessageTypes(String sedexId) {
		// Null when the key is absent, which isShouldValidateRecipents reads as "validate all
		// types".
		String messageTypes = getConfiguration(sedexId).getProperty("validate.recipients.message.types");
		if (messageTypes != null) {
			return Arrays.stream(messageTypes.split(",")).collect(Collectors.toList());
		}
		return null;
	}
	
	private Element getParticipantsNodes(String sedexId, String type, String subtype) throws DocumentException {
		Document messageParticipantsList = getMessageParticipantsList(sedexId);
		// Selects the first group that lists the message type and subtype and has this mandant
		// among its participants; the result is null when no group matches.
		Node node = messageParticipantsList.selectSingleNode(String.format("/groups/group[message/@type='%s' and message/@subtype='%s' and participant/@sedexId ='%s']", type, subtype, sedexId));
		return (Element) node;
	}

	private List<Node> getParticipantsNodes(String sedexId) throws DocumentException {
		// All participant elements naming this mandant, one per group membership;
		// getValidMessageDefinitions walks up to each one's parent group.
		return getMessageParticipantsList(sedexId).selectNodes(String.format("/groups/group/participant[@sedexId ='%s']", sedexId));
	}

	private Messages parseMessageList(String sedexId) throws JAXBException {
		// A new JAXBContext is created on every call, which happens only on cache misses in
		// getValidMessageDefinitions.
		JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
		File location = directoryRepository.getFileRepositoryLocation(sedexId, "message.list");
		log.debug("found message.list location '{}'", location.getAbsolutePath());

		Unmarshaller m = jc.createUnmarshaller();
		
		Messages messages = (Messages) m.unmarshal(location);
		// For "elm" mandants the cantonal messages are appended to the base list; a missing
		// cantonal file is only logged.
		if (domainRepository.domainIsConfigured("elm", sedexId)) {
			File cantonalLocation = directoryRepository.getFile(sedexId,
				ABLAGE_CANTONAL_BASE_DIR_KEY, "cantonal.message.list");
			if (cantonalLocation != null && cantonalLocation.exists()) {
				Messages cantonalMessages = (Messages) m.unmarshal(cantonalLocation);
				messages.getMessage().addAll(cantonalMessages.getMessage());
			} else {
				log.error("can't find cantonal message-list: {}", cantonalLocation == null ? null : cantonalLocation.getAbsolutePath());
			}
		}
		return messages;
	}

	private Participants parseParticipantList(String sedexId) throws JAXBException {
		// Uses the participant model's own ObjectFactory, which lives in a different package from
		// the message ObjectFactory imported above.
		JAXBContext jc = JAXBContext.newInstance(ch.admin.smclient.model.validate.participant.ObjectFactory.class);
		File location = directoryRepository.getFileRepositoryLocation(sedexId,
				"participants.list");
		log.debug("found participant.list location '{}'", location.getAbsolutePath());
		Unmarshaller m = jc.createUnmarshaller();
		
		Participants participants = (Participants) m.unmarshal(location);
		if (domainRepository.domainIsConfigured("elm", sedexId)) {
			File cantonalLocation = directoryRepository.getFile(sedexId,
				ABLAGE_CANTONAL_BASE_DIR_KEY, "cantonal.participants.list");
			if (cantonalLocation != null && cantonalLocation.exists()) {
				Participants cantonalParticipants = (Participants) m.unmarshal(cantonalLocation);
				participants.getParticipant().addAll(cantonalParticipants.getParticipant());
			} else {
				log.error("can't find cantonal participant-list: {}", cantonalLocation == null ? null : cantonalLocation.getAbsolutePath());
			}
		}
		return participants;
	}

	/**
	 * creates a SAX reader that does not resolve external entities
	 * 
	 * @return the reader
	 * @throws DocumentException if the reader can't be configured
	 */
	private SAXReader createReader() throws DocumentException {
		// Turns off external general and parameter entities. If the parser rejects either feature,
		// the result is a DocumentException rather than a reader with default settings.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException("could not configure xml reader", e);
		}
		return reader;
	}

	/**
	 * create the catalog file for schema resolution
	 * 
	 * @param sedexId - the mandant
	 * @param withPublicEntities - flag if public entities are to be added or not
	 * @return the catalog file
	 * @throws IOException
	 */
	private File createCatalog(String sedexId, boolean withPublicEntities) throws IOException {
		Document doc;

		try {
			SAXReader reader = createReader();
			// Starts from the classpath resource catalog-template.xml and adds one entry per
			// schema, keyed by the schema root's targetNamespace and pointing at the schema's file
			// URI.
			doc = reader.read(getClass().getResourceAsStream("/catalog-template.xml"));
			for (File file : getSchemas(sedexId)) {
				Document schema = reader.read(file);
				Element uri;
				// public elements carry publicId and uri elements carry name; both carry the uri
				// attribute that getSchemaLocation cuts out.
				if (withPublicEntities) {
					uri = doc.getRootElement().addElement("public");
					uri.addAttribute("publicId",  schema.getRootElement().attributeValue("targetNamespace"));
				} else {
					uri = doc.getRootElement().addElement("uri");
					uri.addAttribute("name", schema.getRootElement().attributeValue("targetNamespace"));
				}
				uri.addAttribute("uri", file.toURI().toString());
			}
		} catch (DocumentException ex) {
			// Any unreadable schema aborts the whole catalog with an IOException, before any file
			// is written.
			throw new IOException("could not read schema file", ex);
		}
		// write catalog file
		XMLWriter writer = null;
		try {
			File baseDir = directoryRepository.getFileRepositoryLocation(sedexId, XSD_XSLT);
			// Written as catalog.xml or catalog-public.xml in the xsd_xslt directory, replacing
			// any existing file. Pretty printing puts each entry on its own line, which the line
			// scan in getSchemaLocation relies on.
			File result = new File(baseDir, "catalog" + (withPublicEntities ? "-public" : "") + ".xml");
			writer = new XMLWriter(new FileWriter(result), OutputFormat.createPrettyPrint());
			writer.write(doc);
			return result;
		} finally {
			// Closing flushes the output; an IOException from close is swallowed by closeQuietly.
			closeQuietly(writer);
		}
	}

	private void closeQuietly(XMLWriter writer) {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	public long getJMSDeliveryDelayInMillis() {
		// Defaults to 5000, then trimmed and parsed as a long.
		return Long.parseLong(getGlobalProperty("jms.delay.delivery.millis", "5000"));
	}

	public String getMonitoringMessageTypes() {
		// Returned as one trimmed comma-separated string, not split into a list.
		return getGlobalConfiguration().getProperty("monitoring.message.types", "2991,3991").trim();
	}

	public String getMonitoringMessageSubtypes() {
		// Returned as one trimmed string, with the default applying when the key is missing.
		return getGlobalConfiguration().getProperty("monitoring.message.subtypes", "000001").trim();
	}

	public Optional<Answer> getAnswer(String sedexId, String type, String subtype) throws JAXBException, DocumentException {
		// Returns the first definition with an answer whose type and subtype match, or an empty
		// Optional. type and subtype must be non-null, since equals is called on them.
		return getValidMessageDefinitions(sedexId).stream()
		.filter(validMessage -> validMessage.getAnswer() != null 
		&& type.equals(validMessage.getType())
		&& subtype.equals(validMessage.getSubtype()))
		.findFirst()
		.map(MessageDefinition::getAnswer);
	}

	/**
	 * returns schema path to answer.vm in the same directory as schemaFile
	 * @param sedexId
	 * @param type
	 * @param subType
	 * @return
	 * @throws IOException
	 */
	public Path getMonitoringTemplate(String sedexId, String type, String subType) throws IOException {
		// Turns the schema location into a file path and returns the answer.vm next to it:
		// file:/repo/v2/a.xsd gives /repo/v2/answer.vm. A malformed URI string is logged and
		// wrapped in an IOException.
		String schemaFileStr = null;
		try {
			schemaFileStr = getSchemaFile(sedexId, type, subType);
			URI schemaFile = new URI(schemaFileStr);
			return Paths.get(schemaFile).resolveSibling("answer.vm");
		} catch (URISyntaxException e) {
			log.error("wrong syntax for {}", schemaFileStr, e);
			throw new IOException(e);
		}
	}

}
