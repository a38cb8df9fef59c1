/*
 * Starts the embedded messaging server and a Seam component set scanned from the JMS, queue and
 * service packages, then drives the HornetQ-backed JMSService through three ordered tests. The
 * tests share one server and the static record of RecordingExecutor. The first sends one valid
 * message per queue. The second makes two messages fail into the dead-letter queue, then drops one
 * and requeues the other through the REST resources. The third reads the queue statistics the
 * first two left behind, so the tests must run in their declared order.
 */
package ch.admin.smclient.jms;

import static ch.admin.smclient.SeamCalls.call;
import static ch.admin.smclient.SeamCalls.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.admin.smclient.jms.executor.AbstractStringMessageExecutor;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.service.webservice.DLQResource;
import ch.admin.smclient.service.webservice.QueueStatsResource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hornetq.utils.json.JSONArray;
import org.hornetq.utils.json.JSONObject;
import org.jboss.as.ee.EjbInjectorFactory;
import org.jboss.as.messaging.MessagingListener;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job J: the JMS service connects to the embedded messaging server, its three listeners run the
 * executor named in each message, and a message that keeps failing ends in the dead-letter queue,
 * where the REST resources show, drop and requeue it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JMSServiceTest {

    private JMSService jmsService;

    @BeforeAll
    void start(@TempDir File data) throws Exception {
        // Aborts the class's tests when isBuilt cannot load the implementation class.
        assumeTrue(isBuilt("ch.admin.smclient.jms.impl.HornetQServiceImpl"), "HornetQServiceImpl is built once FileRepository is joined");
        // Points Hibernate at a private in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it alive
        // while connections close and reopen, and stop clears the property again.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:jms;DB_CLOSE_DELAY=-1");
        MessagingListener.start(data, 1090, 2);
        // the components of the JMS jobs only: none of the schedulers that start with the web program
        File components = new File(data, "components.xml");
        Files.writeString(components.toPath(),
                "<components><scan packages='ch.admin.smclient.jms ch.admin.smclient.process.queue ch.admin.smclient.service'/></components>");
        new Initialization(components).init();
        jmsService = call(() -> (JMSService) Component.getInstance("ch.admin.smclient.jms.impl.HornetQServiceImpl"));
        // No test sends before the service reports a connection.
        await(() -> call(jmsService::isConnected));
    }

    @AfterAll
    void stop() {
        Initialization.destroy();
        MessagingListener.stop();
        System.clearProperty("hibernate.connection.url");
    }

    @Test
    @Order(1)
    void aMessageOnEachQueueRunsTheExecutorNamedInIt() throws Exception {
        call(() -> {
            jmsService.sendStandardMessage(message("s1", "valid"));
            jmsService.sendPriorityMessage(message("p1", "valid"));
            jmsService.sendResultMessage(message("r1", "valid"));
            return null;
        });
        // The listeners run the executor on their own threads, so the test polls the shared record
        // instead of asserting at once.
        await(() -> RecordingExecutor.executed.containsAll(List.of("s1", "p1", "r1")));
    }

    @Test
    @Order(2)
    void aMessageThatKeepsFailingIsDeadLetteredThenDroppedOrRequeued() throws Exception {
        call(() -> {
            jmsService.sendStandardMessage(message("a", "fail"));
            jmsService.sendStandardMessage(message("b", "fail"));
            return null;
        });
        // an unacknowledged message comes again when the listeners reconnect, at most twice
        for (int attempt = 1; attempt <= 2; attempt++) {
            final int attempts = attempt;
            // Each delivery is recorded before the executor throws, so after the n-th attempt both
            // ids appear n times; the reconnect then brings the unacknowledged messages again.
            await(() -> count("a") == attempts && count("b") == attempts);
            call(() -> {
                jmsService.reconnect();
                return null;
            });
            await(() -> call(jmsService::isConnected));
        }
        // After two failed deliveries both messages sit in the DLQ, which the health check reports
        // as 500.
        assertEquals(500, rest("GET", "/dlq/health").getStatus());
        JSONArray content = new JSONArray(rest("GET", "/dlq").getContentAsString());
        assertEquals(2, content.length());
        assertEquals("jms.queue.smclient.standard", content.getJSONObject(0).getString("_HQ_ORIG_ADDRESS"));

        // The first DLQ entry is dropped; failing is turned off before the remaining one is
        // requeued, so the requeued message now succeeds and is not dead-lettered again.
        assertEquals(200, rest("DELETE", "/dlq/first").getStatus());
        RecordingExecutor.failing = false;
        assertEquals(200, rest("PATCH", "/dlq/first").getStatus());
        // 5 = two failed deliveries each of a and b, plus one successful run of the requeued
        // message, whichever of the two it was.
        await(() -> count("a") + count("b") == 5);
        // With one entry dropped and one requeued the DLQ is empty, so health is 200 and both
        // operations answer 304 with nothing left to act on.
        assertEquals(200, rest("GET", "/dlq/health").getStatus());
        assertEquals(304, rest("PATCH", "/dlq/first").getStatus());
        assertEquals(304, rest("DELETE", "/dlq/first").getStatus());
    }

    @Test
    @Order(3)
    void theQueueStatsReportEveryQueue() throws Exception {
        JSONArray stats = new JSONArray(rest("GET", "/queue").getContentAsString());
        Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
        for (int i = 0; i < stats.length(); i++) {
            byName.put(stats.getJSONObject(i).getString("name"), stats.getJSONObject(i));
        }
        // s1, a, b and the requeued message make 4 additions to the standard queue.
        assertEquals(4, byName.get("smclient.standard").getLong("messagesAdded"));
        assertEquals(1, byName.get("smclient.result").getInt("consumerCount"));
        // a and b were each added to the DLQ once; after the drop and the requeue none remain.
        assertEquals(2, byName.get("DLQ").getLong("messagesAdded"));
        assertEquals(0, byName.get("DLQ").getLong("messageCount"));
    }

    /** A request to the REST resources, deployed as in the web program with their @EJB fields filled. */
    private static MockHttpResponse rest(String method, String path) throws Exception {
        // A fresh dispatcher per call; the EJB injector fills the @EJB fields of each per-request
        // resource instance.
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getProviderFactory().setInjectorFactory(new EjbInjectorFactory());
        dispatcher.getRegistry().addPerRequestResource(DLQResource.class);
        dispatcher.getRegistry().addPerRequestResource(QueueStatsResource.class);
        MockHttpResponse response = new MockHttpResponse();
        call(() -> {
            dispatcher.invoke(MockHttpRequest.create(method, path), response);
            return null;
        });
        return response;
    }

    private static StringMessage message(String id, String transition) {
        StringMessage message = new StringMessage();
        message.setId(id);
        message.setType("test");
        // Must match the @Name of RecordingExecutor so the listeners run it; the transition
        // decides whether it throws.
        message.setExecutorName("recordingExecutor");
        message.setTransition(transition);
        message.setExpectedNodeName("all");
        return message;
    }

    private static boolean isBuilt(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Counts deliveries of one id, since each delivery appends the id once.
     */
    private static long count(String id) {
        return RecordingExecutor.executed.stream().filter(id::equals).count();
    }

}

/** The executor component the test messages name: records each message, fails those marked "fail". */
@Name("recordingExecutor")
class RecordingExecutor extends AbstractStringMessageExecutor {

    /**
     * Listener threads write it and the test thread reads it, hence a copy-on-write list; it is
     * static and never cleared, so counts carry across the ordered tests.
     */
    static final List<String> executed = new CopyOnWriteArrayList<String>();
    /**
     * Starts true so fail messages throw; the second test turns it off before requeueing, and
     * volatile lets the listener threads see the change.
     */
    static volatile boolean failing = true;

    @Override
    public void execute(StringMessage message) throws Exception {
        // Recorded before the throw so failed deliveries are counted too.
        executed.add(message.getId());
        if (failing && "fail".equals(message.getTransition())) {
            throw new IllegalStateException("executor fails");
        }
    }
}
