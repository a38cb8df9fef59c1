/*
 * Bridges CDI events into Seam's event bus. Each observer method receives a CDI event object and
 * re-raises it as a named Seam event, passing the event's fields as positional parameters.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.process.event.MessageCleanupEvent;
import ch.admin.smclient.process.event.RemoveFromCacheEvent;

import javax.enterprise.context.Dependent;
import javax.enterprise.event.Observes;

import org.jboss.seam.core.Events;

@Dependent
public class EventFactory {

  public static final String EVENT_CLEANUP_MESSAGES_AMOUNT = "CLEANUP_MSG_AMOUNT";

  public void raiseCleanupEvent(@Observes MessageCleanupEvent event) {
    Events.instance().raiseEvent(EVENT_CLEANUP_MESSAGES_AMOUNT,
        new Object[] { event.getCount() });
  }

  public void raiseEventItem(@Observes RemoveFromCacheEvent event) {
    // Listeners for this name receive three parameters, in this order: file, sedex id, domain
    // parameter.
    Events.instance().raiseEvent(
        "ch.admin.smclient.CacheManager.removeFileFromCache",
        new Object[] { event.getFile(), event.getSedexId(),
            event.getDomParm() });
  }
}
