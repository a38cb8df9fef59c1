/*
 * Exposes service, repository and helper components to Seam under fixed context variable names.
 * Seam calls a @Factory method when code asks for the named variable and the variable is not yet
 * present. The method returns whatever ServicesUtil.getComponent yields for the given class. With
 * autoCreate, an @In injection point can trigger the factory without its own create flag. The
 * class adds no caching or checks of its own, so each method's result depends only on
 * ServicesUtil.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.bpm.ProcessBroker;
import ch.admin.smclient.bpm.ProcessCleaner;
import ch.admin.smclient.bpm.util.ProcessCleanerHelper;
import ch.admin.smclient.model.audit.AuditTrail;
import ch.admin.smclient.service.backup.FileBackupJob;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ThreadRegistry;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Name;

/**
 * Seam finds the factory methods through this component. The class is auto-created, so no setup is
 * needed before the first lookup of any variable below.
 */
@Name("serviceFactory")
@AutoCreate
public class ServiceFactory {
  @Factory(value = "mailboxService", autoCreate = true)
  public MailboxService mailboxService() {
    return ServicesUtil
        .getComponent(MailboxService.class);
  }

  @Factory(value = "directoryRepository", autoCreate = true)
  public DirectoryRepository directoryRepository() {
    return ServicesUtil
        .getComponent(DirectoryRepository.class);
  }

  @Factory(value = "fileRepository", autoCreate = true)
  public FileRepository fileRepository() {
    return ServicesUtil
        .getComponent(FileRepository.class);
  }

  @Factory(value = "propertyRepository", autoCreate = true)
  public PropertyRepository propertyRepository() {
    return ServicesUtil
        .getComponent(PropertyRepository.class);
  }

  @Factory(value = "fileBackupJob", autoCreate = true)
  public FileBackupJob fileBackupJob() {
    return ServicesUtil
        .getComponent(FileBackupJob.class);
  }

  @Factory(value = "fileRepositoryUpdator", autoCreate = true)
  public FileRepositoryUpdator fileRepositoryUpdator() {
    return ServicesUtil
        .getComponent(FileRepositoryUpdator.class);
  }

  @Factory(value = "processCleanerHelper", autoCreate = true)
  public ProcessCleanerHelper processCleanerHelper() {
    return ServicesUtil
        .getComponent(ProcessCleanerHelper.class);
  }

  @Factory(value = "mandantRepository", autoCreate = true)
  public MandantRepository mandantRepository() {
    return ServicesUtil
        .getComponent(MandantRepository.class);
  }

  @Factory(value = "domainRepository", autoCreate = true)
  public DomainRepository domainRepository() {
    return ServicesUtil
        .getComponent(DomainRepository.class);
  }

  /**
   * The context name keeps the get prefix of the method, so injections and views must use
   * getMemoryUsageInfo as the variable name.
   */
  @Factory(value = "getMemoryUsageInfo", autoCreate = true)
  public GetMemoryUsageInfo getMemoryUsageInfo() {
    return ServicesUtil
        .getComponent(GetMemoryUsageInfo.class);
  }

  @Factory(value = "threadRegistry", autoCreate = true)
  public ThreadRegistry threadRegistry() {
    return ServicesUtil.getComponent(ThreadRegistry.class);
  }

  @Factory(value = "processBroker", autoCreate = true)
  public ProcessBroker processBroker() {
    return ServicesUtil.getComponent(ProcessBroker.class);
  }

  @Factory(value = "triage", autoCreate = true)
  public Triage triage() {
    return ServicesUtil.getComponent(Triage.class);
  }

  @Factory(value = "productVersion", autoCreate = true)
  public ProductVersion productVersion() {
    return ServicesUtil.getComponent(ProductVersion.class);
  }

  @Factory(value = "messageService", autoCreate = true)
  public MessageService messageService() {
    return ServicesUtil.getComponent(MessageService.class);
  }

  @Factory(value = "messageHandler", autoCreate = true)
  public MessageHandler messageHandler() {
    return ServicesUtil.getComponent(MessageHandler.class);
  }

  @Factory(value = "adminService", autoCreate = true)
  public AdminService adminService() {
    return ServicesUtil.getComponent(AdminService.class);
  }

  /**
   * The context name messageCleaner differs from the returned type ProcessCleaner, so injection
   * points must use messageCleaner.
   */
  @Factory(value = "messageCleaner", autoCreate = true)
  public ProcessCleaner messageCleaner() {
    return ServicesUtil.getComponent(ProcessCleaner.class);
  }

  @Factory(value = "mandantService", autoCreate = true)
  public MandantService mandantService() {
    return ServicesUtil.getComponent(MandantService.class);
  }

  @Factory(value = "pdfRenderer", autoCreate = true)
  public PdfRenderer pdfRenderer() {
    return ServicesUtil.getComponent(PdfRenderer.class);
  }

  @Factory(value = "auditTrail", autoCreate = true)
  public AuditTrail auditTrail() {
    return ServicesUtil.getComponent(AuditTrail.class);
  }

  @Factory(value = "messageRepository", autoCreate = true)
  public MessageRepository messageRepository() {
    return ServicesUtil
        .getComponent(MessageRepository.class);
  }

  @Factory(value = "partialMessageService", autoCreate = true)
  public PartialMessageService partialMessageService() {
    return ServicesUtil
        .getComponent(PartialMessageService.class);
  }
}
