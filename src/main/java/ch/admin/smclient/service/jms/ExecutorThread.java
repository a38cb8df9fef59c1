package ch.admin.smclient.service.jms;

import org.jboss.seam.contexts.Lifecycle;

/**
 * Worker thread of a queue listener's executor. It runs in a Seam call, so the message processors
 * can look components up, and carries the listener's timer and the request to stop.
 */
public class ExecutorThread extends Thread {

    private volatile JMSTimer timer;

    private volatile boolean stop;

    public ExecutorThread(Runnable target, String name) {
        super(target, name);
    }

    @Override
    public void run() {
        Lifecycle.beginCall();
        try {
            super.run();
        } finally {
            Lifecycle.endCall();
        }
    }

    public JMSTimer getTimer() {
        return timer;
    }

    public void setTimer(JMSTimer timer) {
        this.timer = timer;
    }

    /**
     * True once the thread has been told to stop (its step timed out or its listener stops).
     */
    public boolean shouldStop() {
        return stop;
    }

    /**
     * Tells the thread to stop: long steps check {@link #shouldStop()}, blocking calls are
     * interrupted.
     */
    public void shutdown() {
        stop = true;
        interrupt();
    }
}
