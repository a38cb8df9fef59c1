/*
 * Builds zips from the shipped example of the test type and runs MessageFactory on them: one test
 * checks that the transport receipt, the protocol answer and its envelope, written into the zip's
 * folder, parse back and point to the example message; the other strips the message content and
 * expects validation to report an invalid message.
 */
package ch.admin.smclient.testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ZipTool;

/**
 * The testbed command on a received message of the example type: the receipts beside it, and the
 * validation with the testbed's settings.
 */
class TestbedTest {

    /**
     * The shipped example folder holding header.xml and message.xml.
     */
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    /**
     * The message id the assertions expect the example to carry.
     */
    private static final String MESSAGE_ID = "7c3a1e52-5d0f-4b8e-9f61-2a4c1d9e0b11";

    @Test
    void transportAndProtocolReceiptsAreWrittenBesideTheMessage(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("data_1.zip").toFile();
        // Entries are named relative to the example folder, so both files sit at the top of the
        // zip.
        ZipTool.createZipFile(zip, Arrays.asList(new File(EXAMPLE, "header.xml"), new File(EXAMPLE, "message.xml")),
                EXAMPLE.getAbsolutePath());

        // Both factory calls report success and write their files beside the zip.
        assertTrue(MessageFactory.createSedexReceipt(zip.getPath()));
        assertTrue(MessageFactory.createProtocolReceipt(zip.getPath()));

        MessageHandler handler = new MessageHandler();
        // Exactly one transport receipt, naming the example message.
        File[] receipts = dir.toFile().listFiles((folder, name) -> name.startsWith("sedexReceipt"));
        assertEquals(1, receipts.length);
        assertEquals(MESSAGE_ID, handler.parseReceipt(receipts[0]).getMessageId());
        File[] protocol = dir.toFile().listFiles((folder, name) -> name.endsWith("message.zip"));
        // The protocol message refers to the example by its reference id and is recognised as a
        // protocol receipt.
        Message answer = handler.parseReceivedMessage(protocol[0]);
        assertEquals(MESSAGE_ID, answer.getReferenceMessageId());
        assertTrue(handler.isProtocolReceipt(answer));
        File[] envelopes = dir.toFile().listFiles((folder, name) -> name.startsWith("envl_"));
        // The envelope carries the protocol message's id.
        assertEquals(answer.getMessageId(), handler.parseEnvelope(envelopes[0]).getMessageId());
    }

    @Test
    void invalidMessageIsReported(@TempDir Path dir) throws Exception {
        String text = Files.readString(new File(EXAMPLE, "message.xml").toPath());
        // (?s) lets the dot match line breaks, and the greedy match removes everything from the
        // first <content> to the last </content>.
        Path message = Files.writeString(dir.resolve("message.xml"), text.replaceAll("(?s)<content>.*</content>", ""));
        Path header = Files.copy(EXAMPLE.toPath().resolve("header.xml"), dir.resolve("header.xml"));
        File zip = dir.resolve("data_2.zip").toFile();
        ZipTool.createZipFile(zip, Arrays.asList(header.toFile(), message.toFile()), dir.toString());
        // The database URL is set only around validate and cleared in finally.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:testbed;DB_CLOSE_DELAY=-1");
        try {
            assertEquals(StatusCode.INVALID_MESSAGE, MessageFactory.validate(zip.getPath()));
        } finally {
            System.clearProperty("hibernate.connection.url");
        }
    }
}
