/*
 * Keeps XML messages in memory under integer ids, for the whole application: registerMessage
 * stores a PartialMessage and returns a new id, and callers later read or remove the message by
 * that id. Messages older than 120 minutes are purged whenever a message is registered or looked
 * up, so an expired id yields null. All callers share one map, wrapped as a synchronized map, and
 * the purge locks it while iterating.
 */
package ch.admin.smclient.service.webservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("partialMessageService")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PartialMessageService {

	@Logger
	Log log;

	// minutes
	final protected static int REMOVE_MESSAGE_AFTER_MINUTES = 120;
	final protected static String BASE_FORM_PAGE = "compose-partial.seam";
	Map<Integer, PartialMessage> partialMessages;

	private Integer counter = 0;
	private final static Integer MAX_COUNT = Integer.MAX_VALUE;

	@Create
	public void init() {
		// Only builds the map when none is set yet, so an existing map is kept.
		if (partialMessages == null) {
			partialMessages = Collections.synchronizedMap(new HashMap<Integer, PartialMessage>());
		}

		resetCounter();
	}

	public Integer registerMessage(String xml) {
		PartialMessage pm = new PartialMessage(xml);
		Integer id = generateId();
		partialMessages.put(id, pm);

		log.info("registerd message under {0}", id);

		clearOldMessages();

		return id;
	}

	public String getPartialMessageAsXml(Integer id) {
		PartialMessage pm = getPartialMessage(id);
		// Null when the id was never registered, was removed, or was purged as too old.
		return pm == null ? null : pm.getXml();
	}

	public PartialMessage getPartialMessage(Integer id) {
		clearOldMessages();
		return partialMessages.get(id);
	}

	public void clearOldMessages() {

		Set<Entry<Integer, PartialMessage>> messages = partialMessages.entrySet();

		// A synchronized map's entry set must be iterated while holding the map's own lock, or a
		// concurrent put or remove could break the iteration.
		synchronized (partialMessages) {
			Iterator<Entry<Integer, PartialMessage>> iterator = messages.iterator();
			while (iterator.hasNext()) {
				Entry<Integer, PartialMessage> entry = iterator.next();
				PartialMessage message = entry.getValue();
				if (isTooOld(message)) {
					iterator.remove();
				}
			}
		}

	}

	public boolean isTooOld(PartialMessage message) {
		long diff = System.currentTimeMillis() - message.getCreated().getTime();
		// The limit is 120 * 60 * 1000 = 7,200,000 ms, so a message created exactly two hours ago
		// already counts as too old.
		return (diff >= REMOVE_MESSAGE_AFTER_MINUTES * 60 * 1000);
	}

	protected static String getBaseFormPage() {
		return BASE_FORM_PAGE;
	}

	protected synchronized Integer generateId() {
		// Synchronized so concurrent callers never get the same id; after reaching
		// Integer.MAX_VALUE the counter resets to 0 and ids start again at 1.
		if(counter >= MAX_COUNT) {
			resetCounter();
		}
		return ++counter;
	}

	private void resetCounter() {
		counter = 0;
	}

	public PartialMessage removePartialMessage(Integer id) {
		log.debug("partial message will be removed ({0})", id);
		return partialMessages.remove(id);
	}

	public static PartialMessageService instance() {
		return (PartialMessageService) Component.getInstance(PartialMessageService.class, ScopeType.APPLICATION);
	}
}
