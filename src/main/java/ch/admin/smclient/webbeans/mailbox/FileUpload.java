/*
 * Holds one uploaded file with its display name and a validity flag set at construction. Nothing
 * in this class sets alreadyExists, so it reads false. toString prints the file's absolute path
 * and the name.
 */
package ch.admin.smclient.webbeans.mailbox;

import java.io.File;

public class FileUpload {

	private File file;

	private String name;

	/**
	 * is file valid
	 */
	private boolean valid;

	private boolean alreadyExists;

	public FileUpload(File file, String name, boolean valid) {
		this.file = file;
		this.name = name;
		this.valid = valid;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("FileUpload[");
		builder.append("file=").append(file.getAbsolutePath()).append(",");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isAlreadyExists() {
		return alreadyExists;
	}

}
