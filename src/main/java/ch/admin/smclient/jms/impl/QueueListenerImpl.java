package ch.admin.smclient.jms.impl;

import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.service.jms.JMSTimer;
import ch.admin.smclient.service.jms.JMSTimerImpl;
import ch.admin.smclient.service.jms.QueueListener;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * The queue listener is responsible to receive message from JMS queue. In
 * addition it has a executor service to process the message. It creates a
 * executor with the specified size. The executor interact with the
 * TextMessageExecutorFactory to cope with absence of EJB invocation.
 */
public class QueueListenerImpl implements QueueListener {

    /**
     * Logger
     */
    private final Log log = Logging.getLog(QueueListenerImpl.class);

    /**
     * The referencing service
     */
    private final HornetQServiceImpl service;

    /**
     * The queue and its name
     */
    private final Queue queue;
    private final String name;

    /**
     * The executor instance and its parameter
     */
    private final int numberOfExecutorThreads;
    private ExecutorService executor;
    private final TextMessageExecutorFactory factory;

    /**
     * An ID used to identify different run states of listener
     */
    private final AtomicInteger currentlyRuningListenerId = new AtomicInteger();

    /**
     * The thread who is currently listening the queue
     */
    private Thread worker;

    /**
     * The Timer of the active work thread
     */
    private volatile JMSTimer timer;

    /**
     * When false, the Seam lifecycle calls around message reception are skipped
     */
    public static boolean notTesting = true;
    private final int subStepTimeoutInMin;

    /**
     * Create the queue listener with parameters
     * 
     * @param factory
     *            A factory to create a JMS message executor
     * @param numberOfExecutorThread
     *            The number of executor threads to use
     * @param subStepTimeoutInMin
     *            How long the queue is allowed to be busy in minutes before
     *            restart
     */
    public QueueListenerImpl(HornetQServiceImpl service, Queue queue, TextMessageExecutorFactory factory, int numberOfExecutorThread,
            int subStepTimeoutInMin) {
        this.service = service;
        this.queue = queue;
        final String queueName = getQueueName(queue);
        name = queueName;
        numberOfExecutorThreads = numberOfExecutorThread;
        // The executor is built before the timer is assigned. This works because the thread
        // factory reads the timer field only when it creates a thread. With a core size of 0, no
        // thread exists until the first execute call, which comes after the constructor.
        executor = createExecutor();
        this.factory = factory;
        this.subStepTimeoutInMin = subStepTimeoutInMin;
        timer = createTimer(queueName);
    }

    /**
     * Return the queue name
     * 
     * @param queue
     * @return The queue name or "Undefined" in case of an error.
     */
    private String getQueueName(Queue queue) {
        try {
            return queue.getQueueName();
        } catch (final JMSException e) {
            log.warn("Could not get queue name", e);
            return "Undefined";
        }
    }

    /**
     * Create Timer for the Thread
     * @param queuName Name of the queue where message is listen to
     * @return a Timer in order to guard/supervise the job executor thread.
     */
    private JMSTimer createTimer(final String queuName) {
        return new JMSTimerImpl(queuName + "Timer", subStepTimeoutInMin, this);
    }

    /**
     * The creation of the concrete thread pool
     * 
     * @return an executor service
     */
    private ExecutorService createExecutor() {
        // With core size 0 and a queue of capacity 1, the first task waits in the queue and starts
        // one thread. Later tasks add threads up to numberOfExecutorThreads. Once those are busy
        // and the queue is full, execute is rejected. Example: with 3 threads, at most 4 messages
        // are accepted (3 running, 1 waiting). Idle threads end after 20 seconds.
        final BlockingQueue<Runnable> q = new ArrayBlockingQueue<Runnable>(1);
        return new ThreadPoolExecutor(0, this.numberOfExecutorThreads, 20L, TimeUnit.SECONDS, q, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final ExecutorThread thread = new ExecutorThread(r, "Worker for:" + QueueListenerImpl.this.name);
                // Each new thread gets whatever timer is current at that moment. Restart replaces
                // the timer before it builds the new executor, so new threads get the new timer.
                thread.setTimer(QueueListenerImpl.this.timer);
                return thread;
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.service.jms.QueueListener#run()
     */
    @Override
    public void run() {
        worker = Thread.currentThread();
        // The id is captured once. Shutdown and restart increment the shared counter, so this loop
        // sees a different id and ends.
        final int myListenerId = currentlyRuningListenerId.get();
        Session session = null;
        try {
            log.info("{0} Listener thread started", name);
            final Connection connection = service.getConnection();
            // With CLIENT_ACKNOWLEDGE, a message stays on the queue until the processor
            // acknowledges it.
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            final MessageConsumer messageConsumer = session.createConsumer(queue);
            connection.start();

            while (keepRunning(myListenerId)) {
                TextMessage messageReceived = null;
                try {
                    if (notTesting) {
                        Lifecycle.beginCall();
                    }
                    // The 5 second timeout lets the loop check keepRunning at least every 5
                    // seconds. The result is null when nothing arrived.
                    messageReceived = (TextMessage) messageConsumer.receive(5000);
                    if (messageReceived != null) {
                        final Runnable runnable = factory.createMessageExecutor(messageReceived);
                        // This call blocks until the executor accepts the task. No further message
                        // is received while the pool is full.
                        addMessageToExecutor(runnable, myListenerId);
                    }
                } catch (final RuntimeException e) {
                    log.error("Consuming messages failed", e);
                } finally {
                    if (notTesting) {
                        Lifecycle.endCall();
                    }
                }
            }
            session.close();
        } catch (final InterruptedException e) {
            if (keepRunning(myListenerId)) {
                log.error("Listener Interrupted but should not have been stopped", e);
            }
        } catch (final Throwable e) {
            log.error("Problem with JMS connection", e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (final JMSException e) {
                    log.warn("Could not close session", e);
                }
            }
        }
        log.info("{0} Listener thread stopped", name);
    }

    /**
     * Check whether the listener thread is currently running or not.
     */
    private boolean keepRunning(final int myListenerId) {
        // Thread.interrupted() clears the interrupt flag, so only one check sees a given
        // interrupt.
        return !Thread.interrupted() && currentlyRuningListenerId.get() == myListenerId;
    }

    /**
     * Add a JMS Message to the executor
     * 
     * @param runnable
     *            The JMS message to execute
     * @param myListenerId
     *            The current valid id of the listener
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the executor
     */
    private void addMessageToExecutor(final Runnable runnable, final int  myListenerId) throws InterruptedException {
        boolean executionDone = false;
        // Rejected tasks are retried every second. If the listener id changes while waiting, the
        // loop ends and the task is not submitted. An interrupt during the sleep propagates to
        // run.
        while (keepRunning(myListenerId) && !executionDone) {
            try {
                executor.execute(runnable);
                executionDone = true;
            } catch (final RejectedExecutionException rej) {
                Thread.sleep(1000);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.service.jms.QueueListener#shutdown()
     */
    @Override
    public void shutdown() {
        // The id is incremented first, so the receive loop and any pending submit loop stop at
        // their next check.
        currentlyRuningListenerId.incrementAndGet();
        // stop processing JMS messages
        executor.shutdownNow();
        final ExecutorThread executorThread = timer.getExecutorThread();
        if(executorThread!=null){
            executorThread.shutdown();
        }
        timer.stop();
        timer.interrupt();
        worker.interrupt();
        int i = 0;
        // This waits at most 10 × 6 s = 60 s.
        while((worker.isAlive() || !executor.isTerminated()) && i < 10){
            log.info("Queue listener of queue {0} still working",name );
            try {
                Thread.sleep(6000);
                i++;
            } catch (InterruptedException e) {
                break;
            }
        }
        if(i==10){
            log.warn("Could not stop listener for queue {0}",name);
        }
    }

    /**
     * Stops the executor and the listener thread, then starts them again and
     * resubmits the queued JMS tasks.
     */
    public void restart() {
        // The new listener thread reuses the old thread's name.
        final String workerName = worker.getName();
        currentlyRuningListenerId.incrementAndGet();
        // The tasks still queued are kept and resubmitted to the new executor below.
        final List<Runnable> queuedJMSTasks = executor.shutdownNow();
        int i = 0;
        try {
            // Waits up to 2 minutes. Restart continues even if termination is not reached.
            if (!executor.awaitTermination(2, TimeUnit.MINUTES)) {
                log.error("could not stop working thread restart needed");
            } else {
                log.debug("Executor stopped");
            }

            // Polls once per second, at most 100 times.
            while (timer.getExecutorThread().isAlive() && i < 100) {
                log.error("ExecutorThread {0} still running", timer.getExecutorThread().getName());
                Thread.sleep(1000);
                i++;
            }
            log.debug("ExecutoerThread stopped. {0}", i < 100);

            i = 0;
            worker.interrupt();
            while (worker.isAlive() && i < 100) {
                log.error("ListenerThread {0} still running", worker.getName());
                Thread.sleep(1000);
                i++;
            }
            log.debug("Worker stopped {0}", i < 100);

            try {
                // The timer must be replaced before createExecutor so that new worker threads pick
                // it up.
                timer = createTimer(queue.getQueueName());
            } catch (final JMSException e) {
                timer = createTimer("Timer");
            }
            executor = createExecutor();
            for (final Runnable jmsTask : queuedJMSTasks) {
                // Resubmitted under the new id, so the submit loop does not exit at once.
                addMessageToExecutor(jmsTask, currentlyRuningListenerId.get());
            }
        } catch (InterruptedException e) {
            log.error("Reset was interrupted", e);
        }
        // restart the listener
        worker = new Thread(this, workerName);
        worker.start();
    }
}
