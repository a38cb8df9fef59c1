/* Stand-in for JBoss Seam 2 (not served by any registry): begins and ends the application, the calls of
   threads outside a request (Lifecycle.beginCall/endCall) and the requests, with their contexts. A call may
   be nested in another one: the outer call's contexts come back when the inner one ends. */
package org.jboss.seam.contexts;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jboss.seam.ScopeType;
import org.jboss.seam.transaction.Transaction;

public class Lifecycle {

    private static volatile BasicContext application;

    private static final ThreadLocal<Deque<Context[]>> saved = new ThreadLocal<Deque<Context[]>>() {
        @Override
        protected Deque<Context[]> initialValue() {
            return new ArrayDeque<Context[]>();
        }
    };

    /** The long-running conversation of a request, kept in its session; null for a temporary one. */
    private static final ThreadLocal<ConversationState> conversation = new ThreadLocal<ConversationState>();

    public static void beginApplication() {
        application = new BasicContext(ScopeType.APPLICATION);
    }

    public static boolean isApplicationInitialized() {
        return application != null;
    }

    public static void endApplication() {
        BasicContext app = application;
        if (app != null) {
            beginCall();
            try {
                app.destroy();
            } finally {
                endCall();
                application = null;
            }
        }
    }

    public static void beginCall() {
        if (application == null) {
            throw new IllegalStateException("Seam is not initialized");
        }
        push();
        Contexts.applicationContext.set(application);
        Contexts.eventContext.set(new BasicContext(ScopeType.EVENT));
        Contexts.pageContext.set(null);
        Contexts.sessionContext.set(new BasicContext(ScopeType.SESSION));
        Contexts.conversationContext.set(new BasicContext(ScopeType.CONVERSATION));
        Contexts.businessProcessContext.set(new BasicContext(ScopeType.BUSINESS_PROCESS));
        conversation.set(new ConversationState(null));
    }

    public static void endCall() {
        try {
            Transaction.cleanUp();
            destroy(Contexts.eventContext.get());
            destroy(Contexts.conversationContext.get());
            destroy(Contexts.businessProcessContext.get());
            destroy(Contexts.sessionContext.get());
        } finally {
            pop();
        }
    }

    /**
     * Begins a request of the given session; its long-running conversation, if any, is restored.
     */
    public static void beginRequest(BasicContext session) {
        if (application == null) {
            throw new IllegalStateException("Seam is not initialized");
        }
        push();
        Contexts.applicationContext.set(application);
        Contexts.eventContext.set(new BasicContext(ScopeType.EVENT));
        Contexts.pageContext.set(null);
        Contexts.sessionContext.set(session);
        BasicContext longRunning = (BasicContext) session.get(ConversationState.KEY);
        BasicContext redirected = (BasicContext) session.get(ConversationState.REDIRECTED);
        session.remove(ConversationState.REDIRECTED);
        Contexts.conversationContext.set(longRunning != null ? longRunning
                : redirected != null ? redirected : new BasicContext(ScopeType.CONVERSATION));
        Contexts.businessProcessContext.set(new BasicContext(ScopeType.BUSINESS_PROCESS));
        conversation.set(new ConversationState(session));
    }

    public static void endRequest() {
        try {
            Transaction.cleanUp();
            destroy(Contexts.eventContext.get());
            ConversationState state = conversation.get();
            if (state != null) {
                if (!state.isLongRunning() && state.session.get(ConversationState.REDIRECTED) != Contexts.conversationContext.get()) {
                    destroy(Contexts.conversationContext.get());
                }
            }
            destroy(Contexts.businessProcessContext.get());
        } finally {
            pop();
        }
    }

    /** Ends a session: its conversation and its session context. */
    public static void endSession(BasicContext session) {
        if (application == null) {
            return;
        }
        beginCall();
        try {
            destroy((Context) session.get(ConversationState.KEY));
            session.remove(ConversationState.KEY);
            session.destroy();
        } finally {
            endCall();
        }
    }

    /** @Begin: the conversation of this request becomes long-running (or is joined). */
    public static void beginConversation() {
        ConversationState state = conversation.get();
        if (state != null && state.session != null && !state.isLongRunning()) {
            state.session.set(ConversationState.KEY, Contexts.conversationContext.get());
        }
    }

    /**
     * @End: the long-running conversation becomes a temporary one; the rest of the request keeps its context, which
     * ends with the request (or goes on through a redirect, with its status messages).
     */
    public static void endConversation() {
        ConversationState state = conversation.get();
        if (state != null && state.isLongRunning()) {
            state.session.remove(ConversationState.KEY);
        }
    }

    /** A redirect: a temporary conversation goes on in the next request of the session, as Seam propagates it. */
    public static void redirectConversation() {
        ConversationState state = conversation.get();
        if (state != null && state.session != null && !state.isLongRunning()) {
            state.session.set(ConversationState.REDIRECTED, Contexts.conversationContext.get());
        }
    }

    public static boolean isLongRunningConversation() {
        ConversationState state = conversation.get();
        return state != null && state.isLongRunning();
    }

    private static void destroy(Context context) {
        if (context instanceof BasicContext) {
            ((BasicContext) context).destroy();
        }
    }

    private static void push() {
        saved.get().push(new Context[] { Contexts.applicationContext.get(), Contexts.eventContext.get(),
                Contexts.pageContext.get(), Contexts.sessionContext.get(), Contexts.conversationContext.get(),
                Contexts.businessProcessContext.get() });
        savedConversations.get().push(conversation.get() != null ? conversation.get() : ConversationState.NONE);
    }

    private static void pop() {
        Context[] previous = saved.get().pop();
        Contexts.applicationContext.set(previous[0]);
        Contexts.eventContext.set(previous[1]);
        Contexts.pageContext.set(previous[2]);
        Contexts.sessionContext.set(previous[3]);
        Contexts.conversationContext.set(previous[4]);
        Contexts.businessProcessContext.set(previous[5]);
        ConversationState state = savedConversations.get().pop();
        conversation.set(state == ConversationState.NONE ? null : state);
    }

    private static final ThreadLocal<Deque<ConversationState>> savedConversations = new ThreadLocal<Deque<ConversationState>>() {
        @Override
        protected Deque<ConversationState> initialValue() {
            return new ArrayDeque<ConversationState>();
        }
    };

    private static class ConversationState {
        static final String KEY = "org.jboss.seam.longRunningConversation";
        static final String REDIRECTED = "org.jboss.seam.redirectedConversation";
        static final ConversationState NONE = new ConversationState(null);

        final BasicContext session;

        ConversationState(BasicContext session) {
            this.session = session;
        }

        boolean isLongRunning() {
            return session != null && session.get(KEY) != null && session.get(KEY) == Contexts.conversationContext.get();
        }
    }
}
