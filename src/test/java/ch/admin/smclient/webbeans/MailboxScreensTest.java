/*
 * Starts a Seam application once for the whole class, against an in-memory H2 database, and logs
 * in as admin; each test then drives the screen beans through request(), which installs a fake JSF
 * and servlet request around the given work and runs it inside one shared session context.
 * received() zips the example message with an attachment into the inbox of T1-1 and persists a
 * Message for it, so tests start from real files and rows. Responses go to the shared body and
 * headers, parameters last for one request only, and the static phase decides what the fake
 * FacesContext reports as the current phase.
 */
package ch.admin.smclient.webbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;
import javax.faces.model.DataModel;
import javax.persistence.EntityManager;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import javassist.util.proxy.ProxyFactory;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.init.Initialization;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.web.ServletContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.session.Authenticator;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.TreeElement;
import ch.admin.smclient.web.testplatform.PackageBean;
import ch.admin.smclient.webbeans.admin.AuditBean;
import ch.admin.smclient.webbeans.mailbox.InboxToolbarBean;
import ch.admin.smclient.webbeans.mailbox.MailboxListMessagesBean;
import ch.admin.smclient.webbeans.mailbox.ViewHeaderBean;

/**
 * The mailbox, message view, audit and test platform screens of the admin of T1-1, through their beans as the pages
 * call them, in the requests of one logged-in session. Where a bean reads the request or writes a file as the
 * response, the request has a JSF context over a servlet request with the given parameters.
 */
class MailboxScreensTest {

    /**
     * The participant id, used both for the mailbox directories and as the key of the Mandant row
     * that received() attaches to each message.
     */
    private static final String T1 = "T1-1";
    /**
     * Relative to the working directory; received() copies it per message and zips its message.xml
     * and header.xml from that copy.
     */
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");

    /**
     * Static, so one directory serves every test: it holds components.xml and one copy of the
     * example per received message.
     */
    @TempDir
    static Path dir;

    /**
     * Passed to each Lifecycle.beginRequest, so the login from start() and the session-scoped
     * beans keep their state from one request to the next, e.g. the filter set in one request of
     * the list test is read in the next.
     */
    private static final BasicContext session = new BasicContext(ScopeType.SESSION);
    /**
     * Read by getParameterValues of the fake request and cleared after every request, so a test
     * must put the parameters again before each request that needs them.
     */
    private static final Map<String, String[]> parameters = new HashMap<String, String[]>();
    /**
     * Collects every setHeader of any request and is never cleared, so a later header of the same
     * name replaces the earlier one.
     */
    private static final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Collects the bytes of every response; tests that check the output reset it just before the
     * request that writes.
     */
    private static final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /** the JSF phase of the requests */
    private static PhaseId phase;

    @BeforeAll
    static void start() throws Exception {
        // Removes the interface directory of T1-1, with the inbox and outbox files that received()
        // and the send test create, before the components start.
        FileUtils.deleteDirectory(new File("data/T1-1/interface"));
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while the JVM runs, so
        // rows committed in one request are still there in the next.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:screens;DB_CLOSE_DELAY=-1");
        // The generated components.xml only names the packages in which Seam scans for components.
        Path componentsXml = Files.writeString(dir.resolve("components.xml"), "<components><scan packages=\""
                + "ch.admin.smclient.service ch.admin.smclient.util ch.admin.smclient.session ch.admin.smclient.webbeans "
                + "ch.admin.smclient.web\"/></components>");
        // Must run before any request, since request() and component() need the initialised Seam
        // application.
        new Initialization(componentsXml.toFile()).init();
        // The login runs as a request of its own, so the identity it sets lives on in the shared
        // session for all later requests.
        request(() -> {
            Credentials.instance().setUsername("admin");
            Credentials.instance().setPassword("admin");
            LocaleSelector.instance(); // as the view handler makes it for each page
            return ((Authenticator) component("authenticator")).authenticate();
        });
    }

    @AfterAll
    static void stop() {
        // The property is cleared so the database URL does not reach other tests that run later in
        // the same JVM.
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
    }

    /** One request of the session, with a JSF context whose response is written to body. */
    private static <T> T request(Callable<T> work) throws Exception {
        // A java.lang.reflect.Proxy answers null to every method but getOutputStream, and it
        // records setHeader calls; each getOutputStream call yields a new stream, but all of them
        // write into the one body.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(MailboxScreensTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setHeader")) {
                        headers.put((String) args[0], (String) args[1]);
                    }
                    return method.getName().equals("getOutputStream") ? new ServletOutputStream() {
                        public void write(int b) {
                            body.write(b);
                        }

                        public boolean isReady() {
                            return true;
                        }

                        public void setWriteListener(WriteListener listener) {
                        }
                    } : null;
                });
        // Every method of the HTTP session answers null; the session state that Seam keeps lives
        // in the BasicContext given to Lifecycle.beginRequest.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(MailboxScreensTest.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> null);
        // getParameterValues answers from parameters, giving null for a name that was not put;
        // getSession gives the fake session; everything else is null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(MailboxScreensTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getSession")
                        ? httpSession : method.getName().equals("getParameterValues") ? parameters.get(args[0]) : null);
        // ExternalContext and FacesContext are abstract classes rather than interfaces, so they
        // are faked by javassist subclasses and not by java.lang.reflect.Proxy.
        ExternalContext external = fake(ExternalContext.class, (method, args) -> method.getName().equals("getRequest")
                ? request : method.getName().equals("getResponse") ? response : null);
        // A one-element array lets the lambda record a call of responseComplete, which
        // getResponseComplete then reports back for the rest of the request.
        boolean[] complete = new boolean[1];
        FacesContext faces = fake(FacesContext.class, (method, args) -> {
            if (method.getName().equals("responseComplete")) {
                complete[0] = true;
            }
            return method.getName().equals("getExternalContext") ? external
                    : method.getName().equals("getResponseComplete") ? complete[0]
                    : method.getName().equals("getCurrentPhaseId") ? phase : null;
        });
        // setCurrentInstance is protected, so it is opened by reflection; after the call
        // FacesContext.getCurrentInstance returns the fake while the work runs.
        Method current = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        current.setAccessible(true);
        current.invoke(null, faces);
        // The servlet request is handed to Seam before the request lifecycle begins on the shared
        // session context.
        ServletContexts.instance().setRequest(request);
        Lifecycle.beginRequest(session);
        // The finally block ends the request, unsets the servlet request and the FacesContext, and
        // clears the parameters even when the work throws, so a failing assertion leaves nothing
        // behind for the next request.
        try {
            return work.call();
        } finally {
            Lifecycle.endRequest();
            ServletContexts.instance().setRequest(null);
            current.invoke(null, (FacesContext) null);
            parameters.clear();
        }
    }

    /**
     * The handler of fake(), without the proceed argument of javassist, since no fake ever runs a
     * real implementation.
     */
    private interface Answer {
        Object answer(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) throws Exception {
        // The subclass is built with its no-argument constructor, and every method, abstract or
        // not, goes to the answer.
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(type);
        return (T) factory.create(new Class<?>[0], new Object[0],
                (self, method, proceed, args) -> answer.answer(method, args));
    }

    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        // With create set to true, Seam instantiates the component in its context if no instance
        // exists there yet.
        return (T) Component.getInstance(name, true);
    }

    /** The example message as received in the inbox of T1-1, with an attachment, under the given subject. */
    private static Message received(String name, String subject, Date received) throws Exception {
        // Each call needs its own name: it names the copy in the temp dir, the zip in the inbox
        // and the message id.
        Path content = dir.resolve(name);
        FileUtils.copyDirectory(EXAMPLE, content.toFile());
        Files.createDirectories(content.resolve("attachments"));
        Files.writeString(content.resolve("attachments/note.txt"), "note of " + name);
        return request(() -> {
            // The zip is placed in the inbox of T1-1; with content as the base path its entries
            // are relative, such as attachments/note.txt, which the view test expects among the
            // attachment files.
            File zip = new File(((DirectoryRepository) component("directoryRepository")).getSmclientInbox(T1), name + ".zip");
            ZipTool.createZipFile(zip, Arrays.asList(content.resolve("message.xml").toFile(),
                    content.resolve("header.xml").toFile(), content.resolve("attachments/note.txt").toFile()),
                    content.toString());
            // The parsed fields are then overridden so that each test controls the id, subject and
            // received date used in its assertions and sorting.
            Message message = ((MessageHandler) component("messageHandler")).parseMessage(zip);
            message.setMessageLocation(zip);
            message.setMessageId(name);
            message.setSubject(subject);
            message.setReceivedDate(received);
            EntityManager em = component("entityManager");
            // The Mandant T1-1 must already exist in the database; the transaction is begun and
            // committed explicitly on the entity manager.
            message.setMandant(em.find(Mandant.class, T1));
            em.getTransaction().begin();
            em.persist(message);
            em.getTransaction().commit();
            return message;
        });
    }

    private static Message reloaded(Message message) throws Exception {
        // Runs in a request of its own, after the request that changed the message has ended, so
        // the test sees the stored state.
        return request(() -> ((EntityManager) component("entityManager")).find(Message.class, message.getId()));
    }

    private static String folder(MailboxFolder folder) throws Exception {
        // The absolute path of the folder, in the form the tests compare with Message.getFolder
        // and Audit.getOldFolder.
        return request(() -> ((DirectoryRepository) component("directoryRepository")).getDirectoryLocation(T1,
                folder.getLocationKey()).getAbsolutePath());
    }

    @Test
    void listShowsTheFolderFilteredBySubjectPageByPage() throws Exception {
        // One minute older so it sorts after newer; list-3 does not match the subject filter Alpha
        // and must be left out.
        Message older = received("list-1", "Alpha one", new Date(System.currentTimeMillis() - 60000));
        Message newer = received("list-2", "Alpha two", new Date());
        received("list-3", "Beta", new Date());
        // The folder, filter and page size set here are read in the next request, which works only
        // because the bean lives in the session context.
        request(() -> {
            MailboxListMessagesBean list = component("mailboxListMessagesBean");
            assertEquals("listmessages", list.setCurrentFolder(MailboxFolder.INBOX));
            list.setFilterSubjectValue("Alpha");
            list.setRowsPerPage(1);
            return null;
        });
        request(() -> {
            MailboxListMessagesBean list = component("mailboxListMessagesBean");
            DataModel<?> messages = list.getMessageList();
            // The row count covers both matches although a page holds one row, so row index 1 lies
            // on the second page.
            assertEquals(2, messages.getRowCount());
            // newest first; the second page holds the older one
            messages.setRowIndex(0);
            assertEquals(newer.getId(), ((Message) messages.getRowData()).getId());
            messages.setRowIndex(1);
            assertEquals(older.getId(), ((Message) messages.getRowData()).getId());
            // At least three, as other tests also put messages into the inbox and the order of
            // tests is not fixed.
            assertTrue(((InboxToolbarBean) component("inboxToolbarBean")).getNumberOfMessages(MailboxFolder.INBOX) >= 3);
            return null;
        });
        // the first page shown, then a message arrives before the click on its row
        phase = PhaseId.RENDER_RESPONSE;
        // The data model is taken out of the request and reused in later requests, as a page keeps
        // its model between render and click.
        DataModel<?> messages = request(() -> {
            DataModel<?> shown = ((MailboxListMessagesBean) component("mailboxListMessagesBean")).getMessageList();
            shown.setRowIndex(0);
            assertEquals(newer.getId(), ((Message) shown.getRowData()).getId());
            return shown;
        });
        // One minute in the future, so that it sorts first among the Alpha messages.
        Message newest = received("list-4", "Alpha new", new Date(System.currentTimeMillis() + 60000));
        try {
            // While the application is invoked, row 0 still gives the message shown in the last
            // render, newer; in the next render the list is read anew and row 0 is newest.
            phase = PhaseId.INVOKE_APPLICATION;
            assertEquals(newer.getId(), ((Message) request(() -> messages.getRowData())).getId());
            phase = PhaseId.RENDER_RESPONSE;
            assertEquals(newest.getId(), ((Message) request(() -> messages.getRowData())).getId());
        } finally {
            // Reset so that the other tests run with no phase.
            phase = null;
        }
    }

    @Test
    void checkedMessageIsDeletedAndRestored() throws Exception {
        Message message = received("delete-1", "To delete", new Date());
        // msgCheckBox carries the ids of the checked rows; it is put again before the restore,
        // since each request clears the parameters.
        parameters.put("msgCheckBox", new String[] { message.getId().toString() });
        // The toolbar action returns how many messages it moved, here one.
        assertEquals(1, (int) request(() -> ((InboxToolbarBean) component("inboxToolbarBean")).deleteSelectedMessages()));
        assertEquals(folder(MailboxFolder.DELETED), reloaded(message).getFolder());
        parameters.put("msgCheckBox", new String[] { message.getId().toString() });
        assertEquals(1, (int) request(() -> ((InboxToolbarBean) component("inboxToolbarBean")).restoreSelectedMessages()));
        assertEquals(folder(MailboxFolder.INBOX), reloaded(message).getFolder());
        // The zip itself is still a file after the round trip through the deleted folder.
        assertTrue(reloaded(message).getMessageLocation().isFile());
    }

    @Test
    void csvExportIsStreamedAndMovesTheMessageWithoutAnError() throws Exception {
        Message message = received("csv-1", "To export", new Date());
        // Reset so that only the CSV written by this export is checked.
        body.reset();
        List<?> errors = request(() -> {
            assertEquals("delete_msg", ((MailboxListMessagesBean) component("mailboxListMessagesBean")).exportCsvMessage(message));
            // The global messages are read within the same request, since they belong to the
            // request that raised them.
            return FacesMessages.instance().getCurrentGlobalMessages();
        });
        assertTrue(errors.isEmpty(), errors.toString());
        // The quoted text "Hello T1-2" is the text field of the example message, written as a CSV
        // cell.
        assertTrue(body.toString(StandardCharsets.UTF_8).contains("\"Hello T1-2\""), body.toString(StandardCharsets.UTF_8));
        assertTrue(headers.get("Content-Disposition").endsWith(".csv"), headers.toString());
        Message exported = reloaded(message);
        assertEquals(folder(MailboxFolder.DELETED), exported.getFolder());
        // The export also moves the message to the deleted folder and sets its state code to that
        // of EXPORT.
        assertEquals(Message.MessageState.EXPORT.getCode().intValue(), exported.getCurrentState());
    }

    @Test
    void messageViewShowsItsFieldsAndDownloadsAnAttachment() throws Exception {
        Message message = received("view-1", "To read", new Date());
        body.reset();
        request(() -> {
            ViewHeaderBean view = component("viewHeaderBean");
            assertEquals("viewHeader", view.evaluateHeaderFields(message));
            // get() throws if the example has no field named text, failing the test there.
            TreeElement text = view.getMessageFields().stream().filter(e -> e.getName().equals("text")).findFirst().get();
            assertEquals("Hello T1-2", view.getValueFromBundle(text));
            assertEquals(Arrays.asList("attachments/note.txt"), view.getAttachFiles());
            // The attachment content is streamed to the response, so body then holds exactly the
            // text that received() wrote.
            view.uploadAttachment("attachments/note.txt");
            return null;
        });
        assertEquals("note of view-1", body.toString(StandardCharsets.UTF_8));
        // Viewing the header fields marks the message as read.
        assertTrue(reloaded(message).getMessageRead());
    }

    @Test
    void auditFindsAFailedMessageByItsStateWithItsTrail() throws Exception {
        Message message = received("audit-1", "Failed", new Date());
        // The move to the failed folder writes one audit entry, whose old folder is the inbox.
        request(() -> {
            ((MailboxService) component("mailboxService")).moveMessage(message, MailboxFolder.FAILED,
                    Message.MessageState.MOVED_TO_FAILED);
            return null;
        });
        request(() -> {
            AuditBean audit = component("auditBean");
            audit.setFilterMessageStatus(Message.MessageState.MOVED_TO_FAILED.getMessage());
            DataModel<?> messages = audit.getMessageList();
            assertEquals(1, messages.getRowCount());
            messages.setRowIndex(0);
            Message failed = (Message) messages.getRowData();
            assertEquals("audit-1", failed.getMessageId());
            // The red status icon belongs to the state MOVED_TO_FAILED.
            assertEquals("/img/statusicon-red.gif", audit.getMessageStatusSignal(failed));
            assertEquals("showTrail", audit.evaluateTrailFields(failed));
            List<Audit> trail = audit.getMsgAuditTrail();
            assertEquals(1, trail.size());
            assertEquals(folder(MailboxFolder.INBOX), trail.get(0).getOldFolder());
            return null;
        });
        // after the icons of rows were shown: "Alle" is every state, a colour all the states of the colour
        phase = PhaseId.RENDER_RESPONSE;
        try {
            // The count covers every message of T1-1 from all tests so far, which is what the
            // filter Alle must show.
            long total = request(() -> ((EntityManager) component("entityManager")).createQuery(
                    "select count(m) from Message m where m.mandant.sedexId = 'T1-1'", Long.class).getSingleResult());
            // Both rounds set the status to Alle; the signal Alle then must match the total, and
            // Rot only the one failed message of this test.
            for (String signal : new String[] { "Alle", "Rot" }) {
                request(() -> {
                    ((AuditBean) component("auditBean")).setFilterMessageStatus("Alle");
                    ((AuditBean) component("auditBean")).setFilterMessageStatusSignal(signal);
                    return null;
                });
                assertEquals(signal.equals("Alle") ? total : 1,
                        (long) request(() -> ((AuditBean) component("auditBean")).getMessageList().getRowCount()));
            }
        } finally {
            phase = null;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenPackIsSentWholeToTheOutboxByTheTestPlatformUser() throws Exception {
        // The files already in the outbox are noted first, so that only the file added by the send
        // is counted.
        File outbox = request(() -> ((DirectoryRepository) component("directoryRepository")).getSmclientOutbox(T1));
        Set<File> before = new HashSet<File>(Arrays.asList(outbox.exists() ? outbox.listFiles() : new File[0]));
        request(() -> {
            // The first available package is marked as chosen through its row in the component's
            // data model.
            DataModel<PackageBean.SelectablePackage> packs = component("availablePackages");
            ((List<PackageBean.SelectablePackage>) packs.getWrappedData()).get(0).setSelected(true);
            // the seeded user of the test platform, who sends in the name of the participant T1-2
            User tester = ((EntityManager) component("entityManager")).createQuery("from User u where u.username = 'tester'",
                    User.class).getSingleResult();
            assertTrue(tester.isTestPlatformUser());
            ((PackageBean) component("packageBean")).send(tester);
            return null;
        });
        // Removing the earlier files leaves only the ones the send added.
        Set<File> added = new HashSet<File>(Arrays.asList(outbox.listFiles()));
        added.removeAll(before);
        assertEquals(1, added.size());
        // with its content: valid for sending
        assertEquals(StatusCode.NO_ERROR, request(() -> ((MessageValidator) component("messageValidator"))
                .validateMessage(T1, added.iterator().next(), true)));
    }
}
