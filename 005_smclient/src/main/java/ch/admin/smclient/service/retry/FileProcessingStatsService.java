package ch.admin.smclient.service.retry;

import ch.admin.smclient.model.retry.FileProcessingStats;
import ch.admin.smclient.model.retry.FileProcessingStats.ProcessType;
import ch.admin.smclient.service.FileRepository;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;

/**
 * How often a stuck message file was processed again, per file name and direction, against the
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

    /** True while the file has been processed again fewer than max.retries times. */
    public boolean checkIfFileCanBeProcessedAgain(File file, ProcessType processType) {
        FileProcessingStats stats = find(file, processType);
        return stats == null || stats.getRetries() < fileRepository.getMaxRetries();
    }

    /** Counts one more processing of the file. */
    public void markProcessed(File file, ProcessType processType) {
        FileProcessingStats stats = find(file, processType);
        if (stats == null) {
            stats = new FileProcessingStats(file.getName(), processType);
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
                .setParameter("fileName", file.getName()).setParameter("processType", processType).getResultList();
        return stats.isEmpty() ? null : stats.get(0);
    }
}
