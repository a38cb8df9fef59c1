/*
 * Reads the parsed schema for the current mandant to find the complex types for the message
 * header, the attachment and the attachment file, then uses them to create and fill the attachment
 * part of a message object. Messages are reached through JXPath at header/attachment, which gives
 * either a List (several attachments) or a single object, and the public methods branch on that.
 * init must run first, and Seam calls it on creation, because the type fields it sets feed
 * instanceOf, the required-checks and fillAttachments. Each required-check caches its answer in a
 * Boolean field for the rest of the conversation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSSchemaSet;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.apache.commons.jxpath.JXPathContext;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

@Name("attachmentAnalyzer")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AttachmentAnalyzer {

    private static final String ATTACHMENT_XML_PATH = "header/attachment";

    private static final LogProvider log = Logging.getLogProvider(AttachmentAnalyzer.class);

    private static final String HEADER_TYPE = "headerType";

    private static final String ATTACHMENT_TYPE = "attachmentType";

    private static final String ATTACHMENT_FILE_TYPE = "attachmentFileType";

    private static final String COMMON_IDENT = "belsatia_common";

    private static final String ATTACHMENT_PREFIX = "attachments/";

    private static final int SORT_ORDER_START = 1;

    private XSComplexType headerType;

    private XSComplexType attachmentType;

    private XSComplexType attachmentFileType;

    private XSComplexType extensionType;

    private Boolean needsDocType;

    private Boolean needsDocDate;

    private Boolean needsAttachments;

    @In
    private ObjectFactory objectFactory;

    @In
    private SchemaParser schemaParser;

    @In
    private User user;

    @Create
    public void init() {

        // The schema set is chosen by the user's mandant sedex id and the schema file name stored
        // in the HTTP session, so a session without "schemaFileName" passes null to the parser.
        Iterator<XSComplexType> types = lookupSchema().iterateComplexTypes();
        while (types.hasNext()) {

            XSComplexType type = types.next();

            // Type names match by case-insensitive prefix. An earlier match is replaced only while
            // it comes from a namespace containing "belsatia_common", so a message-specific type
            // wins over the common one, whatever the iteration order.
            if (isType(type.getName(), ATTACHMENT_TYPE)
                    && (attachmentType == null || isCommon(attachmentType.getTargetNamespace()))) {

                attachmentType = type;

            } else if (isType(type.getName(), ATTACHMENT_FILE_TYPE)
                    && (attachmentFileType == null || isCommon(attachmentFileType.getTargetNamespace()))) {

                attachmentFileType = type;

            } else if (isType(type.getName(), HEADER_TYPE)
                    && (headerType == null || isCommon(headerType.getTargetNamespace()))) {

                headerType = type;
            }
        }

        // A missing type is only logged, and init does not throw; callers learn of it through
        // isComplete.
        if (!typesFound()) {
            log.warn("w-0301 | init(): Could not initialize properly: "
                    + ATTACHMENT_TYPE + "=" + attachmentType + ","
                    + ATTACHMENT_FILE_TYPE + "=" + attachmentFileType + ","
                    + HEADER_TYPE + "=" + headerType);
        }
    }

    public boolean isComplete() {
        return typesFound();
    }

    /**
     * A null cache field means "not yet computed", so the schema is visited at most once per bean,
     * and the answer then stays fixed even if the schema changes.
     */
    public boolean isDocTypeRequired() {

        if (needsDocType != null) {
            return needsDocType;
        }

        needsDocType = isRequired("documentType", attachmentType);
        return needsDocType;
    }

    public boolean isDocDateRequired() {

        if (needsDocDate != null) {
            return needsDocDate;
        }

        needsDocDate = isRequired("documentDate", attachmentType);
        return needsDocDate;
    }

    public boolean isAttachmentsRequired() {

        if (needsAttachments != null) {
            return needsAttachments;
        }

        // A null type counts as "not required" in isRequired, so either operand can be absent
        // without an exception.
        needsAttachments = isRequired("attachment", headerType)
                || isRequired("attachment", extensionType);

        return needsAttachments;
    }

    /**
     * In the list case each Attachment is merged into the message element at the same position; in
     * the single case only the first Attachment is used, so the list must not be empty. The same
     * message object is returned after being changed in place.
     */
    @SuppressWarnings("unchecked")
    public Object fillAttachments(Object message, List<Attachment> attachments) throws Exception {

        Object object = extractAttachmentObject(message);

        if (object instanceof List<?>) {
            fillAttachmentList((List<Object>) object, attachments);

        } else {
            setAttachment(message, attachments.get(0));
        }

        return message;
    }

    /**
     * For a list a fresh attachment instance is appended; otherwise the path is set to a new
     * instance, which replaces any element already there.
     */
    @SuppressWarnings("unchecked")
    public void addAttachmentObject(Object messageObject) throws Exception {

        Object object = extractAttachmentObject(messageObject);

        if (object instanceof List) {
            ((List) object).add(instanceOf(attachmentType));

        } else {
            putAttachmentObject(messageObject, instanceOf(attachmentType));
        }
    }

    /**
     * The index must be the same position as in the caller's Attachment list; for a single
     * attachment element nothing is removed.
     */
    @SuppressWarnings("unchecked")
    public void removeAttachmentObject(Object messageObject, int index) {

        Object object = extractAttachmentObject(messageObject);

        if (object instanceof List) {
            ((List) object).remove(index);
        }
    }

    /**
     * Sets the element's flags and format from its position, then replaces its file list: for
     * example counter 1 gives leadingDocument true and sortOrder 1, and counter 2 gives false and
     * 2.
     */
    @SuppressWarnings("unchecked")
    private Object mergeAttachment(Attachment attachment, int counter, Object attInstance) throws Exception {

        JXPathContext attContext = JXPathContext.newContext(attInstance);
        attContext.setValue("leadingDocument", (counter == SORT_ORDER_START));
        attContext.setValue("sortOrder", counter++);
        attContext.setValue("documentFormat", attachment.getFileType());

        // add all files to 'file'
        List<Object> fileList = (List<Object>) attContext.getValue("file");
        fillFileList(fileList, attachment);

        return attInstance;
    }

    /**
     * Parsed again on every call; init is the only caller in this class.
     */
    private XSSchemaSet lookupSchema() {
        return schemaParser.parseSchema(user.getMandantSedexId(), currentSchema());
    }

    private String currentSchema() {
        Map<String, Object> session = FacesContext.getCurrentInstance()
                                                 .getExternalContext()
                                                 .getSessionMap();
        return (String) session.get("schemaFileName");
    }

    /**
     * Case-insensitive prefix test: "AttachmentTypeV2" matches "attachmentType", while
     * "attachmentFileType" does not, because "attachmentF" differs from "attachmentT".
     */
    private boolean isType(String name, String typeName) {
        return name != null && name.toLowerCase().startsWith(typeName.toLowerCase());
    }

    private boolean typesFound() {
        return (attachmentType != null) && (attachmentFileType != null) && (headerType != null);
    }

    /**
     * Maps the schema type's namespace and name to a generated class for the current schema and
     * creates it with its no-argument constructor.
     */
    private Object instanceOf(XSComplexType type) throws Exception {

        String name = objectFactory.toClassName(type.getTargetNamespace(), type.getName());
        Class<?> toClass = objectFactory.getClassByName(currentSchema(), name);

        return toClass.newInstance();
    }

    /**
     * An element is required when the minOccurs that MinOccursVisitor collects for elemName from
     * the type's content is above zero.
     */
    private boolean isRequired(String elemName, XSComplexType type) {

        if (type == null) {
            return false;
        }

        MinOccursVisitor visitor = new MinOccursVisitor(elemName);
        type.getContentType().visit(visitor);

        return visitor.getMinOccurs().intValue() > 0;
    }

    /**
     * Returns whatever JXPath finds at header/attachment: a List, a single element object, or null
     * when it is not set.
     */
    public Object extractAttachmentObject(Object message) {
        JXPathContext mainContext = JXPathContext.newContext(message);
        return mainContext.getValue(ATTACHMENT_XML_PATH);
    }

    public void putAttachmentObject(Object message, Object attachment) {
        JXPathContext mainContext = JXPathContext.newContext(message);
        mainContext.setValue(ATTACHMENT_XML_PATH, attachment);
    }

    /**
     * A throwaway attachment instance is created only to read the declared type of its
     * documentType field by reflection.
     */
    public Class<?> extractDocumentType() throws Exception {
        Object attInstance = instanceOf(attachmentType);
        Field documentType = attInstance.getClass().getDeclaredField("documentType");
        return documentType.getType();
    }

    /**
     * The message list must hold at least as many elements as there are attachments; for example
     * with three attachments the elements at 0, 1 and 2 get sortOrder 1, 2 and 3.
     */
    private void fillAttachmentList(List<Object> attachmentList, List<Attachment> attachments) throws Exception {

        for (int i = 0; i < attachments.size(); i++) {

            Attachment attachment = attachments.get(i);
            // sort order follows the position in the list, only the first one is leading
            mergeAttachment(attachment, SORT_ORDER_START + i, attachmentList.get(i));
        }
    }

    private void setAttachment(Object message, Attachment attachment) throws Exception {

        Object attachmentObject = extractAttachmentObject(message);
        mergeAttachment(attachment, SORT_ORDER_START, attachmentObject);
    }

    /**
     * Clearing first means a repeated fill leaves only the current uploads; for example uploads
     * a.pdf and b.pdf become attachments/a.pdf with internalSortOrder 1 and attachments/b.pdf with
     * 2.
     */
    private void fillFileList(List<Object> fileList, Attachment attachment) throws Exception {

        fileList.clear();

        int counter = SORT_ORDER_START;

        for (FileUpload upload : attachment.getFiles()) {

            Object attFileInstance = instanceOf(attachmentFileType);

            JXPathContext attFileContext = JXPathContext.newContext(attFileInstance);
            // The re-encoded name appears only in the debug log; pathFileName is built from the
            // name as uploaded.
            String name = new String(upload.getName().getBytes(), "UTF8");
            log.debug("fillFileList(): add filename to list " + upload.getName() + " utf-8 " + name);
            attFileContext.setValue("pathFileName", ATTACHMENT_PREFIX + upload.getName());
            attFileContext.setValue("internalSortOrder", counter++);

            fileList.add(attFileInstance);
        }
    }

    /**
     * A null namespace is never treated as common.
     */
    private boolean isCommon(String namespace) {
        return (namespace != null && namespace.contains(COMMON_IDENT));
    }
}
