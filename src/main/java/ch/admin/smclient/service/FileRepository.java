/*
 * Serves per-sedexId configuration and repository files. It loads property files named in the
 * property repository, writes XML catalogs of the XSD schemas, parses the message and participant
 * lists, and answers lookups from them. Every result is cached in concurrent maps keyed by
 * sedexId. The "ablage-updated" event clears only the participant document, valid definitions and
 * participants caches. Configuration, schema and catalog entries stay until the catalog file
 * disappears or the application restarts. Global settings share the config map under the key
 * "global-config.location". The typed getters read a cached Properties object and parse each value
 * with a default where one is given.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Property;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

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
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * Seam registers this as "fileRepository", one instance for the whole application, created on
 * first lookup because of AutoCreate.
 */
@Name("fileRepository")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class FileRepository {

    /**
     * Injected by Seam when the component is created.
     */
    @Logger
    Log log;
    /**
     * Key given to the directory repository to find the groups document read by
     * getMessageParticipantsList.
     */
    static final String MESSAGE_PARTICIPANTS_LOCATION = "message.participants.list";
    /**
     * Directory key of the schema folder. The catalogs are written into the same folder, and
     * getSchemas does not pick them up because it lists only .xsd files.
     */
    static final String XSD_XSLT = "xsd_xslt";
    /**
     * Multiplier that getPrintMessageSmaller uses to turn the configured value into bytes.
     */
    private static final long ONE_KB = 1024L;
    /**
     * Serves both as the property key looked up for all mandants and as the cache key in config,
     * so a sedexId with this exact text would share the global entry.
     */
    private static final String GLOBAL_CONFIG_LOCATION = "global-config.location";
    /**
     * When this or propertyRepository is null, the matching getter below fetches the component
     * from Seam on every call and does not store it.
     */
    DirectoryRepository directoryRepository;
    PropertyRepository propertyRepository;
    /**
     * One Properties object per sedexId plus the global entry. Nothing in this class removes
     * entries, so edited property files are reread only after a restart.
     */
    Map<String, Properties> config = new ConcurrentHashMap<String, Properties>();
    /**
     * The XSD list per sedexId is filled once and never refreshed here, so schema files added
     * later are not seen by getSchemas or by newly written catalogs.
     */
    private Map<String, File[]> schemaFilesMap = new ConcurrentHashMap<String, File[]>();
    /**
     * Catalog files are cached by sedexId and rewritten when the cached file no longer exists on
     * disk.
     */
    private Map<String, File> catalogLocationMap = new ConcurrentHashMap<String, File>();
    private Map<String, File> catalogLocationWithPublicMap = new ConcurrentHashMap<String, File>();
    /**
     * Parsed groups documents, removed by updateCache.
     */
    private Map<String, Document> messsageParticipantsListMap = new ConcurrentHashMap<String, Document>();
    private Map<String, List<MessageDefinition>> validMessageDefinitionsMap = new ConcurrentHashMap<String, List<MessageDefinition>>();
    /**
     * Nested cache: sedexId, then type and subtype, then the matched participants. Empty lists are
     * cached too.
     */
    private Map<String, Map<MessageId, List<Participant>>> participants =
            new ConcurrentHashMap<String, Map<MessageId, List<Participant>>>();

    /**
     * Resolves a schema file URI by scanning the written catalog as text. It relies on the pretty
     * printer putting each uri element on its own line, with name before uri, and the line ending
     * in the closing quote and "/>".
     */
    public String getSchemaLocation(String sedexId, String versionName) throws IOException {
        File catalog = getCatelogXml(sedexId);
        List<String> lines;
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(catalog))) {
            lines = IOUtils.readLines(bis);
        }
        for (String line : lines) {
            // The first entry whose name contains versionName as a substring wins. Only the catalog
            // with uri entries is scanned. Null means no entry matched.
            if (StringUtils.contains(StringUtils.substringBetween(line, "name=\"", "\""), versionName)) {
                // Takes the text after uri=" and cuts the last three characters. For example, line
                // <uri name="urn:a:1" uri="file:/s/a.xsd"/> yields file:/s/a.xsd. A null
                // versionName matches no line, so null is returned.
                return line.substring(line.indexOf("uri=\"") + 5, line.length() - 3);
            }
        }
        return null;
    }

    /**
     * Runs on the Seam event "ablage-updated", with the sedexId as its parameter. Clearing these
     * three maps together keeps the definitions and participants in step with a freshly read
     * groups document on the next access.
     */
    @Observer(value = "ablage-updated")
    public void updateCache(String sedexId) {
        messsageParticipantsListMap.remove(sedexId);
        validMessageDefinitionsMap.remove(sedexId);
        participants.remove(sedexId);
    }

    /**
     * Loads and caches the mandant's properties. config.location must be set. formservice.location
     * is optional and is loaded second, so its keys override equal keys from the first file. Two
     * threads that miss the cache at the same time may each load the files, and the later put
     * wins.
     */
    Properties getConfiguration(String sedexId) {
        Properties configuration = config.get(sedexId);

        if (configuration == null) {
            configuration = new Properties();
            Properties systemProperties = getPropertyRepository().findByMandant(sedexId);
            // Without property rows for the mandant, nothing is cached and every call throws
            // again.
            if (systemProperties == null || systemProperties.isEmpty()) {
                throw new RuntimeException("error could not locate formservice.location or config.location file for mandant: " + sedexId);
            }
            String location1 = systemProperties.getProperty("config.location");
            String location2 = systemProperties.getProperty("formservice.location");
            // The Properties object is cached only after loading succeeds. If a load fails, the
            // exception propagates and later calls load again.
            try (FileInputStream in1 = new FileInputStream(location1)) {
                configuration.load(in1);
                if (location2 != null) {
                    try (FileInputStream in2 = new FileInputStream(location2)) {
                        configuration.load(in2);
                    }
                }
            } catch (IOException ex) {
                log.error("e-0408 | error could not locate formservice.location or config.location file");
                throw new RuntimeException("error could not locate formservice.location or config.location file", ex);
            }
            config.put(sedexId, configuration);
        }
        return configuration;
    }

    /**
     * Splits update.message.types at commas without trimming. StringTokenizer drops empty tokens,
     * so "A,,B" gives [A, B] while "A, B" gives [A, " B"]. A missing property gives an empty list.
     */
    public List<String> getUpdateMessageTypes(String sedexId) {
        String messageType = getConfiguration(sedexId).getProperty("update.message.types", "");
        StringTokenizer st = new StringTokenizer(messageType, ",");

        List<String> result = new ArrayList(st.countTokens());
        while (st.hasMoreTokens()) {

            result.add(st.nextToken());
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against the untrimmed tokens.
     */
    public boolean isUpdateMessage(String sedexId, String messageType) {
        return getUpdateMessageTypes(sedexId).contains(messageType);
    }

    /**
     * The existence check on each call means a deleted catalog is rebuilt from the cached schema
     * list and written again.
     */
    public File getCatelogXml(String sedexId) throws IOException {
        File localCatalog = catalogLocationMap.get(sedexId);
        if (localCatalog == null || !localCatalog.exists()) {
            localCatalog = createCatalog(sedexId, false);
            catalogLocationMap.put(sedexId, localCatalog);
        }
        return localCatalog;
    }

    /**
     * Builds the catalog from the classpath template. Each schema gets one public or uri entry,
     * keyed by its targetNamespace and pointing at the file URI. The result is written as
     * catalog.xml or catalog-public.xml in the schema folder. Every schema is parsed before
     * anything is written.
     */
    private File createCatalog(String sedexId, boolean withPublicEntities) throws IOException {
        File result = null;
        File[] schemas = getSchemas(sedexId);

        SAXReader reader = new SAXReader();
        Document doc = null;
        try {
            doc = reader.read(getClass().getResourceAsStream("/catalog-template.xml"));
            for (File file : schemas) {
                Document schema = reader.read(file);
                Element uri;
                if (withPublicEntities) {
                    uri = doc.getRootElement().addElement("public");
                    uri.addAttribute("publicId", schema.getRootElement().attributeValue("targetNamespace"));
                } else {
                    uri = doc.getRootElement().addElement("uri");
                    uri.addAttribute("name", schema.getRootElement().attributeValue("targetNamespace"));
                }
                uri.addAttribute("uri", file.toURI().toString());
            }
        } catch (DocumentException ex) {
            // A parse failure of the template or of any schema aborts before any file is written,
            // and it reaches callers as an IOException.
            throw new IOException("could not read schema file", ex);
        }
        XMLWriter writer = null;
        try {
            File baseDir = getDirectoryRepository().getFileRepositoryLocation(sedexId, XSD_XSLT);
            result = new File(baseDir, "catalog" + (withPublicEntities ? "-public" : "") + ".xml");
            writer = new XMLWriter(new FileWriter(result), OutputFormat.createPrettyPrint());
            writer.write(doc);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

    /**
     * Same method and cache as getCatelogXml, under the correctly spelled name.
     */
    public File getCatalogXml(String sedexId) throws IOException {
        return getCatelogXml(sedexId);
    }

    /**
     * Same method and cache as getCatelogWithPubllicRefrences.
     */
    public File getCatalogWithPublicReferences(String sedexId) throws IOException {
        return getCatelogWithPubllicRefrences(sedexId);
    }

    /**
     * Same caching pattern as getCatelogXml, but uses the separate map and the catalog with public
     * entries.
     */
    public File getCatelogWithPubllicRefrences(String sedexId) throws IOException {
        File localCatalogPublic = catalogLocationWithPublicMap.get(sedexId);
        if (localCatalogPublic == null || !localCatalogPublic.exists()) {
            localCatalogPublic = createCatalog(sedexId, true);
            catalogLocationWithPublicMap.put(sedexId, localCatalogPublic);
        }
        return localCatalogPublic;
    }

    /**
     * Parsed once per sedexId, with no check of the file's modification time. The document stays
     * cached until updateCache removes it. A parse failure leaves nothing cached.
     */
    public Document getMessageParticipantsList(String sedexId) throws DocumentException {

        Document localMessageParticipantList = messsageParticipantsListMap.get(sedexId);
        if (localMessageParticipantList == null) {
            File participantsLocation = getDirectoryRepository().getFileRepositoryLocation(sedexId, MESSAGE_PARTICIPANTS_LOCATION);
            SAXReader reader = new SAXReader();
            localMessageParticipantList = reader.read(participantsLocation);
            messsageParticipantsListMap.put(sedexId, localMessageParticipantList);
        }
        return localMessageParticipantList;
    }

    /**
     * The returned list is the cached instance shared by all callers.
     * getFormServiceMessageDefinitions copies it before removing entries. The duplicate check
     * relies on MessageDefinition equality. Parse errors propagate, and nothing is cached.
     */
    public List<MessageDefinition> getValidMessageDefinitions(String sedexId) throws JAXBException, DocumentException {
        List<MessageDefinition> localValidMessageDefinitions = validMessageDefinitionsMap.get(sedexId);
        if (localValidMessageDefinitions == null) {
            localValidMessageDefinitions = new ArrayList<MessageDefinition>();
            Messages messages = parseMessageList(sedexId);
            List<Node> nodes = getParticipantsNodes(sedexId);
            // Each participant node stands for one group that lists this sedexId. The group's
            // message elements are matched against the message list. A definition matched by
            // several groups is added only once, in document order of its first match.
            for (Node node : nodes) {
                // The participant node's parent is its group element. For example, groups listing
                // (T1,S1),(T2,S2) and (T1,S1) yield [T1/S1, T2/S2].
                Iterator<Element> iter = node.getParent().elementIterator("message");
                while (iter.hasNext()) {
                    Element element = iter.next();
                    String messageType = element.attributeValue("type");
                    String messageSubType = element.attributeValue("subtype");
                    for (MessageDefinition message : messages.getMessage()) {
                        if (message.getType().equals(messageType) && message.getSubtype().equals(messageSubType)
                                && !localValidMessageDefinitions.contains(message)) {
                            localValidMessageDefinitions.add(message);
                        }
                    }
                }
            }
            validMessageDefinitionsMap.put(sedexId, localValidMessageDefinitions);
        }
        return localValidMessageDefinitions;
    }

    /**
     * Matches on type only, so every subtype of that type is returned. lambdaj's on() proxy
     * records the getType call used as the selection key.
     */
    public List<MessageDefinition> getMessageDefinition(String sedexId, String messageType) throws JAXBException, DocumentException {
        MessageDefinition m = Lambda.on(MessageDefinition.class);
        List<MessageDefinition> result = Lambda.select(
                getValidMessageDefinitions(sedexId), Lambda.having(m.getType(), CoreMatchers.equalTo(messageType)));

        return result;

    }

    /**
     * Expects at most one definition per type and subtype, and returns null when none matches.
     */
    public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype) throws JAXBException, DocumentException {
        MessageDefinition m = Lambda.on(MessageDefinition.class);
        MessageDefinition message =
                (MessageDefinition) Lambda.selectUnique(getValidMessageDefinitions(sedexId),
                Lambda.having(m.getType(), CoreMatchers.equalTo(type)).and(Lambda.having(
                m.getSubtype(), CoreMatchers.equalTo(subtype))));
        return message;
    }

    /**
     * Copies first so that removing entries leaves the cached list untouched.
     */
    public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId) throws JAXBException, DocumentException {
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

    /**
     * Goes from type and subtype to the current version number, then to the first catalog entry
     * whose namespace contains that number. With no matching definition, getVersion fails with a
     * NullPointerException.
     */
    public String getSchemaFile(String sedexId, String type, String subType) throws Exception {
        String versionName = getVersion(sedexId, type, subType);
        return getSchemaLocation(sedexId, versionName);
    }

    public String getVersion(String sedexId, String type, String subType) {
        return getMessageListObject(sedexId, type, subType).getCurrentVersion().getNumber();
    }

    /**
     * Linear scan that returns the first match. Parse failures return null just as a missing
     * definition does, so callers can't tell them apart. type and subType must not be null.
     */
    public MessageDefinition getMessageListObject(String sedexId, String type, String subType) {

        try {
            for (MessageDefinition message : getValidMessageDefinitions(sedexId)) {
                if (type.equals(message.getType()) && subType.equals(message.getSubtype())) {
                    return message;
                }
            }
        } catch (JAXBException ex) {
            return null;
        } catch (DocumentException ex) {
            return null;
        }
        return null;
    }

    /**
     * Finds the first group that lists this type, subtype and sedexId. For each participant
     * element of that group, it adds every participants.list entry with the same sedexId, so an id
     * listed twice in the group is added twice. Without a group, an empty list is cached.
     */
    public List<Participant> getParticipants(String sedexId, String type, String subtype) throws JAXBException, DocumentException {
        MessageId id = new MessageId(type, subtype);
        Map<MessageId, List<Participant>> localParticipants = participants.get(sedexId);
        if (localParticipants == null) {
            // A new inner map becomes visible in the outer cache only after its first list is
            // computed.
            localParticipants = new ConcurrentHashMap<MessageId, List<Participant>>();
        }
        if (localParticipants.get(id) == null) {
            List<Participant> participantsList = new ArrayList<Participant>();
            // The participant list file is unmarshalled on every cache miss, that is once per new
            // type and subtype pair.
            Participants p = parsteParticipantList(sedexId);
            Element node = getParticipantsNodes(sedexId, type, subtype);
            Iterator<Element> iter = node == null ? new ArrayList<Element>().iterator() : node.elementIterator("participant");
            while (iter.hasNext()) {
                Element element = iter.next();
                String sedexIdAttr = element.attributeValue("sedexId");

                for (Participant participant : p.getParticipant()) {
                    if (participant.getSedexId().equals(sedexIdAttr)) {
                        participantsList.add(participant);
                    }
                }
            }
            localParticipants.put(id, participantsList);
            participants.put(sedexId, localParticipants);
        }

        // Returns the cached list itself, not a copy.
        return localParticipants.get(id);
    }

    public File getIntegrityCheckGroovyScript(String sedexId, String script) {
        return new File(getDirectoryRepository().getFileRepositoryLocation(sedexId, "integrity"), script);
    }

    /**
     * Cache key for one type and subtype pair. Both fields may be null, and equals and hashCode
     * treat null consistently. For example, type "A" and subtype null hash to 53*(53*5+65)+0 =
     * 17490.
     */
    class MessageId {

        public String type;
        public String subtype;

        private MessageId(String type, String subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        @Override
        public int hashCode() {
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
            // Exact class comparison, so an instance of a subclass never equals a MessageId.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MessageId other = (MessageId) obj;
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
     * Returns the first matching group element in document order, or null. The two message
     * conditions are tested separately, so different message elements of the same group may
     * satisfy them. The values are placed between single quotes in the expression.
     */
    private Element getParticipantsNodes(String sedexId, String type, String subtype) throws DocumentException {
        Node node = getMessageParticipantsList(sedexId).selectSingleNode(
                "/groups/group[message/@type='"
                + type
                + "' and message/@subtype='"
                + subtype
                + "' and participant/@sedexId ='"
                + sedexId
                + "']");

        return (Element) node;
    }

    /**
     * Returns the participant elements, not their groups. getValidMessageDefinitions climbs to
     * each group through getParent.
     */
    private List<Node> getParticipantsNodes(String sedexId) throws DocumentException {
        return getMessageParticipantsList(sedexId).selectNodes("/groups/group/participant[@sedexId ='" + sedexId + "']");
    }

    /**
     * Creates a new JAXB context and unmarshals the whole file on every call. Caching happens only
     * in the callers.
     */
    private Messages parseMessageList(String sedexId) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
        File location = getDirectoryRepository().getFileRepositoryLocation(sedexId, "message.list");

        Unmarshaller m = jc.createUnmarshaller();
        return (Messages) m.unmarshal(location);
    }

    /**
     * Reads participants.list, a different file from the groups document behind
     * message.participants.list.
     */
    private Participants parsteParticipantList(String sedexId) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(ch.admin.smclient.model.validate.participant.ObjectFactory.class);
        File location = getDirectoryRepository().getFileRepositoryLocation(sedexId, "participants.list");
        Unmarshaller m = jc.createUnmarshaller();
        return (Participants) m.unmarshal(location);
    }

    /**
     * Null when default.locale is not set.
     */
    public String getDefaultLocale(String sedexId) {
        return getConfiguration(sedexId).getProperty("default.locale");
    }

    /**
     * A missing or non-numeric value throws NumberFormatException.
     */
    public int getFileChangeInterval(String sedexId) {
        return Integer.parseInt(getConfiguration(sedexId).getProperty("filechange.listener.interval"));
    }

    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case. A missing key gives false,
     * and so do the other flags read this way.
     */
    public boolean getShouldMessageBeValidated(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.message.be.validated"));
    }

    /**
     * Unlike the update message types, the tokens are trimmed here. The default gives [unread,
     * important].
     */
    public List<String> getFilterFolders(String sedexId) {
        String filterFolderProperty = getConfiguration(sedexId).getProperty("filterfolders", "unread,important");
        List<String> filterFolders = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(filterFolderProperty, ",");
        while (tokenizer.hasMoreTokens()) {
            filterFolders.add(tokenizer.nextToken().trim());
        }
        return filterFolders;
    }

    public boolean getShouldAttachmentsBeValidated(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.attachments.be.validated"));
    }

    public String getBackupDirectory(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupDirectory");
    }

    /**
     * A missing prefix becomes the empty string, never null.
     */
    public String getPrefixNumber(String sedexId) {
        return StringUtils.defaultString(getConfiguration(sedexId).getProperty("messageId.prefix.number"));
    }

    public String getBackupBatchLocation(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupBatch");
    }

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

    /**
     * Defaults to 50. A non-numeric value throws NumberFormatException.
     */
    public int getMessageBatchPickupSize(String sedexId) {
        return Integer.valueOf(getConfiguration(sedexId).getProperty("message.batch.pickup.size", "50"));
    }

    public boolean isLDAPEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("LDAP.enabled"));
    }

    /**
     * Hour of day, default 0. A non-numeric value throws NumberFormatException.
     */
    public Integer getBackupTime(String sedexId) {
        return Integer.valueOf(getConfiguration(sedexId).getProperty("time.of.day.for.backup", "0"));
    }

    /**
     * Next occurrence of the configured hour at minute 0, with seconds and milliseconds kept from
     * now. At 14:20, hour 15 gives today 15:00, while hour 14 or hour 3 gives tomorrow.
     */
    public Date getUpdateTime(String sedexId) {
        String hour = getConfiguration(sedexId).getProperty("time.of.day.for.update", "0");
        Integer hourOfDayForUpdate = Integer.valueOf(hour);
        Calendar updateTime = Calendar.getInstance();
        if (hourOfDayForUpdate <= (updateTime.get(Calendar.HOUR_OF_DAY))) {
            log.debug("getUpdateTime(): add one day as update time has already passed");
            updateTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        updateTime.set(Calendar.HOUR_OF_DAY, hourOfDayForUpdate);
        updateTime.set(Calendar.MINUTE, 0);
        return updateTime.getTime();
    }

    /**
     * Default 2048 becomes 2048*1024 = 2097152. Any negative value becomes Long.MAX_VALUE instead.
     */
    public long getPrintMessageSmaller(String sedexId) {
        String value = getConfiguration(sedexId).getProperty("print.message.smaller", "2048");
        long longValue = Long.parseLong(value);
        if (longValue < 0) {
            longValue = Long.MAX_VALUE;
        } else {
            longValue = longValue * ONE_KB;
        }
        return longValue;
    }

    /**
     * Recursive search for .xsd files under the schema folder. The array order follows the
     * directory listing, and it sets the order of the catalog entries.
     */
    public File[] getSchemas(String sedexId) throws IOException {
        File[] localSchemaFiles = schemaFilesMap.get(sedexId);
        if (localSchemaFiles == null) {
            File schemaDir = getDirectoryRepository().getFileRepositoryLocation(sedexId, XSD_XSLT);
            Collection<File> files = FileUtils.listFiles(schemaDir, new String[]{"xsd"}, true);
            localSchemaFiles = files.toArray(new File[files.size()]);
            schemaFilesMap.put(sedexId, localSchemaFiles);
        }
        return localSchemaFiles;
    }

    /**
     * A new object is built on every call. The four role mappers fall back to LDAPProperties
     * defaults, and the other fields stay null when their keys are missing.
     */
    public LDAPProperties getLDAPProperties(String sedexId) {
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

    /**
     * Properties of the file named by the single global-config.location property row, shared by
     * all mandants. With zero or several rows, or an unreadable file, it stays empty and every
     * global getter falls back to its default.
     */
    public Properties getGlobalConfiguration() {
        Properties globalConfig = config.get(GLOBAL_CONFIG_LOCATION);
        if (globalConfig == null) {
            globalConfig = new Properties();
            List<Property> globalLocationProperty = getPropertyRepository().findForAllMandantsAndDomainsByKey(GLOBAL_CONFIG_LOCATION);
            // Zero rows and several rows are handled alike: the file is not read.
            if (globalLocationProperty.size() != 1) {
                log.warn("w-0503 |error could not locate global-config.location definition in configuration table. Only one Mandant is allowed to define this location. Found {0} definitions. Will use global defaults",
                        globalLocationProperty.size());
            } else {
                // The single row's value is the file path.
                try (FileInputStream inStream = new FileInputStream(globalLocationProperty.get(0).getValue())) {
                    globalConfig.load(inStream);
                } catch (IOException ex) {
                    log.error("e-0408 | error could not locate global-config.location");
                }
            }
            // Cached even when empty or after a failed load, so unlike getConfiguration it is not
            // retried until a restart.
            config.put(GLOBAL_CONFIG_LOCATION, globalConfig);
        }
        return globalConfig;
    }

    /**
     * The value is trimmed whether it comes from the file or from the default.
     */
    private String getGlobalProperty(String key, String defaultValue) {
        return getGlobalConfiguration().getProperty(key, defaultValue).trim();
    }

    /** Minutes since the last change after which a message in processing counts as stuck. */
    public int getTimeoutOffset() {
        return Integer.parseInt(getGlobalProperty("timeout.offset", "30"));
    }

    /** How often a stuck message is processed again before it goes to the failed folder. */
    public int getMaxRetries() {
        return Integer.parseInt(getGlobalProperty("max.retries", "3"));
    }

    /** Minutes a big message may stay unchanged before it is processed again. */
    public int getLastUpdateOffsetForBigMessages() {
        return Integer.parseInt(getGlobalProperty("last.update.offset.big.messages", "120"));
    }

    /** Bytes up to which a message counts as small and is processed again at once. */
    public long getMaxSmallMessageSize() {
        // The default is 1024*1024 bytes. A non-numeric value throws NumberFormatException, as in
        // the three getters above.
        return Long.parseLong(getGlobalProperty("max.small.message.size", "1048576"));
    }

    public boolean isJbpmCleanupEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("jbpm.cleanup.enabled"));
    }

    public boolean isShouldWaitForEnvelope(String sedexId) {
        // An explicit "false" default, with the same result as a missing key.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.wait.for.envelope", "false"));
    }

    public boolean getShouldWaitForEnvelope(String sedexId) {
        return isShouldWaitForEnvelope(sedexId);
    }

    /**
     * Without validate.recipients.message.types every type is validated; otherwise only the listed
     * types (split at commas, not trimmed).
     */
    public boolean isShouldValidateRecipents(String sedexId, String messageType) {
        String messageTypes = getConfiguration(sedexId).getProperty("validate.recipients.message.types");
        // For example, "A,B" accepts "B", but "A, B" splits into "A" and " B" and rejects "B".
        return messageTypes == null || Arrays.asList(messageTypes.split(",")).contains(messageType);
    }

    public boolean isReCreatePdfForExportEnabled(String sedexId) {
        // A missing key defaults to true, but a value such as "yes" gives false. The same holds
        // for pdf.force.creation.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("reCreatePdfForExport", Boolean.TRUE.toString()));
    }

    public boolean isPdfForceCreation(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("pdf.force.creation", Boolean.TRUE.toString()));
    }

    /**
     * The domain named for the message type in the message.list, or the default domain when none
     * is named or it can't be determined.
     */
    public Domain getDomain(String sedexId, String messageType, String subtype) {
        // Looked up through Seam on every call.
        DomainRepository domainRepository = (DomainRepository) Component.getInstance("domainRepository");
        Domain domain = null;
        try {
            // A null definition makes this line throw, and the catch below then leads to the
            // default domain. An empty name or a null result from findByName also ends in the
            // default.
            String domName = getMessageListObject(sedexId, messageType, subtype).getDomain();
            if (StringUtils.isNotEmpty(domName)) {
                domain = domainRepository.findByName(domName);
            }
        } catch (Exception e) {
            log.info("can't get domain for {0} {1}. Default domain will be used", messageType, subtype);
        }
        return domain == null ? domainRepository.getDefaultDomain() : domain;
    }

    /**
     * Prefers the field. Otherwise it asks Seam on each call without storing the result.
     */
    DirectoryRepository getDirectoryRepository() {
        DirectoryRepository result = directoryRepository;
        if (directoryRepository == null) {
            result = (DirectoryRepository) Component.getInstance("directoryRepository");
        }
        return result;
    }

    PropertyRepository getPropertyRepository() {
        PropertyRepository result = propertyRepository;
        if (propertyRepository == null) {
            result = (PropertyRepository) Component.getInstance("propertyRepository");
        }
        return result;
    }

    /**
     * JNDI provider URL of the messaging server, where /ConnectionFactory is looked up.
     */
    public String getJMSContextURL() {
        // Global setting, trimmed. The default points to a local JNDI port.
        return getGlobalConfiguration().getProperty("jms.context.url", "jnp://localhost:1099").trim();
    }

    /**
     * JMX RMI service URL of the messaging server, over which the queues are created.
     */
    public String getJMSRMIURL() {
        return getGlobalConfiguration().getProperty("jms.rmi.url", "service:jmx:rmi:///jndi/rmi://localhost:1090/jmxrmi").trim();
    }

    /**
     * Queue names come from the global settings. Each of the three queues has its own key and
     * default.
     */
    public String getJMSQueueNameStandard() {
        return getGlobalConfiguration().getProperty("jms.queue.standard", "smclient.standard").trim();
    }

    public String getJMSQueueNamePriority() {
        return getGlobalConfiguration().getProperty("jms.queue.priority", "smclient.priority").trim();
    }

    public String getJMSQueueNameResult() {
        return getGlobalConfiguration().getProperty("jms.queue.result", "smclient.result").trim();
    }

    /**
     * Minutes a processing step of a queue listener may take before the listener is restarted.
     */
    public int getJMSSubStepTimeout() {
        // Default 30. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(getGlobalConfiguration().getProperty("jms.substep.timeout.minutes", "30").trim());
    }
}
