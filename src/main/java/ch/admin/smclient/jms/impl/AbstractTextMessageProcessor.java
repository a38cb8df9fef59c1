/*
 * Runs a task on an ExecutorThread: after a short pause it starts that thread's timer, passes it
 * to execute, then stops it.
 */
package ch.admin.smclient.jms.impl;

import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.service.jms.JMSTimer;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

public abstract class AbstractTextMessageProcessor implements TextMessageProcessor {

    private final Log log = Logging.getLog(AbstractTextMessageProcessor.class);

    /**
     * Starts the {@link TextMessageProcessor}.
     */
    @Override
    public void run() {
        try {
            // An interrupt only ends the half-second pause early, and processing still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            log.debug("interrupted sleep");
        }
        // run must be called on an ExecutorThread, or this cast throws ClassCastException.
        ExecutorThread myThread = (ExecutorThread) Thread.currentThread();

        JMSTimer timer = myThread.getTimer();

        timer.start();

        execute(timer);

        timer.stop();
    }

}
