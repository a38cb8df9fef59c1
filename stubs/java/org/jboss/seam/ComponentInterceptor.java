/* Stand-in for JBoss Seam 2 (not served by any registry): the interception of each call on a component
   instance, in Seam's order: @Synchronized, @Asynchronous, @RaiseEvent, @Begin/@End, bijection (outermost
   call on the instance only), @Transactional. A call from a thread outside any Seam context runs inside a
   call of its own (Lifecycle.beginCall/endCall). */
package org.jboss.seam;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javassist.util.proxy.MethodHandler;

import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.RaiseEvent;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.async.AsynchronousDispatcher;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.core.Events;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;

class ComponentInterceptor implements MethodHandler {

    private static final ThreadLocal<Set<Object>> inCall = new ThreadLocal<Set<Object>>() {
        @Override
        protected Set<Object> initialValue() {
            return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        }
    };

    private final Component component;

    ComponentInterceptor(Component component) {
        this.component = component;
    }

    public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        if (method.isAnnotationPresent(BypassInterceptors.class) || method.getName().equals("finalize")) {
            return proceed(self, proceed, args);
        }
        if (!Contexts.isApplicationContextActive()) {
            if (!Lifecycle.isApplicationInitialized()) {
                return proceed(self, proceed, args);
            }
            Lifecycle.beginCall();
            try {
                return invoke(self, method, proceed, args);
            } finally {
                Lifecycle.endCall();
            }
        }
        if (method.isAnnotationPresent(Asynchronous.class) && !AsynchronousDispatcher.takeDispatching()) {
            return AsynchronousDispatcher.instance().schedule(component.getName(), method, args);
        }
        if (component.isSynchronize()) {
            // @Synchronized's timeout is never read: a waiting call blocks on the instance's
            // monitor for as long as it takes, whereas Seam waits at most the timeout and then
            // throws IllegalStateException.
            synchronized (self) {
                return aroundInvoke(self, method, proceed, args);
            }
        }
        return aroundInvoke(self, method, proceed, args);
    }

    private Object aroundInvoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        boolean outermost = inCall.get().add(self);
        try {
            if (outermost) {
                component.inject(self);
            }
            Object result = transactional(self, method, proceed, args);
            if (outermost) {
                component.outject(self);
            }
            boolean outcome = result != null || method.getReturnType() != String.class;
            if (outcome && method.isAnnotationPresent(End.class)) {
                Lifecycle.endConversation();
            }
            if (outcome && method.isAnnotationPresent(Begin.class)) {
                // The join attribute of @Begin is not read here; in Seam, a @Begin without join
                // that is called inside a running long-running conversation throws
                // IllegalStateException.
                Lifecycle.beginConversation();
            }
            RaiseEvent raise = method.getAnnotation(RaiseEvent.class);
            if (raise != null) {
                String[] types = raise.value().length == 0 ? new String[] { method.getName() } : raise.value();
                for (String type : types) {
                    Events.instance().raiseEvent(type);
                }
            }
            return result;
        } finally {
            if (outermost) {
                // an application component serves many threads at once: its injected fields stay, so that
                // the end of one thread's call doesn't take them from another one still in a call
                if (component.getScope() != ScopeType.APPLICATION) {
                    component.disinject(self);
                }
                inCall.get().remove(self);
            }
        }
    }

    private Object transactional(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        Transactional tx = method.getAnnotation(Transactional.class);
        if (tx == null) {
            tx = component.getBeanClass().getAnnotation(Transactional.class);
        }
        // MANDATORY and NEVER just proceed in this stub, with no check; in Seam, MANDATORY throws
        // when no transaction is active and NEVER throws when one is.
        if (tx == null || tx.value() != TransactionPropagationType.REQUIRED) {
            return proceed(self, proceed, args);
        }
        UserTransaction transaction = Transaction.instance();
        boolean begun = false;
        if (!transaction.isActiveOrMarkedRollback()) {
            transaction.begin();
            begun = true;
        }
        try {
            Object result = proceed(self, proceed, args);
            if (begun) {
                if (transaction.isMarkedRollback()) {
                    transaction.rollback();
                } else {
                    transaction.commit();
                }
            }
            return result;
        } catch (Throwable t) {
            if (begun && transaction.isActiveOrMarkedRollback()) {
                transaction.rollback();
            } else if (!begun && transaction.isActive() && t instanceof RuntimeException) {
                transaction.setRollbackOnly();
            }
            throw t;
        }
    }

    private static Object proceed(Object self, Method proceed, Object[] args) throws Throwable {
        try {
            return proceed.invoke(self, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
