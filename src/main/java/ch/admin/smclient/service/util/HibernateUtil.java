/*
 * The Hibernate session factory of the process engine's mappings (jbpm.hibernate.cfg.xml) for the
 * dbCleaner command (service.App), which opens its jBPM sessions from it. The extra properties, the
 * hibernate.* keys of the command's datasource file, point it at the same database as the
 * inMemory persistence unit.
 */
package ch.admin.smclient.service.util;

import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {

    private static final String JBPM_HIBERNATE_CFG = "jbpm.hibernate.cfg.xml";

    private static Properties extra = new Properties();
    private static SessionFactory sessionFactory;

    private HibernateUtil() {
    }

    /**
     * The properties added to the mappings' configuration. Other properties than the ones a
     * session factory was built with close it, so that the next one is built with these.
     */
    public static synchronized void setExtra(Properties properties) {
        if (sessionFactory != null && !properties.equals(extra)) {
            sessionFactory.close();
            sessionFactory = null;
        }
        extra = properties;
    }

    /** Built at the first call from the mappings and the extra properties. */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure(JBPM_HIBERNATE_CFG).addProperties(extra)
                    .buildSessionFactory();
        }
        return sessionFactory;
    }
}
