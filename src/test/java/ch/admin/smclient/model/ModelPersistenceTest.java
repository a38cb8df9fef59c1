/*
 * Builds an entity manager factory for the web program's persistence unit on in-memory H2 and
 * seeds fixed data. The data is two mandants, two domains, three properties, two roles and three
 * users, plus two messages with audits and process mappings. The named queries and JPQL are then
 * run against that data. Every test works through inTx, which gives each piece of work its own
 * entity manager and transaction. The tests run in no fixed order. So the test that adds a message
 * and the one that switches a mandant on undo their change in the same transaction, keeping the
 * counts the others expect.
 */
package ch.admin.smclient.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The entities, their named queries and the central JPQL of the jobs, run on H2 through the
 * persistence unit of the web program.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelPersistenceTest {

    private EntityManagerFactory factory;
    private Domain standard;
    private Long groupedId;

    @BeforeAll
    void seed() {
        Map<String, String> props = new HashMap<String, String>();
        // This URL takes the place of the persistence unit's own, so the data lands in a named H2
        // database that DB_CLOSE_DELAY=-1 keeps between entity managers.
        props.put("hibernate.connection.url", "jdbc:h2:mem:model;DB_CLOSE_DELAY=-1");
        factory = Persistence.createEntityManagerFactory("smclient", props);
        inTx(em -> {
            // T1 is the only active mandant; T2 stays inactive and owns no properties or users,
            // which the mandant, domain and user counts below rely on.
            Mandant active = new Mandant("T1");
            active.setActive(true);
            em.persist(active);
            em.persist(new Mandant("T2"));
            standard = domain(em, "smclient");
            Domain elm = domain(em, "elm");
            // T1 gets two properties in the smclient domain and one in elm, giving the 2 and 3 the
            // property queries expect.
            property(em, "repository.location", active, standard);
            property(em, "rules.location", active, standard);
            property(em, "repository.location", active, elm);

            Role admin = new Role("Admin");
            Role superUser = new Role("SuperUser");
            em.persist(admin);
            em.persist(superUser);
            // zoe is in T1 with both roles and root has no mandant, so they set apart the mandant
            // user list from the super-user lookup.
            user(em, "anna", active, admin);
            user(em, "zoe", active, admin, superUser);
            user(em, "root", null, superUser);
            return null;
        });
        // the process broker sets a new Mandant holding only the sedexId of a stored one
        inTx(em -> {
            // m1 is received now and m2 at the epoch, which splits them for the date queries; m1
            // also gets two grouped audits and a three-part process identifier, m2 a two-part one.
            Message grouped = message(em, "m1", "R1", new Date());
            grouped.addAuditTrail(audit(em, grouped));
            em.persist(new GroupedMessageAudit(grouped, "m1-1"));
            em.persist(new GroupedMessageAudit(grouped, "m1-2"));
            em.persist(new ProcessMapping(new MessageIdentifier("m1", "T1", "send-process"), 7L, "send-process"));
            // The generated id is known only after persist and is kept for the audit test.
            groupedId = grouped.getId();
            Message old = message(em, "m2", "R2", new Date(0));
            old.addAuditTrail(audit(em, old));
            em.persist(new ProcessMapping(new MessageIdentifier("m2", "T1"), 8L));
            return null;
        });
    }

    @AfterAll
    void close() {
        factory.close();
    }

    @Test
    void messageQueriesFilterByMandantRecipientAndProcess() {
        inTx(em -> {
            // 24 hours ago: m1, received now, falls after it, and m2, dated at the epoch, before
            // it.
            Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
            assertEquals(List.of("m1"), em.createNamedQuery("messages.idsFromNdays").setParameter("messageDate", yesterday)
                    .setParameter("sedexId", "T1").getResultList());
            assertEquals(List.of("m2"), em.createNamedQuery("messages.idsUntilNdays").setParameter("messageDate", yesterday)
                    .setParameter("sedexId", "T1").getResultList());
            assertEquals(1, em.createNamedQuery("message.findByMessageIdAndMandantAndReceipent").setParameter("messageId", "m1")
                    .setParameter("sedexId", "T1").setParameter("recipientId", "R1").getResultList().size());
            // The mapping of m1 was registered for send-process, so only that name finds it.
            assertEquals(1, processQuery(em, "send-process").size());
            assertEquals(0, processQuery(em, "receive-process").size());
            assertEquals(1, em.createQuery("SELECT m FROM Message m where m.messageId = :messageId and m.mandant.id = :sedexId")
                    .setParameter("messageId", "m2").setParameter("sedexId", "T1").getResultList().size());

            // the stuck message check joins the tables by their column names (native SQL)
            em.createNativeQuery("insert into JBPM_PROCESSINSTANCE (ID_, VERSION_, END_) values (7, 0, null), (8, 0, null)").executeUpdate();
            // Process rows 7 and 8 with END_ null leave the processes of both mappings running,
            // and the cutoff one minute ahead puts every lastChange before it, so m1 and m2 both
            // count as stuck.
            List<?> stuck = em.createNativeQuery("SELECT m.* FROM Message m, smMandant md, ProcessMapping pm, JBPM_PROCESSINSTANCE jp "
                    + "WHERE m.sedexId = md.sedexId AND md.active = 1 AND pm.messageId = m.messageId AND jp.ID_ = pm.processId "
                    + "AND jp.END_ is null AND m.currentStateMsg in ('message-handler await validation') AND m.lastChange < ?", Message.class)
                    .setParameter(1, new Date(System.currentTimeMillis() + 60000)).getResultList();
            assertEquals(2, stuck.size());
            assertEquals("T1", ((Message) stuck.get(0)).getMandant().getSedexId());
            return null;
        });
    }

    @Test
    void auditViewFindsInternalMessagesAndMessagesSerializeWithThem() throws Exception {
        Message grouped = inTx(em -> {
            // m1 has two grouped audits matching m1-%, but count(distinct) counts the message
            // once.
            Long count = (Long) em.createQuery("SELECT count(distinct message) FROM Message message LEFT OUTER JOIN message.internalMessages "
                    + "GroupedMessageAudit WHERE GroupedMessageAudit.messageId like :id").setParameter("id", "m1-%").getSingleResult();
            assertEquals(1L, count.longValue());
            assertEquals(1, em.createQuery("FROM Audit audit WHERE audit.message.id = :message_id ORDER BY audit.smTimeStamp, audit.id")
                    .setParameter("message_id", groupedId).getResultList().size());
            Message m = em.find(Message.class, groupedId);
            // Both lazy collections are loaded while the entity manager is open, since the entity
            // is used after inTx closes it.
            Hibernate.initialize(m.getInternalMessages());
            Hibernate.initialize(m.getAuditTrail());
            return m;
        });
        // Changed on the detached entity only, so nothing is written; the assertion below shows
        // the field travels through serialization.
        grouped.getInvalidMessages().add("m1-2");

        // the backup and the jBPM variables keep messages as serialized objects
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(grouped);
        Message copy = (Message) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.getInternalMessages().size());
        assertEquals(1, copy.getAuditTrail().size());
        assertEquals("T1", copy.getMandant().getSedexId());
        assertEquals(List.of("m1-2"), copy.getInvalidMessages());
    }

    @Test
    void groupedAuditsAreDeletedByMessage() {
        inTx(em -> {
            Message m = message(em, "m3", "R3", new Date());
            em.persist(new GroupedMessageAudit(m, "m3-1"));
            // Sends the insert to the database before the bulk delete, which works on the table
            // rather than on pending entity state, so it finds exactly one row.
            em.flush();
            assertEquals(1, em.createNamedQuery("GroupedMessageAudit.deleteByMessageId").setParameter("message", m).executeUpdate());
            // Removing m3 in the same transaction leaves the seeded data as the other tests expect
            // it.
            em.remove(m);
            return null;
        });
    }

    @Test
    void mappingsAreFoundByMessageAndKeyTheProcessMap() {
        inTx(em -> {
            List<?> inProcess = em.createNamedQuery("processMapping.findMessageInProcess").setParameter("messageId", "m1")
                    .setParameter("sedexId", "T1").setParameter("processName", "send-process").getResultList();
            ProcessMapping mapping = (ProcessMapping) inProcess.get(0);
            // After clear, merge loads a fresh managed copy, so the identifier is compared after a
            // round trip through the database.
            em.clear();
            // the broker looks processes up by the identifier it registered them with
            assertEquals(new MessageIdentifier("m1", "T1", "send-process"), em.merge(mapping).getMessageIdentifier());
            // Each seeded message has one mapping.
            assertEquals(2, em.createNamedQuery("processMapping.findByMessageIds").setParameter("ids", Arrays.asList("m1", "m2"))
                    .getResultList().size());
            // Only m2, received at the epoch, lies before one second after it.
            assertEquals(1, em.createNamedQuery("processMapping.findByMessageUntilDate").setParameter("messageDate", new Date(1000))
                    .setParameter("sedexId", "T1").getResultList().size());
            return null;
        });
    }

    @Test
    void propertiesAreFoundByKeyMandantAndDomain() {
        inTx(em -> {
            // The composite key is matched by value: a new Mandant holding only T1 and the domain
            // persisted in seed.
            Property rules = em.find(Property.class, new PropertyPK("rules.location", new Mandant("T1"), standard));
            assertEquals("rules.location-value", rules.getValue());
            // 2 from T1 in smclient; the key query then finds repository.location under both
            // domains, and T1 owns 3 properties in all.
            assertEquals(2, em.createNamedQuery("properties.findByMandantAndDomain").setParameter("sedexId", "T1")
                    .setParameter("domain", standard).getResultList().size());
            assertEquals(2, em.createNamedQuery("properties.findForAllMandantsAndDomainsByKey").setParameter("keycol", "repository.location")
                    .getResultList().size());
            assertEquals(3, em.createNamedQuery("properties.findByMandant").setParameter("sedexId", "T1").getResultList().size());
            return null;
        });
    }

    @Test
    void mandantsAndDomains() {
        inTx(em -> {
            // Only T1 starts active; switching T2 on raises the active count to 2, and it is
            // switched off again below for the other tests.
            assertEquals(1, em.createNamedQuery("findAllActive").getResultList().size());
            assertEquals(2, em.createNamedQuery("findAll").getResultList().size());
            assertEquals(1, em.createNamedQuery("findById").setParameter("ids", List.of("T2")).getResultList().size());
            assertEquals(1, em.createNamedQuery("changeState").setParameter("state", true).setParameter("id", "T2").executeUpdate());
            assertEquals(2, em.createNamedQuery("findAllActive").getResultList().size());
            em.createNamedQuery("changeState").setParameter("state", false).setParameter("id", "T2").executeUpdate();

            assertEquals(standard, em.createNamedQuery("domain.findByName").setParameter("name", "smclient").getSingleResult());
            // Both domains carry T1 properties and neither carries one of T2, which gives 2 and 0.
            assertEquals(2, em.createNamedQuery("domain.findAllByMandant").setParameter("sedexId", "T1").getResultList().size());
            assertEquals(0, em.createNamedQuery("domain.findAllByMandant").setParameter("sedexId", "T2").getResultList().size());
            assertEquals(2, em.createNamedQuery("domain.findAll").getResultList().size());

            // lazy references are javassist proxies
            em.clear();
            // After clear nothing is cached, so getReference returns an unloaded proxy and
            // isActive has to load the row.
            Mandant proxy = em.getReference(Mandant.class, "T1");
            assertFalse(Hibernate.isInitialized(proxy));
            assertTrue(proxy.isActive());
            return null;
        });
    }

    @Test
    void usersOfAMandantAndSuperUsers() {
        inTx(em -> {
            // zoe belongs to T1 as well but also holds SuperUser, and the expected list is anna
            // alone.
            List<?> users = em.createNamedQuery("Users.selectAll").setParameter("sedexId", "T1").getResultList();
            assertEquals(1, users.size());
            assertEquals("anna", ((User) users.get(0)).getUsername());
            User anna = (User) em.createNamedQuery("Users.selectByName").setParameter("username", "anna").setParameter("sedexId", "T1")
                    .getSingleResult();
            assertEquals("Admin", anna.getRole().get(0).getName());
            // root has no mandant, so it is found only through the role membership combined with a
            // null mandant.
            assertEquals(1, em.createQuery("FROM User u WHERE (from Role r where r.name = 'SuperUser') member of u.role "
                    + "AND u.mandant is null AND u.username = :username").setParameter("username", "root").getResultList().size());
            return null;
        });
    }

    /**
     * The m1/T1/R1 lookup narrowed to one process name.
     */
    private List<?> processQuery(EntityManager em, String processName) {
        return em.createNamedQuery("message.findByMessageIdAndMandantAndReceipentAndProcessName").setParameter("messageId", "m1")
                .setParameter("sedexId", "T1").setParameter("recipientId", "R1").setParameter("procName", processName).getResultList();
    }

    /**
     * Commits only when the work returns normally; the entity manager is closed either way, so
     * returned entities are detached and lazy collections must be loaded inside work.
     */
    private <T> T inTx(Function<EntityManager, T> work) {
        EntityManager em = factory.createEntityManager();
        try {
            em.getTransaction().begin();
            T result = work.apply(em);
            em.getTransaction().commit();
            return result;
        } finally {
            em.close();
        }
    }

    private static Domain domain(EntityManager em, String name) {
        Domain domain = new Domain();
        domain.setName(name);
        em.persist(domain);
        return domain;
    }

    private static void property(EntityManager em, String key, Mandant mandant, Domain domain) {
        // The value is derived from the key, so rules.location reads rules.location-value.
        Property property = new Property(key, key + "-value");
        property.setMandant(mandant);
        property.setDomain(domain);
        em.persist(property);
    }

    private static void user(EntityManager em, String name, Mandant mandant, Role... roles) {
        User user = new User();
        user.setUsername(name);
        user.setMandant(mandant);
        user.setRole(Arrays.asList(roles));
        em.persist(user);
    }

    private static Message message(EntityManager em, String messageId, String recipientId, Date received) {
        // The file is the message id plus .zip under /box/outbox, and each message gets its own
        // new Mandant object rather than the stored one.
        Message message = new Message(new File("/box/outbox", messageId + ".zip"));
        message.setMessageId(messageId);
        message.setRecipientId(recipientId);
        message.setMandant(new Mandant("T1"));
        message.setReceivedDate(received);
        message.setMessageState(Message.MessageState.AWAIT_VALIDATION);
        em.persist(message);
        return message;
    }

    private static Audit audit(EntityManager em, Message message) {
        Audit audit = new Audit(message);
        audit.updateAudit(message);
        em.persist(audit);
        return audit;
    }
}
