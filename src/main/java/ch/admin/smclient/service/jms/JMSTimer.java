package ch.admin.smclient.service.jms;

/**
 * Guards the processing step of an {@link ExecutorThread}: when a step runs longer than the
 * sub-step timeout, the executor thread is told to stop and the queue listener is restarted.
 */
public interface JMSTimer {

    /**
     * Starts timing a step of the calling executor thread.
     */
    void start();

    /**
     * The step has ended in time.
     */
    void stop();

    /**
     * The running step has made progress: its timeout starts anew.
     */
    void reset();

    /**
     * Ends the timer for good.
     */
    void interrupt();

    /**
     * The executor thread whose step was timed last, or null before the first step.
     */
    ExecutorThread getExecutorThread();
}
