/*
 * Drives login, user and mandant administration, password change, label generation, property
 * update, help serving, cleanup and status checks through the real Seam components. It runs over
 * an in-memory H2 database and an in-memory LDAP directory, both set up once in start and torn
 * down in stop. Each test works through request, which opens a Seam request over a given session
 * context inside a transaction, so session-scoped state carries from one request of a session to
 * the next. The shared parameters map feeds exactly one request and is cleared after it. All tests
 * share the database, so a test that changes seeded data puts it back.
 */
package ch.admin.smclient.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.core.Init;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.init.Initialization;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.security.Identity;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.web.ServletContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import ch.admin.smclient.SchedulerStarter;
import ch.admin.smclient.ScreenLabelGenerator;
import ch.admin.smclient.SmClientResourceBundleLoader;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.web.RepositoryResource;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.webbeans.admin.AdminBean;
import ch.admin.smclient.webbeans.admin.CleanupBean;
import ch.admin.smclient.webbeans.admin.PasswordChangerBean;
import ch.admin.smclient.webbeans.admin.PropertyUpdateBean;
import ch.admin.smclient.webbeans.admin.StatusChecker;

/**
 * Login (database, super user, LDAP), the administration of users and mandants, the password change, the screen
 * labels of the repository and the help documents, through the program's components over the seeded database
 * (import.sql) and the shipped data folder; each request runs in the session of its user as in the web program.
 */
class LoginAndAdministrationTest {

    /**
     * Started in start and shut down in stop; the LDAP test writes its listen port into a
     * mandant's settings.
     */
    private static InMemoryDirectoryServer ldap;
    /**
     * The JUnit temporary folder of start, kept in a field so the LDAP test can write its settings
     * file there.
     */
    private static Path dir;
    /** the request parameters of the next request */
    private static final Map<String, String[]> parameters = new HashMap<String, String[]>();
    /** the messages of the last login */
    private static List<String> loginMessages;

    @BeforeAll
    static void start(@TempDir Path tempDir) throws Exception {
        // Stored statically because the JUnit parameter is only visible inside this method.
        dir = tempDir;
        // Set before Seam starts, so the database URL is in place when the components come up;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // data written in one request is still there in the next.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:login;DB_CLOSE_DELAY=-1");
        // The scan list leaves out ch.admin.smclient itself; the identity binds login to the
        // authenticator component, the two bundle names feed SeamResourceBundle, and German is the
        // default locale, which the German texts asserted later rely on.
        Path componentsXml = Files.writeString(dir.resolve("components.xml"), "<components>"
                + "<scan packages=\"ch.admin.smclient.session ch.admin.smclient.service ch.admin.smclient.webbeans.admin "
                + "ch.admin.smclient.web ch.admin.smclient.bpm\"/><identity authenticate-method=\"#{authenticator.authenticate}\"/>"
                + "<bundle-names><value>messages</value><value>dynamic-bundle</value></bundle-names>"
                + "<locale-config default-locale=\"de\" supported-locales=\"de fr it en\"/></components>");
        // Reads that file and deploys the scanned components; every Seam call below needs this
        // first.
        new Initialization(componentsXml.toFile()).init();
        // the components of the top package, without the background jobs that the scan of it would bring
        Lifecycle.beginCall();
        try {
            Init.instance().addComponent(new Component(ScreenLabelGenerator.class));
            Init.instance().addComponent(new Component(SmClientResourceBundleLoader.class));
            Init.instance().addComponent(new Component(SchedulerStarter.class));
            // Created at once with create set instead of on first use.
            Component.getInstance("schedulerStarter", true);
            // the labels that the program generates at its start
            ((ScreenLabelGenerator) Component.getInstance("screenLabelGenerator", true)).checkPresentsOfLabelFiles();
        } finally {
            // In finally, so the call contexts begun above are closed even when a component
            // throws.
            Lifecycle.endCall();
        }

        // The directory's root suffix; every entry added below lies under it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=ch");
        // An extra bind identity and password, matching the bindDN and bindCredential that the
        // LDAP test writes into the mandant's settings.
        config.addAdditionalBindCredentials("cn=manager,dc=example,dc=ch", "managerpw");
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=ch", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=ch", "objectClass: organizationalUnit", "ou: people");
        // The one person entry: its userPassword is the password the LDAP test logs in with, and
        // preferredLanguage is the attribute that test names as languageAttributeID, hence the
        // expected language fr.
        ldap.add("dn: uid=anna,ou=people,dc=example,dc=ch", "objectClass: inetOrgPerson", "uid: anna", "cn: Anna",
                "sn: Muster", "userPassword: annapw", "preferredLanguage: fr");
        ldap.add("dn: ou=roles,dc=example,dc=ch", "objectClass: organizationalUnit", "ou: roles");
        // Each of the three groups lists the person as member; only two are mapped in the LDAP
        // test, so the roles asserted there (ActiveUser and Admin, nothing for others) show that
        // an unmapped group adds no role.
        for (String group : new String[] { "smclient-admins", "smclient-users", "others" }) {
            ldap.add("dn: cn=" + group + ",ou=roles,dc=example,dc=ch", "objectClass: groupOfNames", "cn: " + group,
                    "member: uid=anna,ou=people,dc=example,dc=ch");
        }
        // Starts only after all entries exist; the LDAP test reads the port back through
        // getListenPort.
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        // shutDown(true) also closes any open client connections.
        ldap.shutDown(true);
        // Tears down the Seam application deployed in start.
        Initialization.destroy();
        // Cleared so another test class can point the database URL at its own in-memory database.
        System.clearProperty("hibernate.connection.url");
    }

    /** One request of the session, in a transaction, as the web program runs it. */
    private static <T> T request(BasicContext session, Callable<T> work) throws Exception {
        // Installs a dynamic proxy as the servlet request: getParameterValues answers from
        // parameters, getSession returns a second proxy whose methods all return null, and every
        // other method returns null.
        ServletContexts.instance().setRequest((HttpServletRequest) Proxy.newProxyInstance(
                LoginAndAdministrationTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getParameterValues")) {
                        return parameters.get(args[0]);
                    }
                    return method.getName().equals("getSession") ? Proxy.newProxyInstance(
                            LoginAndAdministrationTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                            (p, m, a) -> null) : null;
                }));
        // Opens the request over the given session context, so components an earlier request of
        // that session stored are found again.
        Lifecycle.beginRequest(session);
        try {
            // Each request runs in one transaction that is committed at the end of the work.
            Transaction.instance().begin();
            T result = work.call();
            // A transaction the work marked rollback-only is rolled back here instead of being
            // committed, so its writes are undone.
            if (Transaction.instance().isMarkedRollback()) {
                Transaction.instance().rollback();
            } else {
                Transaction.instance().commit();
            }
            return result;
        } finally {
            // In finally, so even after a failing assertion the next request starts without
            // leftover contexts, request or parameters.
            Lifecycle.endRequest();
            ServletContexts.instance().setRequest(null);
            // Parameters apply to exactly one request: a test fills the map just before the
            // request that reads it.
            parameters.clear();
        }
    }

    /**
     * Looks a component up by name without create set and casts it to whatever type the caller
     * assigns it to; a wrong type fails only at that assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        return (T) Component.getInstance(name);
    }

    /** The login form: the mandant choice (null without the drop-down), user name and password. */
    private static String login(BasicContext session, String sedexId, String username, String password) throws Exception {
        // One request: sets the mandant choice on the identity, fills the credentials and calls
        // login, whose outcome is returned; the tests expect loggedIn on success and null on
        // refusal.
        return request(session, () -> {
            // the login page made the locale of the session
            LocaleSelector.instance();
            ((SmClientIdentity) Identity.instance()).setSedexId(sedexId);
            Credentials.instance().setUsername(username);
            Credentials.instance().setPassword(password);
            String outcome = Identity.instance().login();
            // Keeps the summaries of all global messages raised in that request, overwriting those
            // of the previous login.
            loginMessages = FacesMessages.instance().getCurrentGlobalMessages().stream().map(m -> m.getSummary())
                    .collect(Collectors.toList());
            return outcome;
        });
    }

    /**
     * Logs in on a fresh session context, fails the test unless the outcome is loggedIn, and
     * returns that session for further requests as the same user.
     */
    private static BasicContext loggedIn(String sedexId, String username, String password) throws Exception {
        BasicContext session = new BasicContext(ScopeType.SESSION);
        assertEquals("loggedIn", login(session, sedexId, username, password));
        return session;
    }

    @Test
    void seededUsersLogInWithTheirRolesAndAWrongOrEmptyPasswordIsRefused() throws Exception {
        // One session serves the failed attempts and the successful one, so a refused login leaves
        // the session able to log in afterwards.
        BasicContext session = new BasicContext(ScopeType.SESSION);
        // The expected refusal text is read from the bundle inside a request, so it resolves in
        // the same locale as the login message.
        String refused = request(session, () -> SeamResourceBundle.getBundle().getString("org.jboss.seam.loginFailed"));
        // For each bad password, including the empty one, login returns null and raises exactly
        // one global message, the refusal text.
        for (String password : new String[] { "wrong", "" }) {
            assertNull(login(session, null, "admin", password));
            assertEquals(Arrays.asList(refused), loginMessages);
        }
        assertEquals("loggedIn", login(session, null, "admin", "admin"));
        request(session, () -> {
            assertTrue(Identity.instance().isLoggedIn());
            assertTrue(Identity.instance().hasRole("Admin"));
            // The session's user carries the seeded mandant T1-1 although no mandant was chosen at
            // login.
            assertEquals("T1-1", ((User) Contexts.getSessionContext().get("user")).getMandantSedexId());
            return null;
        });

        // The super user logs in with the special mandant constant of Authenticator instead of
        // null.
        BasicContext superUser = loggedIn(Authenticator.SUPER_USER_MANDANT, "superuser", "superuser");
        request(superUser, () -> {
            assertTrue(Identity.instance().hasRole("SuperUser"));
            // It gets the SuperUser role and a session user without any mandant.
            assertNull(((User) Contexts.getSessionContext().get("user")).getMandant());
            return null;
        });
    }

    @Test
    void ldapUserBindsAndGetsTheMappedRoles() throws Exception {
        // a mandant whose copy of the shipped config.properties turns LDAP on
        String settings = Files.readString(Path.of("data/T1-1/config/config.properties")).replace("LDAP.enabled=false",
                "LDAP.enabled=true\nldap.provider.url=ldap://localhost:" + ldap.getListenPort()
                        + "\nauthentication.type=simple\nbaseFilter=uid\nbaseCtxDN=ou=people,dc=example,dc=ch"
                        + "\nlanguageAttributeID=preferredLanguage\nbindDN=cn=manager,dc=example,dc=ch"
                        + "\nbindCredential=managerpw\nrolesCtxDN=ou=roles,dc=example,dc=ch"
                        + "\nroleFilter=(member=uid='username',ou=people,dc=example,dc=ch)\nroleAttributeID=cn"
                        + "\nAdminRoleMapper=smclient-admins\nActiveUserRoleMapper=smclient-users");
        // Written to the temporary folder, so the shipped config.properties stays untouched.
        Path config = Files.writeString(dir.resolve("config.properties"), settings);
        // A new mandant whose config.location property points at that file, stored in its own
        // request before anyone logs in.
        request(new BasicContext(ScopeType.SESSION), () -> {
            ((MandantService) component("mandantService")).persist(new Mandant("T1-LDAP"));
            ((PropertyRepository) component("propertyRepository")).persist("T1-LDAP",
                    new Property("config.location", config.toString()));
            return null;
        });

        // A wrong password with the same mandant is refused.
        assertNull(login(new BasicContext(ScopeType.SESSION), "T1-LDAP", "anna", "wrong"));
        BasicContext session = loggedIn("T1-LDAP", "anna", "annapw");
        request(session, () -> {
            // Roles are sorted so the comparison does not depend on the order getRoles returns
            // them in.
            assertEquals(Arrays.asList("ActiveUser", "Admin"),
                    Identity.instance().getRoles().stream().sorted().collect(Collectors.toList()));
            User user = (User) Contexts.getSessionContext().get("user");
            // The language comes from the preferredLanguage attribute of the directory entry.
            assertEquals("fr", user.getDefaultLanguage());
            assertEquals("T1-LDAP", user.getMandantSedexId());
            return null;
        });
    }

    @Test
    void adminCreatesEditsAndDeletesAUser() throws Exception {
        // All following administration requests run in this one session of the seeded
        // administrator of T1-1.
        BasicContext session = loggedIn(null, "admin", "admin");
        request(session, () -> {
            AdminBean admin = component("adminBean");
            // Starts an empty user in the bean, which the following setters fill.
            admin.setNewUser();
            admin.getSelectedUser().setUsername("hans");
            // The role is picked by its display label in mapRoleName; the next request shows that
            // its stored name is ActiveUser.
            admin.getSelectedUser().setRole(new ArrayList<Role>(Arrays.asList(admin.mapRoleName().get("Active user"))));
            admin.setPassword1("hanspw");
            admin.setPassword2("hanspw");
            // Stored when this request commits.
            admin.saveUser();
            // a second user of the same name is refused at the name field
            admin.setNewUser();
            admin.getSelectedUser().setUsername("hans");
            admin.saveUser();
            // The duplicate yields exactly one message keyed to the user name field, and no second
            // user of that name shows up in the list at the end.
            assertEquals(1, FacesMessages.instance().getKeyedMessages().get("adminRole_username").size());
            return null;
        });
        // Edits the stored user: only its language changes, and the password field is left empty.
        User hans = request(session, () -> {
            AdminBean admin = component("adminBean");
            User user = admin.getUsers().stream().filter(u -> u.getUsername().equals("hans")).findFirst().get();
            assertEquals("ActiveUser", user.getRole().get(0).getName());
            admin.setSelectedUser(user);
            user.setDefaultLanguage("it");
            // An empty first password field keeps the old password, which the login with hanspw
            // after this request proves.
            admin.setPassword1("");
            admin.saveUser();
            return user;
        });
        // A separate session logs in as the edited user; the admin session stays open for the
        // deletion.
        loggedIn(null, "hans", "hanspw");

        // The checkbox values of the list, holding the edited user's id, read by the next request
        // only.
        parameters.put("boxes", new String[] { hans.getId().toString() });
        request(session, () -> {
            AdminBean admin = component("adminBean");
            // The language edit was stored.
            assertEquals("it", admin.getUsers().stream().filter(u -> u.getUsername().equals("hans")).findFirst().get()
                    .getDefaultLanguage());
            // Deletes the users whose ids came in the boxes parameter.
            admin.deleteSelectedUser();
            return null;
        });
        request(session, () -> {
            // Only the two seeded users remain, in this order.
            assertEquals(Arrays.asList("admin", "tester"), ((AdminBean) component("adminBean")).getUsers().stream()
                    .map(User::getUsername).collect(Collectors.toList()));
            return null;
        });
    }

    @Test
    void superUserCreatesAMandantWithItsAdministrator() throws Exception {
        BasicContext session = loggedIn(Authenticator.SUPER_USER_MANDANT, "superuser", "superuser");
        request(session, () -> {
            AdminBean admin = component("adminBean");
            // Prepares a new mandant together with a new administrator user, both filled below and
            // stored by persist.
            admin.createNewMandant();
            admin.getSelectedMandant().setSedexId("T3-1");
            admin.getSelectedMandant().setName("Third");
            admin.getSelectedUser().setUsername("admin3");
            admin.setPassword1("admin3pw");
            admin.setPassword2("admin3pw");
            admin.persist();
            return null;
        });
        request(session, () -> {
            // The new mandant is listed but not yet active.
            assertTrue(((AdminBean) component("adminBean")).getMandanten().stream()
                    .anyMatch(m -> m.getSedexId().equals("T3-1") && !m.isActive()));
            // Its first user is the administrator just created, with the given password and the
            // Admin role.
            User admin3 = ((ch.admin.smclient.service.postfach.AdminService) component("adminService"))
                    .selectAllUsers("T3-1").get(0);
            assertTrue(admin3.equalsPassword("admin3pw"));
            assertEquals("Admin", admin3.getRole().get(0).getName());
            return null;
        });
    }

    @Test
    void mandantIsNotCreatedWhenItsAdministratorsPasswordsDiffer() throws Exception {
        BasicContext session = loggedIn(Authenticator.SUPER_USER_MANDANT, "superuser", "superuser");
        request(session, () -> {
            AdminBean admin = component("adminBean");
            admin.createNewMandant();
            admin.getSelectedMandant().setSedexId("T4-1");
            admin.getSelectedMandant().setName("Fourth");
            admin.getSelectedUser().setUsername("admin4");
            admin.setPassword1("admin4pw");
            // The two passwords differ in their last character.
            admin.setPassword2("admin4px");
            admin.persist();
            // persist refuses with one message keyed to the first password field.
            assertEquals(1, FacesMessages.instance().getKeyedMessages().get("if_password1").size());
            return null;
        });
        request(session, () -> {
            // No mandant T4-1 was stored.
            assertTrue(((AdminBean) component("adminBean")).getMandanten().stream()
                    .noneMatch(m -> m.getSedexId().equals("T4-1")));
            return null;
        });
    }

    @Test
    void changedPasswordTakesAndAWrongOldOneIsRefused() throws Exception {
        BasicContext session = loggedIn(null, "admin", "admin");
        request(session, () -> {
            PasswordChangerBean changer = component("passwordChangerBean");
            // First try with a wrong old password, which yields one message keyed to the old
            // password field.
            changer.setOldPassword("wrong");
            changer.setNewPassword("secret");
            changer.setConfirmPassword("secret");
            changer.save();
            assertEquals(1, FacesMessages.instance().getKeyedMessages().get("old_password").size());
            // Same request and same new and confirm values, now with the right old password.
            changer.setOldPassword("admin");
            changer.save();
            return null;
        });
        // After the change the old password is refused and the new one accepted, each in a fresh
        // session.
        assertNull(login(new BasicContext(ScopeType.SESSION), null, "admin", "admin"));
        loggedIn(null, "admin", "secret");
        // Puts the password back, because the database is shared and other tests log in as admin
        // with admin.
        request(session, () -> {
            PasswordChangerBean changer = component("passwordChangerBean");
            changer.setOldPassword("secret");
            changer.setNewPassword("admin");
            changer.setConfirmPassword("admin");
            changer.save();
            return null;
        });
    }

    @Test
    void labelsOfTheRepositoryAreGeneratedAndShownInTheUsersLanguage() throws Exception {
        // the shipped repository, without the files that earlier starts generated
        File types = new File("data/T1-1/repository/xsd_xslt");
        // Deletes, in all subfolders, every properties file whose name contains -language, so the
        // generator below has to create them again.
        FileUtils.listFiles(types, new WildcardFileFilter("*-language*.properties"), TrueFileFilter.INSTANCE).forEach(File::delete);
        BasicContext session = loggedIn(null, "admin", "admin");
        request(session, () -> {
            ((ScreenLabelGenerator) component("screenLabelGenerator")).checkPresentsOfLabelFiles();
            // the form's key of a field of the example type (namespace .../smclient-test/1) and a plain key
            assertEquals("Betreff", SeamResourceBundle.getBundle().getString("smclient-test-1|subject"));
            // A plain key of the bundle resolves in German, the default locale.
            assertEquals("Neu", SeamResourceBundle.getBundle().getString("smclient-test.action.1"));
            // a user whose language is French
            LocaleSelector.instance().selectLanguage("fr");
            // After the language switch the same bundle answers in French.
            assertEquals("Expéditeur", SeamResourceBundle.getBundle().getString("smclient-test-1|senderId"));
            return null;
        });
        // Exactly four properties files exist under the repository folder after regeneration,
        // counted through all subfolders.
        assertEquals(4, FileUtils.listFiles(types, new String[] { "properties" }, true).size());
    }

    @Test
    void propertiesAreStoredOnlyWhenBothAreNumbers() throws Exception {
        BasicContext session = loggedIn(null, "admin", "admin");
        // Collects the first global message of each request, in order.
        List<String> shown = new ArrayList<String>();
        // A number, then text: the first update is stored and the second refused.
        for (String value : new String[] { "45", "abc" }) {
            request(session, () -> {
                PropertyUpdateBean bean = component("propertyUpdateBean");
                // the form's input, set on the property as the page sets it
                bean.getSessionTimeOut().setValue(value);
                bean.updateProperties();
                shown.add(FacesMessages.instance().getCurrentGlobalMessages().get(0).getSummary());
                return null;
            });
        }
        assertEquals(Arrays.asList("Die Werte wurden gespeichert.",
                "Die Werte wurden nicht gespeichert: Sitzungsdauer und Aufbewahrung müssen ganze Zahlen sein."), shown);
        // The stored timeout is still 45, so the refused update wrote nothing.
        assertEquals("45", request(session, () -> ((PropertyRepository) component("propertyRepository"))
                .findByName("T1-1", "timeout.time").getValue()));
    }

    @Test
    void helpDocumentInTheAskedLanguageIsServedAndAMissingOneGoesToNotFound() throws Exception {
        // The same call for a help file that exists and for one that does not.
        for (String file : new String[] { "help.html", "nothing.html" }) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            List<String> redirects = new ArrayList<String>();
            // getParameter answers fr for locale and T1-1 for any other name; the URI ends with
            // the file asked for.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getParameter":
                                return args[0].equals("locale") ? "fr" : "T1-1";
                            case "getRequestURI":
                                return "/smclient/seam/resource/repository/" + file;
                            case "getContextPath":
                                return "/smclient";
                            default:
                                return null;
                        }
                    });
            // The response records every redirect target and hands out an output stream that
            // copies each byte into body.
            HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                        if (method.getName().equals("sendRedirect")) {
                            redirects.add((String) args[0]);
                        }
                        return !method.getName().equals("getOutputStream") ? null : new ServletOutputStream() {
                            public void write(int b) {
                                body.write(b);
                            }

                            // Always ready, so a writer that checks before writing never waits.
                            public boolean isReady() {
                                return true;
                            }

                            public void setWriteListener(WriteListener listener) {
                            }
                        };
                    });
            // The resource is called directly with both proxies, inside a request of a fresh
            // session.
            request(new BasicContext(ScopeType.SESSION), () -> {
                ((RepositoryResource) component("repositoryResource")).getResource(request, response);
                return null;
            });
            if (file.equals("help.html")) {
                // The French help page is written and no redirect happens.
                assertTrue(body.toString(StandardCharsets.UTF_8).contains("<html lang=\"fr\">"));
                assertTrue(redirects.isEmpty());
            } else {
                // A missing file leads to exactly one redirect, to the not-found page under the
                // context path.
                assertEquals(Arrays.asList("/smclient/not-found.seam"), redirects);
            }
        }
    }

    @Test
    void cleanupRemovesTheMessagesUpToTheDateAndReportsTheirNumber() throws Exception {
        BasicContext session = loggedIn(null, "admin", "admin");
        request(session, () -> {
            EntityManager entityManager = component("entityManager");
            // Two messages of T1-1, one dated long before the cutoff set below and one dated now.
            for (String id : new String[] { "cleanup-old", "cleanup-new" }) {
                Message message = new Message();
                message.setMessageId(id);
                message.setMandant(entityManager.find(Mandant.class, "T1-1"));
                message.setReceivedDate(id.endsWith("old") ? new GregorianCalendar(2001, 0, 1).getTime() : new Date());
                entityManager.persist(message);
            }
            return null;
        });
        String reported = request(session, () -> {
            CleanupBean cleanup = component("cleanupBean");
            // The cutoff lies between the two dates, so only the older message qualifies.
            cleanup.setDate(new GregorianCalendar(2010, 0, 1).getTime());
            cleanup.cleanup();
            // The first global message of the request is the cleanup report.
            return FacesMessages.instance().getCurrentGlobalMessages().get(0).getSummary();
        });
        // The report counts the one deleted message.
        assertEquals("Bereinigung beendet: 1 Nachrichten gelöscht.", reported);
        request(session, () -> {
            // The query is limited to the cleanup- ids, so other messages in the shared database
            // do not change the result.
            assertEquals(Arrays.asList("cleanup-new"), ((EntityManager) component("entityManager"))
                    .createQuery("select m.messageId from Message m where m.messageId like 'cleanup-%'").getResultList());
            return null;
        });
    }

    @Test
    void statusCheckListsAMissingConfigurationFile() throws Exception {
        // A mandant whose config.location names a file that does not exist, stored before anyone
        // logs in.
        request(new BasicContext(ScopeType.SESSION), () -> {
            ((MandantService) component("mandantService")).persist(new Mandant("T1-MISSING"));
            ((PropertyRepository) component("propertyRepository")).persist("T1-MISSING",
                    new Property("config.location", "data/T1-MISSING/config.properties"));
            return null;
        });
        BasicContext session = loggedIn(null, "admin", "admin");
        request(session, () -> {
            StatusChecker checker = component("statusChecker");
            // The check returns a list of problem texts; for that mandant it includes the
            // file-not-found line.
            assertTrue(checker.checkDataBase("T1-MISSING").contains("File: data/T1-MISSING/config.properties not found"));
            // The error flag is up after that check.
            assertTrue(checker.isDBErrors());
            // The seeded mandant yields no problems.
            assertTrue(checker.checkDataBase("T1-1").isEmpty());
            return null;
        });
    }
}
