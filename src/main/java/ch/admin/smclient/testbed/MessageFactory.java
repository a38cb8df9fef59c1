/*
 * Produces test artefacts for a single message file and reports failures on standard error instead
 * of throwing. The receipt methods parse the file and write a sedex receipt or a protocol receipt,
 * with status NO_ERROR and addressed to the message's recipient, into the file's own directory.
 * Validation boots the Seam component container for one call and returns the validator's status
 * code. The static poller and handler are shared across calls.
 */
package ch.admin.smclient.testbed;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.BoxLocationFinder;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.TestBedPoller;
import ch.admin.smclient.util.ZipTool;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.init.Initialization;

public class MessageFactory {

    private static TestBedPoller testBedPoller = new TestBedPoller();
    private static MessageHandler messageHandler = new MessageHandler();

    private MessageFactory() {}

    static boolean createSedexReceipt(final String messageName) {
        try {
            // Making the path absolute ensures getParentFile is not null for a bare name such as
            // "msg.xml", whose relative parent would be null.
            File messageFile = new File(messageName).getAbsoluteFile();
            Message message = new MessageHandler().parseMessage(messageFile);
            File receipt = testBedPoller.createSedexReceipt(message, StatusCode.NO_ERROR, message.getRecipientId());

            // The receipt lands in the message file's own directory (where it is made already when
            // that is the temp directory).
            if (!receipt.getParentFile().equals(messageFile.getParentFile())) {
                // If a file with the receipt's name already exists in the target directory,
                // commons-io throws; the catch then turns that into a false result.
                FileUtils.moveFileToDirectory(receipt, messageFile.getParentFile(), false);
            }
            return true;
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.err.printf("could not create receipt because of '%s'", e.getMessage());
            return false;
        }
    }

    static boolean createProtocolReceipt(final String messageName) {
        // It is null until creation so that the finally block can run even when parsing fails
        // first; deleteQuietly tolerates null.
        File tmpDir = null;
        try {
            File messageFile = new File(messageName).getAbsoluteFile();
            Message message = new MessageHandler().parseMessage(messageFile);

            // The protocol files are written here first and then moved beside the message file.
            tmpDir = ZipTool.createTempDir("testbed-protocol");
            String recipientId = message.getRecipientId();
            MessageHandler.ProtocolReceipt protocolReceipt = messageHandler.createProtocolReceipt(tmpDir, message,
                    StatusCode.NO_ERROR, recipientId);
            // The header is moved before the message, so if the second move fails the header
            // remains beside the message file and the method returns false.
            FileUtils.moveFileToDirectory(protocolReceipt.getHeader(), messageFile.getParentFile(), false);
            FileUtils.moveFileToDirectory(protocolReceipt.getMessage(), messageFile.getParentFile(), false);
            return true;
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.err.printf("could not create receipt because of '%s'", e.getMessage());
            return false;
        }
        finally {
            // This removes the temp directory whatever the outcome, including any file that was
            // not moved.
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    /**
     * Validates the message file as the testbed partner does (TestBedPoller): as received, with the
     * settings of the testbed pseudo-mandant. Those are rows of the program's database, so the service
     * components run here on it (Seam stand-in, persistence unit smclient, hibernate.* system
     * properties override its settings), and the web program must not hold the database open.
     */
    static StatusCode validate(final String messageName) {
        try {
            // The descriptor only scans the service package, which is enough for the container to
            // register the component looked up by name below.
            File componentsXml = File.createTempFile("testbed-components", ".xml");
            FileUtils.writeStringToFile(componentsXml,
                    "<components><scan packages=\"ch.admin.smclient.service\"/></components>", "UTF-8");
            new Initialization(componentsXml).init();
            // The file is only read during init, so it can be deleted straight afterwards.
            FileUtils.deleteQuietly(componentsXml);
            // Component lookup needs the call contexts opened here; the inner finally closes them
            // and tears the container down even when validation throws.
            Lifecycle.beginCall();
            try {
                MessageValidator messageValidator = (MessageValidator) Component.getInstance("messageValidator");
                StatusCode status = messageValidator.validateMessage(BoxLocationFinder.TESTBED_SEDEX_ID,
                        new File(messageName), false);
                System.out.printf("%s: %s %s%n", messageName, status, status.getMessage());
                return status;
            }
            finally {
                Lifecycle.endCall();
                Initialization.destroy();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.err.printf("could not validate because of '%s'", e.getMessage());
            // Any failure, including container start-up, becomes GENERAL_ERROR, which Main counts
            // as a failed action.
            return StatusCode.GENERAL_ERROR;
        }
    }
}
