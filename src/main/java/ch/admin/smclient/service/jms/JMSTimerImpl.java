package ch.admin.smclient.service.jms;

import ch.admin.smclient.jms.impl.QueueListenerImpl;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * The timer of a queue listener. A step started by an executor thread must stop (or reset) within
 * the sub-step timeout; otherwise the executor thread is told to stop and the listener is
 * restarted, which also replaces this timer.
 */
public class JMSTimerImpl implements JMSTimer {

    private final Log log = Logging.getLog(JMSTimerImpl.class);

    private final String name;
    private final long timeoutMillis;
    private final QueueListenerImpl listener;

    private volatile ExecutorThread executorThread;

    /**
     * The time the running step times out; 0 while no step runs
     */
    private long deadline;

    private Thread watcher;

    public JMSTimerImpl(String name, int minutes, QueueListenerImpl listener) {
        this.name = name;
        this.timeoutMillis = minutes * 60000L;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        executorThread = (ExecutorThread) Thread.currentThread();
        deadline = System.currentTimeMillis() + timeoutMillis;
        if (watcher == null) {
            watcher = new Thread(this::watch, name);
            watcher.setDaemon(true);
            watcher.start();
        }
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        deadline = 0;
        notifyAll();
    }

    @Override
    public synchronized void reset() {
        if (deadline != 0) {
            deadline = System.currentTimeMillis() + timeoutMillis;
        }
    }

    @Override
    public synchronized void interrupt() {
        if (watcher != null) {
            watcher.interrupt();
        }
    }

    @Override
    public ExecutorThread getExecutorThread() {
        return executorThread;
    }

    private void watch() {
        try {
            synchronized (this) {
                long left = 0;
                while (deadline == 0 || (left = deadline - System.currentTimeMillis()) > 0) {
                    wait(deadline == 0 ? 0 : left);
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        log.warn("{0}: a step took longer than {1} ms. The executor will be stopped and the listener restarted.", name, timeoutMillis);
        executorThread.shutdown();
        listener.restart();
    }
}
