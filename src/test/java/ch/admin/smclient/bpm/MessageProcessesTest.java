package ch.admin.smclient.bpm;

import static ch.admin.smclient.SeamCalls.call;
import static ch.admin.smclient.SeamCalls.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.web.testplatform.ProcessListBean;
import ch.admin.smclient.service.CsvRenderer;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParserFactory;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.TestBedPoller;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.as.messaging.MessagingListener;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs B1-B3 and B8: the message processes of each domain, started by the ProcessBroker as NewMessageCheck does,
 * validated and rendered over the queues of the messaging layer, answered by the testbed partner.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MessageProcessesTest {

    private static final String T1 = "T1-1";
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    private static final File RULES = new File("data/T1-1/config/rules.xml");
    private String rules;

    @TempDir
    File dir;

    @BeforeAll
    void start(@TempDir File data) throws Exception {
        rules = FileUtils.readFileToString(RULES, "UTF-8");
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:bpm;DB_CLOSE_DELAY=-1");
        MessagingListener.start(data, 1090, 2);
        File components = new File(data, "components.xml");
        Files.writeString(components.toPath(), "<components><scan packages='ch.admin.smclient.bpm ch.admin.smclient.jms "
                + "ch.admin.smclient.service ch.admin.smclient.util ch.admin.smclient.model ch.admin.smclient.session ch.admin.smclient.web.testplatform'/>"
                + "<process-definitions>" + FileUtils.readFileToString(new File(
                        "../../src/main/webapp/WEB-INF/components.xml"), "UTF-8")
                        .replaceAll("(?s).*<bpm:process-definitions>(.*)</bpm:process-definitions>.*", "$1")
                + "</process-definitions></components>");
        for (String folder : new String[] { "interface", "adapter" }) {
            FileUtils.deleteDirectory(new File("data/T1-1", folder));
        }
        // the receive rule asks for the CSV as well
        FileUtils.writeStringToFile(RULES, rules.replace("<useCase>receive", "<CSVGeneration boolean=\"true\"/><useCase>receive"), "UTF-8");
        new Initialization(components).init();
        await(() -> call(() -> ((JMSService) Component.getInstance("ch.admin.smclient.jms.impl.HornetQServiceImpl")).isConnected()));
    }

    @AfterAll
    void stop() throws IOException {
        Initialization.destroy();
        MessagingListener.stop();
        System.clearProperty("hibernate.connection.url");
        FileUtils.writeStringToFile(RULES, rules, "UTF-8");
    }

    @Test
    void aMessageIsSentAnsweredByTheTestbedAndFiledInTheSentFolder() throws Exception {
        String id = UUID.randomUUID().toString();
        sendAndAnswer(DomainParameters.STANDARD, message("outbox.location", id, "message.xml"), id, true);
        // packed with its header, rendered, with the protocol receipt of the partner
        assertEntries(find("sent.location", id), "message.xml", "header.xml", ".pdf", "_T1-2.zip");
        // the process list of the test platform shows it ended once its script has finished
        awaitStates(id, Message.MessageState.SCRIPT_END);
        assertTrue(call(() -> ((ProcessListBean) Component.getInstance("processListBean")).hasProcessEnded(
                ((EntityManager) Component.getInstance("entityManager")).createQuery("from Message m where m.fileName like :id",
                        Message.class).setParameter("id", "%" + id + "%").getResultList().get(0))));
    }

    @Test
    void aReceivedMessageGoesToTheInboxWithItsPdfItsCsvAndAProtocolReceiptGoesOut() throws Exception {
        String id = UUID.randomUUID().toString();
        File zip = message("adapter.inbox.location", id, "message.xml", "header.xml");
        call(() -> {
            broker().startReceiveProcess(T1, zip, DomainParameters.STANDARD);
            return null;
        });
        awaitStates(id, Message.MessageState.CREATE_PROTOCOL_RECEIPT, Message.MessageState.MOVE_TO_INBOX);
        assertEntries(find("inbox.location", id), "message.xml", "header.xml", ".pdf", CsvRenderer.CSV_NAME);
        // the protocol receipt refers to the message
        assertTrue(list(location("adapter.outbox.location"), "zip").stream()
                .anyMatch(receipt -> ZipTool.getEntriesNames(receipt, "").contains("message.xml") && text(receipt).contains(id)));
    }

    @Test
    void anInvalidMessageEndsInTheFailedFolderWithItsErrorXml() throws Exception {
        String id = UUID.randomUUID().toString();
        File zip = message("outbox.location", id, "message.xml", "header.xml");
        call(() -> {
            broker().startSendProcess(T1, zip, DomainParameters.STANDARD.getSendProcessName());
            return null;
        });
        awaitStates(id, Message.MessageState.VALIDATE, Message.MessageState.MOVED_TO_FAILED_SENT);
        assertEntries(find("failed.tosend.location", id), "message.xml", "error.xml");
    }

    @Test
    void theMonitoringDomainsProcessSendsItsMessage() throws Exception {
        String id = UUID.randomUUID().toString();
        sendAndAnswer(DomainParameters.MONITORING, message("outbox.location", id, "message.xml"), id, true);
        assertEntries(find("sent.location", id), "message.xml", "header.xml", "_T1-2.zip");
    }

    @Test
    void theEch0058v4DomainsProcessSendsItsMessageWithItsEnvelopeWithoutProtocolReceipt() throws Exception {
        String id = UUID.randomUUID().toString();
        sendAndAnswer(DomainParameters.ECH0058V4, message("outbox.location", id, "message.xml"), id, true);
        assertEquals(List.of("message.xml", "pdfmessage.pdf"), ZipTool.getEntriesNames(find("sent.location", id), ""));
    }

    @Test
    void theEschkgDomainsProcessSendsItsDocumentZippedUnderItsOriginalName() throws Exception {
        String id = UUID.randomUUID().toString();
        File document = new File(location("outbox.location"), id + ".xml");
        FileUtils.copyFile(example(id, "message.xml"), document);
        sendAndAnswer(DomainParameters.ESCHKG, document, id, false);
        assertEquals(List.of("T1-2_" + id + ".xml"), ZipTool.getEntriesNames(find("sent.location", id), ""));
    }

    @Test
    void theElmDomainsProcessSendsItsDeclarationNamedByItsId() throws Exception {
        String id = UUID.randomUUID().toString();
        File xml = new File(new File(dir, id), "salary.xml");
        FileUtils.writeStringToFile(xml, "<DeclareSalary xmlns='http://www.example.ch/xmlns/elm/1'><InstitutionName>T1-2"
                + "</InstitutionName><TransmissionDate>2024-03-01T10:15:00</TransmissionDate><DeclarationID>" + id
                + "</DeclarationID></DeclareSalary>", "UTF-8");
        File zip = new File(location("outbox.location"), id + ".zip");
        ZipTool.createZipFile(zip, List.of(xml), xml.getParent());
        sendAndAnswer(DomainParameters.ELM, zip, id, false);
    }

    /**
     * A message of the domain sent to the adapter outbox of the mandant, answered by the testbed (or, where the
     * testbed reads no message of the domain, by a transport receipt of its own making), until it is filed as sent.
     */
    private void sendAndAnswer(DomainParameters domain, File file, String id, boolean testbed) throws Exception {
        call(() -> {
            broker().startSendProcess(T1, file, domain.getSendProcessName());
            return null;
        });
        // the envelope is copied beside the message after it, as the adapter expects
        await(() -> {
            File sent = find("adapter.outbox.location", id);
            return sent != null && (!domain.hasEnvelope() || MessageHandler.createEnvelopeFileLocation(sent).exists());
        });
        answer(domain, id, testbed);
        awaitStates(id, Message.MessageState.VALIDATE, Message.MessageState.SENT_TO_ADAPTER, Message.MessageState.MOVED_TO_SENT);
    }

    /** The answer to the message in the adapter outbox: its receipts, picked up as NewMessageCheck does. */
    private void answer(DomainParameters domain, String id, boolean testbed) throws Exception {
        if (testbed) {
            // polls as the testbed does every 15 s (a poll stops at a file the testbed cannot read, and deletes it)
            await(() -> {
                call(() -> ((TestBedPoller) Component.getInstance("testBedPoller")).update(new Date(), null));
                Thread.sleep(1000);
                return !list(location("adapter.receipt.location"), "xml").isEmpty();
            });
        } else {
            File sent = find("adapter.outbox.location", id);
            File receipt = call(() -> {
                MessageProducer producer = MessageParserFactory.getInstance(domain.getSendProcessName());
                Message message = domain.hasEnvelope()
                        ? ((MessageHandler) Component.getInstance("messageHandler")).parseEnvelope(MessageHandler.createEnvelopeFileLocation(sent))
                        : producer.parseMessageToSend(sent).values().iterator().next();
                return new TestBedPoller().createSedexReceipt(message, StatusCode.NO_ERROR, "T1-2");
            });
            FileUtils.moveFileToDirectory(receipt, location("adapter.receipt.location"), false);
        }
        newMessageCheck(domain);
    }

    /** The text of the message.xml of a zip. */
    private static String text(File zip) {
        try (ZipFile file = new ZipFile(zip)) {
            return IOUtils.toString(file.getInputStream(file.getEntry("message.xml")), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void assertEntries(File zip, String... endings) {
        List<String> entries = ZipTool.getEntriesNames(zip, "");
        for (String ending : endings) {
            assertTrue(entries.stream().anyMatch(entry -> entry.endsWith(ending)), ending + " in " + entries);
        }
    }

    /** Waits until the audit rows of the message whose file is named with id hold the states (its process has come that far). */
    private static void awaitStates(String id, Message.MessageState... states) throws Exception {
        await(() -> {
            List<String> audited = call(() -> ((EntityManager) Component.getInstance("entityManager")).createQuery(
                    "select a.stateMsg from Audit a where a.message.fileName like :id", String.class).setParameter("id", "%" + id + "%")
                    .getResultList());
            return Arrays.stream(states).allMatch(state -> audited.contains(state.getMessage()));
        });
    }

    /** What NewMessageCheck does for the mandant in one run: receipts continue, adapter inbox zips are received. */
    private void newMessageCheck(DomainParameters domain) throws Exception {
        for (File receipt : list(location("adapter.receipt.location"), "xml")) {
            call(() -> {
                broker().continueProcess(T1, receipt, domain.getSendProcessName());
                return null;
            });
        }
        for (File zip : list(location("adapter.inbox.location"), "zip")) {
            call(() -> {
                broker().startReceiveProcess(T1, zip, domain);
                return null;
            });
        }
    }

    /** The zip of the mandant's folder whose name holds the given text, or null. */
    private static File find(String folderKey, String text) throws Exception {
        File[] files = location(folderKey).listFiles((folder, name) -> name.contains(text) && name.endsWith(".zip"));
        return files.length == 0 ? null : files[0];
    }

    private static Collection<File> list(File folder, String extension) {
        return FileUtils.listFiles(folder, new String[] { extension }, false);
    }

    /** A zip of the example message with the given id and the given files of the example in a folder of the mandant. */
    private File message(String folderKey, String id, String... names) throws Exception {
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            files.add(example(id, name));
        }
        File zip = new File(location(folderKey), id + ".zip");
        ZipTool.createZipFile(zip, files, files.get(0).getParent());
        return zip;
    }

    /** A file of the example message with the given id. */
    private File example(String id, String name) throws Exception {
        File copy = new File(new File(dir, id), name);
        FileUtils.writeStringToFile(copy, FileUtils.readFileToString(new File(EXAMPLE, name), "UTF-8")
                .replace("7c3a1e52-5d0f-4b8e-9f61-2a4c1d9e0b11", id), "UTF-8");
        return copy;
    }

    private static File location(String key) throws Exception {
        return call(() -> ((DirectoryRepository) Component.getInstance("directoryRepository")).getDirectoryLocation(T1, key));
    }

    private static ProcessBroker broker() {
        return (ProcessBroker) Component.getInstance("processBroker");
    }
}
