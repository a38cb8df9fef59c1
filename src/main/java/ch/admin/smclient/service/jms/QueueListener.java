package ch.admin.smclient.service.jms;

/**
 * Listens to one JMS queue on its own thread and hands the received messages to its executor.
 */
public interface QueueListener extends Runnable {

    /**
     * Stops listening and processing; waits a while for the listener thread to end.
     */
    void shutdown();
}
