/*
 * Drives the compose, attachment, answer and partial-message beans over a Seam application built
 * in start, with every request running in one shared session context that start authenticates as
 * admin. request installs a javassist-built FacesContext over that session's attribute map plus a
 * proxied servlet request, begins the Seam request, and removes both afterwards; it opens no
 * transaction, so received stores its message in a transaction of its own. compose walks the pages
 * to an empty form addressed to T1-2, sent checks the one zip an action adds to the outbox, and
 * received places a rewritten example into the inbox and the database.
 */
package ch.admin.smclient.webbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import javassist.util.proxy.ProxyFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.as.ee.EjbInjectorFactory;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.el.SeamELResolver;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.init.Initialization;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.web.ServletContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.webservice.PartialMessageResource;
import ch.admin.smclient.session.Authenticator;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.util.PartialKnowDateConverter;
import ch.admin.smclient.webbeans.mailbox.AddressBookBean;
import ch.admin.smclient.webbeans.mailbox.AnswerBean;
import ch.admin.smclient.webbeans.mailbox.AnswerType;
import ch.admin.smclient.webbeans.mailbox.Attachment;
import ch.admin.smclient.webbeans.mailbox.AttachmentBean;
import ch.admin.smclient.webbeans.mailbox.ComposeBean;
import ch.admin.smclient.webbeans.mailbox.PartialMessageLoader;
import ch.admin.smclient.webbeans.mailbox.ViewHeaderBean;

/**
 * Jobs W5-W7 of the admin of T1-1, through the compose beans as the pages call them, in the requests of one
 * logged-in session: a message of the shipped type is composed from its schema, gets an attachment and lands as a
 * valid zip in the outbox; a received message is answered; a partial message posted over REST opens in the form.
 */
class ComposeTest {

    /**
     * The mandant of the logged-in admin; the outbox and inbox used are those of T1-1.
     */
    private static final String T1 = "T1-1";
    /**
     * The shipped example that received copies as an incoming message.
     */
    private static final File EXAMPLE = new File("data/T1-1/examples/smclient-test-1");
    /**
     * A second shipped example, used for the specialist feedback.
     */
    private static final File FEEDBACK = new File("data/T1-1/examples/feedback-2000-10");
    /**
     * Where saved messages land; emptied in start together with the rest of the interface folder.
     */
    private static final File OUTBOX = new File("data/T1-1/interface/outbox");

    /**
     * Static so start can write components.xml there before any test; shared by all tests of the
     * class.
     */
    @TempDir
    static Path dir;

    /** the HTTP session: the Seam session context and JSF's session map */
    private static final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * The Seam session context and the JSF session map use the same map, so an attribute set
     * through either is seen by the other.
     */
    private static final BasicContext session = new BasicContext(ScopeType.SESSION, attributes);
    /**
     * Request parameters for the next request only; request clears them afterwards.
     */
    private static final Map<String, String[]> parameters = new HashMap<String, String[]>();

    @BeforeAll
    static void start() throws Exception {
        // Removes interface folders left by earlier runs, so the outbox starts empty.
        FileUtils.deleteDirectory(new File("data/T1-1/interface"));
        // An in-memory database of its own name, kept open between connections by
        // DB_CLOSE_DELAY=-1.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:compose;DB_CLOSE_DELAY=-1");
        // Besides the service and bean packages, this scans the model and schema packages too.
        Path componentsXml = Files.writeString(dir.resolve("components.xml"), "<components><scan packages=\""
                + "ch.admin.smclient.service ch.admin.smclient.util ch.admin.smclient.session ch.admin.smclient.webbeans "
                + "ch.admin.smclient.web ch.admin.smclient.schema ch.admin.smclient.model\"/></components>");
        new Initialization(componentsXml.toFile()).init();
        // The first request of the shared session calls the authenticator directly with the admin
        // credentials; its result is returned but not asserted.
        request(() -> {
            Credentials.instance().setUsername("admin");
            Credentials.instance().setPassword("admin");
            LocaleSelector.instance();
            return ((Authenticator) component("authenticator")).authenticate();
        });
    }

    @AfterAll
    static void stop() {
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
    }

    /** One request of the session, with a JSF context over its session and the request parameters. */
    private static <T> T request(Callable<T> work) throws Exception {
        // An EL context whose Seam resolver lets expressions reach components; the application
        // hands out the same expression factory.
        ExpressionFactory expressions = ExpressionFactory.newInstance();
        StandardELContext el = new StandardELContext(expressions);
        el.addELResolver(new SeamELResolver());
        Application application = fake(Application.class, (method, args) -> method.getName().equals("getExpressionFactory") ? expressions : null);
        // The servlet request answers only getParameterValues, from parameters; every other call
        // returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ComposeTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getParameterValues")
                        ? parameters.get(args[0]) : null);
        // The external context gives the shared attributes as session map and the request above as
        // request.
        ExternalContext external = fake(ExternalContext.class, (method, args) -> method.getName().equals("getSessionMap")
                ? attributes : method.getName().equals("getRequest") ? request : null);
        FacesContext faces = fake(FacesContext.class, (method, args) -> method.getName().equals("getExternalContext")
                ? external : method.getName().equals("getApplication") ? application
                        : method.getName().equals("getELContext") ? el : null);
        // setCurrentInstance is protected, so it is called by reflection to make the built context
        // current for this thread, and again with null in finally.
        Method current = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        current.setAccessible(true);
        current.invoke(null, faces);
        ServletContexts.instance().setRequest(request);
        // Every request begins over the one shared session.
        Lifecycle.beginRequest(session);
        try {
            return work.call();
        } finally {
            Lifecycle.endRequest();
            ServletContexts.instance().setRequest(null);
            current.invoke(null, (FacesContext) null);
            // Parameters apply to one request only.
            parameters.clear();
        }
    }

    /**
     * The callback the built objects answer through, given the method called and its arguments.
     */
    private interface Answer {
        Object answer(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) throws Exception {
        // A javassist subclass of the given class, created through its no-argument constructor.
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(type);
        // Methods returning boolean get FALSE, so no null is ever unboxed into a primitive; all
        // others are answered by the callback.
        return (T) factory.create(new Class<?>[0], new Object[0], (self, method, proceed, args) -> method.getReturnType() == boolean.class
                ? Boolean.FALSE : answer.answer(method, args));
    }

    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        // Looks a component up by name, creating it if missing, cast to the caller's target type.
        return (T) Component.getInstance(name, true);
    }

    /** The pages up to the form: a new message of the shipped type to T1-2. */
    @SuppressWarnings("unchecked")
    private static Object compose() throws Exception {
        // First page: clears compose and address book state from earlier tests and picks the first
        // listed message type.
        request(() -> {
            ((ComposeBean) component("composeBean")).resetAll();
            ((AddressBookBean) component("addressBookBean")).reset();
            SelectItem type = ((List<SelectItem>) component("messageTypes")).get(0);
            ((ComposeBean) component("composeBean")).setMessageType((ch.admin.smclient.webbeans.mailbox.MessageType) type.getValue());
            return null;
        });
        // Second page: selects only the T1-2 address, saves the choice and must move on to the
        // form page.
        request(() -> {
            for (AddressBookBean.AddressBookEnty address : (List<AddressBookBean.AddressBookEnty>) component("addresses")) {
                address.setSelect("T1-2".equals(address.getSedexId()));
            }
            AddressBookBean addressBook = component("addressBookBean");
            addressBook.save();
            assertEquals("/compose/message.xhtml", addressBook.next());
            return null;
        });
        // Third request: the object bound to the form, which the caller fills in later requests.
        return request(() -> component("messageObject"));
    }

    private static Set<File> outbox() {
        // listFiles returns null when the folder does not exist yet, which counts as an empty
        // outbox.
        File[] files = OUTBOX.listFiles();
        return files == null ? new HashSet<File>() : new HashSet<File>(Arrays.asList(files));
    }

    /** The zip that the given action puts into the outbox: valid for sending, with the entries named. */
    private static ZipFile sent(Callable<String> action, String... entries) throws Exception {
        // Snapshot before the action, so only files it adds are looked at.
        Set<File> before = outbox();
        // The action's outcome must be thanks.
        assertEquals("thanks", request(action));
        Set<File> added = outbox();
        added.removeAll(before);
        // Exactly one new file, which must validate without error for mandant T1-1.
        assertEquals(1, added.size());
        File zip = added.iterator().next();
        assertEquals(StatusCode.NO_ERROR, request(() -> ((MessageValidator) component("messageValidator")).validateMessage(T1, zip, true)));
        // Left open for the caller, which closes it with try-with-resources.
        ZipFile zipFile = new ZipFile(zip);
        // The entry names must match the given ones exactly, no more and no fewer.
        assertEquals(new HashSet<String>(Arrays.asList(entries)),
                Collections.list(zipFile.entries()).stream().map(e -> e.getName()).collect(Collectors.toSet()));
        return zipFile;
    }

    private static String content(ZipFile zip, String entry) throws Exception {
        // Reads one entry as UTF-8 text.
        return IOUtils.toString(zip.getInputStream(zip.getEntry(entry)), StandardCharsets.UTF_8);
    }

    private static List<String> messages() {
        // Summaries of the global messages raised so far in the current request.
        return FacesMessages.instance().getCurrentGlobalMessages().stream().map(StatusMessage::getSummary).collect(Collectors.toList());
    }

    @Test
    void composedMessageWithAnAttachmentLandsAsValidZipInTheOutbox() throws Exception {
        Object message = compose();
        // A tiny file whose text starts like a PDF.
        File pdf = Files.writeString(dir.resolve("doc.pdf"), "%PDF-1.4\n%%EOF\n").toFile();
        request(() -> {
            // Sets the form's text through a nested bean property path, as the page binding would.
            PropertyUtils.setProperty(message, "content.text", "Hello T1-2");
            ((ComposeBean) component("composeBean")).setSubject("Composed");
            // Moves on to the attachment page with the filled message.
            return ((ComposeBean) component("composeBean")).toAttachment(message);
        });
        request(() -> {
            Attachment attachment = ((AttachmentBean) component("attachmentBean")).getAttachments().get(0);
            // Declares the attachment's type before uploading, matching the file's content.
            attachment.setFileType("application/pdf");
            attachment.uploadFinished(new UploadEvent(this, Arrays.asList(new UploadItem("doc.pdf", pdf))));
            ((AttachmentBean) component("attachmentBean")).validateUpload(attachment);
            return null;
        });

        // The attachment bean's save sends the message; the zip holds the message and the file
        // under attachments/.
        try (ZipFile zip = sent(() -> ((AttachmentBean) component("attachmentBean")).save(), "message.xml", "attachments/doc.pdf")) {
            String xml = content(zip, "message.xml");
            // the header is filled on saving (autofillfields.properties)
            for (String field : new String[] { "<senderId>T1-1</senderId>", "<recipientId>T1-2</recipientId>",
                    "<subject>Composed</subject>", "<messageType>1000</messageType>", "<text>Hello T1-2</text>",
                    "<documentFormat>application/pdf</documentFormat>", "<pathFileName>attachments/doc.pdf</pathFileName>" }) {
                assertTrue(xml.contains(field), field + " in " + xml);
            }
            // The attachment's bytes arrive unchanged.
            assertEquals("%PDF-1.4\n%%EOF\n", content(zip, "attachments/doc.pdf"));
        }
    }

    @Test
    void fileWhoseContentIsNotItsTypeIsRefused() throws Exception {
        Object message = compose();
        // A file named .pdf whose content is plain text.
        File fake = Files.writeString(dir.resolve("fake.pdf"), "no PDF").toFile();
        request(() -> ((ComposeBean) component("composeBean")).toAttachment(message));
        request(() -> {
            Attachment attachment = ((AttachmentBean) component("attachmentBean")).getAttachments().get(0);
            attachment.uploadFinished(new UploadEvent(this, Arrays.asList(new UploadItem("fake.pdf", fake))));
            ((AttachmentBean) component("attachmentBean")).validateUpload(attachment);
            // The upload is dropped from the attachment and a message ending with the file name is
            // raised.
            assertTrue(attachment.getFiles().isEmpty());
            assertTrue(messages().stream().anyMatch(text -> text.endsWith(" fake.pdf")), messages().toString());
            return null;
        });
    }

    @Test
    void partialDateWithMoreDotsThanAnyPatternIsKeptAsTyped() throws Exception {
        // A string of four dot-separated numbers comes back unchanged as the converted value; both
        // contexts answer null to every call.
        assertEquals("1.2.3.2000", new PartialKnowDateConverter().getAsObject(fake(FacesContext.class, (method, args) -> null),
                fake(UIComponent.class, (method, args) -> null), "1.2.3.2000"));
    }

    @Test
    void messageWithoutItsRequiredTextIsRefused() throws Exception {
        Object message = compose();
        Set<File> before = outbox();
        request(() -> {
            // save returns null and raises a message naming the missing text field.
            assertNull(((ComposeBean) component("composeBean")).save(message));
            assertTrue(messages().get(0).contains("text"), messages().toString());
            return null;
        });
        // Nothing was added to the outbox.
        assertEquals(before, outbox());
    }

    /** The example message as T1-2 sent it to T1-1, in the inbox under the given name. */
    private static Message received(String name) throws Exception {
        return received(name, EXAMPLE);
    }

    private static Message received(String name, File example) throws Exception {
        // Each received message gets its own folder, named after it, under the temporary folder.
        Path received = dir.resolve(name);
        for (String file : new String[] { "message.xml", "header.xml" }) {
            // createDirectories does nothing when the folder already exists, so repeating it for
            // the second file is harmless.
            Files.createDirectories(received);
            // Swaps sender and recipient so the copy reads as sent by T1-2 to T1-1; the rest of
            // the text stays as shipped.
            Files.writeString(received.resolve(file), Files.readString(example.toPath().resolve(file))
                    .replace("<senderId>T1-1</senderId>", "<senderId>T1-2</senderId>")
                    .replace("<recipientId>T1-2</recipientId>", "<recipientId>T1-1</recipientId>"));
        }
        return request(() -> {
            // The zip goes into T1-1's inbox folder under the given name.
            File zip = new File(((DirectoryRepository) component("directoryRepository")).getSmclientInbox(T1), name + ".zip");
            ZipTool.createZipFile(zip, Arrays.asList(received.resolve("message.xml").toFile(), received.resolve("header.xml").toFile()),
                    received.toString());
            // Parsed from the zip, then given its location and mandant before it is stored.
            Message parsed = ((MessageHandler) component("messageHandler")).parseMessage(zip);
            parsed.setMessageLocation(zip);
            EntityManager em = component("entityManager");
            parsed.setMandant(em.find(Mandant.class, T1));
            // request opens no transaction, so storing uses one of its own.
            em.getTransaction().begin();
            em.persist(parsed);
            em.getTransaction().commit();
            return parsed;
        });
    }

    @Test
    void answerToAReceivedMessageGoesToItsSender() throws Exception {
        Message message = received("received");
        // The answer outcome leads to the form with a new message prepared.
        assertEquals("answer", request(() -> ((AnswerBean) component("anwserBean")).generateAnswer(AnswerType.ANSWER, message)));
        Object answer = request(() -> {
            // The recipient list holds only the original sender.
            assertEquals(Arrays.asList("T1-2"), component("recipients"));
            Object object = component("messageObject");
            PropertyUtils.setProperty(object, "content.text", "The answer");
            return object;
        });
        // Saving the answer sends one zip holding the message alone.
        try (ZipFile zip = sent(() -> ((ComposeBean) component("composeBean")).save(answer), "message.xml")) {
            String xml = content(zip, "message.xml");
            assertTrue(xml.contains("<recipientId>T1-2</recipientId>") && xml.contains("<text>The answer</text>"), xml);
            // it refers to the message it answers
            assertTrue(xml.contains("<referenceMessageId>" + message.getMessageId() + "</referenceMessageId>"), xml);
        }
    }

    @Test
    void specialistFeedbackToAReceivedMessageGoesToItsSenderAndRefersToIt() throws Exception {
        // Built from the feedback example instead of the test-type one.
        Message message = received("feedback", FEEDBACK);
        assertEquals("answer", request(() -> ((AnswerBean) component("anwserBean")).generateAnswer(AnswerType.SPECIALIST_FEEDBACK, message)));
        request(() -> {
            assertEquals(Arrays.asList("T1-2"), component("recipients"));
            // The prepared message already refers to the received one before anything is typed.
            assertEquals(message.getMessageId(), PropertyUtils.getProperty(component("messageObject"), "header.referenceMessageId"));
            return null;
        });
    }

    @Test
    void resentMessageIsQueuedAndItsViewShowsAgain() throws Exception {
        Message message = received("resent");
        // Opens the message's view first, so the view bean holds it as its current message.
        assertEquals("viewHeader", request(() -> ((ViewHeaderBean) component("viewHeaderBean")).evaluateHeaderFields(message)));
        Set<File> before = outbox();
        request(() -> {
            // Resend returns null, keeping the user on the page.
            assertNull(((AnswerBean) component("anwserBean")).generateAnswer(AnswerType.RESEND, message));
            // the view rendered again in the same request, with the message that it was sent
            assertEquals(message.getId(), ((ViewHeaderBean) component("viewHeaderBean")).getCurrentMessage().getId());
            // The only global message is the German sent notice.
            assertEquals(Arrays.asList("Die Nachricht wurde gesendet."), messages());
            // Runs the messages' render step against the built context, as the page render would
            // after this action.
            FacesMessages.instance().beforeRenderResponse(FacesContext.getCurrentInstance());
            return null;
        });
        // Exactly one file more in the outbox.
        assertEquals(before.size() + 1, outbox().size());
    }

    @Test
    void partialMessagePostedOverRestOpensInTheForm() throws Exception {
        // Clears compose state so only the posted message fills the form.
        request(() -> {
            ((ComposeBean) component("composeBean")).resetAll();
            return null;
        });
        // A message of the test namespace with header fields and text only.
        String xml = "<message xmlns='http://www.example.ch/xmlns/smclient-test/1'><header><recipientId>T1-2</recipientId>"
                + "<messageType>1000</messageType><subMessageType>000001</subMessageType><subject>Partial</subject></header>"
                + "<content><text>From the form service</text></content></message>";
        // A RESTEasy mock dispatcher with the resource registered per request.
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getProviderFactory().setInjectorFactory(new EjbInjectorFactory());
        dispatcher.getRegistry().addPerRequestResource(PartialMessageResource.class);
        MockHttpResponse response = new MockHttpResponse();
        // Invoked inside a request, so the resource runs with the Seam contexts open.
        request(() -> {
            dispatcher.invoke(MockHttpRequest.create("POST", URI.create("http://localhost/smclient/seam/resource/rest/formservice/partialMessage"),
                    URI.create("http://localhost/smclient/seam/resource/rest/")).contentType("application/xml")
                    .content(xml.getBytes(StandardCharsets.UTF_8)), response);
            return null;
        });
        // The response body is the URL of the partial-compose page with the stored message's id.
        String url = response.getContentAsString();
        assertTrue(url.startsWith("http://localhost/smclient/compose-partial.seam?id="), url);

        // Takes everything after id= as the parameter; for a URL ending in ?id=42 that is 42.
        parameters.put("id", new String[] { url.substring(url.indexOf("id=") + 3) });
        // The loader reads the id parameter and returns the form page.
        assertEquals("/compose/message.xhtml", request(() -> ((PartialMessageLoader) component("partialMessageLoader")).load()));
        request(() -> {
            // The form shows the posted text, subject and recipient.
            assertEquals("From the form service", PropertyUtils.getProperty(component("messageObject"), "content.text"));
            assertEquals("Partial", ((ComposeBean) component("composeBean")).getSubject());
            assertEquals(Arrays.asList("T1-2"), component("recipients"));
            return null;
        });
    }
}
