/* Stand-in for JBoss Seam 2 (not served by any registry): starts the Seam application. It reads
   WEB-INF/components.xml, registers the built-in components and every class with @Name found below the
   scanned packages (by default ch.admin.smclient), binds the UserTransaction stand-in in JNDI, creates the
   @Startup application components and raises org.jboss.seam.postInitialization. The web program runs it from
   SeamListener; tests start it the same way without a servlet container. */
package org.jboss.seam.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.async.AsynchronousDispatcher;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.core.Events;
import org.jboss.seam.core.Init;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.jboss.seam.persistence.ManagedPersistenceContext;
import org.jboss.seam.transaction.EntityManagerUserTransaction;
import org.jnp.interfaces.NamingContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Initialization {

    private static final LogProvider log = Logging.getLogProvider(Initialization.class);

    private static final Class<?>[] BUILT_IN = { org.jboss.seam.transaction.Transaction.class,
            org.jboss.seam.persistence.ManagedPersistenceContext.class, org.jboss.seam.bpm.ManagedJbpmContext.class,
            org.jboss.seam.bpm.Jbpm.class,
            org.jboss.seam.core.ResourceLoader.class, org.jboss.seam.international.LocaleSelector.class,
            org.jboss.seam.international.LocaleConfig.class, org.jboss.seam.international.Messages.class,
            org.jboss.seam.faces.FacesMessages.class, org.jboss.seam.security.Identity.class,
            org.jboss.seam.security.Credentials.class };

    private final ServletContext servletContext;
    private final File componentsXml;

    public Initialization(ServletContext servletContext) {
        this.servletContext = servletContext;
        this.componentsXml = null;
    }

    /** Outside a servlet container: the components.xml file to read (may be null). */
    public Initialization(File componentsXml) {
        this.servletContext = null;
        this.componentsXml = componentsXml;
    }

    public void init() {
        ServletLifecycle.setServletContext(servletContext);
        Lifecycle.beginApplication();
        Lifecycle.beginCall();
        try {
            Init init = Init.instance();
            readComponentsXml(init);
            init.addAlias("identity", "org.jboss.seam.security.identity");
            init.addAlias("credentials", "org.jboss.seam.security.credentials");
            init.addAlias("localeSelector", "org.jboss.seam.international.localeSelector");
            init.addAlias("messages", "org.jboss.seam.international.messages");
            init.addAlias("facesMessages", "org.jboss.seam.faces.facesMessages");
            init.addAlias("statusMessages", "org.jboss.seam.faces.facesMessages");
            init.addAlias("org.jboss.seam.international.statusMessages", "org.jboss.seam.faces.facesMessages");
            init.addAlias("jbpmContext", "org.jboss.seam.bpm.jbpmContext");
            // Seam's initialization binds no UserTransaction in JNDI; that binding happens only in
            // this stub.
            NamingContextFactory.bindName("java:comp/UserTransaction", new EntityManagerUserTransaction());

            for (Class<?> builtIn : BUILT_IN) {
                init.addComponent(new Component(builtIn));
            }
            // Classes are found here by package name, while Seam scans every archive that carries
            // a seam.properties or META-INF/components.xml marker.
            for (String pkg : init.getSetting("scan-packages", "ch.admin.smclient").split("[\\s,]+")) {
                for (Class<?> clazz : scan(pkg)) {
                    init.addComponent(new Component(clazz));
                }
            }
            for (String name : org.jboss.seam.contexts.Contexts.getApplicationContext().getNames()) {
                if (name.endsWith(".component")) {
                    Component component = (Component) org.jboss.seam.contexts.Contexts.getApplicationContext().get(name);
                    // Only APPLICATION-scoped @Startup components are created here; Seam also
                    // creates SESSION-scoped @Startup components when each session begins, which
                    // this loop passes over.
                    if (component.isStartup() && component.getScope() == ScopeType.APPLICATION
                            && Component.forName(component.getName()) == component) {
                        Component.getInstance(component.getName(), true);
                    }
                }
            }
            Events.instance().raiseEvent("org.jboss.seam.postInitialization");
        } finally {
            Lifecycle.endCall();
        }
    }

    /** Ends the application: its components are destroyed and the scheduled calls stop. */
    public static void destroy() {
        AsynchronousDispatcher.shutdown();
        Lifecycle.endApplication();
        ManagedPersistenceContext.closeFactory();
    }

    /**
     * Only the few attributes and value lists read below become settings; component property
     * values, factories and event observers in components.xml are ignored, whereas Seam installs
     * and configures components from them.
     */
    private void readComponentsXml(Init init) {
        try (InputStream in = openComponentsXml()) {
            if (in == null) {
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            NodeList all = document.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                String name = element.getLocalName();
                if ("identity".equals(name)) {
                    setting(init, element, "authenticate-method", "authenticate-method");
                } else if ("locale-config".equals(name)) {
                    setting(init, element, "default-locale", "default-locale");
                    setting(init, element, "supported-locales", "supported-locales");
                } else if ("entity-manager-factory".equals(name) || "managed-persistence-context".equals(name)) {
                    setting(init, element, "persistence-unit-name", "persistence-unit");
                } else if ("bundle-names".equals(name)) {
                    StringBuilder names = new StringBuilder();
                    NodeList values = element.getElementsByTagNameNS("*", "value");
                    for (int j = 0; j < values.getLength(); j++) {
                        names.append(values.item(j).getTextContent().trim()).append(' ');
                    }
                    init.setSetting("bundle-names", names.toString().trim());
                } else if ("process-definitions".equals(name)) {
                    StringBuilder names = new StringBuilder();
                    NodeList values = element.getElementsByTagNameNS("*", "value");
                    for (int j = 0; j < values.getLength(); j++) {
                        names.append(values.item(j).getTextContent().trim()).append(' ');
                    }
                    init.setSetting("process-definitions", names.toString().trim());
                } else if ("scan".equals(name)) {
                    setting(init, element, "packages", "scan-packages");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not read components.xml", e);
        }
    }

    private static void setting(Init init, Element element, String attribute, String key) {
        if (element.hasAttribute(attribute)) {
            init.setSetting(key, element.getAttribute(attribute));
        }
    }

    private InputStream openComponentsXml() throws IOException {
        if (servletContext != null) {
            return servletContext.getResourceAsStream("/WEB-INF/components.xml");
        }
        if (componentsXml != null && componentsXml.isFile()) {
            return new FileInputStream(componentsXml);
        }
        return null;
    }

    /** The classes with @Name in a package and below it, on the class path of this thread. */
    public static List<Class<?>> scan(String pkg) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Initialization.class.getClassLoader();
        }
        String path = pkg.replace('.', '/');
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                List<String> names = new ArrayList<String>();
                if ("file".equals(root.getProtocol())) {
                    File dir = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8.name()));
                    collect(dir, pkg, names);
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String entry = e.nextElement().getName();
                        if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                }
                for (String name : names) {
                    if (name.contains("$")) {
                        continue;
                    }
                    try {
                        Class<?> clazz = Class.forName(name, false, loader);
                        if (clazz.isAnnotationPresent(Name.class) && !clazz.isInterface()) {
                            result.add(clazz);
                        }
                    } catch (Throwable t) {
                        log.debug("skipping " + name + ": " + t);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not scan " + pkg, e);
        }
        return result;
    }

    private static void collect(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, pkg + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
