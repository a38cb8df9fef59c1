/*
 * Backs the message-compose screens, building a message object from an XSD schema and saving it.
 * getMessageTypes starts or joins a conversation and lists the message definitions whose custom
 * form exists. createXsdObject turns the chosen messageType into a schema file name, stores that
 * name in the session under "schemaFileName", and builds the root object from it. instanceOf, and
 * with it add and addBean, reads that same session entry to pick classes, so createXsdObject or
 * putInContext must run first. save reads the name back, runs processFields, zips the message
 * through messageFileProducer, raises MESSAGE_SAVED and ends the conversation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.metawidget.inspectors.SetValueStrategy;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.ClearPropertiesStrategy;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.web.util.JsfUtil;

import com.sun.xml.xsom.XSSchemaSet;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.xml.bind.MarshalException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

@Name("composeBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class ComposeBean {

	public static final String ATTACHMENTS = "attachments";
	/**
	 * Event name raised by save only after the zip message was created without a MarshalException.
	 */
	public static final String MESSAGE_SAVED = "ch.admin.smclient.webbeans.mailbox.ComposeBean.MessageSavedEvent";

	@Logger
	static Log log;

	@In(create = true)
	FacesMessages facesMessages;

	@In
	FileRepository fileRepository;

	@In
	DirectoryRepository directoryRepository;

	@In
	ObjectFactory objectFactory;

	/**
	 * Loaded lazily by getMessageDefinitions and outjected to application scope; once set, it is
	 * returned unchanged whatever sedex id later calls pass.
	 */
	@Out(required = false, scope = ScopeType.APPLICATION)
	List<MessageDefinition> messageDefinitions;

	Map<String, String> messageTypes;

	/**
	 * Selected message type; createXsdObject picks the schema from it and save passes it to
	 * processFields.
	 */
	@Out(required = false)
	MessageType messageType;

	/**
	 * Set by toAttachment and outjected so the "attachment" outcome can read the object being
	 * edited.
	 */
	@Out(required = false)
	Object messageTransfer;

	@In
	MessageFileProducer messageFileProducer;

	@In
	SchemaParser schemaParser;

	private String subject;
	/**
	 * Folder handed to ZipMessageInfo; save deletes it afterwards unless marshalling failed.
	 */
	private File answerFolder;
	/**
	 * Copied into the message's "content" property by saveAnswer.
	 */
	private Object contentObject;
	@In(required = false)
	private List<String> recipients;
	@In
	User user;
	/**
	 * Reused by instanceOf, which replaces its schema set on every call before iterating.
	 */
	private final PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());
	private boolean partial;

	/**
	 * Each label is looked up in the Seam resource bundle by the definition name, and the raw name
	 * is used when the key is missing.
	 */
	@Begin(join = true)
	@Factory("messageTypes")
	public List<SelectItem> getMessageTypes() throws Exception {
		List<SelectItem> result = new ArrayList<SelectItem>();

		for (MessageDefinition message : getMessageDefinitions(user.getMandantSedexId())) {
			String name;
			try {
				name = SeamResourceBundle.getBundle().getString(message.getName());
			} catch (MissingResourceException e) {
				name = message.getName();
			}
			// offer only messages without a custom form or whose custom form exists
			if (customFormExists(message)) {
				result.add(new SelectItem(new MessageType(message), name));
			}
		}

		// add specialist feedback only for testing
		if (user.isTestPlatformUser() && !user.isAhviv()) {
			result.add(getSpecialistFeedBackItem());
		}

		return result;
	}

	/**
	 * Returns null until a message type is chosen; the schema name it stores is what save and
	 * instanceOf later read from the session.
	 */
	@Factory("messageObject")
	public Object createXsdObject() throws Exception {
		if (messageType != null) {
			String schema = getSchemaFile(messageType);
			getSessionMap().put("schemaFileName", schema);
			return objectFactory.createObjectFromSchema(user.getMandantSedexId(), schema, getCatalogFile());
		}
		return null;
	}

	public String toAttachment(Object object) throws Exception {
		messageTransfer = object;
		return "attachment";
	}

	/**
	 * The message id goes into the conversation only when non-null, so a null argument leaves any
	 * earlier id in place.
	 */
	public String toAttachment(Object object, String messageId) throws Exception {
		if (messageId != null) {
			Contexts.getConversationContext().set("messageId", messageId);
		}
		return toAttachment(object);
	}

	/**
	 * A false condition adds the given error message and returns a null outcome, so JSF redisplays
	 * the current view.
	 */
	public String checkAndToAttachment(Object object, String messageId, boolean condition, String errorMessage) throws Exception {
		if (condition) {
			return toAttachment(object, messageId);
		} else {
			facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
			return null;
		}
	}

	public String checkAndToAttachment(Object object, boolean condition, String errorMessage) throws Exception {
		if (condition) {
			return toAttachment(object);
		} else {
			facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
			return null;
		}
	}

	@End
	public String checkAndSave(Object object, boolean condition, String errorMessage) throws Exception {
		if (condition) {
			return save(object);
		} else {
			facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
			return null;
		}
	}

	@End
	public String save(Object object) throws Exception {
		// Set earlier by createXsdObject or putInContext; save never resolves the schema itself.
		String schemaUrl = (String) getSessionMap().get("schemaFileName");

		XSSchemaSet schema = schemaParser.parseCurrentSchema();
		object = processFields(object, schema, messageType);

		// The finally block runs on every exit, including the early return below; this flag makes
		// a MarshalException the only case that keeps answerFolder, while success or any other
		// exception deletes it.
		boolean keepAnswerFolder = false;
		try {
			messageFileProducer.createZipMessage(user.getMandantSedexId(),
					new ZipMessageInfo(object, schemaUrl, answerFolder));
		} catch (MarshalException e) {
			facesMessages.add(StatusMessage.Severity.ERROR, e.getMessage());
			log.warn("unable to save message of type {0} with subject {1}", e, getMessageType(), getSubject());
			keepAnswerFolder = true;
			return null;
		} finally {
			if (answerFolder != null && !keepAnswerFolder) {
				FileUtils.deleteQuietly(answerFolder);
			}
		}

		// Reached only when createZipMessage returned normally, so listeners never see this event
		// for a failed save.
		Events.instance().raiseEvent(MESSAGE_SAVED);

		facesMessages.addFromResourceBundle("compose.message.send");
		return "thanks";
	}

	@End
	public String saveAnswer(Object object) throws Exception {
		try {
			// Fails when the object has no writable "content" property; the exception is swallowed
			// and the message is saved without content.
			PropertyUtils.setProperty(object, "content", contentObject);
		} catch (Exception e) {
			// ignored, the content is optional
		}

		return save(object);
	}

	@End
	@Begin(join = true)
	public void reset() {
		setSubject(null);
		if (recipients != null)
			recipients.clear();
	}

	/**
	 * Also drops the selected type, so the next createXsdObject returns null until a type is
	 * chosen again.
	 */
	public void resetAll() {
		setMessageType(null);
		reset();
	}

	public void addBean(List toAddTo, String type) throws Exception {
		Object bean = instanceOf(type);
		toAddTo.add(bean);
	}

	/**
	 * The new value comes from instanceOf, so it is a schema-driven instance of the named class
	 * set on the named property.
	 */
	public void add(Object object, String name, String type) throws Exception {
		Object bean = instanceOf(type);
		PropertyUtils.setProperty(object, name, bean);
	}

	public void remove(Object object, String name, String type) throws Exception {
		PropertyUtils.setProperty(object, name, null);
	}

	/**
	 * Drops the last element, and does nothing on an empty list.
	 */
	public void removeBean(List list, String type) {
		if (list.size() > 0) {
			list.remove(list.size() - 1);
		}
	}

	public void removeIndex(List list, int index) {
		list.remove(index);
	}

	public void addAndRemove(Object object, String fieldName, String name) throws Exception {
		new JsfUtil().add(object, fieldName);
		JsfUtil.removeAlias(name);
	}

	public void removeAndAdd(List list, int index, String name) {
		removeIndex(list, index);
		JsfUtil.createAlias(new Integer(index--), name);
	}

	/**
	 * The repository is asked only once per bean, on the first call; later calls skip it.
	 */
	public List<MessageDefinition> getMessageDefinitions(String sedexId) throws Exception {
		if (messageDefinitions == null) {
			messageDefinitions = fileRepository.getFormServiceMessageDefinitions(sedexId);
		}
		return messageDefinitions;
	}

	public SelectItem getSpecialistFeedBackItem() {
		SpecialistFeedBackMessageType type = new SpecialistFeedBackMessageType();
		return new SelectItem(type, type.getBundleName());
	}

	public void storeFormInSession(String form) {
		ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
		externalContext.getSessionMap().put("temporaryFormData", form);
	}

	/**
	 * True when the object has no readable "reportHeader" property.
	 */
	public boolean isNotReport(Object object) {
		return (PropertyUtils.isReadable(object, "reportHeader") == false);
	}

	/**
	 * True when "header.attachment" is readable, or when "header.extension" is non-null and
	 * "header.extension.attachment" is readable; any reflection exception yields false.
	 */
	public boolean hasAttachmentAttribute(Object object) {
		try {
			return (PropertyUtils.isReadable(object, "header.attachment") || ((PropertyUtils.isReadable(object, "header.extension")
					&& PropertyUtils.getProperty(object, "header.extension") != null) && PropertyUtils.isReadable(object, "header.extension.attachment")));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The specialist feedback type is resolved by a fixed namespace location, while all other
	 * types are resolved by type and subtype.
	 */
	public String getSchemaFile(MessageType messageType) throws Exception {
		if (messageType instanceof SpecialistFeedBackMessageType)
			return fileRepository.getSchemaLocation(user.getMandantSedexId(), "http://www.steuerkonferenz.ch/xmlns/ssk-common");
		else
			return fileRepository.getSchemaFile(user.getMandantSedexId(), messageType.getType(), messageType.getSubType());
	}

	/**
	 * Every property is cleared first, so the value passes below start from an emptied object.
	 */
	public static Object processFields(Object object, XSSchemaSet schema, MessageType messageType) throws Exception {
		// reset all properties
		object = new PropertyIterator(schema, new ClearPropertiesStrategy()).iterate(object);

		Object headerObject;
		try {
			// A message without a "header" property throws NoSuchMethodException here, which skips
			// the whole-object pass and uses the object itself as the header.
			headerObject = PropertyUtils.getProperty(object, "header");
			object = new PropertyIterator(schema, new SetValueStrategy()).iterate(object, false);
		} catch (NoSuchMethodException e) {
			log.debug("no header. use object");
			headerObject = object;
		}
		// For this one type and subtype pair, the organisation identification is copied into
		// header.object before the header pass runs over it.
		if (JsfUtil.hasProperty(object, "content.organisationIdentification")
				&& messageType.getType().contentEquals("3002") && messageType.getSubType().contentEquals("000302")) {
			PropertyUtils.setProperty(object, "header.object", PropertyUtils.getProperty(object, "content.organisationIdentification"));
		}

		// process header
		headerObject = new PropertyIterator(schema, new SetValueStrategy()).iterate(headerObject);

		return object;
	}

	/**
	 * Lets an answer skip createXsdObject: save and instanceOf then use answerSchema, and
	 * "messageObject" is already set in the conversation.
	 */
	public void putInContext(String answerSchema, Object answerObject) {
		Contexts.getSessionContext().set("schemaFileName", answerSchema);
		Contexts.getConversationContext().set("messageObject", answerObject);
	}

	// -- private methods --

	private File getCatalogFile() throws IOException {
		return fileRepository.getCatelogWithPubllicRefrences(user.getMandantSedexId());
	}

	private Map<String, Object> getSessionMap() {
		return FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
	}

	/**
	 * An empty custom view name counts as existing. Otherwise the file "compose/<name>" must exist
	 * under the deployment path; for example, "x.xhtml" passes only if compose/x.xhtml is there.
	 */
	private boolean customFormExists(MessageDefinition message) throws URISyntaxException {
		JsfUtil util = (JsfUtil) Component.getInstance("util");
		return (StringUtils.isNotEmpty(message.getCustomViewName()) && new File(util.getDeploymentPath(), "compose/" + message.getCustomViewName()).exists())
				|| StringUtils.isEmpty(message.getCustomViewName());
	}

	private Object instanceOf(String className) throws Exception {
		// The class is first looked up in the schema registered in the session, and Class.forName
		// is tried only if that lookup returns null.
		Class<?> rootClass = objectFactory.getClass((String) getSessionMap().get("schemaFileName"), className);
		if (rootClass == null) {
			try {
				rootClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				// ignored, rootClass stays null
			}
		}
		XSSchemaSet schema = schemaParser.parseCurrentSchema();

		propertyIterator.setSchemaSet(schema);
		// The InstantiateStrategy walk builds and returns a new instance of rootClass guided by
		// the current schema.
		return propertyIterator.iterate(rootClass);
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public File getAnswerFolder() {
		return answerFolder;
	}

	public void setAnswerFolder(File answerFolder) {
		this.answerFolder = answerFolder;
	}

	public Object getContentObject() {
		return contentObject;
	}

	public void setContentObject(Object contentObject) {
		this.contentObject = contentObject;
	}

	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}

	/**
	 * Inner class, so each instance belongs to a ComposeBean; it is offered in getMessageTypes
	 * through getSpecialistFeedBackItem.
	 */
	public class SpecialistFeedBackMessageType extends MessageType {

		public SpecialistFeedBackMessageType() {
			super("ssk-common", "3001", "000101");
		}

		@Override
		public String getBundleName() {
			// Label is the "viewmsgheader.specialistanswer" bundle text, a space, then the
			// inherited label.
			StringBuilder sb = new StringBuilder(getBundleName("viewmsgheader.specialistanswer"));
			sb.append(" ").append(super.getBundleName());
			return sb.toString();
		}

		/**
		 * Uses the display label as the id, so two instances with equal labels have equal ids.
		 */
		@Override
		public String getId() {
			return getBundleName();
		}
	}
}
