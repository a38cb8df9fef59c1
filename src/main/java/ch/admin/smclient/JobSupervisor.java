/*
 * Periodically stops threads that have stayed in the thread registry longer than HOURS.
 * checkJobStates walks the registry's map of thread to registration date. Each entry that is too
 * old has its thread's current stack logged, its thread interrupted and the entry removed from the
 * map. Seam runs the check as an asynchronous timer from start, repeating every interval.
 */
package ch.admin.smclient;

import ch.admin.smclient.util.ThreadRegistry;

import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.time.DateUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

/**
 * Supervisor class to check if certain jobs have been running for too long.
 *
 */
@Name("jobSupervisor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class JobSupervisor {
    
    // maximum time that a job is allowed to run, should probably be a property
    private static final int HOURS = 3;

    @Logger
    Log log;
    
    @In
    private ThreadRegistry threadRegistry;

    @Asynchronous
    public QuartzTriggerHandle checkJobStates(@Expiration Date start, @IntervalDuration Long interval) {
        log.debug("Checking job states...");
        Map<Thread, Date> threads = threadRegistry.getThreads();
        // isTooOld also does the logging and interrupting as a side effect, so the whole check
        // happens inside this removeIf.
        threads.entrySet().removeIf(e -> isTooOld(e));
        return null;
    }

    private boolean isTooOld(Entry<Thread, Date> entry) {
        Thread t = entry.getKey();
        Date date = entry.getValue();
        Date expiration = DateUtils.addHours(date, HOURS);
        // Example: registered at 09:00, expiration is 12:00; a check at 12:00 keeps the thread
        // because the test is strictly earlier, while a check at 12:01 stops it.
        boolean shouldStopThread = expiration.compareTo(new Date()) < 0;
        if (shouldStopThread) {
            try {
                log.error("Stacktrace from stopped Thread: {0}", printStackTrace(t.getStackTrace()));
                // Interrupting only sets the thread's interrupt flag; the job ends only if its own
                // code reacts to it.
                t.interrupt();
                return true;
            } catch (ThreadDeath td) {
                log.error("A thread was running for over {0} hours and will be stopped immediately. The following ThreadDeath exception is expected!", HOURS);
                throw td;
            }
        }

        return false;
    }

    private String printStackTrace(StackTraceElement[] stackTrace) {
        String eol = System.getProperty("line.separator");
        // Reserves 128 characters per frame, for example 2560 for a 20-frame stack, so that most
        // traces need no regrowth.
        StringBuilder sb = new StringBuilder(stackTrace.length << 7);
        for (StackTraceElement stackTraceElement : stackTrace) {
            sb.append(stackTraceElement);
            sb.append(eol);
        }
        return sb.toString();
    }

}
