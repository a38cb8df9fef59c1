/* Stand-in for the RichFaces 3 class org.richfaces.model.UploadItem (RichFaces 3 is not served by any registry):
   one uploaded file, its name on the client and the file it was stored in. */
package org.richfaces.model;

import java.io.File;

public class UploadItem {

    private final String fileName;
    private final File file;

    public UploadItem(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }
}
