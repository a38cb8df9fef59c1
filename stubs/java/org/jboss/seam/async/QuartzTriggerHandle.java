/* Stand-in for JBoss Seam 2 (not served by any registry): the handle of a scheduled @Asynchronous call;
   cancel() stops its further runs. */
package org.jboss.seam.async;

import java.io.Serializable;

import org.quartz.SchedulerException;

public class QuartzTriggerHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String triggerName;

    public QuartzTriggerHandle(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void cancel() throws SchedulerException {
        AsynchronousDispatcher.cancel(triggerName);
    }

    public boolean isScheduled() {
        return AsynchronousDispatcher.isScheduled(triggerName);
    }

    @Override
    public String toString() {
        return "QuartzTriggerHandle(" + triggerName + ")";
    }
}
