/* Stand-in for JBoss Seam 2 (not served by any registry): the contexts a component can live in. */
package org.jboss.seam;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

public enum ScopeType {
    STATELESS, METHOD, EVENT, PAGE, CONVERSATION, SESSION, APPLICATION, BUSINESS_PROCESS, UNSPECIFIED;

    public boolean isContextActive() {
        return getContextOrNull() != null;
    }

    public Context getContext() {
        Context context = getContextOrNull();
        // STATELESS and UNSPECIFIED give null here, where Seam throws
        // UnsupportedOperationException, and METHOD maps to the event context rather than a method
        // context of its own.
        if (context == null && this != STATELESS && this != UNSPECIFIED) {
            throw new IllegalStateException("No active " + this + " context");
        }
        return context;
    }

    private Context getContextOrNull() {
        switch (this) {
            case EVENT:
            case METHOD:
                return Contexts.getEventContext();
            case PAGE:
                return Contexts.getPageContext();
            case CONVERSATION:
                return Contexts.getConversationContext();
            case SESSION:
                return Contexts.getSessionContext();
            case APPLICATION:
                return Contexts.getApplicationContext();
            case BUSINESS_PROCESS:
                return Contexts.getBusinessProcessContext();
            default:
                return null;
        }
    }
}
