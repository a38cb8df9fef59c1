/*
 * Keeps per-mandant (sedexId) data read from the filesystem in maps on one application-scoped,
 * synchronized Seam component, loading each entry on first request. Settings come from
 * getConfiguration, which merges the two property files named by propertyRepository. Message
 * definitions are the JAXB message list filtered by the groups of the participants XML in which
 * the mandant appears. Schema lookups run getSchemaFile → getVersion → getMessageListObject →
 * getValidMessageDefinitions, then getSchemaLocation → getCatelogXml → createCatalog → getSchemas.
 * The "ablage-updated" event resets the participants DOM, the definitions and the participant
 * lists, so the next call reloads them.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Messages;
import ch.admin.smclient.model.validate.message.ObjectFactory;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.model.validate.participant.Participants;
import ch.lambdaj.Lambda;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hamcrest.CoreMatchers;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * A single point of access to files on the filesystem. Provides access to schema files, catalog files and configuration. DOES NOT
 * operate on message payload in any way.
 * 
 */
@Name("fileRepository")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
public class FileRepository {

    @Logger
    Log log;

    /**
     * Key passed to directoryRepository to resolve the participants XML that
     * getMessageParticipantsList parses.
     */
    static final String MESSAGE_PARTICIPANTS_LOCATION = "message.participants.list";
    /**
     * Key of the directory scanned for .xsd files by getSchemas; createCatalog also writes the
     * generated catalog files into it.
     */
    static final String XSD_XSLT = "xsd_xslt";

    @In
    DirectoryRepository directoryRepository;

    @In
    PropertyRepository propertyRepository;

    /**
     * Merged properties per mandant, filled by getConfiguration; updateCache does not touch this
     * map.
     */
    Map<String, Properties> config = new HashMap<String, Properties>();

    /**
     * Schema files per mandant, listed once by getSchemas and kept for the life of the component.
     */
    private Map<String, File[]> schemaFilesMap = new HashMap<String, File[]>();

    /**
     * Generated catalog.xml per mandant; getCatelogXml rebuilds it when the file is missing on
     * disk.
     */
    private Map<String, File> catalogLocationMap = new HashMap<String, File>();

    /**
     * Generated catalog-public.xml per mandant, kept the same way as catalogLocationMap.
     */
    private Map<String, File> catalogLocationWithPublicMap = new HashMap<String, File>();

    /**
     * Parsed participants DOM per mandant; a null value, as set by updateCache, forces a reparse.
     */
    private Map<String, Document> messsageParticipantsListMap = new HashMap<String, Document>();

    /**
     * Definitions valid for the mandant; a null value forces getValidMessageDefinitions to rebuild
     * the list.
     */
    private Map<String, List<MessageDefinition>> validMessageDefinitionsMap = new HashMap<String, List<MessageDefinition>>();

    /**
     * Per mandant, the other participants of each message, keyed by type and subtype.
     */
    private Map<String, Map<MessageId, List<Participant>>> participants = new HashMap<String, Map<MessageId, List<Participant>>>();

    /**
     * Get schema file location
     * 
     * @param versionName
     * @return location
     * @throws IOException
     */
    public String getSchemaLocation(String sedexId, String versionName) throws IOException {
        // Reads the catalog, generating it if needed, and returns the uri of the first line
        // containing versionName. This relies on one element per line as written by createCatalog.
        File catalog = getCatelogXml(sedexId);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(catalog));
        List<String> lines;
        try {
            lines = IOUtils.readLines(bis);
        }
        finally {
            // Closes the stream even when readLines throws.
            IOUtils.closeQuietly(bis);
        }
        for (String line : lines) {
            if (StringUtils.contains(line, versionName)) {
                // Takes the text after the first uri=" and drops the last three characters. For
                // the line <uri name="ns" uri="file:/s.xsd"/> it yields file:/s.xsd.
                return line.substring(line.indexOf("uri=\"") + 5, line.length() - 3);
            }
        }
        // No line contains versionName.
        return null;
    }

    @Observer("ablage-updated")
    public void updateCache(String sedexId) {
        // Stores null rather than removing the entry; each getter treats null as absent and
        // reloads on its next call.
        messsageParticipantsListMap.put(sedexId, null);
        validMessageDefinitionsMap.put(sedexId, null);
        participants.put(sedexId, null);
    }

    /**
     * Two files are read into one Properties object: config.location first, then
     * formservice.location. Because Properties.load overwrites existing keys, a key present in
     * both files takes its value from the second.
     */
    Properties getConfiguration(String sedexId) {
        Properties configuration = config.get(sedexId);
        if (configuration == null) {
            configuration = new Properties();

            // Supplies only the two file locations; the settings themselves come from the files.
            Properties systemProperties = propertyRepository.findByMandant(sedexId);

            // A mandant without a stored property set cannot be configured, so the call fails at
            // once.
            if (systemProperties == null || systemProperties.isEmpty()) {
                throw new RuntimeException("error could not locate formservice.location or config.location file for mandant: "
                        + sedexId);
            }

            String location1 = systemProperties.getProperty("config.location");
            String location2 = systemProperties.getProperty("formservice.location");

            // The instance is cached only after loading succeeds. If loading fails, a later call
            // retries.
            try {
                FileInputStream in = new FileInputStream(location1);
                try {
                    configuration.load(in);
                }
                finally {
                    IOUtils.closeQuietly(in);
                }
                // The second file is optional; when the property is absent, only config.location
                // is loaded.
                if (location2 != null) {
                    in = new FileInputStream(location2);
                    try {
                        configuration.load(in);
                    }
                    finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
            catch (IOException ex) {
                // Any read failure is logged and rethrown unchecked, so the caller gets no partial
                // configuration.
                log.error("e-0408 | error could not locate formservice.location or config.location file");
                throw new RuntimeException("error could not locate formservice.location or config.location file", ex);
            }
            config.put(sedexId, configuration);
        }
        return configuration;
    }

    /**
     * get list of update message ids
     * 
     * @param sedexId
     * @return list containing all message ids for update messages.
     */
    public List<String> getUpdateMessageTypes(String sedexId) {
        // A missing property gives an empty string and therefore an empty list.
        String messageType = getConfiguration(sedexId).getProperty("update.message.types", "");
        // Tokens are not trimmed, so "a, b" yields "a" and " b".
        StringTokenizer st = new StringTokenizer(messageType, ",");
        // countTokens only presizes the list.
        List<String> result = new ArrayList<String>(st.countTokens());
        while (st.hasMoreTokens()) {
            result.add(st.nextToken());
        }
        return result;
    }

    /**
     * is given message an update message
     * 
     * @param messageType
     * @return true if message is an update message
     */
    public boolean isUpdateMessage(String sedexId, String messageType) {
        // The configuration is cached, but the property is split again on every call.
        return getUpdateMessageTypes(sedexId).contains(messageType);
    }

    /**
     * get location of catelog.xml configuration file
     * 
     * @return
     */
    public File getCatelogXml(String sedexId) throws IOException {
        // Also regenerates when the cached catalog file has been deleted from disk.
        File localCatalog = catalogLocationMap.get(sedexId);
        if ((localCatalog == null) || (!localCatalog.exists())) {
            localCatalog = createCatalog(sedexId, false);
            catalogLocationMap.put(sedexId, localCatalog);
        }
        return localCatalog;
    }

    /**
     * Builds an XML catalog from the classpath template with one entry per schema file. The entry
     * is a uri element named by the schema's targetNamespace or, with withPublicEntities, a public
     * element with that publicId. Each entry points to the file's URI. The result is written as
     * catalog.xml or catalog-public.xml in the xsd_xslt directory, replacing any existing file.
     */
    private File createCatalog(String sedexId, boolean withPublicEntities) throws IOException {
        File result = null;
        File[] schemas = getSchemas(sedexId);

        SAXReader reader = new SAXReader();
        Document doc = null;
        try {
            // The template must be on the classpath root; entries are appended to its root
            // element.
            doc = reader.read(getClass().getResourceAsStream("/catalog-template.xml"));
            for (File file : schemas) {
                // Each schema is parsed in full, but only its root targetNamespace is read.
                Document schema = reader.read(file);
                Element uri = null;
                if (withPublicEntities) {
                    uri = doc.getRootElement().addElement("public");
                    uri.addAttribute("publicId", schema.getRootElement().attributeValue("targetNamespace"));
                }
                else {
                    uri = doc.getRootElement().addElement("uri");
                    uri.addAttribute("name", schema.getRootElement().attributeValue("targetNamespace"));
                }
                uri.addAttribute("uri", file.toURI().toString());
            }
        }
        catch (DocumentException ex) {
            // Schema parse errors surface as IOException, so callers handle a single checked
            // exception type.
            throw new IOException("could not read schema file", ex);

        }
        XMLWriter writer = null;
        try {
            File baseDir = directoryRepository.getFileRepositoryLocation(sedexId, XSD_XSLT);
            result = new File(baseDir, "catalog" + (withPublicEntities ? "-public" : "") + ".xml");
            // Pretty printing puts each element on its own line, which the line scan in
            // getSchemaLocation depends on.
            writer = new XMLWriter(new FileWriter(result), OutputFormat.createPrettyPrint());
            writer.write(doc);
        }
        finally {
            // The writer stays null when the FileWriter could not be opened; the IOException then
            // propagates.
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

    /**
     * get location of catalog file with public references
     * 
     * @return
     */
    public File getCatelogWithPubllicRefrences(String sedexId) throws IOException {
        // Public-id variant of getCatelogXml, cached separately so that both catalogs can exist
        // side by side.
        File localCatalogPublic = catalogLocationWithPublicMap.get(sedexId);
        if (localCatalogPublic == null || !localCatalogPublic.exists()) {
            localCatalogPublic = createCatalog(sedexId, true);
            catalogLocationWithPublicMap.put(sedexId, localCatalogPublic);
        }
        return localCatalogPublic;
    }

    /**
     * get message.participants.xml as dom object
     * 
     * @return
     * @throws DocumentException
     */
    public Document getMessageParticipantsList(String sedexId) throws DocumentException {
        // Null on the first call and after updateCache.
        Document localMessageParticipantList = messsageParticipantsListMap.get(sedexId);
        if (localMessageParticipantList == null) {
            File participantsLocation = directoryRepository.getFileRepositoryLocation(sedexId, MESSAGE_PARTICIPANTS_LOCATION);
            SAXReader reader = new SAXReader();
            // A parse failure throws DocumentException before anything is cached.
            localMessageParticipantList = reader.read(participantsLocation);
            messsageParticipantsListMap.put(sedexId, localMessageParticipantList);
        }
        return localMessageParticipantList;
    }

    /**
     * get all valid message definitions for mandant
     * 
     * @return
     * @throws JAXBException
     * @throws DocumentException
     */
    public List<MessageDefinition> getValidMessageDefinitions(String sedexId) throws JAXBException, DocumentException {

        // Cached after the first build until updateCache resets the entry.
        List<MessageDefinition> localValidMessageDefinitions = validMessageDefinitionsMap.get(sedexId);
        if (localValidMessageDefinitions == null) {
            localValidMessageDefinitions = new ArrayList<MessageDefinition>();

            // The message list is unmarshalled again each time the cache is empty.
            Messages messages = parseMessageList(sedexId);
            // Each node is a participant element carrying this mandant's sedexId, so getParent
            // below yields its group.
            List<Node> nodes = getParticipantsNodes(sedexId);
            for (Node node : nodes) {
                // Takes every message of each group in which the mandant appears as participant. A
                // message listed in several such groups is added only once.
                Iterator<Element> iter = node.getParent().elementIterator("message");
                while (iter.hasNext()) {
                    Element element = iter.next();
                    String messageType = element.attributeValue("type");
                    String messageSubType = element.attributeValue("subtype");
                    for (MessageDefinition message : messages.getMessage()) {
                        // A definition qualifies only when both type and subtype equal the
                        // attributes of a message element in the group.
                        if (message.getType().equals(messageType)) {
                            if (message.getSubtype().equals(messageSubType) && !localValidMessageDefinitions.contains(message)) {
                                localValidMessageDefinitions.add(message);
                            }
                        }
                    }
                }
            }
            // The list is cached even when empty, so an empty result is not recomputed until
            // updateCache.
            validMessageDefinitionsMap.put(sedexId, localValidMessageDefinitions);

        }
        return localValidMessageDefinitions;
    }

    /**
     * Return message definition for given message and subtype
     * 
     * @param type
     *            type of message
     * @param subtype
     *            subtype of message
     * @return message definition
     * @throws JAXBException
     * @throws DocumentException
     */
    public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype) throws JAXBException,
            DocumentException {
        // Lambda.on returns a proxy whose getter calls record the properties the matcher tests.
        MessageDefinition m = Lambda.on(MessageDefinition.class);
        // Searches only the valid definitions, so a definition outside the mandant's groups is not
        // found; selectUnique expects at most one match.
        MessageDefinition message = Lambda.selectUnique(getValidMessageDefinitions(sedexId),
                Lambda.having(m.getType(), CoreMatchers.equalTo(type)).and(Lambda.having(m.getSubtype(), CoreMatchers.equalTo(subtype))));
        return message;
    }

    /**
     * Returns all messages that are supported by formservice
     * 
     * @return
     * @throws JAXBException
     * @throws DocumentException
     */
    public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId) throws JAXBException, DocumentException {

        // Works on a copy so that removing entries does not change the cached list.
        List<MessageDefinition> messageDefinitions = new ArrayList<MessageDefinition>(getValidMessageDefinitions(sedexId));
        Iterator<MessageDefinition> it = messageDefinitions.iterator();
        while (it.hasNext()) {
            MessageDefinition message = it.next();
            if (!message.isInFormService()) {
                it.remove();
            }
        }
        return messageDefinitions;
    }

    // Schema file management
    /**
     * Get schema file
     * 
     * @param type
     * 
     * @param subType
     * 
     * @return schema file
     * @throws Exception
     */
    public String getSchemaFile(String sedexId, String type, String subType) throws Exception {

        // The version number returned here is the text getSchemaLocation searches for in the
        // catalog. For example, version 2 of type 001/100 resolves to the uri of the first catalog
        // line containing "2".
        String versionName = getVersion(sedexId, type, subType);
        return getSchemaLocation(sedexId, versionName);
    }

    /**
     * Get version for type and subType
     * 
     * @param type
     * @param subType
     * @return version for type and subType
     */
    public String getVersion(String sedexId, String type, String subType) {
        // Requires a valid definition for type and subType; when none matches,
        // getMessageListObject returns null and this call throws NullPointerException.
        return getMessageListObject(sedexId, type, subType).getCurrentVersion().getNumber();
    }

    /**
     * Gets the message object
     * 
     * @param type
     *            the type of the message e.g. 001 ..
     * @param subType
     *            the subtype e.g. 100 ..
     * @return the messageDefinition
     */
    public MessageDefinition getMessageListObject(String sedexId, String type, String subType) {
        // Parse failures are swallowed here, so null means either no match or an unreadable list.
        try {
            for (MessageDefinition m : getValidMessageDefinitions(sedexId)) {
                // type and subType must be non-null, since equals is called on them.
                if (type.equals(m.getType()) && subType.equals(m.getSubtype())) {
                    return m;
                }
            }
        }
        catch (JAXBException ex) {
            return null;
        }
        catch (DocumentException ex) {
            return null;
        }
        return null;
    }

    /**
     * Gets participant for given message identifier
     * 
     * @param type
     *            type
     * @param subtype
     *            subtype
     * @return participants
     * @throws JAXBException
     * @throws DocumentException
     */
    public List<Participant> getParticipants(String sedexId, String type, String subtype) throws JAXBException,
            DocumentException {
        // Equal type and subtype strings give an equal key, so repeated lookups hit the same map
        // entry.
        MessageId id = new MessageId(type, subtype);
        Map<MessageId, List<Participant>> localParticipants = participants.get(sedexId);
        // A new map is stored in participants only after the first list has been computed, further
        // down.
        if (localParticipants == null) {
            localParticipants = new HashMap<FileRepository.MessageId, List<Participant>>();
        }
        if (localParticipants.get(id) == null) {
            List<Participant> participantsList = new ArrayList<Participant>();
            // The participants list is unmarshalled on every cache miss for a message id.
            Participants p = parsteParticipantList(sedexId);
            // The first group that lists this message and the mandant as participant; without
            // such a group the list is empty.
            Element node = getParticipantsNodes(sedexId, type, subtype);
            // An empty iterator produces an empty list, which is cached like any other result.
            Iterator<Element> iter = node == null ? new ArrayList<Element>().iterator() : node.elementIterator("participant");
            while (iter.hasNext()) {
                Element element = iter.next();
                String sedexIdAttr = element.attributeValue("sedexId");
                for (Participant participant : p.getParticipant()) {
                    // The mandant's own entry is skipped, so the result holds the other
                    // participants of the group. For example, group members A, B and C with
                    // mandant A give the Participant objects for B and C.
                    if (!sedexId.equals(sedexIdAttr)) {
                        // Each group member is matched against every entry of the participants
                        // list, so every entry with that sedexId is added.
                        if (participant.getSedexId().equals(sedexIdAttr)) {
                            participantsList.add(participant);
                        }
                    }
                }
            }
            localParticipants.put(id, participantsList);
            // Storing the map again covers the case where it was created above.
            participants.put(sedexId, localParticipants);
        }
        // Later calls for the same id return this same list instance.
        return localParticipants.get(id);
    }

    /**
     * @return the integrity check script file in the integrity directory of the mandant
     */
    public File getIntegrityCheckGroovyScript(String sedexId, String script) {
        // Only resolves the path inside the mandant's integrity directory; the file is not checked
        // for existence.
        return new File(directoryRepository.getFileRepositoryLocation(sedexId, "integrity"), script);
    }

    /**
     * Helper object to allow indexing of hashmap
     * 
     * 
     */
    class MessageId {

        /**
         * Inner, non-static class, so instances are created only through a FileRepository
         * instance, as in getParticipants.
         */
        private MessageId(String type, String subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        public String type;
        public String subtype;

        @Override
        public int hashCode() {
            // Null fields contribute 0. For example, type "a" and subtype null give (5*53+97)*53+0
            // = 19186.
            int hash = 5;
            hash = 53 * hash + (this.type != null ? this.type.hashCode() : 0);
            hash = 53 * hash + (this.subtype != null ? this.subtype.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so an instance of a subclass is never equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MessageId other = (MessageId) obj;
            // Null-safe comparison: two null types count as equal, and a null paired with a
            // non-null does not.
            if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type)) {
                return false;
            }
            if ((this.subtype == null) ? (other.subtype != null) : !this.subtype.equals(other.subtype)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Get all nodes from participants list for type,subtype and participant id
     * 
     * @param type
     *            type
     * @param subtype
     *            subtype
     * @return nodes
     * @throws DocumentException
     */
    private Element getParticipantsNodes(String sedexId, String type, String subtype) throws DocumentException {
        // Returns the first group in document order that has a message with the given type, a
        // message with the given subtype, and a participant with the mandant's sedexId; returns
        // null when no group qualifies.
        Node node = getMessageParticipantsList(sedexId).selectSingleNode(
                "/groups/group[message/@type='" + type + "' and message/@subtype='" + subtype
                        + "' and participant/@sedexId ='" + sedexId + "']");
        return (Element) node;
    }

    /**
     * Get all nodes from participants list for participant id
     * 
     * @return nodes
     * @throws DocumentException
     */
    private List<Node> getParticipantsNodes(String sedexId) throws DocumentException {
        // Yields one node per occurrence, so a mandant listed in three groups gives three
        // participant elements.
        List<Node> nodes = getMessageParticipantsList(sedexId).selectNodes(
                "/groups/group/participant[@sedexId ='" + sedexId + "']");
        return nodes;
    }

    /**
     * Parse messageList.xml into java object
     * 
     * @return
     */
    private Messages parseMessageList(String sedexId) throws JAXBException {
        // A new JAXB context is created on each call; callers limit this through the definitions
        // cache.
        JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
        File location = directoryRepository.getFileRepositoryLocation(sedexId, "message.list");

        Unmarshaller m = jc.createUnmarshaller();
        Messages messages = (Messages) m.unmarshal(location);
        return messages;
    }

    /**
     * Parse participants.xml into java object
     * 
     * @return
     */
    private Participants parsteParticipantList(String sedexId) throws JAXBException {
        // Fully qualified because the message package's ObjectFactory is the one imported.
        JAXBContext jc = JAXBContext.newInstance(ch.admin.smclient.model.validate.participant.ObjectFactory.class);
        File location = directoryRepository.getFileRepositoryLocation(sedexId, "participants.list");

        Unmarshaller m = jc.createUnmarshaller();
        return (Participants) m.unmarshal(location);
    }

    /**
     * @return default locale
     */
    public String getDefaultLocale(String sedexId) {
        // Null when the property is absent.
        return getConfiguration(sedexId).getProperty("default.locale");
    }

    /**
     * @return interval for filechange listener in minutes
     */
    public int getFileChangeInterval(String sedexId) {
        // Has no default, so a missing or non-numeric value throws NumberFormatException.
        return Integer.parseInt(getConfiguration(sedexId).getProperty("filechange.listener.interval"));
    }

    /**
     * Should the payload of a inbox message be validated
     * 
     * @return
     */
    public boolean getShouldMessageBeValidated(String sedexId) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, and false when the
        // property is absent.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.message.be.validated"));
    }

    /**
     * Returns a list of all folders that should be observed.
     * 
     * @return
     */
    public List<String> getFilterFolders(String sedexId) {
        // Falls back to "unread,important"; unlike update.message.types, tokens are trimmed here.
        String filterFolderProperty = getConfiguration(sedexId).getProperty("filterfolders", "unread,important");
        List<String> filterFolders = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(filterFolderProperty, ",");
        while (tokenizer.hasMoreTokens()) {
            filterFolders.add(tokenizer.nextToken().trim());
        }
        return filterFolders;
    }

    /**
     * @return true if attachments should be validated.
     */
    public boolean getShouldAttachmentsBeValidated(String sedexId) {
        // Absent or non-"true" values give false.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.attachments.be.validated"));
    }

    public String getBackupDirectory(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupDirectory");
    }

    public String getPrefixNumber(String sedexId) {
        // Returns an empty string instead of null when no prefix is configured.
        return StringUtils.defaultString(getConfiguration(sedexId).getProperty("messageId.prefix.number"));
    }

    public String getBackupBatchLocation(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupBatch");
    }

    /**
     * Absent means disabled, as with every flag below read through parseBoolean.
     */
    public boolean isAutoUpdateMode(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("autoupdate"));
    }
    
    public boolean isInboxEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("inbox.enabled"));
    }
    
    public boolean isFormserviceEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("formservice.enabled"));
    }
    
    public boolean isBackupEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.enabled"));
    }
    
    public boolean isbackupFullDBEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.fullDB.enabled"));
    }
    
    public int getMessageBatchPickupSize(String sedexId) {
        // Defaults to 50; a non-numeric value throws NumberFormatException.
        return Integer.valueOf(getConfiguration(sedexId).getProperty("message.batch.pickup.size", "50"));
    }
    
    public boolean isLDAPEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("LDAP.enabled"));
    }

    public Integer getBackupTime(String sedexId) {
        // Defaults to hour 0.
        return Integer.valueOf(getConfiguration(sedexId).getProperty("time.of.day.for.backup", "0"));
    }

    /**
     * Returns the next occurrence of the configured hour at minute 0. At 14:20 with hour 18 the
     * result is today 18:00. With hour 3, or hour 14 itself, the result is tomorrow, because the
     * hour is not after the current one. Seconds and milliseconds keep their current values.
     */
    public Date getUpdateTime(String sedexId) {
    	String hour = getConfiguration(sedexId).getProperty("time.of.day.for.update", "0");
        Integer hourOfDayForUpdate = Integer.valueOf(hour);
        
        // calculate update date and time
		Calendar updateTime = Calendar.getInstance();
		if (hourOfDayForUpdate <= updateTime.get(Calendar.HOUR_OF_DAY)) {
			log.debug("getUpdateTime(): add one day as update time has already passed");
			updateTime.add(Calendar.DATE, 1);
		}
		updateTime.set(Calendar.HOUR_OF_DAY, hourOfDayForUpdate);
		updateTime.set(Calendar.MINUTE, 0);

        return updateTime.getTime();
    }

    public File[] getSchemas(String sedexId) throws IOException {
        File[] localSchemaFiles = schemaFilesMap.get(sedexId);
        if (localSchemaFiles == null) {
            // Scans the xsd_xslt directory recursively for files with the xsd extension.
            File schemaDir = directoryRepository.getFileRepositoryLocation(sedexId, XSD_XSLT);
            Collection<File> files = (Collection<File>) FileUtils.listFiles(schemaDir, new String[] { "xsd" }, true);
            localSchemaFiles = files.toArray(new File[files.size()]);
            // Cached permanently, so schema files added later are not seen by this component.
            schemaFilesMap.put(sedexId, localSchemaFiles);
        }
        return localSchemaFiles;
    }
    
    /**
     * @return all properties needed for LDAP configuration
     */
    public LDAPProperties getLDAPProperties(String sedexId) {
    	// Builds a fresh object on each call from the cached configuration.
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
        
        // The four role mappers fall back to the LDAPProperties defaults; the other LDAP settings
        // above stay null when absent.
        ldapProp.setAdminRoleMapper(
        		props.getProperty(
        				"AdminRoleMapper", 
        				LDAPProperties.DEFAULT_ADMIN_ROLE)
            );
        ldapProp.setActiveUserRoleMapper(
        		props.getProperty(
        				"ActiveUserRoleMapper",
        				LDAPProperties.DEFAULT_ACTIVEUSER_ROLE)
            );
        ldapProp.setPassiveUserRoleMapper(
        		props.getProperty(
        				"PassiveUserRoleMapper",
        				LDAPProperties.DEFAULT_PASSIVEUSER_ROLE)
            );
        ldapProp.setSuperUserRoleMapper(
        		props.getProperty(
        				"SuperUserRoleMapper",
        				LDAPProperties.DEFAULT_SUPERUSER_ROLE)
            );
		return ldapProp;
    }
}
