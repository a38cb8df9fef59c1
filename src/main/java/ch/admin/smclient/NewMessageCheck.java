/*
 * Polls three per-participant folders on each Quartz run and feeds what it finds into the process
 * broker. Outbox zips start send processes. Receipt XML files that pass accept continue send
 * processes. Inbox zips start receive processes if the message service and accept both allow them.
 * update records the running thread for the length of the run. checkFolders tags log output with
 * the sedexId through MDC and returns the injected trigger handle. Each folder scan is capped at
 * the configured batch size by getBatchList.
 */
package ch.admin.smclient;

import ch.admin.smclient.bpm.ProcessBroker;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageService;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.Triage;
import ch.admin.smclient.util.ThreadRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

@Name("newMessageCheck")
@AutoCreate
public class NewMessageCheck {

    @In
    DirectoryRepository directoryRepository;

    @In
    ProcessBroker processBroker;

    @In
    Triage triage;

    @Logger
    Log log;

    @In
    ProductVersion productVersion;

    @In
    MessageService messageService;

    @In
    FileRepository fileRepository;

    @In
    QuartzTriggerHandle timer;

    @In
    DomainRepository domainRepository;

    @In
    ThreadRegistry threadRegistry;

    /**
     * Continiously check directories for new messages
     */
    @Asynchronous
    public QuartzTriggerHandle update(String sedexId, DomainParameters domainParameters, @Expiration Date start, @IntervalDuration Long interval) throws IOException {
        // the run is listed with its start while it goes on, so the job supervisor can stop one that hangs
        threadRegistry.getThreads().put(Thread.currentThread(), new Date());
        try {
            return checkFolders(sedexId, domainParameters);
        } finally {
            // Removal sits in finally so the thread's entry is dropped even when checkFolders
            // throws.
            threadRegistry.getThreads().remove(Thread.currentThread());
        }
    }

    private QuartzTriggerHandle checkFolders(String sedexId, DomainParameters domainParameters) throws IOException {

    	// Every log line of this run carries the sedexId; the finally block removes it so a pooled
    	// thread does not carry it into its next job.
    	MDC.put("sedexId", sedexId);
        try {
    	
        log.info("i-0500 | Keep alive for sM-Client version {0}", productVersion.getProductVersion());

        //
        // Send messages
        //
        Domain domain = domainRepository.findByName(domainParameters.getName());
        File location = directoryRepository.getSmclientOutbox(sedexId, domain);

        // Only one batch is taken per run, and files beyond it wait for later runs; outbox zips
        // are not passed through accept.
        List<File> filesToProcess = getBatchList(location, sedexId, new String[] { ".zip" });
        for (File file : filesToProcess) {
            log.info("i-0120 | new message found: '{0}'", file);
            processBroker.startSendProcess(sedexId, file, domainParameters.getSendProcessName());
        }

        //
        // Check for delievery notifications - Quittungen
        //

        location = directoryRepository.getReceiptLocation(sedexId, domain);
        filesToProcess = getBatchList(location, sedexId, new String[] { ".xml" });

        for (File file : filesToProcess) {
            log.info("i-0120 | new message found: '{0}'", file);
            if (accept(file, sedexId)) {
                processBroker.continueProcess(sedexId, file, domainParameters.getSendProcessName());
            }
        }

        //
        // Recieve messages
        //

        location = directoryRepository.getAdapterInbox(sedexId, domain);

        filesToProcess = getBatchList(location, sedexId, new String[] { ".zip" });
        for (File file : filesToProcess) {
            // The message service check comes first, so a message it reports as already handled is
            // logged as ignored and never reaches the busy and triage checks.
            if (messageService.shouldPickupMessage(file, sedexId, domainParameters.getReceiveProcessName())) {
                if (accept(file, sedexId)) {
                    log.info("i-0120 | new message found: '{0}'", file);
                    processBroker.startReceiveProcess(sedexId, file, domainParameters);
                }
            } else {
                log.info("i-0121 | ignoring message '{0}' because it was already handled by this smclient", file);
            }
        }

        } finally {
            MDC.remove("sedexId");
        }
        
        // The caller of update gets back the injected handle of the current timer, not a new one.
        return timer;
    }

    @SuppressWarnings("unchecked")
    private List<File> getBatchList(File location, String sedexId, String[] extendsions) throws IOException {

        // The listing is recursive into every subdirectory and matches suffixes
        // case-insensitively, so "A.ZIP" is listed too; listFiles does not sort its result.
        Collection<File> files = FileUtils.listFiles(location, new SuffixFileFilter(extendsions, IOCase.INSENSITIVE),
                TrueFileFilter.INSTANCE);

        List<File> temp = new ArrayList<File>(files);

        // With 250 files and a batch size of 100 the first 100 listed are kept; with 30 files all
        // 30 are kept; a negative batch size makes subList throw IndexOutOfBoundsException.
        int toIndex = Math.min(temp.size(), fileRepository.getMessageBatchPickupSize(sedexId));
        List<File> filesToProcess = temp.subList(0, toIndex);

        return filesToProcess;
    }

    public boolean accept(File file, String sedexId) {

        try {
            // A file that is gone or cannot be renamed onto itself is treated as still being
            // written and skipped until a later run; the rename leaves the file where it is.
            if (!file.exists() || !file.renameTo(file)) {
                log.debug("File: {0} still busy. lastModified: {1}", file, file.lastModified());
                return false;
            }
        }
        catch (SecurityException e) {
            return false;
        }

        String name = file.getName();

        // For a zip, triage judges the envelope file that sits beside it rather than the archive
        // itself.
        File sedexHeader = MessageHandler.createEnvelopeFileLocation(file);

        // This extension test is case-sensitive, unlike the listing filter, so "A.ZIP" skips this
        // branch and goes on to the receipt test.
        if ("zip".equals(FilenameUtils.getExtension(name)) && triage.shouldPickupMessage(sedexId, sedexHeader)) {
            // The envelope is deleted only once triage has accepted the zip; on rejection it stays
            // in place.
            sedexHeader.delete(); // cleanup
            return true;
        }
        else if (StringUtils.containsIgnoreCase(name, "receipt") && triage.shouldPickupMessage(sedexId, file)) {
            return true;
        }
        else {
            // Zips or receipts refused by triage, and files matching neither rule, land here.
            log.info("i-0122 | Ignoring message {0} because of triage configuration", name);
            return false;
        }
    }

}
