package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("messageFileProducer")
@Scope(ScopeType.APPLICATION)
@AutoCreate
/**
 * this class is responsible for writing the xml to the filesystem. 
 * In the case of a regular msg it moves the file to the outbox folder
 * In the case of a answer it repackages the message and moves it to the outbox
 *   
 */
public class MessageFileProducer {

	public static final String ATTACHMENTS = "attachments";

	FileRepository fileRepository;

	@Logger
	Log log;

	@In
	ObjectFactory objectFactory;
	DirectoryRepository directoryRepository;
	
	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo) throws Exception {
		createZipMessage(sedexId, zipInfo, null);
	}

	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo, Domain domain) throws Exception {
		// The message is written through the catalog files of the given sedexId, so schema
		// references resolve against that mandant's catalogs.
		File message = objectFactory.saveObject(zipInfo.getSchema(), zipInfo.getMessageObject(), getCatalogFile(sedexId), getCatalogWithPubllicRefrences(sedexId));
		File zipFile = createZipFile(message, zipInfo);
		File dest = getDirectoryRepository().getSmclientOutbox(sedexId, domain);

		// The false flag means the outbox directory is not created here; if it is missing the move
		// throws.
		FileUtils.moveFileToDirectory(zipFile, dest, false);
	}

	private File getCatalogFile(String sedexId) throws IOException {
		return getFileRepository().getCatelogXml(sedexId);
	}

	private File getCatalogWithPubllicRefrences(String sedexId) throws IOException {
		return getFileRepository().getCatelogWithPubllicRefrences(sedexId);
	}

	/**
	 * Returns a zip placed next to the working folder, never inside it, because the working folder
	 * is deleted before returning.
	 */
	private File createZipFile(File message, ZipMessageInfo zipInfo) throws IOException {
		File tmp;
		File answerFolder = zipInfo.getAnswerFolder();
		List<File> filesInZip;

		//if this is an answer 
		if (answerFolder != null && answerFolder.exists()) {
			filesInZip = new ArrayList<File>();
			//collect files in attachments folder to e added in a zip
			File[] attachements = new File(answerFolder, ATTACHMENTS).listFiles();
			// listFiles returns null when the attachments folder is missing, which leaves the zip
			// with only the message.
			if (attachements != null) {
				filesInZip.addAll(Arrays.asList(attachements));
			}

			//delete messgae.x
			tmp = answerFolder;
			// The old message file is removed before the new one is moved in, so the folder holds
			// only one message file. If no file matches the prefix, getFirstFile throws
			// NoSuchElementException.
			FileUtils.forceDelete(getFirstFile(tmp, StatusCode.MessageType.MESSAGE_XML_NAME));
		} else {
			tmp = ZipTool.createTempDir("toSent");
			filesInZip = moveAttachments(tmp, zipInfo);
		}

		File newLocation = new File(tmp, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
		FileUtils.moveFile(message, newLocation);

		//zip message and attachments
		String messageZipName = FilenameUtils.removeExtension(message.getName()) + ".zip";
		// The message is added last so the zip holds the attachments plus exactly one message
		// file.
		filesInZip.add(newLocation);

		File zipFile = new File(tmp.getParent(), messageZipName);
		// Entry names are taken relative to tmp, so attachments keep their "attachments/" prefix
		// inside the zip.
		ZipTool.createZipFile(zipFile, filesInZip, tmp.getAbsolutePath());
		// For answers this deletes the answer folder itself, so it cannot be reused after zipping.
		FileUtils.deleteDirectory(tmp);

		return zipFile;
	}

	/**
	 * 
	 * @param directory the directory from which to get the file
	 * @param type what type of file to get (helps find which file of multiple files)
	 * @return a file that matches the message type at the given directory
	 */
	private File getFirstFile(File directory, StatusCode.MessageType type) {
		// The filter matches by name prefix and the null extension array means any suffix. With
		// several matches, which one comes first depends on listing order.
		Collection<File> files = FileUtils.listFiles(directory, FileFilterUtils.prefixFileFilter(type.getFileNameNoSuffix()), null);
		return files.iterator().next();
	}

	private List<File> moveAttachments(File folder, ZipMessageInfo zipInfo) throws IOException {
		List<File> filesInZip = new ArrayList<File>();
		File attachments = new File(folder, ATTACHMENTS);
		attachments.mkdir();

		//move all attachments to this temp dir
		for (Attachment attachment : zipInfo.getAttachments()) {
			for (FileUpload upload : attachment.getFiles()) {

				String attachmentName = upload.getName();
				if (StringUtils.isNotBlank(attachmentName)) {
					File attachmentFile = resolveInFolder(attachments, attachmentName);
					FileUtils.copyFile(upload.getFile(), attachmentFile);
					// The uploaded source is removed after copying. If both delete attempts fail,
					// it is only logged and scheduled for deletion at JVM exit, and zipping goes
					// on.
					if (!FileUtils.deleteQuietly(upload.getFile())) {
						try {
							FileUtils.forceDelete(upload.getFile());
						} catch (Exception e) {
							log.info("Unable to delete temp file {0}", e, upload.getFile());
							if (upload.getFile().exists()) {
								upload.getFile().deleteOnExit();
							}
						}
					}

					filesInZip.add(attachmentFile);
				}
			}
		}
		return filesInZip;
	}

	/**
	 * Rejects names such as "../x" or absolute paths, whose canonical path would land outside
	 * folder. The trailing separator also stops a sibling like "attachments2" from passing the
	 * prefix test.
	 */
	private static File resolveInFolder(File folder, String name) throws IOException {
		File file = new File(folder, name);
		String folderPath = folder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(folderPath)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	private FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, FileRepository.class);
	}

	private DirectoryRepository getDirectoryRepository() {
		return ServicesUtil.getComponent(directoryRepository, DirectoryRepository.class);
	}
}
