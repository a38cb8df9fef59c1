/* Stand-in for JBoss Seam 2 (not served by any registry): the built-in component
   "org.jboss.seam.bpm.jbpmContext" (also "jbpmContext"), one JbpmContext per event on the Hibernate session of
   the Seam-managed EntityManager, so that one transaction covers process and message rows. It is closed (its
   changes handed to the session) before the transaction commits, else when its event ends. */
package org.jboss.seam.bpm;

import javax.persistence.EntityManager;
import javax.transaction.Synchronization;

import org.hibernate.Session;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Unwrap;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.transaction.EntityManagerUserTransaction;
import org.jboss.seam.transaction.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;

@Name("org.jboss.seam.bpm.jbpmContext")
@Scope(ScopeType.EVENT)
@AutoCreate
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class ManagedJbpmContext implements Synchronization {

    private JbpmContext jbpmContext;

    @Unwrap
    public JbpmContext getJbpmContext() {
        if (jbpmContext == null) {
            EntityManager entityManager = (EntityManager) Component.getInstance("entityManager", true);
            jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
            Session session = (Session) entityManager.getDelegate();
            jbpmContext.setSession(session);
            jbpmContext.setSessionFactory(session.getSessionFactory());
            if (EntityManagerUserTransaction.isActiveOnThread()) {
                Transaction.instance().registerSynchronization(this);
            }
        }
        return jbpmContext;
    }

    public void beforeCompletion() {
        close();
    }

    public void afterCompletion(int status) {
        jbpmContext = null;
    }

    @Destroy
    public void close() {
        if (jbpmContext != null) {
            JbpmContext context = jbpmContext;
            jbpmContext = null;
            context.close();
        }
    }
}
