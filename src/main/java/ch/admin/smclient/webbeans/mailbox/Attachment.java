package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.util.MimeTypeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * Uploads land in newFiles. delete, up, down and deleteAll act only on files.
 */
public class Attachment {
	private static final LogProvider log = Logging
			.getLogProvider(Attachment.class);

	private String fileType;

	public List<FileUpload> files;
	public List<FileUpload> newFiles;

	public Attachment() {
		files = new LinkedList<FileUpload>();
		newFiles = new LinkedList<FileUpload>();
	}

	/**
	 * called for every file on upload
	 * 
	 * @param event
	 */
	public void uploadFinished(UploadEvent event) {
		List<UploadItem> items = event.getUploadItems();
		for (UploadItem item : items) {
			// Only the server's File.separator is stripped from the client's file name. A path
			// using a different separator is kept whole.
			String filename = item.getFileName().substring(
					item.getFileName().lastIndexOf(File.separator) + 1);
			// Invalid files are still added, flagged as not valid.
			boolean valid = isValid(item.getFile(), filename);
			log.debug("uploadFinished(): added file " + filename);
			newFiles.add(new FileUpload(item.getFile(), filename, valid));
		}
	}

	/**
	 * a file chosen in the page's JSF 2.2 file input: handed over as an upload
	 * 
	 * @param part
	 */
	public void setUpload(Part part) throws IOException {
		if (part != null && part.getSize() > 0) {
			File file = File.createTempFile("upload", null);
			FileUtils.copyInputStreamToFile(part.getInputStream(), file);
			uploadFinished(new UploadEvent(part, Collections.singletonList(new UploadItem(part.getSubmittedFileName(), file))));
		}
	}

	public Part getUpload() {
		return null;
	}

	/**
	 * delete a file (action from web page)
	 * 
	 * @param file
	 */
	public void delete(FileUpload file) {
		// Removes the file from disk before removing it from the list. deleteQuietly ignores
		// delete failures.
		FileUtils.deleteQuietly(file.getFile());
		files.remove(file);
	}

	/**
	 * Move the given file up in the list (action from web page)
	 * 
	 * @param file
	 */
	public void up(FileUpload file) {
		int index = files.indexOf(file);
		// The first entry (index 0) and entries not in the list (-1) stay where they are.
		if (index >= 1) {
			files.remove(file);
			files.add(index - 1, file);
		}
	}

	/**
	 * Move the given file down in the list (action from web page)
	 * 
	 * @param file
	 */
	public void down(FileUpload file) {
		int index = files.indexOf(file);
		// The last entry and entries not in the list stay where they are.
		if (index >= 0 && index < (files.size() - 1)) {
			files.remove(file);
			files.add(index + 1, file);
		}
	}

	/**
	 * delete all attachment files
	 * 
	 */
	void deleteAll() {
		// Deletes the files from disk but leaves the list entries in place.
		for (FileUpload fileUpload : files) {
			FileUtils.deleteQuietly(fileUpload.getFile());
		}
	}

	/**
	 * check file
	 * 
	 * @param file
	 * @param name
	 * @return valid (true) / invalid (false)
	 */
	private boolean isValid(File file, String name) {
		// A missing file counts as invalid.
		try {
			return MimeTypeUtil.checkFileExtensionAgainstFileContent(file, name);
		} catch (FileNotFoundException t) {
			log.info("i-0301 | isValid(): uploaded file not found", t);
		}
		return false;
	}

	// getters / setters
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public List<FileUpload> getFiles() {
		return files;
	}

	public List<FileUpload> getNewFiles() {
		return newFiles;
	}
}
