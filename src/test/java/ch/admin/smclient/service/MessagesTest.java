/*
 * Checks the message services, fetched as Seam components, against zips built from the shipped
 * example message of type T1-1. Each test builds its zips in the per-test folder with zip() and
 * write(), then runs its service calls inside call(). The class starts one Seam instance over its
 * own in-memory H2 database, and all tests share it. The tests cover four paths: a message parsed
 * for sending and packed with an envelope, zips refused with a status, a protocol receipt and
 * error.xml built and read back, and triage rules chosen by type and mandant. One more test runs
 * the producer of each domain.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.SeamCalls.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.util.ZipTool;

/**
 * Message zips of the shipped example type (data/T1-1/examples) parsed, validated, packed and
 * answered by the message services as Seam components.
 */
class MessagesTest {

    private static final String T1 = "T1-1";
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    /**
     * The id written in the example message.xml, and the one its header and envelope are expected
     * to report back.
     */
    private static final String MESSAGE_ID = "7c3a1e52-5d0f-4b8e-9f61-2a4c1d9e0b11";

    /**
     * A new folder for each test method, unlike the static folder that start() is given.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Set before init() so the persistence setup it starts can read the URL; DB_CLOSE_DELAY=-1
        // keeps the named H2 memory database alive between connections until the JVM ends.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:messages;DB_CLOSE_DELAY=-1");
        // The scan is limited to the service package, so only its components are registered.
        Path componentsXml = Files.writeString(dir.resolve("components.xml"),
                "<components><scan packages=\"ch.admin.smclient.service\"/></components>");
        new Initialization(componentsXml.toFile()).init();
    }

    @AfterAll
    static void stop() {
        // The property is cleared after destroy so that a later test class in the same JVM does
        // not pick up this database.
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
    }

    /**
     * The target type is inferred from the assignment, so a wrong name or type fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        return (T) Component.getInstance(name);
    }

    /** A zip in the test folder holding the given files under their names. */
    private File zip(String name, File... files) throws Exception {
        // A fresh folder per call: the copies sit directly in it, and createZipFile is given it as
        // the base path, so each entry is named by the bare file name; a second file with the same
        // name overwrites the first copy.
        File content = Files.createTempDirectory(dir, "content").toFile();
        List<File> copies = new ArrayList<File>();
        for (File file : files) {
            FileUtils.copyFileToDirectory(file, content);
            copies.add(new File(content, file.getName()));
        }
        File zip = new File(dir.toFile(), name);
        ZipTool.createZipFile(zip, copies, content.getAbsolutePath());
        return zip;
    }

    private File write(String name, String text) throws Exception {
        // Each file gets a folder of its own, so several calls with the same name, such as
        // message.xml, do not clash.
        return Files.writeString(Files.createTempDirectory(dir, "xml").resolve(name), text).toFile();
    }

    @Test
    void messageToSendIsParsedValidatedAndPackedWithHeaderAndEnvelope() throws Exception {
        // Each body returns null because call takes a body that yields a value.
        call(() -> {
            MessageHandler handler = component("messageHandler");
            MessageValidator validator = component("messageValidator");
            File zip = zip("data_1.zip", new File(EXAMPLE, "message.xml"));

            // The result is a map looked up by T1-2, the recipient the envelope reports later on.
            Message message = handler.parseMessageToSend(zip, "send-process").get("T1-2");
            assertEquals(MESSAGE_ID, message.getMessageId());
            assertEquals("1000", message.getMessageType());
            assertEquals("000001", message.getSubMessageType());
            assertEquals("T1-1", message.getSenderId());
            assertEquals("true", message.getTestDeliveryFlag());
            assertNotNull(message.getMessageDate());
            message.setMandant(new Mandant(T1));
            // assertSame shows that a clean validation returns the one shared noError instance,
            // not an equal copy.
            assertSame(ValidationResult.noError(),
                    validator.validateMessage(T1, zip, true, message, DomainParameters.STANDARD));
            assertTrue(validator.canSend(message));

            // packed for the adapter: the header goes into the zip, the envelope beside it
            File envelope = handler.createSedexMessage(zip).getFirst();
            assertEquals("envl_1.xml", envelope.getName());
            assertEquals(StatusCode.NO_ERROR, validator.validateEnvelope(T1, envelope));
            Message fromEnvelope = handler.parseEnvelope(envelope);
            assertEquals(MESSAGE_ID, fromEnvelope.getMessageId());
            assertEquals("T1-2", fromEnvelope.getRecipientId());
            // Class "0" for this plain message, against "3" for the protocol receipt in a later
            // test.
            assertEquals("0", MessageHandler.getMessageClass(envelope));
            // the testbed checks the packed zip as received
            assertEquals(StatusCode.NO_ERROR, validator.validateMessage(T1, zip, false));
            return null;
        });
    }

    @Test
    void invalidZipsAreRefusedWithTheirStatus() throws Exception {
        call(() -> {
            MessageValidator validator = component("messageValidator");
            Message message = new Message();
            message.setMessageType("1000");
            message.setSubMessageType("000001");
            // a message to send must not hold a header
            File withHeader = zip("data_2.zip", new File(EXAMPLE, "message.xml"), new File(EXAMPLE, "header.xml"));
            // The header makes the outgoing zip fail before any schema check, so the status is
            // INVALID_HEADER rather than INVALID_MESSAGE.
            assertEquals(StatusCode.INVALID_HEADER,
                    validator.validateMessage(T1, withHeader, true, message, DomainParameters.STANDARD).getStatusCode());
            // a message.xml against its schema: the content is missing
            String text = FileUtils.readFileToString(new File(EXAMPLE, "message.xml"), "UTF-8");
            // (?s) lets . match line breaks, so the greedy pattern removes everything from the
            // first <content> to the last </content>, across lines.
            File invalid = zip("data_3.zip", write("message.xml", text.replaceAll("(?s)<content>.*</content>", "")));
            ValidationResult result = validator.validateMessage(T1, invalid, true, message, DomainParameters.STANDARD);
            assertEquals(StatusCode.INVALID_MESSAGE, result.getStatusCode());
            assertFalse(result.getErrors().isEmpty());
            return null;
        });
    }

    @Test
    void protocolReceiptAndErrorXmlAreBuiltAndReadBack() throws Exception {
        call(() -> {
            MessageHandler handler = component("messageHandler");
            MessageValidator validator = component("messageValidator");
            File received = zip("data_4.zip", new File(EXAMPLE, "header.xml"), new File(EXAMPLE, "message.xml"));
            // A received zip holds both header.xml and message.xml, the reverse of a zip to send.
            Message message = handler.parseReceivedMessage(received, "receive-process");
            assertEquals(MESSAGE_ID, message.getMessageId());

            // The receipt carries status INVALID_MESSAGE, so it is not a positive receipt. Its
            // parsed form refers back to MESSAGE_ID under an id of its own and is addressed to the
            // original sender, T1-1.
            MessageHandler.ProtocolReceipt receipt = handler.createProtocolReceipt("T1-2",
                    Files.createTempDirectory(dir, "receipt").toFile(), message, StatusCode.INVALID_MESSAGE);
            Message answer = handler.parseReceivedMessage(receipt.getMessage(), "receive-process");
            assertEquals(receipt.getMessageId(), answer.getMessageId());
            assertEquals(MESSAGE_ID, answer.getReferenceMessageId());
            assertEquals("T1-1", answer.getRecipientId());
            assertTrue(handler.isProtocolReceipt(answer));
            assertFalse(validator.isPositiveProtocolReceipt(receipt.getMessage()));
            assertEquals("3", MessageHandler.getMessageClass(receipt.getHeader()));
            // A mandant is set before the five-argument validation, as it was for the message to
            // send.
            answer.setMandant(new Mandant(T1));
            assertSame(ValidationResult.noError(), validator.validateMessage(T1, receipt.getMessage(), false, answer,
                    DomainParameters.STANDARD));

            // createErrorXml writes error.xml into the zip at this location, which is where the
            // next lines read it.
            message.setMessageLocation(received);
            handler.createErrorXml(message, StatusCode.INVALID_MESSAGE, "no <content>");
            // try-with-resources closes the zip file once the entry has been read.
            try (ZipFile zip = ZipFile.builder().setFile(received).get()) {
                Message error = handler.parseReceipt(zip.getInputStream(zip.getEntry("error.xml")), received);
                assertEquals(MESSAGE_ID, error.getMessageId());
                String text = MessageParser.getErrorMessage(error.getParsedDocument());
                // The error text opens with the status message; the detail passed to
                // createErrorXml follows it.
                assertTrue(text.startsWith(StatusCode.INVALID_MESSAGE.getMessage()), text);
            }
            return null;
        });
    }

    @Test
    void triagePicksTheFolderOfTheMatchingRule() throws Exception {
        // The first rule matches only type 1000 with subtype 000001. The second has no criteria,
        // so it takes every other message of the receive use case.
        File rules = write("rules.xml", "<triage>"
                + "<rule><criteria><messageType>1000</messageType><messageSubType>000001</messageSubType></criteria>"
                + "<destinationFolder>test-messages</destinationFolder><useCase>receive</useCase></rule>"
                + "<rule><destinationFolder>inbox</destinationFolder><useCase>receive</useCase></rule></triage>");
        // The property is committed in a call of its own so that the next call sees rules.location
        // for the mandant testbed.
        call(() -> {
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            ((PropertyRepository) component("propertyRepository")).update("testbed",
                    new Property("rules.location", rules.getPath()));
            em.getTransaction().commit();
            return null;
        });
        call(() -> {
            RuleAccessor rulesOfTestbed = component("ruleAccessor");
            MessageHandler handler = component("messageHandler");
            Message message = handler.parseMessageToSend(zip("data_5.zip", new File(EXAMPLE, "message.xml"))).get("T1-2");
            message.setMandant(new Mandant("testbed"));
            assertEquals("test-messages", rulesOfTestbed.findRule(message, Usecase.RECEIVE).getDestinationFolder());
            // Along with the parsed document dropped here, the type 2000 set next no longer
            // matches the first rule, so the rule without criteria gives inbox.
            message.setParsedDocument(null);
            message.setMessageType("2000");
            assertEquals("inbox", rulesOfTestbed.findRule(message, Usecase.RECEIVE).getDestinationFolder());
            // the mandant's own rules: only defaults
            message.setMandant(new Mandant(T1));
            assertEquals("data/T1-1/interface/sent", rulesOfTestbed.findRule(message, Usecase.SEND).getDestinationFolder());
            return null;
        });
    }

    @Test
    void eachDomainsProducerReadsItsMessagesAndEnvelopes() throws Exception {
        call(() -> {
            MessageHandler handler = component("messageHandler");
            // eCH-0058 v4: a new id per zip; the received zip is described by the envelope beside it
            File zip = zip("data_6.zip", new File(EXAMPLE, "message.xml"));
            // Unlike the standard producer, this one gives the message an id of its own, so it
            // differs from MESSAGE_ID.
            MessageProducer ech = MessageParserFactory.getInstance("ech0058v4-send-process");
            Message sent = ech.parseMessageToSend(zip).get("T1-2");
            assertNotEquals(MESSAGE_ID, sent.getMessageId());
            // The generated id is handed to the envelope, so the receive side can read the same id
            // back.
            Map<String, Object> params = new java.util.HashMap<String, Object>();
            params.put("messageId", sent.getMessageId());
            handler.createEnvelopeFile(MessageHandler.createEnvelopeFileLocation(zip), sent.getParsedDocument(), params);
            // The receive producer finds the envelope beside the zip and takes the id and the
            // zip's file name from it.
            Message received = MessageParserFactory.getInstance("ech0058v4-receive-process").parseReceivedMessage(zip);
            assertEquals(sent.getMessageId(), received.getMessageId());
            assertEquals(zip.getName(), received.getFileName());
            assertFalse(ech.isProtocolReceipt(received));

            // eSchKG: a plain document, its envelope from the message, packed into a zip of its own
            File document = write("R1_message.xml", FileUtils.readFileToString(new File(EXAMPLE, "message.xml"), "UTF-8"));
            EschkgMessageProducer eschkg = (EschkgMessageProducer) MessageParserFactory.getInstance("eschkg-send-process");
            Message eschkgMessage = eschkg.parseMessageToSend(document).get("T1-2");
            File envelope = MessageHandler.createEnvelopeFileLocation(document);
            eschkg.createEnvelopeFile(envelope, eschkgMessage);
            // The same file is passed twice, and the zip ends up with that one entry only; the
            // envelope stays outside.
            File eschkgZip = EschkgMessageProducer.createZipFile(document, document);
            assertEquals(Arrays.asList("R1_message.xml"), ZipTool.getEntriesNames(eschkgZip, ""));
            // Read back from the zip, the eSchKG message keeps the id and sender of the example,
            // unlike eCH-0058 v4.
            Message eschkgReceived = eschkg.parseReceivedMessage(eschkgZip);
            assertEquals(MESSAGE_ID, eschkgReceived.getMessageId());
            assertEquals("T1-1", eschkgReceived.getSenderId());

            // the other domains
            assertInstanceOf(ElmMessageProducer.class, MessageParserFactory.getInstance("elm-send-process"));
            File standard = zip("data_7.zip", new File(EXAMPLE, "header.xml"), new File(EXAMPLE, "message.xml"));
            assertEquals(MESSAGE_ID,
                    MessageParserFactory.getInstance("monitor-receive-process").parseReceivedMessage(standard).getMessageId());
            return null;
        });
    }
}
