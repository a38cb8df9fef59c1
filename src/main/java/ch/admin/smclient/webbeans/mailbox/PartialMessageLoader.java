package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.InstantiateNullStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.partialMessage.PartialMessage;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.util.ServicesUtil;

import com.sun.xml.xsom.XSSchemaSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

/**
 * One can load a partial message from the mailbox to continue editing it
 * The following checks are done:
 * <p/>
 * removes a partial message so it cannot be loaded twice. This happens in 2 places:
 * #load():                          all check fail
 * #removePartialMessage():          check success
 * <p/>
 * general checks:
 * * check if a message definition is available for this message
 * * check that we are allowed to send this message type
 * * check that the partial msg is in form service
 * <p/>
 * specific checks:
 * * certain fields are required to be not blank. (subject, recipientId)
 * * other fields are required to be blank. (messageId, senderId, sendingApplication, attachment)
 * <p/>
 * fields that don't exist in the schema are ignored for the specific checks
 * <p/>
 */
@Name("partialMessageLoader")
@AutoCreate
public class PartialMessageLoader {

	@Logger
	private Log log;

	/**
	 * The request parameter id is written out to the conversation as "partialMessageId", which
	 * removePartialMessage later reads back.
	 */
	@RequestParameter
	@Out(scope = ScopeType.CONVERSATION, value = "partialMessageId", required = false)
	protected Integer id;

	@In
	protected PartialMessageService partialMessageService;
	@In
	protected ObjectFactory objectFactory;
	@In
	protected FileRepository fileRepository;
	@In
	protected MessageHandler messageHandler;
	@In(create = true)
	protected FacesMessages facesMessages;
	@In
	protected User user;
	@In
	protected AddressBookBean addressBookBean;
	@In
	@Out(scope = ScopeType.CONVERSATION)
	ComposeBean composeBean;

	protected static final String DEFAULT_ENCODING = "UTF-8";
	public static final String PARTIAL_MESSAGE_ID_KEY = "partialMessageId";

	//	message with no subject or no recipient are not allowed
	//	they are not allowed to have a messageID, a senderID, or anything else set
	String[] requiredFields = {"header.subject", "header.recipientId"};
	/**
	 * Checked with "header." property paths. Paths missing from a given schema are skipped by
	 * checkFields.
	 */
	String[] notAllowedFields = {"header.messageId", "header.senderId", "header.sendingApplication", "header.attachment"};

	/**
	 * Every handleError call throws and removes the partial message, so a failed load also deletes
	 * it. A loaded message is edited in the conversation of the compose form.
	 */
	@Begin(join = true)
	public String load() throws SmClientApplicationException {
		PartialMessage message = partialMessageService.getPartialMessage(id);
		if (message == null) {
			handleError("No partial message with id " + id + " available", "compose.partial.error.message.not.available", id);
		}
		String xml = message.getXml();
		String schema = null;
		File catelogXml = null;
		String sedexId = user.getMandantSedexId();

		Message msg = null;
		String version = null;
		try {
			Document document = MessageParser.parseMessage(IOUtils.toInputStream(xml, DEFAULT_ENCODING));

			catelogXml = fileRepository.getCatelogWithPubllicRefrences(sedexId);
			version = document.getRootElement().getNamespaceURI().toString();
			schema = fileRepository.getSchemaLocation(sedexId, version);
			msg = parseXML(document);

		} catch (IOException e) {
			log.info("unable to parse message. {0}", e, e.getMessage());
			handleError("unable to parse message: " + e.getMessage(), "compose.partial.error.notXMLConform");
		}

		MessageType mt = null;

		MessageDefinition definition = null;
		try {
			definition = fileRepository.getMessageDefinition(sedexId, msg.getMessageType(), msg.getSubMessageType());
		} catch (Exception e1) {
			handleError(e1);
		}

		// Runs before the object is loaded, so a definition or schema problem stops the load
		// before the compose bean is touched.
		checkValidity(schema, version, definition);

		Object object = null;

		List<String> partialRecipients = Collections.emptyList();
		try {
			object = objectFactory.loadObject(schema, xml, catelogXml);
			composeBean.setContentObject(object);
			composeBean.setPartial(true);

			// now that we set it as partial, it won't eliminate the leading slash in the recipientId
			mt = new MessageType(definition);
			composeBean.setMessageType(mt);
			composeBean.setSubject(ObjectUtils.toString(PropertyUtils.getProperty(object, "header.subject"), null));
			// Copied into a new list so the address book does not share the object's own recipient
			// list.
			partialRecipients = new ArrayList<String>((List<String>) PropertyUtils.getProperty(object, "header.recipientId"));
			addressBookBean.setRecipients(partialRecipients);
		} catch (Exception e) {
			handleError(e);
		}

		// Forbidden fields are checked before required ones, so when both fail, the "not allowed"
		// error is reported.
		checkValidity(object);

		try {
			// Missing required properties are instantiated in place, so the same object is
			// returned.
			object = setRequiredFields(sedexId, schema, catelogXml, object);
		} catch (Exception e) {
			handleError(e);
		}
		putInContext(schema, object, partialRecipients);

		// mt is set only when the load block succeeded. Every failure before this point has
		// already thrown.
		return "/compose/" + mt.getViewName();
	}

	private void putInContext(String schema, Object object, List<String> partialRecipients) {
		composeBean.putInContext(schema, object);
		Contexts.getSessionContext().set("partialRecipients", partialRecipients);
	}

	/**
	 * when creating a new message all the required properties are instantiated
	 * but since this message has already been created partially some of those properties might be non existent.
	 * So this iterates through the model object al fields and initializes them if required
	 */
	private Object setRequiredFields(String sedexId, String schema, File catalog, Object loadedObject) throws Exception {
		XSSchemaSet schemaSet = SchemaParser.instance().parseSchema(schema, catalog);
		PropertyIterator propertyIterator = new PropertyIterator(schemaSet, new InstantiateNullStrategy());
		propertyIterator.iterate(loadedObject);
		return loadedObject;
	}

	private void checkValidity(Object object) throws SmClientApplicationException {
		checkFields(object, notAllowedFields, true);
		checkFields(object, requiredFields, false);
	}

	/**
	 * @param shouldBeBlank indicates if all the fields listed in <code>fields</code> should be blank or not
	 */
	private void checkFields(Object obj, String[] fields, boolean shouldBeBlank) throws SmClientApplicationException {
		Object property;
		String value = null;
		for (String field : fields) {
			try {
				property = PropertyUtils.getProperty(obj, field);
				// to get a string "empty" we first convert to string
				value = ObjectUtils.toString(property)
						.trim()  //and remove whitespace
						.replaceAll("[\\[\\]\\(\\)\\{\\}]", ""); //toString of list gives Field = "[]" or Field = "(1234 - 0001)" etc

			} catch (Exception e) {
				log.debug("error accessing property {0}. Probably not available in the schema {1}", field, obj);
				continue;
			}

			// The test is broken when blankness differs from what shouldBeBlank asks for. A
			// forbidden field that has a value, or a required field that is empty, both fail.
			if (StringUtils.isBlank(value) != shouldBeBlank) {
				String msg;
				String bundleKey;
				if (!shouldBeBlank) {
					msg = field + " is required in partial msg";
					bundleKey = "compose.partial.error.field.missing";
				} else {
					msg = field + " is not allowed in partial message";
					bundleKey = "compose.partial.error.field.notAllowed";
				}
				handleError(msg, bundleKey, field);
			}
		}
	}

	private void checkValidity(String schema, String version, MessageDefinition definition) throws SmClientApplicationException {
		if (definition == null) {
			handleError("not allowed to send message of type " + version, "compose.partial.error.not.allowed.to.send", user.getMandantSedexId(), version);
		}

		if (StringUtils.isBlank(schema)) {
			String unknownSchemaKey = "compose.partial.error.unknown.schema";
			handleError("unknown schema: " + schema, unknownSchemaKey, schema);
		}

		MessageValidator messageValidator = ServicesUtil.getComponent(MessageValidator.class);
		boolean condition = false;
		try {
			// definition can still be null here only if handleError returned, which it never does.
			condition = messageValidator.checkIfMessageIsValid(user.getMandantSedexId(), version, definition.getType(), definition.getSubtype());
		} catch (Exception e) {
			handleError(e);
		}
		if (!condition) {
			handleError("This version (" + schema + ") of the message can no longer be used according to the message_list or the namespace is not correct", "compose.partial.error.version.not.valid", schema);
		}

		if (!definition.isInFormService()) {
			handleError(schema + " not in form service", "compose.partial.error.notInFormService", schema);
		}
	}

	/**
	 * Ends the Seam conversation and deletes the partial message before throwing, so the same
	 * message cannot be loaded a second time.
	 */
	@End
	private void handleError(String message, String bundlekey, Object... params) throws SmClientApplicationException {
		partialMessageService.removePartialMessage(id);
		throw new SmClientApplicationException(message, bundlekey, null, params);
	}

	@End
	private void handleError(Exception e) throws SmClientApplicationException {
		log.debug("unable to load message: {0}", e, e.getMessage());
		partialMessageService.removePartialMessage(id);
		throw new SmClientApplicationException(e.getMessage(), "compose.partial.error", e, e.getMessage());
	}

	protected Message parseXML(Document doc) throws IOException {
		Pair<List<String>, Message> pair = null;
		try {
			pair = messageHandler.createMessageObject(doc);
		} catch (RuntimeException e) {
			log.debug("unable to parse message. cause: {0}", e, e.getMessage());
			throw e;
		}
		return pair.getSecond();
	}

	/**
	 * Removes a loaded partial message form the database once the composed message has been saved.
	 */
	@Observer("ch.admin.smclient.webbeans.mailbox.ComposeBean.MessageSavedEvent")
	public void removePartialMessage() {
		// The id is read from the conversation rather than the field, since the event may fire
		// outside the request that carried the parameter.
		Integer id = (Integer) Contexts.getConversationContext().get(PARTIAL_MESSAGE_ID_KEY);
		partialMessageService.removePartialMessage(id);
	}

}
