/*
 * A dom4j element handler that waits for the first element named in the keeper set to end, then
 * detaches every element that starts afterwards, so the tree stops growing past that point. The
 * caller fills getKeepers() before parsing and reads getDocument() afterwards. Both callbacks
 * share the keeperReached flag, which onEnd sets.
 */
package ch.admin.smclient.util;

import java.util.Collection;
import java.util.HashSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * Keeps the document as parsed up to the first keeper element; elements
 * started after that are detached. The keepers are set as element names.
 */
public class KeepDocumentElementHandler implements ElementHandler {
	private Document document;
	private Collection<String> keepers;
	/**
	 * Set only once, by the first keeper to end; later keepers only log.
	 */
	private boolean keeperReached;
	
	private Log log=Logging.getLog(KeepDocumentElementHandler.class);

	public void onStart(ElementPath elementPath) {
		if (keeperReached) {
			Element current=elementPath.getCurrent();
			// Detaching at start keeps the new element, and whatever is later added under it, out
			// of the document tree.
			current.detach();
			//so we can't get current node
			current=null;
		}
	}

	public void onEnd(ElementPath elementPath) {
		Element current=elementPath.getCurrent();
		String name = current.getName();
		
		if (getKeepers().contains(name)) {
			if (keeperReached) {
				log.trace("Reached by node {0} when already done", current);
			} else {
				document=current.getDocument();
				keeperReached=true;
			}
		} 
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		// Stays null until a keeper element has ended.
		return document;
	}

	/**
	 * @return the keepers
	 */
	public Collection<String> getKeepers() {
		if (keepers == null) {
			keepers = new HashSet<String>();
		}
		return keepers;
	}

}
