package ch.admin.smclient.service.backup;

import ch.admin.smclient.service.BackupUtility;

import java.io.IOException;
import java.util.Date;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

/**
 * The periodic backup of a mandant, scheduled by SchedulerStarter: the message tables, then the
 * files. An error in the table backup is only logged, so the files are still saved.
 */
@Name("fileBackupJob")
@AutoCreate
public class FileBackupJob {

    @Logger
    Log log;

    @In
    QuartzTriggerHandle timer;

    @Asynchronous
    public QuartzTriggerHandle backup(String sedexId, @Expiration Date start, @IntervalDuration Long interval) {
        BackupUtility backupUtility = new BackupUtility();
        backupUtility.init(sedexId);
        try {
            backupUtility.backupTables();
        } catch (IOException e) {
            log.error("Error while creating backup for the Table Message", e);
        }
        backupUtility.backupFiles();
        return timer;
    }
}
