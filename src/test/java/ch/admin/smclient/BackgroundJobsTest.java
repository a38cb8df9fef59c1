/*
 * Integration test that starts the messaging server, a private in-memory H2 database and Seam with
 * the web program's own components.xml, then drives the background jobs directly and checks their
 * effects on folders, rows and jBPM processes. The tests run in their numbered order and share the
 * database, the mandant folders and the processes map, so each relies on what the earlier ones
 * left or stopped. Test 1 cancels the periodic message check, which keeps test 4's outbox free of
 * other pickups. Every component is reached inside SeamCalls.call, and asynchronous effects are
 * polled with SeamCalls.await for up to a minute.
 */
package ch.admin.smclient;

import static ch.admin.smclient.SeamCalls.call;
import static ch.admin.smclient.SeamCalls.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.bpm.ProcessCleanerAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.bpm.util.ForEachForkActionHandler;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.retry.FileProcessingStats.ProcessType;
import ch.admin.smclient.rollback.StuckMessagesDetector;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.ProcessMappingRepository;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.retry.FileProcessingStatsService;
import ch.admin.smclient.util.ThreadRegistry;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jboss.as.messaging.MessagingListener;
import org.jboss.seam.Component;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.init.Initialization;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The background jobs of the web program (B1 pickup, B4-B8), started as the program starts them:
 * the messaging server, then Seam with every component, whose start event runs SchedulerStarter
 * and TestBedPollerStarter.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackgroundJobsTest {

    /**
     * T1 is the mandant every test works on; the folders of T1 are looked up through the directory
     * repository.
     */
    private static final String T1 = "T1-1";
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    /**
     * The message id written in the example message.xml; helpers replace it to give each message
     * its own id, while test 1 uses the example unchanged and so searches for this id.
     */
    private static final String MESSAGE_ID = "7c3a1e52-5d0f-4b8e-9f61-2a4c1d9e0b11";

    @TempDir
    File dir;

    /**
     * Maps a message id to the id of the jBPM process instance that stuck() made for it, so test 4
     * can look the processes up afterwards.
     */
    private final Map<String, Long> processes = new HashMap<String, Long>();

    @BeforeAll
    void start(@TempDir File data) throws Exception {
        // Folders left by an earlier run are removed so the jobs find no stale files on start.
        for (String folder : Arrays.asList("data/T1-1/interface", "data/T1-1/adapter", "data/testbed/interface")) {
            FileUtils.deleteDirectory(new File(folder));
        }
        // Set before Initialization so the persistence unit opens this named in-memory database;
        // DB_CLOSE_DELAY=-1 keeps it alive while no connection is open.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1");
        // The messaging server must be up before Seam starts, because the components started with
        // it use the queues.
        MessagingListener.start(data, 1090, 2);
        // The path is relative to the working directory; init raises the start event that
        // schedules the jobs.
        new Initialization(new File("../../src/main/webapp/WEB-INF/components.xml")).init();
    }

    @AfterAll
    void stop() {
        // Shut down in reverse order of start, and the URL property is cleared so other test
        // classes can set their own.
        Initialization.destroy();
        MessagingListener.stop();
        System.clearProperty("hibernate.connection.url");
    }

    @Test
    @Order(1)
    void aZipDroppedInTheOutboxIsPickedUpByTheMessageCheck() throws Exception {
        File outbox = call(() -> directories().getSmclientOutbox(T1));
        // The zip lands directly in the outbox, where the scheduled message check picks it up.
        File zip = zip(outbox, "data_pickup.zip", new File(EXAMPLE, "message.xml"));
        try {
            // The zip disappearing shows the check has taken it; the process mapping is then
            // awaited separately.
            await(() -> !zip.exists());
            // the send process of the standard domain has started for it
            await(() -> call(() -> ((ProcessMappingRepository) Component.getInstance("processMappingRepository"))
                    .findByMessageIds(Arrays.asList(MESSAGE_ID))).stream().anyMatch(m -> "send-process".equals(m.getProcessName())));
        } finally {
            // the later jobs' files stay where the jobs put them
            SchedulerStarter starter = call(() -> (SchedulerStarter) Component.getInstance("schedulerStarter"));
            // Cancelled in finally so a failing test still stops the periodic check; otherwise it
            // would pick up files that later tests put in the outbox and expect to stay.
            for (QuartzTriggerHandle check : starter.messageCheckTimer) {
                check.cancel();
            }
        }
    }

    @Test
    @Order(2)
    void aDeletedMessagePastTheKeptDaysIsPurged() throws Exception {
        File deleted = call(() -> directories().getSmclientDeleted(T1));
        // 31 and 29 days old, so only the first lies past the kept days, and the limit lies
        // between them.
        Message old = persist(message("old", zip(deleted, "old.zip", new File(EXAMPLE, "message.xml")), 31));
        Message recent = persist(message("recent", zip(deleted, "recent.zip", new File(EXAMPLE, "message.xml")), 29));
        // The job is run at once with the current date and no interval instead of waiting for the
        // scheduler.
        call(() -> ((DeletedMessageCheck) Component.getInstance("deletedMessageCheck")).checkDeteled(T1, new Date(), 0L));

        // Awaited, not checked directly, since the purge may finish only after the call returns.
        await(() -> !new File(deleted, "old.zip").exists());
        assertEquals(Message.MessageState.COMPLETE_DELETED.getCode(), find(old).getCurrentState());
        assertTrue(new File(deleted, "recent.zip").exists());
        assertEquals(Message.MessageState.DELETE.getCode(), find(recent).getCurrentState());
    }

    @Test
    @Order(3)
    void aMessageCheckRunIsListedWhileItGoesOnAndInterruptedPastTheLimit() throws Exception {
        // each run hangs in its first step until it is interrupted
        Semaphore hanging = new Semaphore(0);
        // Counts how many hanging runs ended by an interrupt; the sleep of ten minutes otherwise
        // outlasts the test.
        AtomicInteger interrupted = new AtomicInteger();
        ProductVersion hangs = new ProductVersion() {
            @Override
            public String getProductVersion() {
                hanging.release();
                try {
                    Thread.sleep(600000);
                } catch (InterruptedException e) {
                    interrupted.incrementAndGet();
                }
                return "";
            }
        };
        // The registry maps each running job thread to the date it was listed; the supervisor
        // reads these dates.
        ThreadRegistry registry = call(() -> (ThreadRegistry) Component.getInstance("threadRegistry"));
        JobSupervisor supervisor = call(() -> (JobSupervisor) Component.getInstance("jobSupervisor"));
        // Starts one NewMessageCheck run, waits for the permit released when the run reaches
        // getProductVersion, and returns the single listed thread, which is the hanging run.
        Callable<Thread> hangingRun = () -> {
            call(() -> ((NewMessageCheck) Component.getInstance("newMessageCheck")).update(T1, DomainParameters.STANDARD, new Date(), null));
            hanging.acquire();
            assertEquals(1, registry.getThreads().size());
            return registry.getThreads().keySet().iterator().next();
        };
        call(() -> {
            // Putting the stub in the application context makes Component lookups of
            // productVersion during the run return it.
            Contexts.getApplicationContext().set("productVersion", hangs);
            return null;
        });
        try {
            Thread run = hangingRun.call();
            // A run listed just now is within the limit: the supervisor neither interrupts nor
            // unlists it.
            call(() -> supervisor.checkJobStates(new Date(), 0L));
            assertEquals(0, interrupted.get());
            assertTrue(registry.getThreads().containsKey(run));
            // a run that ends, here by an interrupt of its own, is no longer listed
            run.interrupt();
            await(() -> registry.getThreads().isEmpty());

            run = hangingRun.call();
            // The listed date is moved back four hours so the same supervisor check now finds the
            // run past its limit; the count reaches 2, one interrupt from the test and one from
            // the supervisor.
            registry.getThreads().put(run, DateUtils.addHours(new Date(), -4));
            call(() -> supervisor.checkJobStates(new Date(), 0L));
            await(() -> interrupted.get() == 2);
        } finally {
            call(() -> {
                // Removed in finally so later tests get the program's own productVersion again.
                Contexts.getApplicationContext().remove("productVersion");
                return null;
            });
        }
    }

    @Test
    @Order(4)
    void aStuckMessageIsRetriedFromTheOutboxAfterTheMaximumMovedToFailedAndInThePdfStepGeneratedAgain() throws Exception {
        // stuck-1 and stuck-2 are alike, waiting one hour in validation; only stuck-2 also gets
        // earlier retries recorded below, which decides which one fails.
        Message retried = stuck("stuck-1", Message.MessageState.AWAIT_VALIDATION, "validation", 1);
        Message overTried = stuck("stuck-2", Message.MessageState.AWAIT_VALIDATION, "validation", 1);
        // past the PDF timeout (60 min) and its half hour of grace
        Message pdf = stuck("stuck-3", Message.MessageState.AWAIT_PDF_GENERATION, "send event pdf generation", 2);
        call(() -> {
            FileProcessingStatsService stats = (FileProcessingStatsService) Component.getInstance("fileProcessingStatsService");
            // the earlier retries ran on other files of the message: each retry gives it a new name
            File earlier = Files.createTempDirectory("retry").toFile();
            // Three SEND records on differently named files stand for the earlier retries of
            // stuck-2.
            for (int i = 0; i < 3; i++) {
                stats.markProcessed(zip(earlier, "retry_" + i + ".zip", messageXml("stuck-2")), ProcessType.SEND);
            }
            // The detector is run directly with the current date and no interval.
            return ((StuckMessagesDetector) Component.getInstance("stuckMessagesDetector"))
                    .scheduleStuckMessageDetection(new Date(), 0L);
        });

        File failed = call(() -> directories().getSmclientFailed(T1));
        await(() -> new File(failed, overTried.getFileName()).exists());
        // The retried message's row is deleted, so find returns null.
        await(() -> find(retried) == null);
        File[] outbox = call(() -> directories().getSmclientOutbox(T1)).listFiles();
        // Exactly one file is in the outbox, which holds only because test 1 stopped the message
        // check; its name starts with retry_ followed by the message id.
        assertEquals(1, outbox.length);
        assertTrue(outbox[0].getName().startsWith("retry_stuck-1"), outbox[0].getName());
        // the message that has failed keeps its row; neither process runs on
        assertEquals(Message.MessageState.MOVED_TO_FAILED_AFTER_MAX_RETRIES.getCode(), find(overTried).getCurrentState());
        // The failed zip carries an error.xml added beside the message.
        assertTrue(ZipTool.getEntriesNames(new File(failed, overTried.getFileName()), "").contains("error.xml"));
        call(() -> {
            JbpmContext jbpm = (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext");
            // Both processes of the retried and failed messages are gone from the graph session.
            assertNull(jbpm.getGraphSession().getProcessInstance(processes.get("stuck-1")));
            assertNull(jbpm.getGraphSession().getProcessInstance(processes.get("stuck-2")));
            return null;
        });
        // the PDF step is sent the transition to generate again, which moves its waiting process on
        await(() -> call(() -> ((JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext")).getGraphSession()
                .getProcessInstance(processes.get("stuck-3")).findToken("/foreach.T1-2").getNode().getName()).equals("regenerated"));
        // The regenerated message's state is JMS_DONE.
        assertEquals(Message.MessageState.JMS_DONE.getCode(), find(pdf).getCurrentState());
    }

    @Test
    @Order(5)
    void theTestbedAnswersASentMessageWithATransportAndAProtocolReceipt() throws Exception {
        // a message of its own: the message picked up at start may be answered as well
        String id = UUID.randomUUID().toString();
        File message = new File(dir, "message.xml");
        // The example is rewritten with a fresh id so only this message's receipt and answer are
        // matched.
        FileUtils.writeStringToFile(message, FileUtils.readFileToString(new File(EXAMPLE, "message.xml"), "UTF-8")
                .replace(MESSAGE_ID, id), "UTF-8");
        File packed = new File(dir, "data_testbed.zip");
        ZipTool.createZipFile(packed, Arrays.asList(message), dir.getAbsolutePath());
        // createSedexMessage returns a pair whose first element is the envelope file.
        File envelope = call(() -> ((MessageHandler) Component.getInstance("messageHandler")).createSedexMessage(packed).getFirst());
        File adapter = new File("data/T1-1/adapter");
        // Both files go into the adapter outbox, where the testbed poller reads them.
        FileUtils.moveFileToDirectory(envelope, new File(adapter, "outbox"), true);
        FileUtils.moveFileToDirectory(packed, new File(adapter, "outbox"), true);

        // The zip leaving the adapter outbox shows the testbed has taken it.
        await(() -> !new File(adapter, "outbox/" + packed.getName()).exists());
        String receipts = "";
        // All receipts are joined into one string, so the id may appear in any of them.
        for (File receipt : new File(adapter, "receipt").listFiles()) {
            receipts += FileUtils.readFileToString(receipt, "UTF-8");
        }
        assertTrue(receipts.contains(id));
        List<String> answered = call(() -> {
            List<String> references = new ArrayList<String>();
            // Each answer zip in the adapter inbox must have its envelope beside it; its parsed
            // reference id shows which message it answers.
            for (File zip : FileUtils.listFiles(new File(adapter, "inbox"), new String[] { "zip" }, false)) {
                assertTrue(MessageHandler.createEnvelopeFileLocation(zip).exists());
                references.add(((MessageHandler) Component.getInstance("messageHandler"))
                        .parseReceivedMessage(zip, "receive-process").getReferenceMessageId());
            }
            return references;
        });
        assertTrue(answered.contains(id), answered.toString());
        // The testbed files the message in its own interface outbox under a name ending with the
        // zip's name.
        assertTrue(Arrays.stream(new File("data/testbed/interface/outbox").list()).anyMatch(name -> name.endsWith(packed.getName())));
    }

    @Test
    @Order(6)
    void anEndedProcessKeepsItsTempFolderWhenItsOwnersConfigTurnsTheCleanupOff() throws Exception {
        // a second mandant whose config turns the clean-up off; T1-1, the first active mandant, turns it on
        File config = new File(dir, "config.properties");
        // The config of the new mandant turns the clean-up off.
        FileUtils.writeStringToFile(config, "jbpm.cleanup.enabled=false\n", "UTF-8");
        File temp = new File(dir, "process-temp");
        temp.mkdirs();
        call(() -> {
            EntityManager em = (EntityManager) Component.getInstance("entityManager");
            JbpmContext jbpm = (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext");
            em.getTransaction().begin();
            Mandant owner = new Mandant("U1-1");
            owner.setName("Cleanup off");
            em.persist(owner);
            // The config.location property ties this config file to the new mandant in the default
            // domain.
            Property location = new Property("config.location", config.getAbsolutePath());
            location.setMandant(owner);
            location.setDomain(((DomainRepository) Component.getInstance("domainRepository")).getDefaultDomain());
            em.persist(location);
            em.flush();
            // as in the send and receive processes, the clean-up runs when the process ends
            jbpm.deployProcessDefinition(ProcessDefinition.parseXmlString("<process-definition name='cleanup'>"
                    + "<start-state><transition to='end'/></start-state><end-state name='end'/>"
                    + "<event type='process-end'><action class='" + ProcessCleanerAction.class.getName() + "'/></event>"
                    + "</process-definition>"));
            ProcessInstance instance = jbpm.newProcessInstanceForUpdate("cleanup");
            // The instance is keyed with the new mandant's id.
            instance.setKey("U1-1");
            ProcessState state = new ProcessState();
            // The process state points at the folder a clean-up would remove.
            state.setTempDir(temp);
            state.setProcessId(instance.getId());
            instance.getContextInstance().setVariable("processState", state);
            // One signal moves the token from the start state to the end state, which fires the
            // process-end event.
            instance.signal();
            jbpm.save(instance);
            em.getTransaction().commit();
            return null;
        });
        // The folder still exists after the process has ended.
        assertTrue(temp.exists());
    }

    /** A message in a send process whose step (the token's node) has not moved for the given hours. */
    private Message stuck(String messageId, Message.MessageState state, String node, int hours) throws Exception {
        // The message zip lies in a fresh folder named T1-2, and its file name ends with the
        // recipient T1-2.
        File folder = new File(Files.createTempDirectory("send-process").toFile(), "T1-2");
        // Created zero days old; the real age in hours is written only after the process exists.
        Message message = message(messageId, zip(folder, "data_" + messageId + "T1-2.zip", messageXml(messageId)), 0);
        message.setMessageState(state);
        // persist() writes the message with its lastChange set to now; the back-dating comes
        // later.
        persist(message);
        return call(() -> {
            EntityManager em = (EntityManager) Component.getInstance("entityManager");
            JbpmContext jbpm = (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext");
            em.getTransaction().begin();
            // as in the send processes, the step is reached by the recipient's token forked off the root
            ProcessDefinition definition = ProcessDefinition.parseXmlString("<process-definition name='STANDARD'>"
                    + "<start-state><transition to='for each recipient'/></start-state><node name='for each recipient'>"
                    + "<action class='" + ForEachForkActionHandler.class.getName() + "'><as>recipientId</as>"
                    + "<listVariable>recipientIds</listVariable></action><transition to='" + node + "'/></node><state name='" + node + "'>"
                    + "<transition name='regenerate due to shutdown' to='regenerated'/></state><state name='regenerated'/></process-definition>");
            // The process is deployed under the name STANDARD. Signalling it forks one token per
            // entry of recipientIds, and the token for T1-2 stops in the state named by node.
            jbpm.deployProcessDefinition(definition);
            ProcessInstance instance = jbpm.newProcessInstance("STANDARD");
            ProcessState processState = new ProcessState();
            // The messages are keyed by recipient, matching the single recipient id listed next.
            processState.setMessages(new HashMap<String, Message>(Map.of("T1-2", message)));
            instance.getContextInstance().setVariable("processState", processState);
            instance.getContextInstance().setVariable("recipientIds", new ArrayList<String>(List.of("T1-2")));
            instance.signal();
            jbpm.save(instance);
            // Flushes the process rows before the mapping that refers to the instance id is
            // persisted.
            em.flush();
            em.persist(new ProcessMapping(new MessageIdentifier(messageId, T1, "send-process"), instance.getId(), "send-process"));
            // Back-dates lastChange by the given hours, e.g. 2 for the PDF message, so the
            // detector sees it as not having moved for that long.
            em.createQuery("update Message m set m.lastChange = :date where m.id = :id")
                    .setParameter("date", DateUtils.addHours(new Date(), -hours)).setParameter("id", message.getId()).executeUpdate();
            em.getTransaction().commit();
            // Recorded only after the commit, for the assertions of test 4.
            processes.put(messageId, instance.getId());
            return message;
        });
    }

    /**
     * New messages start in the DELETE state, with lastChange moved back by the given number of
     * days.
     */
    private Message message(String messageId, File zip, int daysOld) {
        Message message = new Message();
        message.setMessageId(messageId);
        message.setMessageLocation(zip);
        message.setMandant(new Mandant(T1));
        message.setMessageState(Message.MessageState.DELETE);
        message.setLastChange(DateUtils.addDays(new Date(), -daysOld));
        return message;
    }

    private Message persist(Message message) throws Exception {
        // lastChange is captured before persisting and written back with a bulk update after the
        // flush, so the row keeps the intended age whatever the persist sets.
        Date lastChange = message.getLastChange();
        return call(() -> {
            EntityManager em = (EntityManager) Component.getInstance("entityManager");
            em.getTransaction().begin();
            em.persist(message);
            em.flush();
            em.createQuery("update Message m set m.lastChange = :date where m.id = :id")
                    .setParameter("date", lastChange).setParameter("id", message.getId()).executeUpdate();
            em.getTransaction().commit();
            return message;
        });
    }

    /**
     * Looks the message up by its message id and returns the first row, or null when the row is
     * gone, which test 4 uses to detect deletion.
     */
    private Message find(Message message) throws Exception {
        return call(() -> ((EntityManager) Component.getInstance("entityManager")).createQuery(
                "from Message m where m.messageId = :id", Message.class).setParameter("id", message.getMessageId())
                .getResultList().stream().findFirst().orElse(null));
    }

    /** The example message.xml with the given message id. */
    private File messageXml(String messageId) throws Exception {
        File message = new File(Files.createTempDirectory(messageId).toFile(), "message.xml");
        FileUtils.writeStringToFile(message, FileUtils.readFileToString(new File(EXAMPLE, "message.xml"), "UTF-8")
                .replace(MESSAGE_ID, messageId), "UTF-8");
        return message;
    }

    /**
     * Creates the folder if needed; entries are stored relative to the first file's parent, so
     * each entry keeps only its file name.
     */
    private File zip(File folder, String name, File... files) throws Exception {
        folder.mkdirs();
        File zip = new File(folder, name);
        ZipTool.createZipFile(zip, Arrays.asList(files), files[0].getParentFile().getAbsolutePath());
        return zip;
    }

    /**
     * Must run inside a Seam call, as every caller here does through call.
     */
    private static DirectoryRepository directories() {
        return (DirectoryRepository) Component.getInstance("directoryRepository");
    }
}
