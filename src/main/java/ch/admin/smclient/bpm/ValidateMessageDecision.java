/*
 * Validates the message attached to a jBPM process and returns the name of the leaving transition
 * the decision node takes. decide picks a validator from the configured type: plain, eSchKG, ELM
 * or eCH-0058 v4 message checks, or receipt and protocol-receipt checks. Each validator writes
 * status code and error text into the shared ProcessState and produces error XMLs for failures.
 * Afterwards, grouped messages also get their recipients checked, which can force the invalid
 * transition. The eCH-0058 v4 path validates each zip entry separately, storing
 * GroupedMessageAudit rows in transactions committed about every 60 seconds and adding the
 * collected error XMLs to the zip afterwards.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageContentHandler;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.ValidationResult;
import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;
import org.xml.sax.InputSource;

/**
 * Seam component used as a jBPM DecisionHandler; decide must return the name of an existing
 * leaving transition of the node.
 */
@Name("validateMessageDecision")
public class ValidateMessageDecision extends AbstractBpmAction implements DecisionHandler {

	/**
	 * These strings are matched against the names of the node's leaving transitions, so they must
	 * equal the names used in the process definition.
	 */
	protected static final String INFO_TRANSITION_NAME = "info";
	protected static final String INVALID_TRANSITION_NAME = "invalid";
	protected static final String VALID_TRANSITION_NAME = "valid";

	/**
	 * The constant names are the accepted values of the type field; decide resolves them with
	 * valueOf.
	 */
	public static enum MessageType {
		MESSAGE_SEND, 
		MESSAGE_RECEIVED, 
		RECEIPT,
		PROTOCOL_RECEIPT, 
		ESCHKG_SEND, 
		ESCHKG_RECEIVED, 
		ECH0058V4_SEND, 
		ECH0058V4_RECEIVED,
		ECH0058V4_PROTOCOL_RECEIPT, 
		ELM_RECEIVED,
		ELM_SEND;
	}

	/**
	 * Must equal a MessageType constant exactly; MessageType.valueOf throws
	 * IllegalArgumentException for any other text, including a different case.
	 */
	protected String type;
	/**
	 * When true, a result that is not a leaving transition of the node becomes "invalid". For
	 * example, "partially valid" on a node with only "valid" and "invalid" transitions.
	 */
	protected boolean testBackwardsCompatibility = true;

	@In
	DomainRepository domainRepository;

	@Override
	public String decide(ExecutionContext executionContext) throws Exception {
		// Stores the context first, because the helpers below and the ConvertDecision in
		// validateEschkgMessage read executionContext.
		init(executionContext);

		String recipientId = (String) executionContext.getVariable("recipientId");

		getLog().debug("validating message of type {0}", type);

		Map<String, Transition> leavingTransitionsMap = executionContext.getNode().getLeavingTransitionsMap();

		MessageType messageType;
		String result;
		messageType = MessageType.valueOf(type);

		String processName = executionContext.getProcessDefinition().getName();

		// Domain parameters follow the process definition name; only the MESSAGE_SEND and
		// MESSAGE_RECEIVED branches use them.
		DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);

		switch (messageType) {
		case MESSAGE_SEND:
			result = this.validateMessage(recipientId, true, domainParameters);
			break;
		case MESSAGE_RECEIVED:
			result = this.validateMessage(recipientId, false, domainParameters);
			break;
		case PROTOCOL_RECEIPT:
			result = validateProtocolReceipt(recipientId);
			break;
		case RECEIPT:
			result = validateReceipt(recipientId);
			// The receipt is attached to the message using the transition name just computed, so
			// this step must come after validateReceipt.
			addReceiptToMessageIfNeeded(executionContext, recipientId, result);
			break;
		case ESCHKG_SEND:
			result = this.validateEschkgMessage(recipientId, true);
			break;
		case ESCHKG_RECEIVED:
			result = this.validateEschkgMessage(recipientId, false);
			break;
		case ECH0058V4_SEND:
			result = this.validateEch58v4Message(recipientId);
			// Sending collapses the three-way result to two: "all valid" gives "valid", while
			// "partially valid" and "invalid" both give "invalid".
			result = "all valid".equals(result) ? VALID_TRANSITION_NAME : INVALID_TRANSITION_NAME;
			break;
		case ECH0058V4_RECEIVED:
			// Receiving keeps "all valid", "partially valid" or "invalid", which the
			// backwards-compatibility check below may still map to "invalid".
			result = this.validateEch58v4Message(recipientId);
			break;
		case ECH0058V4_PROTOCOL_RECEIPT:
			result = validateProtocolReceipt(recipientId);
			break;
		case ELM_RECEIVED:
			result = this.validateElmMessage(recipientId, false);
			break;
		case ELM_SEND:
			result = this.validateElmMessage(recipientId, true);
			break;
		default:
			throw new IllegalArgumentException("unknown message type");
		}

		// Example: the result "info" on a node with no "info" transition falls back to "invalid"
		// instead of naming a transition that doesn't exist.
		if (testBackwardsCompatibility && !leavingTransitionsMap.containsKey(result)) {
			getLog().debug("Transition {0} not available. use Invalid transition", result);

			result = convertToTransitionName(false);
		}

		Message message = this.getProcessState().getMessage(recipientId);

		// The grouped-message check runs after every type-specific validation. A recipient error
		// overrides even a valid result.
		if (ZipTool.isGroupedMessage(message.getMessageLocation())) {
			ValidationResult gmResult = this.handleGroupedMessage(message);

			if (gmResult.isError()) {
				result = convertToTransitionName(false);
			}
		}

		// the status code and error text of the validation are kept for the next steps of the process
		setProcessState(getProcessState());
		return result;
	}

	private ValidationResult handleGroupedMessage(Message message) throws Exception {
		// An empty subject is filled from the resource bundle and persisted before the recipients
		// are validated.
		if (StringUtils.isEmpty(message.getSubject())) {
			message.setSubject(SeamResourceBundle.getBundle().getString("listmsgs.groupedMsgSubject"));

			MessageRepository.instance().persist(message);
		}

		ValidationResult gmResult = this.getMessageValidator().validateGroupedMessageRecipients(this.getSedexId(),
				message);

		// On failure, the group's status and error text are written back to the process state, and
		// an error XML with the suffix "_group" is created.
		if (gmResult.isError()) {
			getLog().error("Invalid grouped message {0}", message.getMessageId());
			ProcessState state = this.getProcessState();
			state.setStatusCode(gmResult.getStatusCode());
			state.setErrorText(gmResult.getStatusCode().getMessage());
			setProcessState(state);

			this.getMessageHandler().createErrorXml(message, gmResult, null, "_group");
		}

		return gmResult;
	}

	/**
	 * Maps the receipt's type to a transition. ERROR, FATAL and unknown types write an error XML.
	 * INFORMATION deletes the stored receipt and leads to "info". SUCCESS leaves the error text
	 * unchanged.
	 */
	private String validateReceipt(String recipientId) throws Exception {
		File message = this.getSedexReceipt(recipientId);
		ProcessState state = this.getProcessState();

		MessageValidator.ReceiptType result;

		result = this.getMessageValidator().isPositiveReceipt(message);

		switch (result) {
		case SUCCESS:
			break;
		case ERROR:
		case FATAL:
			state.setErrorText("negative receipt received");
			getMessageHandler().createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR,
					state.getErrorText());
			break;
		case INFORMATION:
			state.setErrorText("information receipt received");
			removeSedexReceipt(recipientId);
			break;
		default:
			state.setErrorText("unknown receipt received");
			getMessageHandler().createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR,
					state.getErrorText());

		}

		return convertReceiptTypeToTransitionName(result);
	}

	/**
	 * A missing receipt file object counts as negative. The positive check runs before the
	 * existence test, so a non-existing file still gets evaluated, but it is only logged and not
	 * attached.
	 */
	private String validateProtocolReceipt(String recipientId) throws Exception {
		ProcessState state = this.getProcessState();

		boolean result;

		File message = getProtocolReceipt(recipientId);

		if (message != null) {
			result = this.getMessageValidator().isPositiveProtocolReceipt(message);
			if (message.exists()) {
				getMessageValidator().addProtocolRecieptToMessage(state.getMessage(recipientId).getMessageLocation(),
						message);
			} else {
				log.info(
						"i-0113 | protocol receipt '{0}' is not valid! and can't be added to the message. See previous error.",
						message);
			}
			// A negative receipt still gets attached to the message when the file exists; only the
			// error XML and error text mark the failure.
			if (!result) {
				String errorText = "negative protocol receipt received";
				getMessageHandler().createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR, errorText);
				getProcessState().setErrorText(errorText);
			}
		} else {
			result = false;
			String errorText = "invalid protocol receipt received";
			getMessageHandler().createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR, errorText);
			getProcessState().setErrorText(errorText);
		}

		return convertToTransitionName(result);
	}

	protected MessageHandler getMessageHandler() {
		return JBPMHelper.getMessageHandler();
	}

	/**
	 * Runs up to three checks, each only if the previous one passed: full message validation, then
	 * attachment references, then the presence of a parsed document in the process state. The
	 * final status code and its message are always stored, even NO_ERROR.
	 */
	private String validateMessage(String recipientId, boolean forSending, DomainParameters domainParameters)
			throws Exception {
		ProcessState state = this.getProcessState();
		Message message = state.getMessage(recipientId);
		File messageLocation = message.getMessageLocation();

		ValidationResult validationResult = this.getMessageValidator().validateMessage(this.getSedexId(),
				messageLocation, forSending, message, domainParameters);

		if (StatusCode.NO_ERROR == validationResult.getStatusCode()) {
			MessageContentHandler msgContentHandler = new MessageContentHandler(new ZipFile(messageLocation));

			StatusCode statusCode = this.getMessageValidator().checkAttachmentReferences(this.getSedexId(),
					msgContentHandler, messageLocation);
			validationResult = (statusCode == StatusCode.NO_ERROR) ? ValidationResult.noError()
					: ValidationResult.error(statusCode);
		}

		// A NO_ERROR result without a parsed document in the state is downgraded to GENERAL_ERROR,
		// so a message that could not be parsed never passes.
		if ((validationResult.getStatusCode() == StatusCode.NO_ERROR) && (state.getParsedDocument() == null)) {
			getLog().info("i-123 | could not parse message {0} due to invalid xml", message.getMessageId());
			validationResult = ValidationResult.error(StatusCode.GENERAL_ERROR);
		}

		if (validationResult.getStatusCode() != StatusCode.NO_ERROR) {
			// Passes the state's error text from before this method overwrites it below.
			this.getMessageHandler().createErrorXml(message, validationResult, state.getErrorText());

			getLog().info("i-121 | failing message {0} because of error '{1}'", message.getMessageId(),
					validationResult.getStatusCode().getMessage());
		}

		this.getProcessState().setStatusCode(validationResult.getStatusCode());
		this.getProcessState().setErrorText(validationResult.getStatusCode().getMessage());

		return convertToTransitionName((validationResult.getStatusCode() == StatusCode.NO_ERROR));

	}

	/**
	 * Validates every non-attachment entry of an eCH-0058 v4 zip on its own and records one
	 * GroupedMessageAudit per validated entry. Returns "all valid", "partially valid" or
	 * "invalid", or "invalid" immediately after the executor asked to stop.
	 */
	private String validateEch58v4Message(String recipientId) throws IOException {
		ProcessState state = this.getProcessState();
		Message message = state.getMessage(recipientId);
		File messageLocation = message.getMessageLocation();
		ZipFile zip = new ZipFile(messageLocation);

		List<File> errorXmls = new ArrayList<File>();

		// Counts non-attachment entries, including error-XML entries that are skipped, and is
		// compared with the number of invalid entries at the end.
		int entryNumber = 0;
		try {

			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();

			MessageValidator messageValidator = this.getMessageValidator();

			InputStream is = null;
			InputSource inputSource = null;

			String sedexId = this.getSedexId();

			// When the message needs no validation, no entry is read, entryNumber stays 0, and the
			// result depends only on invalidMessages already on the message.
			if (messageValidator.shouldMessageBeValidated(sedexId, messageLocation, message.getMessageType(),
					message.getSubMessageType(), this.getDomain())) {

				boolean hasAttachments = !ZipTool.getAttachmentEntries(messageLocation).isEmpty();

				// Audits are flushed at most once per 60000 ms deadline, so a long validation
				// doesn't keep a single transaction open.
				long nextCommitTime = new Date().getTime() + 60000L;

				boolean handleTransaction = false;
				UserTransaction transaction = Transaction.instance();

				try {
					// Only a transaction begun here is committed here; handleTransaction records
					// that ownership. A caller's active transaction is left alone.
					if (!transaction.isActiveOrMarkedRollback()) {
						transaction.begin();
						handleTransaction = true;
					}
				} catch (SystemException e) {
					getLog().error("Could not start Transaction.", e);
				} catch (NotSupportedException e) {
					getLog().error("Could not start Transaction.", e);
				}

				// Removes audits from an earlier run on the same message before new ones are
				// written, then commits that delete at once.
				MessageRepository.instance().deleteGroupedMessageAuditByMsg(message);

				commitTransactionIfNeeded(entryNumber, handleTransaction, transaction);

				List<GroupedMessageAudit> groupAudits = new ArrayList<GroupedMessageAudit>();

				// The stop request is checked before each entry, so entries already validated keep
				// their audits and error XMLs.
				while (entries.hasMoreElements() && !(shouldStop())) {
					ValidationResult validationResult = ValidationResult.noError();

					ZipArchiveEntry entry = (ZipArchiveEntry) entries.nextElement();

					// Any entry whose name contains "attachments" anywhere in its path is neither
					// counted nor validated.
					if (!(entry.getName().indexOf("attachments") != -1)) {
						entryNumber++;

						boolean hasInternalAttachments = (hasAttachments
								&& !ZipTool.getAttachmentEntries(messageLocation, entry.getName()).isEmpty());

						MessageContentHandler msgContentHandler = new MessageContentHandler(zip, entry);

						// Subject and action of the container message are taken from the first
						// counted entry.
						if (entryNumber == 1) {
							message.setSubject(msgContentHandler.getSubject());
							message.setAction(msgContentHandler.getAction());
						}
						// Existing error XMLs inside the zip are only logged; they add to
						// entryNumber but never to invalidMessages.
						if (entry.getName().contains(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix())) {
							getLog().warn("message {0} contains an error xml '{1}'", messageLocation.getName(),
									entry.getName());
						} else {
							// Any other entry not named like the message XML is invalid with
							// MISSING_MESSAGE and isn't parsed.
							if (!entry.getName().contains(StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix())) {
								validationResult = ValidationResult.error(StatusCode.MISSING_MESSAGE);
							}

							if (validationResult.getStatusCode() == StatusCode.NO_ERROR) {
								is = zip.getInputStream(entry);
								inputSource = new InputSource(is);

								try {
									validationResult = messageValidator.checkValidFile(sedexId, inputSource,
											entry.getName());
								}

								finally {
									// The stream is closed even if checkValidFile throws. The zip
									// itself stays open for the next entries.
									is.close();
									is = null;
								}
							}

							if ((StatusCode.NO_ERROR == validationResult.getStatusCode()) && hasInternalAttachments) {
								StatusCode code = this.getMessageValidator().checkAttachmentReferences(sedexId,
										msgContentHandler, messageLocation, entry.getName());

								validationResult = (code == StatusCode.NO_ERROR) ? ValidationResult.noError()
										: ValidationResult.error(code);
							}

							// Overwritten for each entry, so after the loop the state holds the
							// status of the last validated entry.
							state.setStatusCode(validationResult.getStatusCode());

							if (state.getStatusCode() != StatusCode.NO_ERROR) {
								getLog().info("i-121 | failing message {0}/{1} because of error '{2}'",
										messageLocation.getName(), entry.getName(), state.getStatusCode().getMessage());
							}

							String internalMessageId = msgContentHandler.getMessageId();
							GroupedMessageAudit groupedMessageAudit = new GroupedMessageAudit(message, internalMessageId);

							groupedMessageAudit.setErrorText(validationResult.getStatusCode().getMessage());

							groupAudits.add(groupedMessageAudit);

							// Only when this method owns the transaction: once the deadline
							// passes, pending audits are committed and the executor's timer is
							// reset so the long run isn't treated as stalled.
							if ((handleTransaction) && (nextCommitTime < new Date().getTime())) {
								persistGroupAudit(entryNumber, handleTransaction, transaction, groupAudits);

								nextCommitTime = new Date().getTime() + 60000L;

								Thread th = Thread.currentThread();
								if (th instanceof ExecutorThread) {
									log.debug("reset called from ValidateMessageDecision");
									((ExecutorThread) th).getTimer().reset();
								} else {
									log.warn("############ This should not happen. Validation outside Executor");
								}

							}

							// The error XML describes the inner message using the entry's own
							// header values. The entry name is added to invalidMessages, which
							// decides the final transition.
							if (state.getStatusCode() != StatusCode.NO_ERROR) {
								Message internalMessage = new Message();
								internalMessage.setMessageId(internalMessageId);
								internalMessage.setRecipientId(msgContentHandler.getRecipientId());
								internalMessage.setMessageType(msgContentHandler.getMessageType());
								internalMessage.setSenderId(msgContentHandler.getSenderId());
								
								message.getInvalidMessages().add(entry.getName());
								
								try {
									this.getMessageHandler().createErrorXml(message, validationResult,
											"inside message " + message.getMessageId(), internalMessage,
											ZipTool.getMessageSuffix(entry.getName()), errorXmls);
								} catch (Exception e) {
									// Wrapped so the method can keep declaring only IOException.
									throw new IOException(e);
								}
							}
						}
					}
				}
				
				// Persists audits collected since the last timed flush.
				persistGroupAudit(entryNumber, handleTransaction, transaction, groupAudits);
			}

		} finally {
			ZipFile.closeQuietly(zip);
			zip = null;
		}

		// The error XMLs are added only after the zip has been closed, because addFilesToZip
		// rewrites the same file.
		addErrorXmlsToZip(messageLocation, errorXmls);
		
		if (shouldStop())
			return "invalid";

		this.setProcessState(state);
		// Example: 3 counted entries with 1 invalid give "partially valid"; 3 invalid give
		// "invalid"; none invalid gives "all valid".
		return convertToTransitionName(entryNumber, message.getInvalidMessages());
	}

	/**
	 * Persists and, when owned, commits the collected audits. The list is cleared only after
	 * success, so after a begin failure the same audits are tried again on the next call.
	 */
	protected void persistGroupAudit(int entryNumber, boolean handleTransaction, UserTransaction transaction,
			List<GroupedMessageAudit> groupAudits) {
		try {

			if (!transaction.isActiveOrMarkedRollback()) {
				transaction.begin();
			}

			for (GroupedMessageAudit audit : groupAudits) {
				MessageRepository.instance().persist(audit);
			}

			commitTransactionIfNeeded(entryNumber, handleTransaction, transaction);

			groupAudits.clear();
		} catch (SystemException e) {
			getLog().error("e-0504 | Could not store GroupedMessageAudit", e);
		} catch (NotSupportedException e) {
			getLog().error("e-0504 | Could not store GroupedMessageAudit", e);
		}
	}

	/**
	 * Outside an ExecutorThread there is no stop signal: it logs an error and returns false, so
	 * loops run to the end.
	 */
	private boolean shouldStop() {
		Thread th = Thread.currentThread();
		if (th instanceof ExecutorThread) {
			ExecutorThread executor = (ExecutorThread) th;
			return executor.shouldStop();
		} else {
			/*
			 * Not started via Executor. This should not happen, therefore
			 * log an error
			 */
			log.error("e-0500 | Can't connect to sM-Client Queue");
		}
		return false;
	}

	/**
	 * Errors are logged and answered with a rollback rather than thrown, so validation goes on
	 * even if audits could not be stored.
	 */
	private void commitTransactionIfNeeded(int entryNumber, boolean handleTransaction, UserTransaction transaction) {
		if (handleTransaction) {
			try {
				getLog().debug("Commit Transaction, {0} submessages parsed", entryNumber);
				if (transaction != null && transaction.isActive()) {
					transaction.commit();
				}
			} catch (Exception e) {
				getLog().error("e-0504 | Could not store GroupedMessageAudit", e);
				try {
					if (transaction != null && !transaction.isCommitted()) {
						transaction.rollback();
					}
				} catch (Exception e1) {
					getLog().error("Could not rollback transaction", e1);
				}
			}
		}

	}

	/**
	 * Each temporary error XML is deleted after being copied into the zip; forceDelete throws
	 * IOException if a file can't be removed.
	 */
	private void addErrorXmlsToZip(File messageLocation, List<File> errorXmls) throws IOException {
		ZipTool.addFilesToZip(messageLocation, true, errorXmls.toArray(new File[0]));
		for (File file : errorXmls) {
			FileUtils.forceDelete(file);
		}
	}

	/**
	 * Sets the error text only for "invalid" and "partially valid"; "all valid" keeps the text
	 * already in the state.
	 */
	private String convertToTransitionName(int entryNumber, List<String> invalidMessages) {
		if (invalidMessages.size() == 0) {
			return "all valid";
		} else if (entryNumber == invalidMessages.size()) {
			this.getProcessState().setErrorText(StatusCode.INVALID_MESSAGE.getMessage());
			return INVALID_TRANSITION_NAME;
		}

		this.getProcessState().setErrorText(StatusCode.PARTIALLY_VALID.getMessage());
		return "partially valid";
	}

	/**
	 * Uses the first message in the process state, whatever recipientId is. When receiving,
	 * recipientId itself is taken as the file path.
	 */
	private String validateEschkgMessage(String recipientId, boolean forSending) throws Exception {

		Message message = this.getProcessState().getMessages().values().iterator().next();
		File file;

		if (forSending) {
			file = message.getMessageLocation();
		} else {
			file = new File(recipientId);
		}

		// Zip files take the full validateMessage path with eSchKG parameters; any exception there
		// yields "invalid".
		if (StringUtils.endsWithIgnoreCase(file.getName(), ".zip")) // it is a
																	// zip file.
		{
			try {
				return this.validateMessage(recipientId, forSending, DomainParameters.ESCHKG);
			} catch (Exception e) {
				return convertToTransitionName(false);
			}
		}

		MessageValidator validator = this.getMessageValidator();

		ValidationResult validationResult = ValidationResult.noError();

		InputSource inputSource = null;
		FileInputStream fis = null;

		try {
			fis = FileUtils.openInputStream(file);
			inputSource = new InputSource(fis);

			Domain domain = this.getDomain();
			ConvertDecision cd = new ConvertDecision();
			cd.init(executionContext);

			// A plain XML file is checked when it needs conversion or the validator requires it;
			// otherwise the result stays NO_ERROR and "valid" is returned.
			if (cd.isConversionNeeded(message, this.getSedexId()) ||
					(validator.shouldMessageBeValidated(this.getSedexId(), null,
					message.getMessageType(), message.getSubMessageType(), domain))) {

				ProcessState state = this.getProcessState();

				validationResult = validator.checkValidFile(this.getSedexId(), inputSource,
						StatusCode.MessageType.MESSAGE_XML_NAME.getFileName(), file);
				
				if ((validationResult.getStatusCode() == StatusCode.NO_ERROR) && (state.getParsedDocument() == null)) {
					getLog().info("i-123 | could not parse message {0} due to invalid xml", message.getMessageId());
					validationResult = ValidationResult.error(StatusCode.GENERAL_ERROR);
				}

				if (validationResult.getStatusCode() != StatusCode.NO_ERROR) {
					// MessageXml has to be created
					if (cd.isConversionNeeded(message, this.getSedexId()))
						this.getMessageHandler().createErrorXml(message, validationResult, state.getErrorText());

					getLog().info("i-121 | failing message {0} because of error '{1}'", message.getMessageId(),
							validationResult.getStatusCode().getMessage());
				}

				this.getProcessState().setStatusCode(validationResult.getStatusCode());
				this.getProcessState().setErrorText(validationResult.getStatusCode().getMessage());
			}

		} catch (IOException e) {
			// A file that can't be opened or read gives "invalid" without changing the state's
			// status or error text.
			return convertToTransitionName(false);
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return convertToTransitionName((StatusCode.NO_ERROR == validationResult.getStatusCode()));
	}

	/**
	 * Requires a zip; anything else throws an IOException that is caught below and turned into
	 * "invalid". Every entry except the sedex envelope is validated when the validator requires
	 * it.
	 */
	private String validateElmMessage(String recipientId, boolean forSending) throws IOException {

		Message message = this.getProcessState().getMessages().values().iterator().next();

		List<File> errorXmls = new ArrayList<File>();

		File file = message.getMessageLocation();
		ZipFile zipFile = null;

		MessageValidator validator = this.getMessageValidator();

		ValidationResult validationResult = ValidationResult.noError();

		ProcessState state = this.getProcessState();

		try {

			if (ZipTool.isZipFile(file)) {
				zipFile = new ZipFile(file);
				java.util.Enumeration<? extends ZipArchiveEntry> zipEntries = zipFile.getEntries();

				while (zipEntries.hasMoreElements()) {
					ZipArchiveEntry zipEntry = (ZipArchiveEntry) zipEntries.nextElement();

					if (!zipEntry.getName().equals(StatusCode.MessageType.SEDEX_EVENLOPE.getFileName())) {

						InputStream entryStream = zipFile.getInputStream(zipEntry);
						InputSource inputSource = new InputSource(entryStream);

						try {
							Domain domain = this.getDomain();
							if (validator.shouldMessageBeValidated(this.getSedexId(), null, message.getMessageType(),
									message.getSubMessageType(), domain)) {
								validationResult = validator.checkValidFile(this.getSedexId(), inputSource,
										StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());

								if ((validationResult == ValidationResult.noError()) && (state.getParsedDocument() == null)) {
									getLog().info("i-123 | could not parse message {0} due to invalid xml",
											message.getMessageId());
									validationResult = ValidationResult.error(StatusCode.GENERAL_ERROR);
								}
								// The state holds the status of the last entry checked.
								state.setStatusCode(validationResult.getStatusCode());
							}
						} finally {
							IOUtils.closeQuietly(entryStream);
						}
						if (validationResult != ValidationResult.noError()) {
							// Unlike the eCH-0058 v4 path, the error XML's inner message copies
							// the outer message's header, not the entry's.
							Message internalMessage = new Message();
							internalMessage.setMessageId(message.getMessageId());
							internalMessage.setRecipientId(message.getRecipientId());
							internalMessage.setMessageType(message.getMessageType());
							internalMessage.setSenderId(message.getSenderId());
							message.getInvalidMessages().add(zipEntry.getName());

							try {
								this.getMessageHandler().createErrorXml(message, validationResult,
										"inside message " + message.getMessageId(), internalMessage,
										ZipTool.getMessageSuffix(zipEntry.getName()), errorXmls);
							} catch (Exception e) {
								throw new IOException(e);
							}
						}
					}
					
					// The stop request is checked after every entry; returning here still closes
					// the zip in the finally block.
					Thread th = Thread.currentThread();
					if (th instanceof ExecutorThread) {
						ExecutorThread myThread = (ExecutorThread) th;
						if (myThread.shouldStop())
							return INVALID_TRANSITION_NAME;
				}
					
				}
			} else {
				throw new IOException("ZIP file expected");
			}
		} catch (IOException e) {
			return convertToTransitionName(false);
		} finally {
			ZipFile.closeQuietly(zipFile);

		}

		addErrorXmlsToZip(file, errorXmls);
		// "valid" only when no entry was added to invalidMessages; with no such entries this
		// includes the case where no entry was validated at all.
		return convertToTransitionName(message.getInvalidMessages().isEmpty());
	}

	/**
	 * Maps a pass/fail flag to "valid" or "invalid".
	 */
	private String convertToTransitionName(boolean result) {
		return result ? VALID_TRANSITION_NAME : INVALID_TRANSITION_NAME;
	}

	/**
	 * Converts the given ReceiptType into the corresponding Transition name.
	 * 
	 * @param result
	 *            - ReceiptType to convert.
	 * @return Transition name depending on the given ReceiptType. by default,
	 *         the invalid transition is returned.
	 */
	private String convertReceiptTypeToTransitionName(MessageValidator.ReceiptType result) {
		String transitionName;

		switch (result) {
		case SUCCESS:
			transitionName = VALID_TRANSITION_NAME;
			break;
		case INFORMATION:
			transitionName = INFO_TRANSITION_NAME;
			break;
		default:
			transitionName = INVALID_TRANSITION_NAME;
			break;
		}

		return transitionName;
	}

	/**
	 * Only keeps the context; decide calls it first, and validateEschkgMessage hands the same
	 * context to ConvertDecision.
	 */
	@Override
	public void init(ExecutionContext ctx) {
		this.executionContext = ctx;

	}
}
