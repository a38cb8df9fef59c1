/*
 * Tests the plug-in registry end to end: one Seam application is started over an in-memory H2
 * database and a proxied servlet context, JAR files are built at run time and moved into the
 * mandant's plug-ins folder, and the tests poll the registry until the file monitor has taken them
 * up. jar compiles a small Seam component with the system Java compiler and packs it beside the
 * descriptor, drop moves the result into place, and await polls a condition. A log4j appender on
 * PluginRegistry collects rendered messages so that a refused JAR can be observed. Both tests
 * share the application, the plug-ins folder and the log list, which start and stop clean up.
 */
package ch.admin.smclient.plugins;

import static ch.admin.smclient.SeamCalls.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.init.Initialization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plug-in JARs dropped into the plug-ins folder of the mandant T1-1 (plugins.dir of the shipped
 * repository.properties) while the program runs: the file monitor hands them to the registry.
 */
class PluginRegistryTest {

    /**
     * Relative to the working directory; deleted before and after the run so that JARs left from
     * an earlier run are not registered again.
     */
    private static final File PLUGINS = new File("data/T1-1/repository/plugins");
    /**
     * Copy-on-write so the appender can add entries while the test thread reads the list in await,
     * without locking.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<String>();
    private static Path dir;

    @BeforeAll
    static void start(@TempDir Path tempDir) throws Exception {
        // Kept for jar, which builds each JAR in its own folder below it.
        dir = tempDir;
        FileUtils.deleteDirectory(PLUGINS);
        // Set before init so the start-up sees it; DB_CLOSE_DELAY=-1 keeps the H2 in-memory
        // database alive while no connection is open.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:plugins;DB_CLOSE_DELAY=-1");
        // the web root holds the schemas of the extension points
        Path webRoot = dir.resolve("webapp");
        // The basedir system property gives the project root; the copy lets getRealPath hand out
        // real schema files.
        FileUtils.copyDirectory(new File(System.getProperty("basedir"), "src/main/webapp/extensionpoints"),
                webRoot.resolve("extensionpoints").toFile());
        // Only the classes of these packages are scanned as Seam components.
        byte[] componentsXml = ("<components><scan packages=\"ch.admin.smclient.plugins ch.admin.smclient.service "
                + "ch.admin.smclient.web.util\"/></components>").getBytes(StandardCharsets.UTF_8);
        // A dynamic proxy stands in for the servlet container: it answers two methods, and every
        // other call returns null.
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(PluginRegistryTest.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getRealPath")) {
                        // Drops the leading slash, e.g. "/extensionpoints/a.xsd" becomes
                        // webRoot/extensionpoints/a.xsd.
                        return webRoot.resolve(((String) args[0]).substring(1)).toString();
                    }
                    // Only the path /WEB-INF/components.xml is served, with a fresh stream on each
                    // call.
                    return method.getName().equals("getResourceAsStream") && "/WEB-INF/components.xml".equals(args[0])
                            ? new ByteArrayInputStream(componentsXml) : null;
                });
        // Attached before init so that messages logged during start-up are collected as well.
        Logger.getLogger(PluginRegistry.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        new Initialization(servletContext).init();
    }

    @AfterAll
    static void stop() throws Exception {
        // Seam is shut down before the property is cleared and the folder deleted.
        Initialization.destroy();
        System.clearProperty("hibernate.connection.url");
        FileUtils.deleteDirectory(PLUGINS);
    }

    private static IPlugin plugin(String id) throws Exception {
        // The registry is looked up inside call; the tests treat a null result as "not
        // registered".
        return call(() -> ((PluginRegistry) Component.getInstance("pluginRegistry")).getPlugin(id));
    }

    /** Waits for the file monitor (every 5 s) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 60 tries of 500 ms, about 30 s, ending early once the condition holds.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            Thread.sleep(500);
        }
        // Turns a timeout into a failed assertion instead of a silent return.
        assertTrue(condition.call());
    }

    /** A plug-in JAR: its descriptor and, given a greeting, a Seam component "greeter" that returns it. */
    private static Path jar(String name, String descriptor, String greeting) throws Exception {
        // A fresh folder per JAR, so the two builds of greeter.jar do not overwrite each other's
        // sources or classes.
        Path build = Files.createTempDirectory(dir, name);
        Path jar = build.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.xml"));
            out.write(descriptor.getBytes(StandardCharsets.UTF_8));
            if (greeting != null) {
                // The greeting is pasted into a Java string literal unescaped, so it must not hold
                // quotes or backslashes.
                Path source = Files.writeString(build.resolve("Greeter.java"), "package greeter; "
                        + "@org.jboss.seam.annotations.Name(\"greeter\") "
                        + "@org.jboss.seam.annotations.Scope(org.jboss.seam.ScopeType.APPLICATION) "
                        + "public class Greeter { public String toString() { return \"" + greeting + "\"; } }");
                // The classpath for the compiler is the location of the Seam annotations, the only
                // dependency of the generated source.
                String classes = new File(Name.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                // The null streams make the compiler use the standard streams; 0 means it
                // compiled.
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d",
                        build.toString(), source.toString()));
                // The entry path matches the package so a class loader reading the JAR finds
                // greeter.Greeter.
                out.putNextEntry(new JarEntry("greeter/Greeter.class"));
                out.write(Files.readAllBytes(build.resolve("greeter/Greeter.class")));
            }
        }
        return jar;
    }

    /**
     * Registers greeter.Greeter at the seamComponents extension point; only the version differs
     * between the two drops.
     */
    private static String greeterPlugin(String version) {
        return "<plugin id=\"greeter\" name=\"Greeter\" version=\"" + version + "\">"
                + "<extension point=\"seamComponents\"><component class=\"greeter.Greeter\"/></extension></plugin>";
    }

    /** Moved in whole, as a copy to the folder should be. */
    private static void drop(Path jar) throws Exception {
        Files.createDirectories(PLUGINS.toPath());
        // REPLACE_EXISTING lets the second greeter.jar overwrite the first, so the monitor sees a
        // changed file.
        Files.move(jar, PLUGINS.toPath().resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void droppedJarIsRegisteredWithItsComponentAndAChangedJarIsUpdated() throws Exception {
        drop(jar("greeter.jar", greeterPlugin("1.0"), "hello"));
        await(() -> plugin("greeter") != null);
        assertEquals("hello", call(() -> Component.getInstance("greeter").toString()));

        // Same file name, a new version and greeting; the wait is on the version because the
        // plug-in is already registered.
        drop(jar("greeter.jar", greeterPlugin("1.1"), "hello again"));
        await(() -> "1.1".equals(plugin("greeter").getVersion()));
        assertEquals("hello again", call(() -> Component.getInstance("greeter").toString()));
        // The update replaces the extension rather than adding a second one.
        assertEquals(1, plugin("greeter").getExtensions().size());
    }

    @Test
    void jarWithAMalformedDescriptorIsRefused() throws Exception {
        // The descriptor ends after an open extension tag, so it is not well-formed XML; no class
        // is packed.
        drop(jar("broken.jar", "<plugin id=\"broken\" version=\"1.0\"><extension>", null));
        // With nothing registered to wait for, the test waits for the log message instead.
        await(() -> logged.contains("Cannot create plug-in"));
        assertNull(plugin("broken"));
    }
}
