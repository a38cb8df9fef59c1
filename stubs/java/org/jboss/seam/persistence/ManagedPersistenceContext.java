/* Stand-in for JBoss Seam 2 (not served by any registry): the Seam-managed persistence context
   "entityManager", one EntityManager per conversation of the persistence unit named in components.xml
   (persistence-unit, by default "smclient"). Properties hibernate.* and javax.persistence.* given as system
   properties override those of the unit (for example the database URL). Like the application server's data
   source provisioning, a new database (schema kept by hbm2ddl "update") is filled once from /import.sql. */
package org.jboss.seam.persistence;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.Session;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Unwrap;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.Init;

@Name("entityManager")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class ManagedPersistenceContext {

    private static volatile EntityManagerFactory factory;

    private EntityManager entityManager;

    @Unwrap
    public EntityManager getEntityManager() {
        if (entityManager == null || !entityManager.isOpen()) {
            entityManager = getEntityManagerFactory().createEntityManager();
        }
        return entityManager;
    }

    @Destroy
    public void destroy() {
        if (entityManager != null && entityManager.isOpen()) {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
        entityManager = null;
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        if (factory == null) {
            synchronized (ManagedPersistenceContext.class) {
                if (factory == null) {
                    factory = Persistence.createEntityManagerFactory(
                            Init.instance().getSetting("persistence-unit", "smclient"), overrides());
                    if ("update".equals(factory.getProperties().get("hibernate.hbm2ddl.auto"))) {
                        seed(factory);
                    }
                }
            }
        }
        return factory;
    }

    /**
     * Runs the statements of /import.sql (one per line) on a database that has not been seeded yet, and
     * marks it seeded.
     */
    @SuppressWarnings("deprecation")
    private static void seed(EntityManagerFactory factory) {
        InputStream script = Thread.currentThread().getContextClassLoader().getResourceAsStream("import.sql");
        if (script == null) {
            return;
        }
        Session session = ((HibernateEntityManagerFactory) factory).getSessionFactory().openSession();
        try (Statement statement = session.connection().createStatement();
                BufferedReader reader = new BufferedReader(new InputStreamReader(script, StandardCharsets.UTF_8))) {
            statement.execute("create table if not exists SEED_MARKER (SEEDED int)");
            try (ResultSet seeded = statement.executeQuery("select count(*) from SEED_MARKER")) {
                seeded.next();
                if (seeded.getInt(1) > 0) {
                    return;
                }
            }
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String sql = line.trim();
                if (!sql.isEmpty() && !sql.startsWith("--")) {
                    statement.execute(sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql);
                }
            }
            statement.execute("insert into SEED_MARKER values (1)");
            session.connection().commit();
        } catch (Exception e) {
            throw new IllegalStateException("could not seed the database from import.sql", e);
        } finally {
            session.close();
        }
    }

    /** The hibernate.* and javax.persistence.* system properties. */
    public static Map<String, String> overrides() {
        Map<String, String> properties = new HashMap<String, String>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("hibernate.") || key.startsWith("javax.persistence.")) {
                properties.put(key, System.getProperty(key));
            }
        }
        return properties;
    }

    /** Closes the factory when the application ends. */
    public static synchronized void closeFactory() {
        if (factory != null) {
            factory.close();
            factory = null;
        }
    }
}
