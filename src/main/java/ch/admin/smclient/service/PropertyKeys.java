/*
 * Collects the configuration key names as string constants. Each key is annotated with
 * @ConfigEntry, which records which ConfigKeys group of BackupUtility it belongs to, whether it
 * names a file or directory, which other key names its containing directory, which literal values
 * it accepts, and whether it is required. Keys are grouped by location: per-interface directories,
 * per-mandant adapter directories, per-mandant repository directories, general config, form and
 * global. Code elsewhere reads the settings by these key strings.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.annotations.ConfigEntry;

/**
 * Holds only static constants. Being abstract, it cannot be instantiated directly.
 */
public abstract class PropertyKeys {

    // adapter
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true)
	public static final String BASE_DIR_SMCLIENT_INTERFACE = "base.dir.smclient.interface";
	/**
	 * containingDirectory holds the value of BASE_DIR_SMCLIENT_INTERFACE,
	 * "base.dir.smclient.interface". This ties each location below to that base-directory key, and
	 * referencing the constant keeps the name in step if the key string changes.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String SENT_LOCATION = "sent.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String OUTBOX_LOCATION = "outbox.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String INBOX_LOCATION = "inbox.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String DELETED_LOCATION = "deleted.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String EXPORTED_LOCATION = "exported.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_LOCATION = "failed.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_TOSEND_LOCATION = "failed.tosend.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_TRANSMIT_LOCATION = "failed.transmit.location";


	//adapter per Mandant
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true)
	public static final String BASE_DIR_ADAPTER = "base.dir.adapter";
	/**
	 * The adapter inbox, receipt and outbox keys point to BASE_DIR_ADAPTER as their containing
	 * directory, in the same way the interface locations above point to their base key.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_INBOX_LOCATION = "adapter.inbox.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_RECEIPT_LOCATION = "adapter.receipt.location";
	@ConfigEntry(location = BackupUtility.ConfigKeys.HADNLER, isFile = true, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_OUTBOX = "adapter.outbox.location";


	// repository/mandant per Mandant
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true)
	public static final String BASE_DIR_ABLAGE = "ablage.base.dir";
	/**
	 * The repository keys belong to the REPO group and name BASE_DIR_ABLAGE, "ablage.base.dir", as
	 * their containing directory.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String XSD_XSLT = "xsd_xslt";
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String DOCUMENTATION = "documentation";
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String INTEGRITY = "integrity";
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String PARTICIPANTS_LIST = "participants.list";
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String MESSAGE_LIST = "message.list";
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true, containingDirectory = BASE_DIR_ABLAGE)
	public static final String MESSAGE_PARTICIPANTS_LIST = "message.participants.list";

	/**
	 * Unlike the other REPO file entries, the plugins directory has no containing directory.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.REPO, isFile = true)
	public static final String PLUGINS_DIR = "plugins.dir";

	/**
	 * A plain CONFIG value with no accepted-value list and no file flag.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String DEFAULT_LOCALE = "default.locale";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String FILECHANGE_LISTENER_INTERVAL = "filechange.listener.interval";

	// param
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true", "false"})
	public static final String SHOULD_MESSAGE_ME_VALIDATED = "should.message.be.validated";
	/**
	 * validValues limits this entry to the literal strings "true" and "false". The same list is
	 * used by every boolean switch below.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true", "false"})
	public static final String SHOULD_ATTACHMENTS_BE_VALIDATED = "should.attachments.be.validated";
	/**
	 * The backup directory is a CONFIG entry flagged as a file, with no containing directory.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, isFile = true)
	public static final String BACKUP_DIRECTORY = "backupDirectory";
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true","false"})
	public static final String INBOX_ENABLED = "inbox.enabled";
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true","false"})
	public static final String FORMSERVICE_ENABLED = "formservice.enabled";
	/**
	 * The time of day is a free-form CONFIG value. No accepted-value list constrains its format.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String TIME_OF_DAY_FOR_BACKUP = "time.of.day.for.backup";


	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true","false"})
	public static final String BACKUP_ENABLED = "backup.enabled";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true","false"})
	public static final String LDAP_ENABLED = "LDAP.enabled";

	/**
	 * BACKUP_BATCH has no accepted-value list, unlike the neighbouring backup switches.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String BACKUP_BATCH = "backupBatch";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG, validValues = {"true","false"})
	public static final String BACKUP_FULL_DB_ENABLED = "backup.fullDB.enabled";

	/**
	 * The only key in the FORM group.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.FORM)
	public static final String MESSAGE_ID_PREFIX_NUMBER = "messageId.prefix.number";

	// GLOBAL
	@ConfigEntry(location = BackupUtility.ConfigKeys.GLOBAL_CONFIG, required = false)
	public static final String MIN_DIRECTORY_SIZE = "directory.min.size";
	/**
	 * Together with MIN_DIRECTORY_SIZE, these are the only entries that set required to false
	 * explicitly, and the only ones in GLOBAL_CONFIG.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.GLOBAL_CONFIG, required = false)
	public static final String SCRIPT_RUN_TIMEOUT = "script.runtime.timeout";

}
