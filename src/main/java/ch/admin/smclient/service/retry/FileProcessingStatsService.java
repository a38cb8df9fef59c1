package ch.admin.smclient.service.retry;

import ch.admin.smclient.model.retry.FileProcessingStats;
import ch.admin.smclient.model.retry.FileProcessingStats.ProcessType;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;

/**
 * How often a stuck message file was processed again, per message and direction, against the
 * global max.retries. Every public method runs in a transaction.
 */
@Name("fileProcessingStatsService")
@AutoCreate
@Transactional
public class FileProcessingStatsService {

    @In
    EntityManager entityManager;

    @In
    FileRepository fileRepository;

    @In
    MessageHandler messageHandler;

    /** True while the file has been processed again fewer than max.retries times. */
    public boolean checkIfFileCanBeProcessedAgain(File file, ProcessType processType) {
        FileProcessingStats stats = find(file, processType);
        return stats == null || stats.getRetries() < fileRepository.getMaxRetries();
    }

    /** Counts one more processing of the file. */
    public void markProcessed(File file, ProcessType processType) {
        FileProcessingStats stats = find(file, processType);
        if (stats == null) {
            stats = new FileProcessingStats(key(file), processType);
            entityManager.persist(stats);
        }
        stats.setRetries(stats.getRetries() + 1);
        stats.setLastChange(new Date());
    }

    /** Forgets the file once it has gone to the failed folder. */
    public void deleteOverTriedMessage(File file, ProcessType processType) {
        FileProcessingStats stats = find(file, processType);
        if (stats != null) {
            entityManager.remove(stats);
        }
    }

    private FileProcessingStats find(File file, ProcessType processType) {
        List<FileProcessingStats> stats = entityManager
                .createNamedQuery("fileProcessingStats.findByFileNameAndProcessType", FileProcessingStats.class)
                .setParameter("fileName", key(file)).setParameter("processType", processType).getResultList();
        return stats.isEmpty() ? null : stats.get(0);
    }

    /**
     * The id of the message in the file, else the file's name: a message taken up again gets a new file name
     * each time (a new temp folder, a "retry_" name), so only its id identifies it across retries.
     */
    private String key(File file) {
        Message message = messageHandler.parseMessage(file);
        return message != null && message.getMessageId() != null ? message.getMessageId() : file.getName();
    }
}
