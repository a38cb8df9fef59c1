/*
 * Prints stored messages: each one is rendered to a PDF through PdfRenderer, converted to
 * PostScript with Ghostscript, and sent as an A4 job to the given PrintService. printMessages
 * drives the loop and cleans up the temporary files, while convertToPostscript and printMessage
 * each handle one step. The Ghostscript device comes from a system property, so it can be switched
 * without code changes.
 */
package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.ghost4j.Ghostscript;
import org.ghost4j.GhostscriptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("messagePrinter")
@AutoCreate
public class MessagePrinter {

    private static final Logger log = LoggerFactory.getLogger(MessagePrinter.class);
    public static final String GHOSTSCRIPT_DEVICE_PROPERTY = "ch.admin.smclient.service.postfach.MessagePrinter.device";
    public static final String DEFAULT_DEVICE = "ps2write";
    private static final Object GS_LOCK = new Object();

    @In
    PdfRenderer pdfRenderer;

    /**
     * Returns only the messages whose print job was accepted; when checkLockedMessage is set,
     * locked messages are skipped entirely.
     */
    public List<Message> printMessages(List<Message> messageList, String locale, PrintService ps, boolean checkLockedMessage) throws IOException, SmClientApplicationException {
        List<Message> printedMessages = new ArrayList<>();
        for (Message message : messageList) {
            String sedexId = message.getMandant().getSedexId();
            if (checkLockedMessage && Boolean.TRUE.equals(message.getLocked())) {
                continue;
            }

            // Rendering and conversion sit outside the try, so an exception from either stops the
            // whole loop and propagates to the caller.
            File generatedPdf = pdfRenderer.exportZip2Pdf(sedexId, message.getMessageLocation(), locale, message.getReceivedDate(), false, message, checkLockedMessage, false);
            File psFile;
            try {
                psFile = convertToPostscript(generatedPdf);
            } catch (RuntimeException e) {
                FileUtils.deleteQuietly(generatedPdf.getParentFile());
                throw e;
            }
            try {
                printMessage(psFile, ps);
                printedMessages.add(message);
            } catch (PrintException e) {
                log.warn("could not print this message {} because of {}", message.getMessageId(), e.getMessage());
                log.debug("error printing", e);
            } catch (Exception e) {
                log.warn("w-0202 | Unable to print message {}", message.getMessageId(), e);
            } finally {
                FileUtils.deleteQuietly(psFile);
                // Deletes the whole directory that holds the generated PDF, not just the PDF file.
                FileUtils.deleteQuietly(generatedPdf.getParentFile());
            }
        }
        return printedMessages;
    }

    protected File convertToPostscript(File generatedPdf) {
        String fileName = generatedPdf.getAbsoluteFile().toString();

        // Detect which device should be used to convert from pdf to postscript
        String device = System.getProperty(GHOSTSCRIPT_DEVICE_PROPERTY, DEFAULT_DEVICE);

        // The PostScript file is written next to the PDF with its extension swapped, so
        // /tmp/m1/msg.pdf becomes /tmp/m1/msg.ps.
        String outputFileName = FilenameUtils.removeExtension(fileName) + ".ps";
        String[] gsArgs = new String[] { // arguments, execute ghostscript similarly as from command line
                "-pdf2ps", "-dNOPAUSE", "-sDEVICE=" + device, "-sOutputFile=" + outputFileName, "-f", fileName };

        // ghostscript is singleton, serialize gs instance access, including its deletion
        synchronized (GS_LOCK) {
            try {
                Ghostscript gs = Ghostscript.getInstance();
                // initialize runs the whole conversion with these arguments and exit releases the
                // interpreter; both run under the lock so concurrent calls cannot interleave.
                gs.initialize(gsArgs);
                gs.exit();
            } catch (Throwable e) {
                log.error("Error with ghostscript: {}", e.getMessage());
                // Any failure, including Errors from the native library, is rethrown unchecked, which
                // ends printMessages.
                throw new RuntimeException("Ghostscript exception:" + e.getMessage(), e);
            } finally {
                try {
                    // Dropping the instance after every run gives the next call a fresh interpreter;
                    // failures here are ignored so they do not hide the outcome above.
                    Ghostscript.deleteInstance();
                } catch (GhostscriptException gse) { // ignored
                }
            }
        }
        return new File(outputFileName);
    }

    protected void printMessage(File psFile, PrintService printService) throws IOException, PrintException {
        // try-with-resources closes the stream once print returns.
        try (FileInputStream fis = new FileInputStream(psFile)) {
            // create print job
            DocFlavor psInFormat = DocFlavor.INPUT_STREAM.POSTSCRIPT;
            Doc doc = new SimpleDoc(fis, psInFormat, null);
            PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
            attributeSet.add(MediaSizeName.ISO_A4);
            // render and send doc to printer
            DocPrintJob job = printService.createPrintJob();
            // The service must accept the POSTSCRIPT input-stream flavor, otherwise print throws
            // PrintException.
            job.print(doc, attributeSet);
        }
    }
}
