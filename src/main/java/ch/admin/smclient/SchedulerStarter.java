package ch.admin.smclient;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.bpm.util.ProcessCleanerHelper;
import ch.admin.smclient.rollback.StuckMessagesDetector;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.FileRepositoryUpdator;
import ch.admin.smclient.service.GetMemoryUsageInfo;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.backup.FileBackupJob;
import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;
import org.quartz.SchedulerException;

/**
 * SchedulerStarter is responsible for the initial scheduling of the job supervisor and the message checks.
 */
@Scope(ScopeType.APPLICATION)
@Name("schedulerStarter")
public class SchedulerStarter {

	@Logger
	Log log;

	public static final String INTERVAL_KEY = "filechange.listener.interval";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is computed in int arithmetic and still stays below
	 * Integer.MAX_VALUE.
	 */
	public static final Long HOURS_24 = new Long(1000 * 60 * 60 * 24);

	protected List<QuartzTriggerHandle> messageCheckTimer = new ArrayList<QuartzTriggerHandle>();
	protected List<QuartzTriggerHandle> backupTimer = new ArrayList<QuartzTriggerHandle>();
	protected List<QuartzTriggerHandle> jobSupervisorTimer = new ArrayList<QuartzTriggerHandle>();
	private static final String UPDATE_SET = "set";
	private static final String UPDATE_NOTSET = "notset";

	@In
	protected NewMessageCheck newMessageCheck;
	@In
	FileBackupJob fileBackupJob;
	@In
	FileRepositoryUpdator fileRepositoryUpdator;
	@In
	protected DeletedMessageCheck deletedMessageCheck;
	@In
	protected ProcessCleanerHelper processCleanerHelper;
	@In
	protected JobSupervisor jobSupervisor;
	@In
	protected GetMemoryUsageInfo getMemoryUsageInfo;
	@In
	protected StuckMessagesDetector stuckMessagesDetector;
	FileRepository fileRepository;
	DirectoryRepository directoryRepository;
	PropertyRepository propertyRepository;
	MandantRepository mandantRepository;
	DomainRepository domainRepository;

	protected int interval;
	protected int hourOfDayForBackup;

	@Observer("org.jboss.seam.postInitialization")
	public void observe() throws IOException, SchedulerException {

		// The job supervisor is scheduled once before the mandant loop, so it runs even when no
		// mandant exists, and so are the clean-up of ended processes and the stuck-message detection.
		scheduleJobSupervisorTask();
		processCleanerHelper.deleteProcessInstances(new Date(), Long.valueOf(900000));
		stuckMessagesDetector.scheduleStuckMessageDetection(new Date(), Long.valueOf(900000));
		getMemoryUsageInfo.scheduleGetMemoryUsageInfo();

		List<Mandant> mandanten = getMandantRepository().findAll();
		// All mandants and domains share one start time, and it moves forward after each domain so
		// that no two message checks begin together. With the default gap of 11000 ms, the first
		// check starts 5 s after startup, the second after 16 s and the third after 27 s. A
		// non-numeric value in the system property throws NumberFormatException and stops this
		// method.
		Date start = new Date(System.currentTimeMillis() + 5000);

		for (Mandant mandant : mandanten) {
			FileRepository fileRep = getFileRepository();
			// scheduleMessageCheckTask and scheduleBackupTask read interval and hourOfDayForBackup
			// as fields, so both must be set for this mandant before those calls.
			interval = fileRep.getFileChangeInterval(mandant.getSedexId());
			hourOfDayForBackup = fileRep.getBackupTime(mandant.getSedexId());

			Collection<DomainParameters> domains = getConfiguredDomains(mandant.getSedexId());

			for (DomainParameters params : domains) {
				scheduleMessageCheckTask(mandant.getSedexId(), params, start);

				// stagger the start of the individual jobs
				start.setTime(start.getTime()
				        + Long.parseLong(System.getProperty("ch.admin.smclient.intervalBetweenJobs", "11000")));
			}

			// The deleted-message period is interval * 450,000 ms, which is 450 times the new-message
			// period. For example, interval 60 gives 27,000,000 ms, or 7.5 hours.
			deletedMessageCheck.checkDeteled(mandant.getSedexId(), new Date(start.getTime()), Long.valueOf(interval) * 500 * 30 * 30);
			scheduleBackupTask(mandant.getSedexId());
		}
	}

	private Collection<DomainParameters> getConfiguredDomains(String sedexId) {
		// The EnumSet keeps each domain once, in enum order. With no stored domains the result is
		// empty, and no message check is scheduled for the mandant.
		Collection<DomainParameters> result = EnumSet.noneOf(DomainParameters.class);
		List<Domain> domains = getDomainRepository().findAll(sedexId);

		for (Domain domain : domains) {
			try {
				final DomainParameters configuredDomain = DomainParameters.valueOfName(domain.getName());
				result.add(configuredDomain);
			} catch (IllegalArgumentException e) {
				log.debug("Domain \"{0}\" not available. possible values are {1}", domain,
				        Arrays.deepToString(DomainParameters.values()));
			}
			// STANDARD is added for every stored domain, whether its name matched or not. So it is
			// present whenever the mandant has at least one domain.
			result.add(DomainParameters.STANDARD);
		}
		return result;
	}

	public void scheduleMessageCheckTask(String sedexId, DomainParameters domain, Date start) throws IOException,
	        SchedulerException {
		// start is copied because observe keeps moving the same Date after this call. interval is
		// in seconds, so 60 gives a 60,000 ms period.
		messageCheckTimer.add(newMessageCheck.update(sedexId, domain, new Date(start.getTime()),
		        Long.valueOf(interval) * 1000));
	}

	public void scheduleJobSupervisorTask() {
		// Starts now and repeats every 900,000 ms, which is 15 minutes.
		jobSupervisorTimer.add(jobSupervisor.checkJobStates(new Date(), Long.valueOf(900000)));
	}

	public void scheduleBackupTask(String mandantId) throws IOException {
		if (getFileRepository().isBackupEnabled(mandantId)) {
			Calendar cal = Calendar.getInstance();

			log.debug("backup config time: {0}", hourOfDayForBackup);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDayForBackup);
			cal.set(Calendar.MINUTE, 00);
			// an hour already past today starts tomorrow, so no backup runs at startup
			if (cal.getTimeInMillis() < System.currentTimeMillis()) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			log.debug("backup time: {0}", cal.getTime());
			backupTimer.add(fileBackupJob.backup(mandantId, cal.getTime(), HOURS_24));
		}

	}

	@Deprecated
	public void scheduleUpdateNow(String mandantId) {
		Date updateTime = getFileRepository().getUpdateTime(mandantId);

		setUpdateSet(mandantId, "set");
		log.info("i-0424 | the update will be executed at {0}", updateTime);
	}

	/**
	 * Return the status if the update has been run
	 * 
	 * @return true if the update flag is set
	 */
	public Boolean isUpdateSet(String mandantId) {
		// A missing "update.set" property counts as not set. Only the exact value "set" counts as
		// true.
		Property updateSet = getPropertyRepository().findByName(mandantId, "update.set");
		return updateSet != null && updateSet.getValue().equals(UPDATE_SET);
	}

	/**
	 * Set the status if the update should be run
	 */
	public void setUpdateSet(String mandantId, String updateSet) {
		PropertyRepository propRepo = getPropertyRepository();
		Property updateProperty = propRepo.findByName(mandantId, "update.set");

		if (updateProperty == null) {
			propRepo.persist(mandantId, new Property("update.set", updateSet));
		} else {
			Property setProp = propRepo.findByName(mandantId, "update.set");
			setProp.setValue(updateSet);
			propRepo.persist(mandantId, setProp);
		}
	}

	/**
	 * Factory for the file repository. Looks up the respective instance if not
	 * provided.
	 * 
	 * @return the respective file repository
	 */
	FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, FileRepository.class);
	}

	/**
	 * Factory for the directory repository. Looks up the respective instance if
	 * not provided.
	 * 
	 * @return the respective directory repository
	 */
	DirectoryRepository getDirectoryRepository() {
		return ServicesUtil.getComponent(directoryRepository, DirectoryRepository.class);
	}

	/**
	 * Factory for the property repository. Looks up the respective instance if
	 * not provided.
	 * 
	 * @return the respective property repository
	 */
	PropertyRepository getPropertyRepository() {
		return ServicesUtil.getComponent(propertyRepository, PropertyRepository.class);
	}

	/**
	 * Factory for the mandant repository. Looks up the respective instance if not
	 * provided.
	 * 
	 * @return the respective mandant repository
	 */
	MandantRepository getMandantRepository() {
		return ServicesUtil.getComponent(mandantRepository, MandantRepository.class);
	}

	DomainRepository getDomainRepository() {
		return ServicesUtil.getComponent(domainRepository, DomainRepository.class);
	}

}
