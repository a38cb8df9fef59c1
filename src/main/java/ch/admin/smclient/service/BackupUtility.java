/*
 * Backs up and restores one mandant's data: its message tables, its per-domain working
 * directories, matching entries in the temporary directory and its configuration files. init reads
 * the mandant's backup settings and collects the directories. backupTables either serializes the
 * mandant's messages to messages.db or runs an external database script, and backupFiles writes
 * one numbered zip per directory plus one for the temporary directory. The restore methods reverse
 * this, pairing directories with zips by the same running index, so both sides rely on the same
 * directory set. Instances hold per-mandant state: created with new, init names the mandant and
 * looks up the collaborators among the Seam components.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.jboss.seam.Component;
import org.slf4j.LoggerFactory;

public class BackupUtility {
    private static final Logger log = LoggerFactory.getLogger(BackupUtility.class);
    public static final String SEND_PROCESS_NAME = "send-process";
    public static final String RECIVE_PROCESS_NAME = "receive";
    /**
     * Folder inside the config zip under which backupConf stores configuration files and where
     * restoreConfig looks them up after extraction.
     */
    public static final String CONFIG_DIR = "configuration_filesA";
    /**
     * Prefix of the numbered file zips: smClient0.zip, smClient1.zip and so on, in the backup
     * directory.
     */
    public final static String NAME_PREFIX_F = "smClient";
    public final static String NAME_PREFIX_CONF = "smClient_conf";
    public static final String FILENAME_MESSAGES = "messages.db";

    public static final String FILE_BACKUP = "filesBackup";

    /**
     * A set, so a directory configured for several domains is zipped only once; entries are made
     * absolute before they are added.
     */
    private final Set<File> toBackups = new HashSet<>(BakupKeys.values().length);
    private String backupDir;
    private boolean isBackupFullDBEnabled;
    private String backupBatchLocation;

    /**
     * Defaults to java.io.tmpdir; the temporary-directory zip is built from this location and
     * extracted back into it.
     */
    private String tempDirectoryLocation;

    private EntityManager entityManager;

    private PropertyRepository propertyRepository;

    private DomainRepository domainRepository;

    private DirectoryRepository directoryRepository;

    private FileRepository fileRepository;

    private TransactionalFileResource transactionalFileResource;

    private String sedexId;

    public BackupUtility() {
        this.tempDirectoryLocation = System.getProperty("java.io.tmpdir");
    }

    public void setTempDirectoryLocation(final String tempDirectoryLocation) {
        this.tempDirectoryLocation = tempDirectoryLocation;
    }

    /**
     * Must run before any backup or restore method: it fills toBackups and reads the backup
     * directory, the full-DB flag and the batch script location for this mandant. Calling it again
     * adds no duplicates for the same domains, since toBackups is a set.
     */
    public void init(final String sedexId) {
        this.sedexId = sedexId;
        this.entityManager = (EntityManager) Component.getInstance("entityManager");
        this.propertyRepository = (PropertyRepository) Component.getInstance("propertyRepository");
        this.domainRepository = (DomainRepository) Component.getInstance("domainRepository");
        this.directoryRepository = (DirectoryRepository) Component.getInstance("directoryRepository");
        this.fileRepository = (FileRepository) Component.getInstance("fileRepository");
        this.transactionalFileResource = (TransactionalFileResource) Component.getInstance("transactionalFileResource");
        this.setUpDirectoriesToBackup();
        final FileRepository fileRepository = this.getFileRepository();
        this.backupDir = fileRepository.getBackupDirectory(this.sedexId);
        this.isBackupFullDBEnabled = fileRepository.isbackupFullDBEnabled(this.sedexId);
        this.backupBatchLocation = fileRepository.getBackupBatchLocation(this.sedexId);
    }

    /**
     * Resolves every BakupKeys location for every domain of the mandant; e.g. two keys and three
     * domains give six lookups, with equal directories collapsed by the set.
     */
    protected void setUpDirectoriesToBackup() {
        final List<Domain> domains = getDomains(this.sedexId);
        for (final BakupKeys key : BakupKeys.values()) {
            for (final Domain domain : domains) {
                this.toBackups.add(
                        new File(this.getDirectoryRepository().getFileRepositoryProperty(this.sedexId, key.getLocationKey(), domain)).getAbsoluteFile());
            }
        }
    }

    /**
     * Save message logs to filesystem
     *
     * @throws IOException
     */
    public void backupTables() throws IOException {
        // With full-DB backup enabled, only the external script runs and messages.db is not
        // written.
        if (this.isBackupFullDBEnabled) {
            log.info("i-0416 | Full DB backup is enabled. Standard backup will be skipped");
            backupDB(this.sedexId);
        } else {
            log.info("i-0410 | Saving messages to {} for mandant {}", this.backupDir, this.sedexId);

            // The fetch join loads the internal messages before serialization, so the written list
            // carries them; DISTINCT removes the duplicate Message rows the join produces. The audit
            // trails are loaded message by message: fetched in the same query, each audit would come
            // once per internal message.
            TypedQuery<Message> query = entityManager.createQuery(
                    "SELECT DISTINCT message FROM Message message LEFT JOIN FETCH message.internalMessages WHERE message.mandant.id = :sedexId",
                    Message.class);
            query.setParameter("sedexId", this.sedexId);
            List<Message> messages = query.getResultList();
            for (final Message msg : messages) {
                log.debug("Message {} Audit {}", msg.getId(), msg.getAuditTrail().size());
            }
            log.debug("Total {}", messages.size());
            // Overwrites messages.db in the backup directory with the whole list as a single
            // Java-serialized object, which restoreTables reads back.
            this.serializeObject(this.backupDir + File.separator + FILENAME_MESSAGES, messages);
            log.info("i-0411 | backup smclient tables done");
        }
    }

    public void backupFiles() {
        log.info("Start backup smclient directories");

        log.debug("location not set, read from properties: {}", this.backupDir);
        int i = 0;
        // Any exception ends the remaining work and is only logged; zips written so far stay in
        // the backup directory.
        try {
            // The index i ties each directory to its zip: with two directories the loop writes
            // smClient0.zip and smClient1.zip, and restoreFiles walks the set the same way.
            for (final File toBackup : this.toBackups) {
                log.debug("Adding {} for backup task", toBackup);
                final List<File> filesToAdd = new ArrayList<>(FileUtils.listFiles(toBackup, null, true));
                final File backup = new File(this.backupDir + File.separator + NAME_PREFIX_F + i + ".zip");
                log.debug("Save in {}", backup);
                // Entries are stored relative to the directory, because its absolute path plus a
                // separator is passed as the prefix to strip.
                ZipTool.createZipFile(backup, filesToAdd, toBackup.getAbsolutePath() + File.separator);
                i++;
            }
            final File tmpDir = new File(this.tempDirectoryLocation);

            // Matches names that start with any domain's send or receive process name, ignoring
            // case.
            final WildcardFileFilter wildCardFilter = WildcardFileFilter.builder().setWildcards(this.getProcessNamesFilter()).setIoCase(IOCase.INSENSITIVE).get();
            final File backup = new File(this.backupDir + File.separator + NAME_PREFIX_F + i + ".zip");
            final ParentFileFilter parentFileFilter = new ParentFileFilter(wildCardFilter);
            // Directories are descended into when they match a process name themselves or lie
            // below one that does.
            final IOFileFilter dirFilter = FileFilterUtils.or(wildCardFilter, parentFileFilter);
            log.debug("Save in {}", backup);
            final List<File> filesToAdd = new ArrayList<>(FileUtils.listFiles(tmpDir, parentFileFilter, dirFilter));
            // The next index after the directory zips is used, e.g. smClient2.zip after two
            // directories. It is written only when something matched, which restoreFiles checks
            // with exists.
            if (filesToAdd.size() > 0){
                ZipTool.createZipFile(backup, filesToAdd, tmpDir.getAbsoluteFile() + File.separator);
            }

            log.info("i-0411 | backup smclient files done");
        } catch (final Exception ex) {
            log.error("e-0410 | Can't backup files", ex);
        }
    }

    /**
     * Needs init for backupDir and an active transaction for the bulk deletes and persists; the
     * sedexId parameter, not the field, selects the rows.
     */
    public boolean restoreTables(final String sedexId) {
        try {
            boolean successful = true;

            log.debug("location not set, read from properties {}", this.backupDir);
            // restore messages
            log.debug("Restore messages from {} for mandant '{}'", this.backupDir, sedexId);
            @SuppressWarnings("unchecked")
            final List<Message> messages = (List<Message>) this.readSerializedObject(this.backupDir + File.separator + FILENAME_MESSAGES);
            final Query query = this.entityManager
                    .createQuery("SELECT COUNT(*) FROM Message message WHERE message.mandant.id = :sedexId");
            query.setParameter("sedexId", sedexId);
            // Existing rows for the mandant are deleted first, so the restore replaces them rather
            // than merging with them; the grouped audits and audits go before the messages they
            // refer to.
            if ((Long) query.getSingleResult() != 0) {
                final Query queryTruncateGroupedMessageAudit =
                        this.entityManager.createQuery("DELETE FROM GroupedMessageAudit gm WHERE gm.message.id in (SELECT m.id FROM Message m WHERE m.mandant.id = :sedexId)");
                queryTruncateGroupedMessageAudit.setParameter("sedexId", sedexId);
                queryTruncateGroupedMessageAudit.executeUpdate();
                final Query queryTruncateAudit = this.entityManager.createQuery("DELETE FROM Audit a WHERE a.mandant.id = :sedexId");
                queryTruncateAudit.setParameter("sedexId", sedexId);
                queryTruncateAudit.executeUpdate();
                final Query queryTruncate = this.entityManager.createQuery("DELETE FROM Message m WHERE m.mandant.id = :sedexId");
                queryTruncate.setParameter("sedexId", sedexId);
                queryTruncate.executeUpdate();
                log.warn("w-0410 | Some records already exist in the tables, were cleaned before restore");
            }
            for (final Message msg : messages) {
                try {
                    // Ids are cleared so that persist treats each deserialized message, audit and
                    // grouped audit as new, and each gets a fresh id.
                    msg.setId(null);
                    log.debug("Message {} Audit {}", msg.getId(), msg.getAuditTrail().size());
                    this.entityManager.persist(msg);
                    for (final Audit audit : msg.getAuditTrail()) {
                        audit.setId(null);
                        log.debug("saving audit info {}", audit);
                        this.entityManager.persist(audit);
                    }
                    for (final GroupedMessageAudit groupedAudit : msg.getInternalMessages()) {
                        groupedAudit.setId(null);
                        log.debug("saving groupedMessageAudit info {}", groupedAudit.getMessageId());
                        this.entityManager.persist(groupedAudit);
                    }
                } catch (final Exception ex) {
                    log.error("e-0412 | Unable to restore TABLES from files {} in DB", this.backupDir, ex);
                    successful = false;
                }
            }
            log.info("i-0413 | Restored messages from {}", this.backupDir);

            return successful;
        } catch (final Exception ex) {
            log.error("e-0413 | Can't restore tables from backup because: {} ", ex.getMessage(), ex);
            return false;
        }

    }

    /**
     * Needs init for backupDir and toBackups; each directory is created if missing and filled from
     * the zip with the matching index.
     */
    public boolean restoreFiles(final String sedexId) {

        try {
            boolean successfull = true;
            final String zipLocation = this.backupDir;

            log.debug("location not set, read from properties {}", zipLocation);
            int i = 0;
            for (final File destination : this.toBackups) {
                try {
                    final File backup = new File(zipLocation + File.separator + NAME_PREFIX_F + i + ".zip");
                    i++;

                    log.debug("restoring {} to {}", backup, destination);

                    if (!destination.exists()) {
                        log.debug("Target directory {} not exist, creating", destination.getAbsolutePath());
                        destination.mkdirs();

                    }
                    log.debug("Unpack {} into {}", backup, destination);
                    ZipTool.extractZip(backup, destination);
                } catch (final Exception ex) {
                    log.error("e-0414 | Can't restore files from backup", ex);
                    successfull = false;
                }

            }
            // After the loop, i points past the directory zips, where backupFiles puts the
            // optional temporary-directory zip.
            final File backup = new File(zipLocation + File.separator + NAME_PREFIX_F + i + ".zip");
            if (backup.exists()) {
                final File tmpDir = new File(this.tempDirectoryLocation);
                log.debug("Unpack {} into {}", backup, tmpDir);
                ZipTool.extractZip(backup, tmpDir);
            }

            log.info("i-0414 | Restored files from backup");
            return successfull;
        } catch (final Exception ex) {
            log.error("e-0411 | Can't restore files from backup because: {} ", ex.getMessage(), ex);
            return false;
        }

    }
    
    /**
     * Enum for storing startup configuration parameters keys.
     * 
     */
    public enum ConfigKeys {

        /**
         * Each value is a property name whose value, per mandant, is the path of one configuration
         * file handled by backupConf and restoreConfig.
         */
        CONFIG("config.location"),

        HADNLER("message-handler.location"),

        RULES("rules.location"),

        REPO("repository.location"),

        FORM("formservice.location"),
        GLOBAL_CONFIG("global-config.location"),
        ;

        private final String value;

        private ConfigKeys(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum BakupKeys {

        /**
         * Property keys resolved per domain to the directories collected in toBackups.
         */
        SM_CLIENT_BASE_DIR("base.dir.smclient.interface"),
        ABLAGE_BASE_DIR("ablage.base.dir"),

        ;

        private final String locationKey;

        private BakupKeys(final String locationKey) {
            this.locationKey = locationKey;
        }

        public String getLocationKey() {
            return this.locationKey;
        }
    }

    public void backupConf(final String sedexId, final File zipBackup) throws IOException {
        log.debug("Adding configuration files in {} for mandant {}", zipBackup, sedexId);
        final List<File> configFiles = new ArrayList<>();
        File configFile = null;
        for (final ConfigKeys key : ConfigKeys.values()) {
            // The property value is taken as a file path; one file is added per ConfigKeys entry.
            configFile = new File(this.getPropertyRepository().findByName(sedexId, key.getValue()).getValue());
            log.debug("Add config file {} to {}", configFile, zipBackup);
            configFiles.add(configFile);
        }
        if (configFiles.size() > 0) {
            final File[] toAdd = new File[configFiles.size()];
            configFiles.toArray(toAdd);
            ZipTool.addFilesToZip(zipBackup, CONFIG_DIR + File.separator, false, toAdd);
        }
    }

    /**
     * Extracts the whole zip into the temporary directory, then moves each file from the
     * CONFIG_DIR folder there onto its configured path; only the file name of the configured path
     * is used for the lookup.
     */
    public void restoreConfig(final String sedexId, final File zipBackup) throws IOException {
        final File tempDir = new File(this.tempDirectoryLocation);
        ZipTool.extractZip(zipBackup, tempDir);
        
        this.transactionalFileResource.executeInTransaction(session -> {
            for (final ConfigKeys key : ConfigKeys.values()) {
                final File configFile = new File(this.getPropertyRepository().findByName(sedexId, key.getValue()).getValue());
                final String name = tempDir + File.separator + BackupUtility.CONFIG_DIR + File.separator + configFile.getName();
                log.debug("Found config file {}", name);
                // An existing target is deleted before the extracted file is moved onto it.
                if (configFile.exists()) {
                    log.debug("File {} already exist, overwriting", configFile);
                    session.deleteFile(configFile);
                }
                session.moveFile(new File(name), configFile);
            }
        });
    }

    /**
     * Backs up the database by running the configured external backup script.
     *
     * @param sedexId: sedexId of the mandant to backup
     *
     */
    public void backupDB(final String sedexId) {
        try {
            String[] batch;
            // os.name decides the launcher: cmd /C on Windows, a shell otherwise; both pass the
            // argument backup to the configured script.
            if(System.getProperty("os.name").contains("Windows")) {
                batch = new String[] {"cmd", "/C", this.backupBatchLocation, "backup"};
            }else{
                // the shell receives script and argument as one command string
                batch = new String[] {"/bin/sh", "-c", this.backupBatchLocation + " backup"};
            }
            log.debug("Backup database using {}", String.join(" ", batch));
            final Process run = new ProcessBuilder(batch).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Blocks until the script ends; the exit value is only logged, so a failing script
            // does not raise an error here.
            run.waitFor();
            log.info("i-0415 | Database dump finished {}", run.exitValue());
        } catch (final Exception ex) {
            log.error("e-0415 | Unable to dump database {}", this.backupBatchLocation, ex);
        }

    }

    /**
     * Accepts a file when any of its ancestors, not the file itself, passes the wrapped filter;
     * backupFiles uses it so that everything under a matching temp subdirectory is included.
     */
    public class ParentFileFilter extends AbstractFileFilter {
        private final IOFileFilter parentFilter;

        @Override
        public boolean accept(File file) {
            // Walks up to the root; e.g. for tmp/abc1/sub/x.xml it tests sub, then abc1, then tmp
            // and higher until one matches.
            while (file.getParentFile() != null) {
                if (this.parentFilter.accept(file.getParentFile())) {
                    return true;
                }
                file = file.getParentFile();
            }
            return false;
        }

        @Override
        public boolean accept(final File dir, final String name){
            // For the directory-and-name form, dir itself is tested first and then its ancestors.
            boolean result = this.parentFilter.accept(dir);
            result = result || this.accept(dir);
            return result;
        }

        @Override
        public String toString() {
            return super.toString() + "(" + "ParentFileFilter [parentFilter=%s]".formatted(this.parentFilter.toString()) + ")";
        }

        public ParentFileFilter(final IOFileFilter parentFilter) {
            super();
            this.parentFilter = parentFilter;
        }
    }


    /**
     * Returns null when the stored class cannot be loaded; the stream is closed in every case.
     */
    protected Object readSerializedObject(final String fileName) throws IOException {
        ObjectInputStream oInp = null;
        FileInputStream fInp = null;
        Object result = null;
        try {
            fInp = new FileInputStream(fileName);
            oInp = new ObjectInputStream(fInp);

            result = oInp.readObject();
        } catch (final ClassNotFoundException ex) {
            log.error("Failed loading serialized class", ex);
        } finally {
            IOUtils.closeQuietly(oInp);
            IOUtils.closeQuietly(fInp);
        }
        return result;
    }

    /**
     * The object stream is buffered, and closing it in finally flushes the buffer, so the file is
     * complete only after that close.
     */
    protected void serializeObject(final String filename, final Object obj) throws IOException {
        ObjectOutputStream oOut = null;
        try {
            oOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
            oOut.writeObject(obj);
        } finally {
            IOUtils.closeQuietly(oOut);
        }
    }

    public DirectoryRepository getDirectoryRepository() {
        return this.directoryRepository;
    }

    public PropertyRepository getPropertyRepository() {
        return this.propertyRepository;
    }

    public FileRepository getFileRepository() {
        return this.fileRepository;
    }

    List<Domain> getDomains(final String sedexId) {
        return this.domainRepository.findAll(sedexId);
    }

    /**
     * Builds two patterns per DomainParameters value, its send and its receive process name each
     * followed by *, so the list holds twice as many entries as there are values.
     */
    private List<String> getProcessNamesFilter() {
        final List<String> result = new ArrayList<>(DomainParameters.values().length * 2);
        final String wildcard = "*";

        for (final DomainParameters domparam : DomainParameters.values()) {
            result.add(domparam.getSendProcessName() + wildcard);
            result.add(domparam.getReceiveProcessName() + wildcard);
        }
        return result;
    }

    public void setSedexId(final String sedexId) {
        // Replaces the mandant that init and backupTables read; it does not clear directories
        // already collected in toBackups.
        this.sedexId = sedexId;
    }

}
