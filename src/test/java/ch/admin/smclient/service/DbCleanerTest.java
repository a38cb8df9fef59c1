/*
 * Builds an H2 file database with JPA and jBPM, writes its connection settings to a properties
 * file, then runs App.main twice as a command-line tool with scripted standard input and checks
 * the printed report and the rows left. The runs depend on order: the first (-c 3) is expected to
 * remove the old messages with their mappings, the second (-c 2) the ended process instances,
 * while the last instance made, which is only waiting, must survive. run swaps System.in and
 * System.out around each call.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.ProcessMapping;

/**
 * The dbCleaner command (service.App) in batch mode on an H2 file database made here: two old
 * messages and a new one, each mapped to a process instance, the old ones ended.
 */
class DbCleanerTest {

    @Test
    void oldMessagesWithTheirMappingsThenEndedProcessInstancesAreDeleted(@TempDir Path dir) throws Exception {
        Properties connection = new Properties();
        connection.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        connection.put("hibernate.connection.driver_class", "org.h2.Driver");
        // A file database rather than an in-memory one, so App, which connects through the
        // properties file, sees the rows written here.
        connection.put("hibernate.connection.url", "jdbc:h2:file:" + dir.resolve("smclient"));
        connection.put("hibernate.connection.username", "sa");
        connection.put("hibernate.connection.password", "");
        // The same settings are stored to a file for App's -ds option.
        String datasource = dir.resolve("datasource.properties").toString();
        try (Writer out = new FileWriter(datasource)) {
            connection.store(out, null);
        }
        // The "inMemory" unit is used with its connection settings overridden by the file database
        // above.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("inMemory", connection);
        EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        Mandant mandant = new Mandant("T1-1");
        em.persist(mandant);
        // jBPM shares the JPA Hibernate session, so definition, instances and messages are written
        // in one transaction.
        JbpmContext jbpm = JbpmConfiguration.getInstance().createJbpmContext();
        jbpm.setSession((Session) em.getDelegate());
        jbpm.deployProcessDefinition(ProcessDefinition.parseXmlString("<process-definition name='p'>"
                + "<start-state name='s'><transition to='w'/></start-state>"
                + "<state name='w'><transition to='e'/></state><end-state name='e'/></process-definition>"));
        String[] messageIds = { "old-1", "old-2", "new-1" };
        // Holds the id of the last instance made, that of new-1, the only one not ended.
        long running = 0;
        for (String messageId : messageIds) {
            ProcessInstance instance = jbpm.newProcessInstance("p");
            // The first signal leaves the start state for w; old messages get a second signal into
            // the end state e.
            instance.signal();
            if (messageId.startsWith("old")) {
                instance.signal();
            }
            jbpm.save(instance);
            running = instance.getId();
            Message message = new Message();
            message.setMessageId(messageId);
            message.setMandant(mandant);
            em.persist(message);
            // Each message is mapped to its instance by message id and mandant.
            em.persist(new ProcessMapping(new MessageIdentifier(messageId, "T1-1"), instance.getId(), "p"));
        }
        jbpm.close();
        // Writes the persisted messages so the bulk update below finds them.
        em.flush();
        // A bulk update sets lastChange directly, giving the old messages a date before the cutoff
        // typed into the first run.
        em.createQuery("update Message set lastChange = :date where messageId like 'old%'")
                .setParameter("date", new GregorianCalendar(2009, 0, 1).getTime()).executeUpdate();
        em.getTransaction().commit();
        em.close();

        // The input gives a cutoff date and then y.
        String out = run("01.01.2010\ny\n", "-ds", datasource, "-c", "3");
        assertTrue(out.contains("2 ProcessMappings had been removed"), out);
        assertTrue(out.contains("2 Messages had been removed"), out);
        em = factory.createEntityManager();
        List<?> messages = em.createQuery("select messageId from Message").getResultList();
        assertEquals(List.of("new-1"), messages);
        assertEquals(List.of("new-1"), em.createQuery("select messageId from ProcessMapping").getResultList());

        // Given no input.
        out = run("", "-ds", datasource, "-c", "2");
        assertTrue(out.contains("2 process instances have been deleted."), out);
        // The ended instances of old-1 and old-2 are gone; only new-1's waiting instance is left.
        assertEquals(List.of(running), em.createQuery("select id from org.jbpm.graph.exe.ProcessInstance").getResultList());
        em.close();
        factory.close();
    }

    /** App.main with the given standard input; returns what it printed. */
    private static String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            // The streams are put back in finally, even when main throws.
            App.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Decoded with the platform default charset, like the PrintStream that wrote it.
        return printed.toString();
    }
}
