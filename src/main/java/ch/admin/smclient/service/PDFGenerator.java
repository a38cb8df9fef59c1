/*
 * Renders a message as PDF when the rule found for its usecase turns PDF generation on, and adds
 * the result to the message's zip file. The steps run in order: look up the rule, check the
 * printable size against the mandant's limit, render, attach to the zip, then always remove the
 * temporary render output. An oversized message gets an error XML and a MessageTooBigException.
 * Runtime and I/O failures while rendering or zipping are only logged, so the caller still
 * succeeds and the message simply has no PDF.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.PDFANotPossibleException;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("pdfGenerator")
@AutoCreate
public class PDFGenerator {

	private static final Logger log = LoggerFactory.getLogger(PDFGenerator.class);

	@In
	RuleAccessor ruleAccessor;
	@In
	PdfRenderer pdfRenderer;
	@In
	TransactionalFileResource transactionalFileResource;
	@In
	FileRepository fileRepository;
	@In
	MessageHandler messageHandler;

	public void generatePDF(Message message, final Usecase usecase) throws
			MessageTooBigException,
			FopTransformationException,
			FopIoException,
			MissingFopXsltException, MessageLockedException, PDFANotPossibleException {

		// The rule alone decides whether anything happens. Without a rule or an active PDFGeneration
		// setting the method returns after logging and leaves the message untouched.
		Rule rule = ruleAccessor.findRule(message, usecase);
		File originalLocation = new File(message.getFolder(), message.getFileName());
		log.info("i-0135 | executing rule {} for message {}, originalLocation: {}", rule, message.getMessageId(), originalLocation);

		// get pdf generation settings, if pdf generation is activated
		if (rule != null && rule.getPDFGeneration() != null && rule.getPDFGeneration().isBoolean()) {
			// The size limit is configured per mandant and looked up by the mandant's sedex id.
			long printMessageSmaller = fileRepository.getPrintMessageSmaller(message.getMandant().getSedexId());
			long messageSize = ZipTool.calculateMessageSizeForPrinting(originalLocation);
			// A size equal to the limit still prints. With a limit of 5000, a size of 5000
			// continues and 5001 is rejected.
			if (messageSize > printMessageSmaller){
				final String errorMsg = String.format("%1$s is bigger (%2$d) than the configured size (%3$d) for printing",
						originalLocation, messageSize, printMessageSmaller);
				// The error XML with PDF_ERROR is written before the exception is thrown. If
				// writing it fails, an IllegalStateException is thrown instead of
				// MessageTooBigException.
				try {
					messageHandler.createErrorXml(message, StatusCode.PDF_ERROR, errorMsg);
				} catch (Exception e) {
					log.error("can't create error xml file", e);
					throw new IllegalStateException("Create error xml file failed.", e);
				}
				throw new MessageTooBigException(errorMsg,
						message.getMessageId(), messageSize, printMessageSmaller);
			}
			// pdf stays null until the renderer returns, so the finally block skips cleanup when
			// rendering failed before producing output.
			File pdf = null;
			try {
				log.info("i-0117 | generating export pdf in triage for messageId: {}", message.getMessageId());
				final String locale = fileRepository.getDefaultLocale(message.getMandant().getSedexId());
				boolean pdfSplitting = rule.getPDFGeneration().isPdfSplitting();
				// ELM messages are always split, whatever the rule's pdfSplitting setting says.
				if (ZipTool.isElmMessage(originalLocation)) {
					pdfSplitting = true;
				}

				// The renderer returns either one PDF file or a directory of split PDFs. The code
				// below handles both shapes.
				pdf = pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(),
						originalLocation,
						locale,
						message.getReceivedDate(),
						pdfSplitting,
						message,
						true,
						false);

				// Only zip originals get the PDF attached. For any other file the rendered output
				// is produced and then deleted in finally.
				if (ZipTool.isZipFile(originalLocation)) {
					boolean isDirectory = pdf.isDirectory();
					// listFiles with null extensions and no recursion takes every file directly
					// inside the split directory.
					if (!isDirectory) {
						// single pdf file
						ZipTool.addFilesToZip(originalLocation, new File[]{pdf});
					} else {
						// split pdfs in a directory
						ZipTool
								.addFilesToZip(originalLocation,
										FileUtils.listFiles(pdf, null, false).toArray(new File[0]));
					}
				}
				log.info("i-0117 | generated export pdf in triage for messageId: {}", message.getMessageId());
			} catch (RuntimeException | IOException e) {
				log.warn("i-0118 | failed to generate pdf in triage for message: {}. cause: {} {}",
						message.getMessageId(), e.getClass().getName(), e.getMessage());
			} finally {
				if (pdf != null){
					// Cleanup removes the whole nearest ancestor directory whose name ends in
					// "tempZip". The delete runs through the transactional resource, so it is tied
					// to that resource's transaction.
					File parentTempDirectory = getParentTempDirectory(pdf, "tempZip");
					if (parentTempDirectory.isDirectory()){
						log.info("Use the transactionalFileResource to delete the directory: {}", parentTempDirectory);
						transactionalFileResource.executeInTransaction(new DeleteDirectory(parentTempDirectory));
					} else {
						log.warn("{} was not in a Temp directory", pdf);
						transactionalFileResource.delete(pdf);
					}
				}
			}
		}
	}

	/**
	 * Walks up the ancestors with a case-sensitive suffix match. For /tmp/a-tempZip/x/out.pdf it
	 * returns /tmp/a-tempZip. If the root is reached without a match, it returns the given file
	 * unchanged.
	 */
	private File getParentTempDirectory(File fileInTemp, String suffixToSearch) {
		File parentFile = fileInTemp.getParentFile();
		while (parentFile != null){
			if (StringUtils.endsWith(parentFile.getName(), suffixToSearch)){
				return parentFile;
			} else {
				parentFile = parentFile.getParentFile();
			}
		}
		log.warn("{} was not in a {} directory", fileInTemp, suffixToSearch);
		return fileInTemp;
	}
}
