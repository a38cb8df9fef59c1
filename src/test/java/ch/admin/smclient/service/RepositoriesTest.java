/*
 * Checks the repositories and services that read the mandant settings, run as Seam components over
 * a seeded H2 memory database of its own and the files of T1-1 in the data folder. The tests read
 * seeded users and roles, folders and their defaults, settings and schemas, and property rows.
 * Some tests write inside explicit transactions of the entityManager component and commit them. A
 * settings file that is missing at first is read on a later lookup, and after that test the
 * mandant it created is removed in a finally block.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.SeamCalls.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.jboss.seam.core.Events;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.util.InvalidMandantStateException;

/**
 * The repositories as Seam components over the seeded database (import.sql) and the shipped settings
 * of the mandant T1-1 in the data folder.
 */
class RepositoriesTest {

    private static final String T1 = "T1-1";

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The database name differs from the one in MessagesTest, so the two classes do not share
        // rows within one JVM.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:repositories;DB_CLOSE_DELAY=-1");
        // only the components of the service layer
        Path componentsXml = Files.writeString(dir.resolve("components.xml"),
                "<components><scan packages=\"ch.admin.smclient.service\"/></components>");
        new Initialization(componentsXml.toFile()).init();
    }

    @AfterAll
    static void stop() {
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
    }

    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        return (T) Component.getInstance(name);
    }

    @Test
    void seededUsersLogInWithTheirPasswordsAndRoles() throws Exception {
        call(() -> {
            EntityManager em = component("entityManager");
            // getSingleResult throws unless exactly one row matches, so this also shows that the
            // seed holds one user named admin.
            User admin = (User) em.createQuery("from User u where u.username = 'admin'").getSingleResult();
            assertTrue(admin.equalsPassword("admin"));
            assertEquals(T1, admin.getMandantSedexId());
            assertEquals("Admin", admin.getRole().get(0).getName());
            // The mandant is null filter narrows the query to the superuser without a mandant,
            // which the single-result call needs.
            User superUser = (User) em.createQuery("from User u where u.username = 'superuser' and u.mandant is null")
                    .getSingleResult();
            assertTrue(superUser.equalsPassword("superuser"));
            assertEquals("SuperUser", superUser.getRole().get(0).getName());
            // the roles the LDAP login grants are stored roles
            LDAPProperties ldap = ((FileRepository) component("fileRepository")).getLDAPProperties(T1);
            List<String> roles = ((List<Role>) em.createQuery("from Role").getResultList()).stream().map(Role::getName)
                    .collect(Collectors.toList());
            // Each role name the LDAP settings map logins to must exist as a Role row.
            assertTrue(roles.containsAll(Arrays.asList(ldap.getAdminRoleMapper(), ldap.getActiveUserRoleMapper(),
                    ldap.getPassiveUserRoleMapper(), ldap.getSuperUserRoleMapper())));
            return null;
        });
    }

    @Test
    void mandantFoldersComeFromTheShippedFilesAndAreCreated() throws Exception {
        call(() -> {
            DirectoryRepository dirs = component("directoryRepository");
            File outbox = dirs.getSmclientOutbox(T1);
            // Paths stay relative to the working folder, so the test must run from the project
            // root.
            assertEquals(new File("data/T1-1/interface/outbox"), outbox);
            // The folder exists after the lookup even in a fresh checkout.
            assertTrue(outbox.isDirectory());
            assertEquals(new File("data/T1-1/adapter/inbox"), dirs.getAdapterInbox(T1));
            assertEquals(new File("data/T1-1/repository/xsd_xslt"), dirs.getFileRepositoryLocation(T1, "xsd_xslt"));
            // the testbed answers from the adapter folders of the mandant
            assertEquals(dirs.getDirectoryLocation(T1, "adapter.outbox.location"),
                    dirs.getDirectoryLocation("testbed", "adapter.outbox.location"));
            assertEquals("error text of the testbed", dirs.getLocations("testbed").getProperty("testbed.errortext"));
            return null;
        });
    }

    @Test
    void missingLocationIsAnErrorAndMissingNumbersTakeTheirDefaults() throws Exception {
        call(() -> {
            DirectoryRepository dirs = component("directoryRepository");
            // A key with no entry throws instead of returning null.
            assertThrows(IllegalStateException.class, () -> dirs.getDirectoryLocation(T1, "nowhere.location"));
            assertEquals(1, dirs.getMaxNumMsg(T1, false, DomainRepository.instance().getDefaultDomain()));
            // The timeout is a Calendar in the future. Integer division truncates, so a 60-minute
            // setting read a few milliseconds later gives 3,599,990 / 60,000 = 59, hence the range
            // 59 to 60.
            long minutes = (dirs.getPdfGenerationTimeout(T1).getTimeInMillis() - Calendar.getInstance().getTimeInMillis())
                    / 60000;
            assertTrue(minutes >= 59 && minutes <= 60, "pdf.generation.timeout of the shipped file: " + minutes);
            return null;
        });
    }

    @Test
    void settingsFileThatCouldNotBeReadIsReadOnTheNextLookup(@TempDir Path dir) throws Exception {
        // The file does not exist yet when the mandant is stored; it is copied in between the two
        // lookups.
        Path handler = dir.resolve("message-handler.properties");
        call(() -> {
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            // merge returns the managed Mandant, and the properties are tied to it.
            Mandant mandant = em.merge(new Mandant("T8-8"));
            for (Property property : Arrays.asList(new Property("message-handler.location", handler.toString()),
                    new Property("repository.location", "data/T1-1/config/repository.properties"))) {
                property.setMandant(mandant);
                ((PropertyRepository) component("propertyRepository")).persist(property);
            }
            em.getTransaction().commit();
            return null;
        });
        try {
            call(() -> {
                // With the file missing, the lookup yields no outbox.location.
                assertNull(((DirectoryRepository) component("directoryRepository")).getLocations("T8-8").getProperty("outbox.location"));
                return null;
            });
            Files.copy(Path.of("data/T1-1/config/message-handler.properties"), handler);
            call(() -> {
                // The same mandant, looked up in a new call, now reads the copied file, so a
                // failed read was not kept.
                assertEquals("outbox", ((DirectoryRepository) component("directoryRepository")).getLocations("T8-8").getProperty("outbox.location"));
                return null;
            });
        } finally {
            call(() -> {
                EntityManager em = component("entityManager");
                em.getTransaction().begin();
                // The properties are deleted before their mandant because they refer to it; the
                // bulk delete bypasses the persistence context.
                em.createQuery("delete from Property p where p.mandant.sedexId = :sedexId").setParameter("sedexId", "T8-8").executeUpdate();
                em.remove(em.find(Mandant.class, "T8-8"));
                em.getTransaction().commit();
                return null;
            });
        }
    }

    @Test
    void settingsOfTheMandantAndGlobalSettings() throws Exception {
        call(() -> {
            FileRepository files = component("fileRepository");
            assertEquals(10, files.getFileChangeInterval(T1));
            assertTrue(files.isJbpmCleanupEnabled(T1));
            assertTrue(files.isFormserviceEnabled(T1), "formservice.location is read over config.location");
            assertFalse(files.getShouldWaitForEnvelope(T1));
            // no validate.recipients.message.types: every type is validated
            assertTrue(files.isShouldValidateRecipents(T1, "1000"));
            // These getters take no mandant, so they come from the global settings.
            assertEquals(3, files.getMaxRetries());
            assertEquals(120, files.getLastUpdateOffsetForBigMessages());
            assertEquals("5000", files.getGlobalConfiguration().getProperty("jms.delay.delivery.millis"));
            return null;
        });
    }

    @Test
    void messageTypesOfTheRepositoryAndTheirSchema() throws Exception {
        call(() -> {
            FileRepository files = component("fileRepository");
            // The repository of T1-1 defines three message types; the type 1000 with subtype
            // 000001 has two participants.
            assertEquals(3, files.getValidMessageDefinitions(T1).size());
            List<Participant> participants = files.getParticipants(T1, "1000", "000001");
            assertEquals(2, participants.size());
            assertTrue(files.getSchemaFile(T1, "1000", "000001").endsWith("xsd_xslt/smclient-test/smclient-test-1.xsd"));
            assertEquals("smclient", files.getDomain(T1, "1000", "000001").getName());
            // an update of the repository drops the cached lists, which are then read again
            Events.instance().raiseEvent("ablage-updated", T1);
            assertEquals(3, files.getValidMessageDefinitions(T1).size());
            // assertNotSame shows that the list was rebuilt after the event, not returned from a
            // cache.
            assertNotSame(participants, files.getParticipants(T1, "1000", "000001"));
            return null;
        });
    }

    @Test
    void propertiesOfAllMandantsAndTheirUpdate() throws Exception {
        call(() -> {
            PropertyRepository properties = component("propertyRepository");
            List<Property> global = properties.findForAllMandantsAndDomainsByKey("global-config.location");
            // One global-config.location row, while repository.location has two rows over all
            // mandants.
            assertEquals(1, global.size());
            assertEquals(2, properties.findForAllMandantsAndDomainsByKey("repository.location").size());
            EntityManager em = component("entityManager");
            em.getTransaction().begin();
            properties.update(T1, new Property("keep.deleted.time", "7"));
            em.getTransaction().commit();
            // clear detaches all managed entities, so findByName reads the committed value from
            // the database instead of the cached entity.
            em.clear();
            assertEquals("7", properties.findByName(T1, "keep.deleted.time").getValue());
            return null;
        });
    }

    @Test
    void onlyActiveMandantsAreWorkedForAndOneWithoutSettingsCannotBeActivated() throws Exception {
        call(() -> {
            MandantRepository mandants = component("mandantRepository");
            // findAll returns only the active mandant T1-1, while findAllAdmin also lists a second
            // mandant.
            assertEquals(Arrays.asList(T1), mandants.findAll().stream().map(Mandant::getSedexId).collect(Collectors.toList()));
            assertEquals(2, mandants.findAllAdmin().size());
            MandantService service = component("mandantService");
            Mandant bare = new Mandant("T9-9");
            service.persist(bare);
            // T9-9 has no settings stored, so activating it throws InvalidMandantStateException.
            assertThrows(InvalidMandantStateException.class, () -> service.toggleActiveStateMandanten(Arrays.asList("T9-9")));
            return null;
        });
    }

    @Test
    void versionsOfProductAndRepository() throws Exception {
        call(() -> {
            // The product version compares as text through toString.
            assertEquals("1.0", component("productVersion").toString());
            assertEquals("test_1.0", ((RepositoryVersionInfo) component("repositoryVersionInfo")).getVersionName(T1));
            assertFalse(((FileRepositoryUpdator) component("fileRepositoryUpdator")).isUpdateAvailable(T1));
            return null;
        });
    }
}
