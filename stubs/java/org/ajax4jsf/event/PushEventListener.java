/* Stand-in for the RichFaces 3 (ajax4jsf) interface org.ajax4jsf.event.PushEventListener (RichFaces 3 is not
   served by any registry): told when the pushed content changed. */
package org.ajax4jsf.event;

import java.util.EventListener;
import java.util.EventObject;

public interface PushEventListener extends EventListener {

    void onEvent(EventObject event);
}
