/*
 * Prepares a reply to a received message. generateAnswer unpacks the message zip into a temp
 * folder and loads its XML through the schema for the message version. It then fills composeBean
 * and addressBookBean for the compose page according to the AnswerType. ANSWER and
 * SPECIALIST_FEEDBACK create a new schema object addressed to the sender, FORWARD reuses the
 * loaded object with its content moved aside, and RESEND rewrites the message ID and produces the
 * zip at once. Except for RESEND and failures, the message then moves to the deleted folder as
 * answered, mapped properties are copied into the new object, and the result goes to composeBean.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.audit.AuditTrail;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.util.JsfUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

/**
 * Class is responsible for replying or sending respond to special to an incoming message
 * 
 * 
 */
@Name("anwserBean")
public class AnswerBean {

    @Logger
    Log log;
    @In
    FileRepository fileRepository;
    
    @In
    ObjectFactory objectFactory;

    @In
    @Out(scope = ScopeType.CONVERSATION)
    ComposeBean composeBean;

    @In
    @Out(scope = ScopeType.CONVERSATION)
    AddressBookBean addressBookBean;

    @In
    MailboxService mailboxService;

    @In
    MessageFileProducer messageFileProducer;

    @In(create = true)
    JsfUtil util;

    @In(create = true)
    FacesMessages facesMessages;
    
    @In
    AuditTrail auditTrail;

    /**
     * The lazy group 1 captures the text before the first "-" that is followed by digits. The tail
     * needs at least two digits after the second "-". For "A-1-23", group 1 is "A".
     */
    Pattern p = Pattern.compile("(.+?)-\\d+?-\\d+?\\d{1}");

    /**
     * Returns the view outcome "answer", "answer_custom" or "forward". It returns null, to stay on
     * the current page, after RESEND, after a version suffix the pattern cannot match, or after
     * any exception.
     */
    @Begin(join = true)
    public String generateAnswer(AnswerType answerType, Message currentMessage) throws Exception {

        String page = "answer";
        try {

            File messageFile = currentMessage.getMessageLocation();
            // The extracted folder is passed to ZipMessageInfo. For FORWARD it also becomes the
            // compose answer folder once generated files are removed.
            File tmpDir = ZipTool.createTempDir("answer");
            ZipTool.extractZip(messageFile, tmpDir);

            String type = currentMessage.getMessageType();
            String subtype = currentMessage.getSubMessageType();
            
            // Type and subject default to those of the received message, and ANSWER overrides both
            // below.
            composeBean.setMessageType(new MessageType("", type, subtype));
            composeBean.setSubject(currentMessage.getSubject());
            List<String> recipients = new ArrayList<String>();
            // reset nulls recipients, so the fresh list must be set afterwards. The switch then
            // adds to this same list instance.
            addressBookBean.reset();
            addressBookBean.setRecipients(recipients);

            String sedexId = currentMessage.getMandant().getSedexId();
            String versionName = currentMessage.getVersion();
            String schema = fileRepository.getSchemaLocation(sedexId, versionName);
            // Get catalog
            File catelogFile = fileRepository.getCatelogWithPubllicRefrences(sedexId);
            Object object = objectFactory.loadObject(schema, messageFile, catelogFile);

            Object answerObject = null;
            String answerSchema = null;
            ZipMessageInfo zipMessageInfo = new ZipMessageInfo(object, schema, tmpDir);

            switch (answerType) {
                case ANSWER:
                    // If no definition matches, getAnswer yields null, and the resulting exception
                    // ends in the catch block below.
                    Answer answer = getAnswer(sedexId, type, subtype);
                    answerSchema = fileRepository.getSchemaFile(sedexId, answer.getType(), answer.getSubtype());

                    answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catelogFile);
                    recipients.add(currentMessage.getSenderId());

                    // serach by answer.getType() here, not by currentMessage.getTyp() because answern can have another type than the one recived. we have to use the type of the answer to find
                    // the right answer mapping file. 
                    MessageDefinition messageListObject = fileRepository.getMessageListObject(sedexId, answer.getType(), answer.getSubtype());
                    composeBean.setMessageType(new MessageType("", answer.getType(), answer.getSubtype()));
                    String customForm = messageListObject.getCustomViewName();
                    // A non-blank custom view name switches the outcome to "answer_custom". The
                    // name is stored under "answer_custom" in the conversation so that view can be
                    // resolved.
                    if ((customForm != null) && (!customForm.trim().equals(""))) {
                        page += "_custom";
                        // View wird mit dem name aus messagedefinition aufgerufen
                        // drum speichern
                        Contexts.getConversationContext().set("answer_custom", customForm);

                    }
                    // Betreff muss Austauch-SubType besehen durch - In Betreff Feld ersetzt werden
                    String subject = currentMessage.getSubject();
                    String subjectPrefix = getSubjectPrefix(messageListObject);
                    // Keeps everything after the first "-" of the old subject behind the bundle
                    // prefix. "Old - text" with prefix "P" becomes "P - text". Without a "-",
                    // indexOf gives -1 and the whole subject follows, as in "P -Hello".
                    subject = subjectPrefix + " -" + subject.substring(subject.indexOf("-") + 1);
                    composeBean.setSubject(subject);
                    break;
                case SPECIALIST_FEEDBACK:
                    recipients.add(currentMessage.getSenderId());
                    String namespace = versionName;

                    int index2 = namespace.lastIndexOf('/', namespace.lastIndexOf('/') - 1);
                    namespace = namespace.substring(0, index2 + 1);

                    // 0403-000601-00100010040E
                    String version = currentMessage.getVersionSuffix();
                    Matcher m = p.matcher(version);
                    if (m.find()) {
                        // 0403
                        String prefix = m.group(1);
                        String messageType = namespace + prefix + "-common/" + version.substring(version.lastIndexOf("-") + 1);
                        answerSchema = fileRepository.getSchemaLocation(sedexId, messageType);
                        if (answerSchema == null) {
                            answerSchema = fileRepository.getSchemaLocation(sedexId, messageType.substring(0, messageType.lastIndexOf('/')));
                        }
                        if (answerSchema == null) {
                            answerSchema = fileRepository.getSchemaLocation(sedexId, "http://www.ech.ch/xmlns/eCH-0058/");
                        }
                        answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catelogFile);
                    } else {
                        facesMessages.addFromResourceBundle("answer.specialist.feedback.could.not.send");
                        return null;
                    }
                    break;
                case RESEND:
                    // The repository's prefix number for the mandant is prepended to a freshly
                    // generated ID.
                    String messageId = fileRepository.getPrefixNumber(sedexId) + util.getMessageId();
                    // Error and receipt files from the earlier transfer are removed before the
                    // folder is zipped again.
                    removeSmclientGeneratedFiles(tmpDir);
                    // Messages carry the ID under either header or reportHeader. When the first
                    // path fails, the ID is written to the second.
                    try {
                        PropertyUtils.setProperty(object, "header.messageId", messageId);
                    } catch (Exception e) {
                        PropertyUtils.setProperty(object, "reportHeader.messageId", messageId);
                    }
                    MessageDefinition definition = fileRepository.getMessageDefinition(sedexId, type, subtype);

                    String domName = definition.getDomain();
                    Domain domain = null;
                    // A domain is looked up only when the definition names one. Otherwise null is
                    // passed to the producer.
                    if (StringUtils.isNotEmpty(domName)) {
                        domain = ServicesUtil.getComponent(DomainRepository.class).findByName(domName);
                    }
                    messageFileProducer.createZipMessage(sedexId, zipMessageInfo, domain);
                    facesMessages.addFromResourceBundle("compose.message.send");

                    auditTrail.persistMessage(currentMessage, Message.MessageState.RESEND, null, null);
                    // Returning here skips moving the message to the deleted folder and also skips
                    // the property copy below.
                    return null; // do not go to page, stay here
                case FORWARD:
                    page = "forward";
                    removeSmclientGeneratedFiles(tmpDir);
                    composeBean.setAnswerFolder(tmpDir);
                    // This placeholder stays when the message has no content property. Otherwise
                    // the content is taken out and set to null in the object, so the forwarded
                    // object is composed without it and composeBean holds the content separately.
                    Object content = new java.lang.Object();
                    try {
                        content = PropertyUtils.getProperty(object, "content");
                        PropertyUtils.setProperty(object, "content", null);
                    } catch (Exception e) {
                        // We ignore this Exception, as content is optional.
                    }
                    composeBean.setContentObject(content);
                    answerObject = object;
                    answerSchema = schema;
                    break;
            }
            // mark message as answered
            mailboxService.moveMessage(currentMessage, MailboxFolder.DELETED, Message.MessageState.ANSWER);

            // Runs after the message was moved, so a failure here still leaves it in the deleted
            // folder. For FORWARD, source and destination are the same object.
            copyProperties(answerType, object, answerObject);

            putInContext(answerSchema, answerObject);

            return page;

        } catch (Exception e) {
            // Any failure in the steps above, including a missing answer definition or schema,
            // ends here with a null outcome and the message-deleted status text.
            e.printStackTrace();
            log.info("Can't reply to message {0}. ({1})", currentMessage.getMessageId(), e.getMessage());
            log.debug("Can't reply to message {0}. ({1})", e, currentMessage.getMessageId(), e.getMessage());
            facesMessages.addFromResourceBundle("viewmsgheader.messageDeleted");
            return null;
        }
    }

    /**
     * Walks tmpDir and every subfolder, since trueFileFilter accepts each directory. Files whose
     * names match the wildcards, ignoring case, are deleted quietly.
     */
    private void removeSmclientGeneratedFiles(File tmpDir) {
        WildcardFileFilter wildcardFileFilter = new WildcardFileFilter(getUnwantedFilesWildcards(), IOCase.INSENSITIVE);
        Collection<File> errorxmls = FileUtils.listFiles(tmpDir, wildcardFileFilter, FileFilterUtils.trueFileFilter());
        if (errorxmls != null && !errorxmls.isEmpty()) {
            for (File file : errorxmls) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    private List<String> getUnwantedFilesWildcards() {
        List<String> result = new ArrayList<String>();
        // The error file name pattern comes from StatusCode with "*" as the variable part, so
        // error files of any message match.
        result.add(StatusCode.MessageType.ERROR_XML_NAME.getFileName("*"));
        result.add("*receipt*.xml");
        return result;
    }
    
    
    /**
     * Determines if in given message is answers possible according to configuration in messageDefinition.xml
     * 
     * @param currentMessage
     * @return
     * @throws Exception
     */
    public boolean canAnswer(Message currentMessage) throws Exception {
        // True only when a valid definition for the mandant has an answer for this type and
        // subtype.
        return getAnswer(currentMessage.getMandant().getSedexId(), currentMessage.getMessageType(), currentMessage.getSubMessageType()) != null;
    }

    /**
     * ELM messages must not be forwarded
     * 
     * @param currentMessage
     * @return
     */
    public boolean canForward(Message currentMessage) {
        boolean result = true;
        // A null message is refused as well. Otherwise only the ELM domain type is excluded.
        if (currentMessage == null || currentMessage.getMessageType().equals(DomainParameters.ELM.getName())) {
            result = false;
        }
        return result;
    }

    /**
     * Determine Answer type
     * 
     * @param sedexId
     * @param type
     * @param subtype
     * @return
     * @throws Exception
     */
    private Answer getAnswer(String sedexId, String type, String subtype) throws Exception {

        // The first definition that has an answer and matches both type and subtype wins. type must
        // be non-null.
        for (MessageDefinition validMessage : fileRepository.getValidMessageDefinitions(sedexId)) {
            if (validMessage.getAnswer() != null) {
                if (type.equals(validMessage.getType())) {
                    // StringUtils.equals treats two null subtypes as equal, so a definition
                    // without a subtype matches a message without one.
                    if (StringUtils.equals(subtype, validMessage.getSubtype())) {
                        return validMessage.getAnswer();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copy properties from source object to destination
     * 
     * @param type
     * @param source
     * @param dest
     * @throws Exception
     */
    void copyProperties(AnswerType type, Object source, Object dest) throws Exception {
        Properties copyProperties = new Properties();
        // The file name follows the enum constant, so ANSWER reads "/answer.properties" from the
        // classpath. Each key is a destination property path, and its value is the source path.
        InputStream resource = getClass().getResourceAsStream("/" + type.name().toLowerCase() + ".properties");
        if (resource != null) {
            // yes, resrouce found. If not, then messagedefintion has no corresponding properties file
            try {
                copyProperties.load(resource);
            } finally {
                resource.close();
            }
        }
        Set<String> keys = copyProperties.stringPropertyNames();
        for (String destKey : keys) {
            String sourceKey = (String) copyProperties.get(destKey);
            Object value = null;
            // A value starting with "_" is a literal, so "_abc" sets "abc".
            if (sourceKey.startsWith("_")) {
                if (sourceKey.length() == 1) {
                    // a lone underscore leaves the value null
                } else {
                    value = sourceKey.substring(1);
                }
            } else {
                try {
                    // A missing getter leaves the value null, and that null is still written to
                    // dest.
                    value = PropertyUtils.getProperty(source, sourceKey);
                } catch (NoSuchMethodException e) {
                    // in case no method is available, do nothing, let it null
                }
            }
            try {
                // A missing setter skips this key. Other exceptions from PropertyUtils propagate
                // to the caller.
                PropertyUtils.setProperty(dest, destKey, value);
            } catch (NoSuchMethodException e) {
                // in case no method is available, do nothing
            }
        }
    }

    /**
     * put variables to context
     * 
     * @param answerSchema
     * @param answerObject
     */
    void putInContext(String answerSchema, Object answerObject) {
        composeBean.putInContext(answerSchema, answerObject);
    }

    /**
     * Get subject prefix according to message definition bundle
     *  
     * @param messageListObject
     * @return
     */
    String getSubjectPrefix(MessageDefinition messageListObject) {
       // The subject prefix is the bundle name that MessageType derives from the definition.
       return new MessageType(messageListObject).getBundleName();
    }

}
