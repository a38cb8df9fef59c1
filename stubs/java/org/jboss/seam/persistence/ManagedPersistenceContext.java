/* Stand-in for JBoss Seam 2 (not served by any registry): the Seam-managed persistence context
   "entityManager", one EntityManager per conversation of the persistence unit named in components.xml
   (persistence-unit, by default "smclient"). Properties hibernate.* and javax.persistence.* given as system
   properties override those of the unit (for example the database URL). */
package org.jboss.seam.persistence;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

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
                }
            }
        }
        return factory;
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
