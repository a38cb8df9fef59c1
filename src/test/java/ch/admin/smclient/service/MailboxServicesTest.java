/*
 * Starts one Seam application over an in-memory H2 database and the mandant T1-1's data folders,
 * then exercises mailbox services on real files. received builds a message ZIP from the shipped
 * example in the inbox, parses it with the message handler and stores its row; each test uses its
 * own message names so the tests do not collide in the shared database and folders. The tests
 * cover rendering to PDF and CSV, moving between folders, running the process script, backup and
 * restore, the audit search and sending a message pack. The database and the interface and backup
 * folders are cleared once at start, not between tests.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.SeamCalls.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.jboss.seam.Component;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.service.script.ScriptHandler;
import ch.admin.smclient.service.testplatform.MessagePackService;
import ch.admin.smclient.util.ZipTool;

/**
 * Received messages of the shipped example type in the mailbox of T1-1: rendered (PDF, CSV), moved,
 * handed to the script of the message process, backed up and restored, found by the audit.
 */
class MailboxServicesTest {

    private static final String T1 = "T1-1";
    /**
     * Holds message.xml and header.xml, the two files packed into each received message.
     */
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    /**
     * The example's text field, expected in the PDF, the CSV and the script summary alike.
     */
    private static final String TEXT = "Hello T1-2";

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // the mailbox folders and backups of earlier runs
        FileUtils.deleteDirectory(new File("data/T1-1/interface"));
        // Backups of earlier runs would otherwise be restored in
        // backupRestoresADeletedMessageRowAndFile.
        FileUtils.deleteDirectory(new File("data/T1-1/backup"));
        // Set before init; DB_CLOSE_DELAY=-1 keeps the in-memory database between connections.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:mailbox;DB_CLOSE_DELAY=-1");
        // Only the service and util packages are scanned, and the file is handed to Initialization
        // directly.
        Path componentsXml = Files.writeString(dir.resolve("components.xml"),
                "<components><scan packages=\"ch.admin.smclient.service ch.admin.smclient.util\"/></components>");
        new Initialization(componentsXml.toFile()).init();
    }

    @AfterAll
    static void stop() {
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
    }

    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        // The unchecked cast takes the type expected at the call site; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) Component.getInstance(name);
    }

    /** The example message as received (message.xml and header.xml) in the inbox, with its row. */
    private static Message received(String name) throws Exception {
        return call(() -> {
            // The ZIP is named after the message, so each test gets its own file in the inbox.
            File inbox = ((DirectoryRepository) component("directoryRepository")).getSmclientInbox(T1);
            File zip = new File(inbox, name + ".zip");
            ZipTool.createZipFile(zip, Arrays.asList(new File(EXAMPLE, "message.xml"), new File(EXAMPLE, "header.xml")),
                    EXAMPLE.getAbsolutePath());
            // Location and message id are set after parsing so the test controls them; the id
            // doubles as the ZIP name.
            Message message = ((MessageHandler) component("messageHandler")).parseMessage(zip);
            message.setMessageLocation(zip);
            message.setMessageId(name);
            EntityManager em = component("entityManager");
            // The mandant row is looked up from the start-up data, not created.
            message.setMandant(em.find(Mandant.class, T1));
            // Persisted in its own transaction so later calls find the row.
            em.getTransaction().begin();
            em.persist(message);
            em.getTransaction().commit();
            return message;
        });
    }

    @Test
    void pdfOfAMessageHoldsItsFields() throws Exception {
        Message message = received("pdf-1");
        File pdf = call(() -> ((MailboxService) component("mailboxService")).generatePdfToPrint(message, "de"));
        try (PdfReader reader = new PdfReader(pdf.getPath())) {
            // The first page must show the example's text field with its label.
            assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("text: " + TEXT));
        }
    }

    @Test
    void csvOfAMessageHoldsItsFields() throws Exception {
        Message message = received("csv-1");
        File csv = call(() -> ((MailboxService) component("mailboxService")).generateCsv(message, "de"));
        List<String> lines = Files.readAllLines(csv.toPath());
        // The header line ends with the field names, separated by semicolons.
        assertTrue(lines.get(0).endsWith(";subject;messageDate;action;testDeliveryFlag;text"), lines.get(0));
        // The last value is the text field, in double quotes.
        assertTrue(lines.get(1).endsWith(";\"" + TEXT + "\""), lines.get(1));
    }

    @Test
    void deletedMessageMovesWithItsRowAndAudit() throws Exception {
        Message message = received("move-1");
        // Kept before the move so the test can check the inbox file is gone.
        File inboxZip = message.getMessageLocation();
        call(() -> {
            ((MailboxService) component("mailboxService")).moveMessage(message, MailboxFolder.DELETED,
                    Message.MessageState.DELETE);
            return null;
        });
        // A second call reloads the message by id, so the checks see what was stored, not the
        // object in memory.
        call(() -> {
            Message moved = ((EntityManager) component("entityManager")).find(Message.class, message.getId());
            File deleted = ((DirectoryRepository) component("directoryRepository")).getDirectoryLocation(T1,
                    MailboxFolder.DELETED.getLocationKey());
            // The folder column holds the absolute path of the folder.
            assertEquals(deleted.getAbsolutePath(), moved.getFolder());
            assertTrue(moved.getMessageLocation().isFile());
            assertFalse(inboxZip.exists());
            // The first audit entry records the inbox as the folder the message left.
            Audit audit = moved.getAuditTrail().get(0);
            assertEquals(inboxZip.getParentFile().getAbsolutePath(), audit.getOldFolder());
            // the list of the folder, a page of one
            MailboxService mailbox = component("mailboxService");
            // Page from 0 with 1 row, sorted by receivedDate, filtered on messageId "move" and on
            // the folder, so only move-1 matches and the dataset size is 1.
            DataPage<Message> page = mailbox.selectMessagesByMailbox(0, 1, "receivedDate", Collections.singletonMap(
                    "messageId", (Object) "move"), Collections.singletonMap("folder", (Object) moved.getFolder()), null, true, T1);
            assertEquals(Arrays.asList("move-1"), page.getData().stream().map(Message::getMessageId).collect(Collectors.toList()));
            assertEquals(1, page.getDatasetSize());
            return null;
        });
    }

    @Test
    void messagePartWithoutARowMovesWithItsHeader() throws Exception {
        // A message part with no row: a ZIP and its envelope file, whose name adds "envl_" to the
        // ZIP's base name.
        File zip = new File(call(() -> ((DirectoryRepository) component("directoryRepository")).getSmclientInbox(T1)),
                "part-1.zip");
        File envelope = new File(zip.getParentFile(), "envl_part-1.xml");
        FileUtils.writeStringToFile(zip, "zip", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(envelope, "envelope", StandardCharsets.UTF_8);
        File failed = call(() -> {
            // An unsaved message that only carries the mandant, which fixes the folder's location.
            Message forMessage = new Message();
            forMessage.setMandant(((EntityManager) component("entityManager")).find(Mandant.class, T1));
            ((MailboxService) component("mailboxService")).moveMessage(forMessage, MailboxFolder.FAILED, zip, envelope,
                    Message.MessageState.MOVE_ACTION, null);
            return ((DirectoryRepository) component("directoryRepository")).getDirectoryLocation(T1,
                    MailboxFolder.FAILED.getLocationKey());
        });
        // Both files must land in the failed folder and leave the inbox.
        assertTrue(new File(failed, zip.getName()).isFile());
        assertTrue(new File(failed, envelope.getName()).isFile());
        assertFalse(zip.exists());
    }

    @Test
    void scriptOfTheMessageProcessWritesItsSummary() throws Exception {
        Message message = received("script-1");
        // The script of smclient-receive-process must end with OK.
        assertEquals(ScriptHandler.HandleResult.OK, call(
                () -> ((ScriptHandler) component("scriptHandler")).handle(message, T1, "smclient-receive-process", null)));
        // The script writes a summary named after the message id into the interface summaries
        // folder.
        String summary = FileUtils.readFileToString(new File("data/T1-1/interface/summaries/script-1.txt"),
                StandardCharsets.UTF_8);
        assertTrue(summary.startsWith("1000 000001 script-1: Test message"), summary);
        assertTrue(summary.contains("text=" + TEXT), summary);
        call(() -> {
            List<Integer> states = ((EntityManager) component("entityManager")).find(Message.class, message.getId())
                    .getAuditTrail().stream().map(Audit::getState).collect(Collectors.toList());
            // The audit trail holds exactly the script's start and end, in that order.
            assertEquals(Arrays.asList(Message.MessageState.SCRIPT_START.getCode(), Message.MessageState.SCRIPT_END.getCode()),
                    states);
            return null;
        });
    }

    @Test
    void backupRestoresADeletedMessageRowAndFile() throws Exception {
        // Sequence: move to deleted, add two internal messages, back up, remove the row and file,
        // add a newer message, then restore and check that backup-1 is back whole.
        Message message = received("backup-1");
        call(() -> {
            ((MailboxService) component("mailboxService")).moveMessage(message, MailboxFolder.DELETED,
                    Message.MessageState.DELETE);
            return null;
        });
        internal(message, "backup-1a", "backup-1b");
        call(() -> {
            // "Datenbank sichern": the script of the mandant's config.properties dumps the database file into the
            // backup directory, which it makes
            FileUtils.writeStringToFile(new File("data/db/smclient.mv.db"), "database", "UTF-8");
            BackupUtility backup = backup();
            // One BackupUtility instance runs database, tables and files in turn, as a single
            // request would.
            backup.backupDB(T1);
            assertEquals("database", FileUtils.readFileToString(new File("data/T1-1/backup/smclient.mv.db"), "UTF-8"));
            backup.backupTables();
            backup.backupFiles();
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            // Removed after the backup, so only the restore can bring the row back.
            em.remove(em.find(Message.class, message.getId()));
            em.getTransaction().commit();
            return null;
        });
        File file = new File(call(() -> ((DirectoryRepository) component("directoryRepository"))
                .getDirectoryLocation(T1, MailboxFolder.DELETED.getLocationKey())), "backup-1.zip");
        // The file is deleted too, so restoreFiles must recreate it.
        assertTrue(file.delete());
        // a message that came after the backup, with an internal message: the restore replaces it
        internal(received("backup-2"), "backup-2a");
        call(() -> {
            BackupUtility backup = backup();
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            // restoreTables runs in a transaction, restoreFiles outside it.
            assertTrue(backup.restoreTables(T1));
            em.getTransaction().commit();
            assertTrue(backup.restoreFiles(T1));
            return null;
        });
        assertTrue(file.isFile());
        call(() -> {
            Message restored = (Message) ((EntityManager) component("entityManager"))
                    .createQuery("from Message m where m.messageId = 'backup-1'").getSingleResult();
            // The restored row points at the deleted folder, where the file was put back.
            assertEquals(file.getParentFile().getAbsolutePath(), restored.getFolder());
            // One audit entry, from the move to deleted.
            assertEquals(1, restored.getAuditTrail().size());
            // Both internal messages, backup-1a and backup-1b, come back with the row.
            assertEquals(2, restored.getInternalMessages().size());
            return null;
        });
    }

    /** Internal messages of a grouped message, the first of them failed. */
    private static void internal(Message message, String... ids) throws Exception {
        call(() -> {
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            for (String id : ids) {
                // The message is reloaded in this transaction so each internal message refers to a
                // managed row.
                GroupedMessageAudit internal = new GroupedMessageAudit(em.find(Message.class, message.getId()), id);
                // Only the first id gets an error text; the audit test expects messageHasFailed to
                // be true for such a message.
                internal.setErrorText(id == ids[0] ? "invalid" : null);
                em.persist(internal);
            }
            em.getTransaction().commit();
            return null;
        });
    }

    /** As the backup page makes it, in one request. */
    private static BackupUtility backup() {
        // Made by hand, not as a Seam component; the temp folder must be set before init.
        BackupUtility backup = new BackupUtility();
        backup.setTempDirectoryLocation(dir.toString());
        backup.init(T1);
        return backup;
    }

    @Test
    void auditFindsAMessageByItsInternalMessageAndTheSuperUserIsFound() throws Exception {
        Message message = received("audit-1");
        internal(message, "inner-1");
        call(() -> {
            AdminService admin = component("adminService");
            // An inner-class instance, hence admin.new; it makes the search look at
            // GroupedMessageAudit rows whose internalMessageId matches "inner".
            Map<String, AdminService.MemberInfo> members = Collections.singletonMap("internalMessages",
                    admin.new MemberInfo("GroupedMessageAudit", "messageId", "internalMessageId", "inner"));
            // First 10 rows by lastChange, subject containing "Test", no state filter, mandant
            // T1-1.
            DataPage<Message> page = admin.selectMessageForAudit(0, 10, "lastChange", Collections.singletonMap("subject",
                    (Object) "Test"), Collections.<Integer>emptySet(), null, null, null, null, false, T1, members);
            assertEquals(1, page.getDatasetSize());
            assertEquals("audit-1", page.getData().get(0).getMessageId());
            assertTrue(admin.messageHasFailed(message.getId()));
            assertEquals(1, admin.getFirstInternalMessages(message, 5).size());
            // The super user and the two users come from the start-up data, in the order returned.
            assertNotNull(admin.getSuperUser("superuser"));
            assertEquals(Arrays.asList("admin", "tester"),
                    admin.selectAllUsers(T1).stream().map(User::getUsername).collect(Collectors.toList()));
            return null;
        });
    }

    @Test
    void messagePackGoesToTheOutboxWithANewIdForTheUser() throws Exception {
        call(() -> {
            MessagePackService packs = component("messagePackService");
            assertEquals(Arrays.asList("example"), Arrays.asList(packs.getMessagePacks(T1)));
            // a user of the test platform: one that sends in the name of another participant
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            // A bulk update, so admin is reloaded afterwards to carry the changed value.
            em.createQuery("update User u set u.logicSedexId = 'T1-2' where u.username = 'admin'").executeUpdate();
            em.getTransaction().commit();
            User admin = (User) em.createQuery("from User u where u.username = 'admin'").getSingleResult();
            packs.send(Arrays.asList("example"), admin);
            File[] outbox = ((DirectoryRepository) component("directoryRepository")).getSmclientOutbox(T1).listFiles();
            // The pack holds one message, so the outbox must hold one file.
            assertEquals(1, outbox.length);
            Element header = MessageParser.findHeaderNode(
                    MessageParser.parseMessageFromZipFile(outbox[0], StatusCode.MessageType.MESSAGE_XML_NAME));
            // The recipient comes from the user's logicSedexId set above.
            assertEquals("T1-2", header.elementText("recipientId"));
            // The file name carries the new message id read from the header.
            assertTrue(outbox[0].getName().equals("data_1" + header.elementText("messageId") + ".zip"), outbox[0].getName());
            return null;
        });
    }
}
