/*
 * A dom4j handler that aborts parsing as soon as its element ends, throwing AbortParsingException
 * with the document parsed so far and the element's path.
 */
package ch.admin.smclient.util;

import org.dom4j.Document;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class StopEventHandler implements ElementHandler {
	public void onStart(ElementPath elementPath) {
		//Do Nothing
	}

	public void onEnd(ElementPath elementPath) {
		Document parsedDocument=elementPath.getCurrent().getDocument();
		throw new AbortParsingException(parsedDocument,"stop parsing after '"+elementPath.getPath()+"' node");
	}
	
}
