/*
 * Looks up the user's mandant pack directory through DirectoryRepository, then processes each file
 * directly inside every selected pack. For each file, sendPackMessage parses the message XML out
 * of the zip and edits three header fields. writeFile serialises the edited document to a temp
 * file, which is placed in a fresh temp directory beside a renamed copy of the zip and added to
 * it. The rebuilt zip then goes to the mandant's outbox.
 */
package ch.admin.smclient.service.testplatform;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

/*
 * A message pack is a directory of zipped messages below the message packs location of a mandant.
 * Sending a pack gives each of its messages a new message id, the user's recipient and sender ids,
 * and moves the rebuilt zip into the smclient outbox of the mandant.
 */
@Name("messagePackService")
@AutoCreate
public class MessagePackService  {
	
	

	@In
	DirectoryRepository directoryRepository;

	@In
	FileRepository fileRepository;

	public String[] getMessagePacks(String sedexId) {
		// Only subdirectory names are returned, one per pack; File.list gives null when the
		// location is not a readable directory.
		return getMessagePacksLocation(sedexId).list(DirectoryFileFilter.INSTANCE);
	}
		
	public void send(List<String> selectedPackages, User user) throws IOException {
		
		// The check runs before any file is touched, so a null or empty selection changes nothing
		// on disk.
		if (selectedPackages == null || selectedPackages.isEmpty()) {
			throw new IllegalArgumentException("selected packages cannot be empty");
		}
		
		for (String pack : selectedPackages) {
			final File packDirectory = new File(getMessagePacksLocation(user.getMandant().getSedexId()), pack);
			// A null extension array means every file is taken, and recursive false means nested
			// folders inside the pack are not descended.
			Collection<File> packMessages = FileUtils.listFiles(packDirectory, null, false);
			for (File packMessage : packMessages) {
				
				// Messages are sent one by one, so an IOException stops the loop while files
				// already sent stay in the outbox.
				sendPackMessage(packMessage, user);
				
			}
		}
		
	}
	
	private void sendPackMessage(File message, User user) throws IOException {

		Document parsedDocument = MessageParser.parseMessageFromZipFile(message, StatusCode.MessageType.MESSAGE_XML_NAME, true);
		
		Element header = MessageParser.findHeaderNode(parsedDocument);

		// messageId, recipientId and senderId must all exist in the header, because a missing
		// child makes element return null.
		Element element = header.element("messageId");		
		// The same id also goes into the outgoing zip name, which keeps repeated sends of one pack
		// apart.
		String messageId = IdGenerator.generateId();
		element.setText(messageId);
		
		element = header.element("recipientId");
		element.setText(user.getLogicSedexId());
		
		element = header.element("senderId");
		element.setText(user.getMandantSedexId());
		
		// recreate the zip with new files
		File baseDir = ZipTool.createTempDir("pack");
		
		/// write header file
		File file = writeFile(parsedDocument);
		File messageXml = new File(baseDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
		FileUtils.moveFile(file, messageXml);
		
		// copy original content file
		String name = message.getName();
		// For example, "report.zip" with id "abc" becomes "reportabc.zip".
		name = FilenameUtils.getBaseName(name) + messageId + "." + FilenameUtils.getExtension(name);
		File packFile = new File(baseDir, name);
		// The pack file is copied rather than moved, so the pack stays intact and can be sent
		// again.
		FileUtils.copyFile(message, packFile);

		// add message
		ZipTool.addFilesToZip(packFile, true, new File[]{messageXml});
				
		final File outbox = directoryRepository.getSmclientOutbox(user.getMandant().getSedexId());
		// With createDestDir false, the outbox must already exist.
		FileUtils.moveFileToDirectory(packFile, outbox, false);

		// Removes the temp directory together with the moved message XML; this step is skipped
		// when an earlier step throws.
		FileUtils.forceDelete(baseDir);
	}
	
	private File writeFile(Document parsedDocument) throws IOException {
		// The temp file is moved into the zip's temp directory by the caller, so it is not deleted
		// here.
		File name = File.createTempFile("pack", ".xml");
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(name));
		XMLWriter writer = null;
		try {
			OutputFormat of = new OutputFormat();
			of.setEncoding("UTF-8");
			writer = new XMLWriter(stream, of);
			writer.write(parsedDocument);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} finally {
				IOUtils.closeQuietly(stream);
			}
		}
		
		return name;
	}
	
	public File getMessagePacksLocation(String sedexId) {
		return directoryRepository.getMessagePacksLocation(sedexId);
	}
	

}
