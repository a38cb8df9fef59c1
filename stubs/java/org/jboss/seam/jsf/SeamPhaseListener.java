/* Stand-in for JBoss Seam 2 (not served by any registry): the JSF side of Seam. Each request runs in a
   transaction up to the invoke-application phase and in another one while rendering; before rendering, the
   status messages become JSF messages (those of a request that renders no page, as a redirect, wait for the next
   page, and so does its temporary conversation); PAGE-scoped components live in the JSF view map. */
package org.jboss.seam.jsf;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;

public class SeamPhaseListener implements PhaseListener {

    private static final long serialVersionUID = 1L;
    private static final LogProvider log = Logging.getLogProvider(SeamPhaseListener.class);

    public PhaseId getPhaseId() {
        return PhaseId.ANY_PHASE;
    }

    public void beforePhase(PhaseEvent event) {
        if (!Contexts.isApplicationContextActive()) {
            return;
        }
        if (event.getPhaseId() == PhaseId.RESTORE_VIEW) {
            PageContext.activate();
            begin();
        } else if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
            commit();
            FacesMessages.instance().beforeRenderResponse(event.getFacesContext());
            begin();
        }
    }

    public void afterPhase(PhaseEvent event) {
        if (!Contexts.isApplicationContextActive()) {
            return;
        }
        if (event.getPhaseId() == PhaseId.INVOKE_APPLICATION || event.getPhaseId() == PhaseId.RENDER_RESPONSE
                || event.getFacesContext().getResponseComplete()) {
            commit();
        }
        if (event.getPhaseId() != PhaseId.RENDER_RESPONSE && event.getFacesContext().getResponseComplete()) {
            FacesMessages.instance().afterResponseComplete();
            Lifecycle.redirectConversation();
        }
    }

    private static void begin() {
        try {
            UserTransaction transaction = Transaction.instance();
            if (transaction.isNoTransaction()) {
                transaction.begin();
            }
        } catch (Exception e) {
            log.error("could not begin the transaction of the request", e);
        }
    }

    private static void commit() {
        try {
            UserTransaction transaction = Transaction.instance();
            if (transaction.isMarkedRollback()) {
                transaction.rollback();
            } else if (transaction.isActive()) {
                transaction.commit();
            }
        } catch (Exception e) {
            log.error("could not commit the transaction of the request", e);
        }
    }
}
