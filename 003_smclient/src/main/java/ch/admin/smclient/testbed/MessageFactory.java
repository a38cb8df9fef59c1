package ch.admin.smclient.testbed;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.TestBedPoller;
import ch.admin.smclient.util.ZipTool;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class MessageFactory {

    private static TestBedPoller testBedPoller = new TestBedPoller();
    private static MessageHandler messageHandler = new MessageHandler();

    private MessageFactory() {}

    static void createSedexReceipt(final String messageName) {
        try {
            File messageFile = new File(messageName);
            Message message = new MessageHandler().parseMessage(messageFile);
            File receipt = testBedPoller.createSedexReceipt(message, StatusCode.NO_ERROR, message.getRecipientId());

            // The receipt lands in the message file's own directory; a bare file name has no
            // parent, which makes the move throw and print the error.
            FileUtils.moveFileToDirectory(receipt, messageFile.getParentFile(), false);
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.err.printf("could not create receipt because of '%s'", e.getMessage());
        }
    }

    static void createProtocolReceipt(final String messageName) {
        File tmpDir = null;
        try {
            File messageFile = new File(messageName);
            Message message = new MessageHandler().parseMessage(messageFile);

            tmpDir = ZipTool.createTempDir("testbed-protocol");
            String recipientId = message.getRecipientId();
            MessageHandler.ProtocolReceipt protocolReceipt = messageHandler.createProtocolReceipt(tmpDir, message,
                    StatusCode.NO_ERROR, recipientId);
            // The header and message files are moved out of the temp directory beside the original
            // message before it is deleted; moveFileToDirectory fails if a file of that name
            // already exists there.
            FileUtils.moveFileToDirectory(protocolReceipt.getHeader(), messageFile.getParentFile(), false);
            FileUtils.moveFileToDirectory(protocolReceipt.getMessage(), messageFile.getParentFile(), false);
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.err.printf("could not create receipt because of '%s'", e.getMessage());
        }
        finally {
            // Runs on success and failure; deleteQuietly accepts null, covering the case where
            // parsing failed before the temp directory existed.
            FileUtils.deleteQuietly(tmpDir);
        }
    }
}
