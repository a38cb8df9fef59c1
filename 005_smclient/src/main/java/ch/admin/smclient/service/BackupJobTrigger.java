/*
 * Schedules a daily backup for each active mandant once the application is ready. For each mandant
 * with backup enabled, the configured hour becomes the next start time, and a task that repeats
 * every 24 hours is registered. Each run gets a fresh BackupUtility for that sedexId, calls init,
 * then backs up the tables and then the files.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.repository.FileRepository;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The BackupJobTrigger is resposible for scheduling the backup process. 
 * By receiving the {@link ApplicationReadyEvent} it schedules the backup jobs for all active tenants.
 * Backup can be scheduled for each tenant to be run each day at different time.
 */
@Component
public class BackupJobTrigger {
	private static final Logger log = LoggerFactory.getLogger(BackupJobTrigger.class);
	
	private final TaskScheduler taskScheduler;
	private final MandantRepository mandantRepository;
	private final FileRepository fileRepository;
	private final ApplicationContext applicationContext;
	
	public BackupJobTrigger(
			final ApplicationContext applicationContext,
			final TaskScheduler taskScheduler, 
			final MandantRepository mandantRepository, 
			final FileRepository fileRepository) {
		this.applicationContext = applicationContext;
		this.taskScheduler = taskScheduler;
		this.mandantRepository = mandantRepository;
		this.fileRepository = fileRepository;
	}
	
	/**
	 * The bean is prototype scoped, so each call builds a new instance with sedexId as its
	 * constructor argument, and no state is shared between runs or mandants.
	 */
	private BackupUtility getBackupUtility(String sedexId) {
		return applicationContext.getBean(BackupUtility.class, sedexId);
	}
	
	@EventListener(ApplicationReadyEvent.class)
	@Transactional
	public void initBackupJobs(ApplicationReadyEvent event) {
		log.info("The application is ready. Init the backup jobs in the scheduler. Current event: {}", event);
		this.mandantRepository.findAllActive().forEach(m -> {
			if(this.fileRepository.isBackupEnabled(m.getSedexId())) {
				Integer backupTime = this.fileRepository.getBackupTime(m.getSedexId());
				Calendar cal = Calendar.getInstance();
				log.debug("backup config time: {} for {}", backupTime, m);
				// E.g. a configured 2 yields the next 02:00 (today, or tomorrow if already past); seconds and milliseconds keep their
				// current values.
				cal.set(Calendar.HOUR_OF_DAY, backupTime);
				cal.set(Calendar.MINUTE, 0);
				if (cal.getTimeInMillis() < System.currentTimeMillis()) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				log.info("Schedule periodic backup with start time: {}, mandant: {}", cal.getTime(), m);
				// Each task captures its own sedexId and repeats daily from the computed start
				// instant.
				this.taskScheduler.scheduleAtFixedRate(
						() -> executeBackup(m.getSedexId()), 
						new Date(cal.getTimeInMillis()).toInstant(), 
						Duration.ofDays(1));
			}
		});
	}
	
	/**
	 * init must come first because it loads the directories and settings that both backups use; an
	 * IOException from the table backup is only logged, so backupFiles still runs.
	 */
	private void executeBackup(String sedexId) {
		final BackupUtility backupUtility = this.getBackupUtility(sedexId);
		backupUtility.init();
		try {
			backupUtility.backupTables();
		} catch (IOException e) {
			log.error("Error while creating backup for the Table Message", e);
		}
		backupUtility.backupFiles();
	}
	
}
