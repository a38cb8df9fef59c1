/* Stand-in for JBoss Seam 2 (not served by any registry): the contexts active on the current thread. */
package org.jboss.seam.contexts;

import org.jboss.seam.ScopeType;

public class Contexts {

    static final ThreadLocal<Context> eventContext = new ThreadLocal<Context>();
    static final ThreadLocal<Context> pageContext = new ThreadLocal<Context>();
    static final ThreadLocal<Context> conversationContext = new ThreadLocal<Context>();
    static final ThreadLocal<Context> sessionContext = new ThreadLocal<Context>();
    static final ThreadLocal<Context> applicationContext = new ThreadLocal<Context>();
    static final ThreadLocal<Context> businessProcessContext = new ThreadLocal<Context>();

    /** Sets the PAGE context of the current request (the JSF view map). */
    public static void setPageContext(Context context) {
        pageContext.set(context);
    }

    public static Context getEventContext() {
        return eventContext.get();
    }

    /**
     * Unlike Seam, which keeps a separate method context for the call of a component method, this
     * stub returns the event context here.
     */
    public static Context getMethodContext() {
        return eventContext.get();
    }

    public static Context getPageContext() {
        Context page = pageContext.get();
        // Without a page context, this stub falls back to the conversation context; Seam's
        // getPageContext gives only the page context and is null when there is none.
        return page != null ? page : conversationContext.get();
    }

    public static Context getConversationContext() {
        return conversationContext.get();
    }

    public static Context getSessionContext() {
        return sessionContext.get();
    }

    public static Context getApplicationContext() {
        return applicationContext.get();
    }

    public static Context getBusinessProcessContext() {
        return businessProcessContext.get();
    }

    public static boolean isEventContextActive() {
        return eventContext.get() != null;
    }

    public static boolean isPageContextActive() {
        return getPageContext() != null;
    }

    public static boolean isConversationContextActive() {
        return conversationContext.get() != null;
    }

    public static boolean isSessionContextActive() {
        return sessionContext.get() != null;
    }

    public static boolean isApplicationContextActive() {
        return applicationContext.get() != null;
    }

    public static boolean isBusinessProcessContextActive() {
        return businessProcessContext.get() != null;
    }

    /**
     * Looks a name up in the stateful contexts, from the narrowest to the widest.
     */
    public static Object lookupInStatefulContexts(String name) {
        for (ScopeType scope : new ScopeType[] { ScopeType.EVENT, ScopeType.PAGE, ScopeType.CONVERSATION,
                ScopeType.SESSION, ScopeType.BUSINESS_PROCESS, ScopeType.APPLICATION }) {
            Context context = scope.isContextActive() ? scope.getContext() : null;
            if (context != null) {
                Object value = context.get(name);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Removes a name from every active context.
     */
    public static void removeFromAllContexts(String name) {
        for (ThreadLocal<Context> context : new ThreadLocal[] { eventContext, pageContext, conversationContext,
                sessionContext, businessProcessContext, applicationContext }) {
            if (context.get() != null) {
                context.get().remove(name);
            }
        }
    }
}
