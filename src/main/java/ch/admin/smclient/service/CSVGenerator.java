/*
 * Adds a CSV export to a message file when the rule matched for the message and usecase asks for
 * it. It first compares the message's printable size with the mandant's limit; above the limit it
 * writes an error XML and throws MessageTooBigException. Otherwise the CSV is rendered and
 * appended to the original file when that is a zip, and its temporary files are deleted in every
 * case. Rendering and zipping failures are only logged.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("csvGenerator")
@AutoCreate
public class CSVGenerator {

    private static final Logger log = LoggerFactory.getLogger(CSVGenerator.class);

    @In
    RuleAccessor ruleAccessor;
    @In
    CsvRenderer csvRenderer;
    @In
    TransactionalFileResource transactionalFileResource;
    @In
    MessageHandler messageHandler;
    @In
    FileRepository fileRepository;

    /**
     *
     * @param message
     * @param usecase
     * @throws MessageTooBigException if the message is bigger than the configured size for printing
     */
    public void generateCSV(Message message, Usecase usecase) throws  MessageTooBigException {

        final Rule rule = ruleAccessor.findRule(message, usecase); 
        File originalLocation = new File(message.getFolder(), message.getFileName());
        log.info("i-0135 | executing rule {} for message {}", rule, message.getMessageId());

        // No rule, or a null or false CSVGeneration setting, skips all work.
        if (rule != null && rule.getCSVGeneration() != null && rule.getCSVGeneration().isBoolean()) {
            long printMessageSmaller = fileRepository.getPrintMessageSmaller(message.getMandant().getSedexId());
            long messageSize = ZipTool.calculateMessageSizeForPrinting(originalLocation);

            // A size equal to the limit still passes: with a limit of 1000, a size of 1000 is
            // accepted and 1001 is rejected.
            if (messageSize > printMessageSmaller) {
                String errorMsg = "%1$s is bigger (%2$d) than the configured size (%3$d) for printing".formatted(originalLocation, messageSize, printMessageSmaller);
                try {
                    messageHandler.createErrorXml(message, StatusCode.PDF_ERROR, errorMsg);
                } catch (Exception e) {
                    log.error("Create error xml file failed.", e);
                    // If the error XML cannot be written, a RuntimeException is thrown in place of
                    // the MessageTooBigException.
                    throw new RuntimeException("Create error xml file failed.", e);
                }
                throw new MessageTooBigException(errorMsg, message.getMessageId(), messageSize, printMessageSmaller);
            }

            File csv = null;
            try {
                log.info("i-0131 | generating export csv in triage for messageid: {}", message.getMessageId());
                final String locale = fileRepository.getDefaultLocale(message.getMandant().getSedexId());
                csv = csvRenderer.export2Csv(message, originalLocation, locale);
                // The renderer may return a single file or a directory, in which case the
                // directory's top-level files are added. If the original is not a zip, nothing is
                // added and the CSV is only deleted below.
                if(ZipTool.isZipFile(originalLocation)){
                    if(!csv.isDirectory()){
                        ZipTool.addFilesToZip(originalLocation, new File[] {csv});
                    } else {
                        ZipTool.addFilesToZip(originalLocation, FileUtils.listFiles(csv, null, false).toArray(new File[0]));
                    }
                }
            } catch (final RuntimeException | IOException | SmClientApplicationException ex) {
                log.warn("i-0132 | failed to generate csv in triage for message: {}. cause: {} {}", message.getMessageId(), ex.getClass().getName(),
                        ex.getMessage());
            } finally {
                // csv stays null when rendering failed, so there is nothing to clean up.
                if(csv != null) {
                    // Deletes the whole tempZip ancestor when there is one; otherwise
                    // getParentTempDirectory returns csv itself and only that is removed.
                    File parentTempDirectory = getParentTempDirectory(csv, "tempZip");
                    if(parentTempDirectory.isDirectory()) {
                        transactionalFileResource.executeInTransaction(new DeleteDirectory(parentTempDirectory));
                    } else {
                        log.warn("{} was not in a Temp directory", csv);
                        transactionalFileResource.delete(csv);
                    }
                }
            }
        }
    }

    /**
     * Walks up from the parent; e.g. /tmp/123tempZip/out/a.csv returns /tmp/123tempZip. With no
     * matching ancestor it returns the file itself, which the caller then deletes alone, or as a
     * directory if csv is one.
     */
    private File getParentTempDirectory(final File fileInTemp, final String suffixToSearch) {
        File current = fileInTemp.getParentFile();
        while (current != null) {
            if (StringUtils.endsWith(current.getName(), suffixToSearch)) {
                return current;
            }
            current = current.getParentFile();
        }
        log.warn("{} was not in a {} directory", fileInTemp, suffixToSearch);
        return fileInTemp;
    }
}
