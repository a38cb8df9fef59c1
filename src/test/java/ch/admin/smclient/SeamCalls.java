package ch.admin.smclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.jboss.seam.contexts.Lifecycle;

/**
 * What the tests that drive the program's components share: work in a Seam call of the test's own, as a
 * thread outside a request runs, and waiting up to a minute for what a background job does.
 */
public final class SeamCalls {

    private SeamCalls() {
    }

    public static <T> T call(Callable<T> work) throws Exception {
        Lifecycle.beginCall();
        try {
            return work.call();
        } finally {
            Lifecycle.endCall();
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
