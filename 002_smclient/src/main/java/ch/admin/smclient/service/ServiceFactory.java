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

@Name("serviceFactory")
@AutoCreate
public class ServiceFactory {
  @Factory(value = "mailboxService", autoCreate = true)
  public MailboxService mailboxService() {
    MailboxService service = (MailboxService) ServicesUtil
        .getComponent(MailboxService.class);
    return service;
  }

  @Factory(value = "directoryRepository", autoCreate = true)
  public DirectoryRepository directoryRepository() {
    DirectoryRepository dr = (DirectoryRepository) ServicesUtil
        .getComponent(DirectoryRepository.class);
    return dr;
  }

  @Factory(value = "fileRepository", autoCreate = true)
  public FileRepository fileRepository() {
    FileRepository fr = (FileRepository) ServicesUtil
        .getComponent(FileRepository.class);
    return fr;
  }

  @Factory(value = "propertyRepository", autoCreate = true)
  public PropertyRepository propertyRepository() {
    PropertyRepository pr = (PropertyRepository) ServicesUtil
        .getComponent(PropertyRepository.class);
    return pr;
  }

  @Factory(value = "fileBackupJob", autoCreate = true)
  public FileBackupJob fileBackupJob() {
    FileBackupJob fbj = (FileBackupJob) ServicesUtil
        .getComponent(FileBackupJob.class);
    return fbj;
  }

  @Factory(value = "fileRepositoryUpdator", autoCreate = true)
  public FileRepositoryUpdator fileRepositoryUpdator() {
    FileRepositoryUpdator fbj = (FileRepositoryUpdator) ServicesUtil
        .getComponent(FileRepositoryUpdator.class);
    return fbj;
  }

  @Factory(value = "processCleanerHelper", autoCreate = true)
  public ProcessCleanerHelper processCleanerHelper() {
    return (ProcessCleanerHelper) ServicesUtil
        .getComponent(ProcessCleanerHelper.class);
  }

  @Factory(value = "mandantRepository", autoCreate = true)
  public MandantRepository mandantRepository() {
    return (MandantRepository) ServicesUtil
        .getComponent(MandantRepository.class);
  }

  @Factory(value = "domainRepository", autoCreate = true)
  public DomainRepository domainRepository() {
    return (DomainRepository) ServicesUtil
        .getComponent(DomainRepository.class);
  }

  @Factory(value = "getMemoryUsageInfo", autoCreate = true)
  public GetMemoryUsageInfo getMemoryUsageInfo() {
    return (GetMemoryUsageInfo) ServicesUtil
        .getComponent(GetMemoryUsageInfo.class);
  }

  @Factory(value = "threadRegistry", autoCreate = true)
  public ThreadRegistry threadRegistry() {
    return (ThreadRegistry) ServicesUtil.getComponent(ThreadRegistry.class);
  }

  @Factory(value = "processBroker", autoCreate = true)
  public ProcessBroker processBroker() {
    return (ProcessBroker) ServicesUtil.getComponent(ProcessBroker.class);
  }

  @Factory(value = "triage", autoCreate = true)
  public Triage triage() {
    return (Triage) ServicesUtil.getComponent(Triage.class);
  }

  @Factory(value = "productVersion", autoCreate = true)
  public ProductVersion productVersion() {
    return (ProductVersion) ServicesUtil.getComponent(ProductVersion.class);
  }

  @Factory(value = "messageService", autoCreate = true)
  public MessageService messageService() {
    return (MessageService) ServicesUtil.getComponent(MessageService.class);
  }

  @Factory(value = "messageHandler", autoCreate = true)
  public MessageHandler messageHandler() {
    return (MessageHandler) ServicesUtil.getComponent(MessageHandler.class);
  }

  @Factory(value = "adminService", autoCreate = true)
  public AdminService adminService() {
    return (AdminService) ServicesUtil.getComponent(AdminService.class);
  }

  @Factory(value = "messageCleaner", autoCreate = true)
  public ProcessCleaner messageCleaner() {
    return (ProcessCleaner) ServicesUtil.getComponent(ProcessCleaner.class);
  }

  @Factory(value = "mandantService", autoCreate = true)
  public MandantService mandantService() {
    return (MandantService) ServicesUtil.getComponent(MandantService.class);
  }

  @Factory(value = "pdfRenderer", autoCreate = true)
  public PdfRenderer pdfRenderer() {
    return (PdfRenderer) ServicesUtil.getComponent(PdfRenderer.class);
  }

  @Factory(value = "auditTrail", autoCreate = true)
  public AuditTrail auditTrail() {
    return (AuditTrail) ServicesUtil.getComponent(AuditTrail.class);
  }

  @Factory(value = "messageRepository", autoCreate = true)
  public MessageRepository messageRepository() {
    return (MessageRepository) ServicesUtil
        .getComponent(MessageRepository.class);
  }

  @Factory(value = "partialMessageService", autoCreate = true)
  public PartialMessageService partialMessageService() {
    return (PartialMessageService) ServicesUtil
        .getComponent(PartialMessageService.class);
  }
}
