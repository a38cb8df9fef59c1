/* Stand-in for the RichFaces 3 event org.richfaces.event.UploadEvent (RichFaces 3 is not served by any
   registry): the files of one finished upload. */
package org.richfaces.event;

import java.util.EventObject;
import java.util.List;

import org.richfaces.model.UploadItem;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<UploadItem> uploadItems;

    public UploadEvent(Object source, List<UploadItem> uploadItems) {
        super(source);
        this.uploadItems = uploadItems;
    }

    public List<UploadItem> getUploadItems() {
        return uploadItems;
    }
}
