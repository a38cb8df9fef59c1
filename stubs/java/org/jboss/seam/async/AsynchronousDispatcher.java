/* Stand-in for JBoss Seam 2 (not served by any registry): runs @Asynchronous calls later on a scheduler,
   once at the @Expiration time or repeatedly every @IntervalDuration milliseconds. Each run is a Seam call of
   its own on a fresh lookup of the component, with the context variable "timer" holding its handle. */
package org.jboss.seam.async;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public class AsynchronousDispatcher {

    private static final LogProvider log = Logging.getLogProvider(AsynchronousDispatcher.class);
    private static final AsynchronousDispatcher INSTANCE = new AsynchronousDispatcher();
    private static final ThreadLocal<Boolean> dispatching = new ThreadLocal<Boolean>();
    private static final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<String, ScheduledFuture<?>>();
    private static final AtomicInteger counter = new AtomicInteger();
    private static volatile ScheduledExecutorService executor;

    public static AsynchronousDispatcher instance() {
        return INSTANCE;
    }

    /** True (once) when the current call is the run of a scheduled call, which must not be scheduled again. */
    public static boolean takeDispatching() {
        if (Boolean.TRUE.equals(dispatching.get())) {
            dispatching.remove();
            return true;
        }
        return false;
    }

    public Object schedule(final String componentName, final Method method, final Object[] args) {
        Date expiration = null;
        Long interval = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Expiration) {
                    expiration = (Date) args[i];
                } else if (annotation instanceof IntervalDuration) {
                    interval = args[i] == null ? null : ((Number) args[i]).longValue();
                }
            }
        }
        long delay = expiration == null ? 0 : Math.max(0, expiration.getTime() - System.currentTimeMillis());
        final String name = componentName + "." + method.getName() + "#" + counter.incrementAndGet();
        final QuartzTriggerHandle handle = new QuartzTriggerHandle(name);
        final boolean repeated = interval != null && interval > 0;
        Runnable run = new Runnable() {
            public void run() {
                Lifecycle.beginCall();
                try {
                    Contexts.getEventContext().set("timer", handle);
                    Object target = Component.getInstance(componentName, true);
                    dispatching.set(Boolean.TRUE);
                    Component.invokeOnProxy(target, method, args);
                } catch (Throwable t) {
                    log.error("asynchronous call " + name + " failed", t);
                } finally {
                    dispatching.remove();
                    Lifecycle.endCall();
                    if (!repeated) {
                        scheduled.remove(name);
                    }
                }
            }
        };
        // Repeats here use a fixed delay counted from the end of each run, while a Quartz simple
        // trigger fires at a fixed rate counted from its start time.
        ScheduledFuture<?> future = repeated
                ? executor().scheduleWithFixedDelay(run, delay, interval, TimeUnit.MILLISECONDS)
                : executor().schedule(run, delay, TimeUnit.MILLISECONDS);
        scheduled.put(name, future);
        return QuartzTriggerHandle.class.isAssignableFrom(method.getReturnType()) ? handle : null;
    }

    static void cancel(String name) {
        ScheduledFuture<?> future = scheduled.remove(name);
        if (future != null) {
            future.cancel(false);
        }
    }

    static boolean isScheduled(String name) {
        return scheduled.containsKey(name);
    }

    private static synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(Integer.getInteger("org.jboss.seam.async.threads", 8),
                    new ThreadFactory() {
                        private final AtomicInteger threads = new AtomicInteger();

                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "seam-async-" + threads.incrementAndGet());
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
        }
        return executor;
    }

    /** Stops every scheduled call (when the application ends). */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        scheduled.clear();
    }
}
