/*
 * Keeps XML messages in memory under generated integer ids so they can be fetched or removed
 * later, and drops entries older than two hours. Every register and lookup first sweeps out
 * expired entries, so the map only holds messages created within that window. The map is shared by
 * all callers and guarded by its synchronized wrapper.
 */
package ch.admin.smclient.service.partialMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("partialMessageService")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PartialMessageService {

    private static final Logger log = LoggerFactory.getLogger(PartialMessageService.class);

    protected static final int REMOVE_MESSAGE_AFTER_MINUTES = 120;

    public static final String BASE_FORM_PAGE = "compose-partial.seam";

    /**
     * The map is a synchronized wrapper, but iterating its entry set still needs an explicit lock
     * on the map itself, as clearOldMessages does.
     */
    private Map<Integer, PartialMessage> partialMessages = Collections.synchronizedMap(new HashMap<>());

    private AtomicInteger counter = new AtomicInteger(0);

    private static final Integer MAX_COUNT = Integer.MAX_VALUE;

    @Create
    public void init() {
        resetCounter();
    }

    public Integer registerMessage(String xml) {
        PartialMessage pm = new PartialMessage(xml);

        Integer id = generateId();

        partialMessages.put(id, pm);
        log.info("registerd message under " + id);
        clearOldMessages();
        return id;
    }

    public String getPartialMessageAsXml(Integer id) {
        // An id that was never registered, was removed or has expired gives null from
        // getPartialMessage.
        PartialMessage message = getPartialMessage(id);
        return message == null ? null : message.getXml();
    }

    public PartialMessage getPartialMessage(Integer id) {
        clearOldMessages();
        return partialMessages.get(id);
    }

    public void clearOldMessages() {
        Set<Map.Entry<Integer, PartialMessage>> messages = partialMessages.entrySet();
        // Holding the map's monitor keeps other threads from changing it while the iterator walks
        // and removes entries.
        synchronized (partialMessages) {
            Iterator<Map.Entry<Integer, PartialMessage>> iterator = messages.iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Integer, PartialMessage> entry = iterator.next();

                PartialMessage message = entry.getValue();
                if (isTooOld(message)) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean isTooOld(PartialMessage message) {
        long diff = System.currentTimeMillis() - message.getCreated().getTime();
        // toMinutes truncates, so an age of 119 minutes 59 seconds gives 119 and the message is
        // kept, while 120 minutes or more marks it for removal.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        return minutes >= REMOVE_MESSAGE_AFTER_MINUTES;
    }

    protected static String getBaseFormPage() {
        return BASE_FORM_PAGE;
    }

    protected Integer generateId() {
        // When the counter has reached Integer.MAX_VALUE it restarts from zero, so the next id is
        // 1 instead of wrapping to a negative number.
        if (counter.get() >= MAX_COUNT) {
            resetCounter();
        }

        return counter.incrementAndGet();
    }

    private void resetCounter() {
        counter = new AtomicInteger(0);
    }

    public PartialMessage removePartialMessage(Integer id) {
        if (log.isDebugEnabled())
            log.debug("partial message will be removed (%d)".formatted(id));

        return partialMessages.remove(id);
    }
}
