package ch.admin.smclient.util;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Registry of the threads running a job, each with the time it started. JobSupervisor reads the
 * live map and removes the threads it interrupts.
 */
@Name("threadRegistry")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ThreadRegistry {

    private final Map<Thread, Date> threads = new ConcurrentHashMap<Thread, Date>();

    public Map<Thread, Date> getThreads() {
        return threads;
    }
}
