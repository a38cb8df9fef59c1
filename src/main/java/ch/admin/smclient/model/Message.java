/*
 * Holds the metadata of one message as it moves through sending, receiving and mailbox handling,
 * persisted as a JPA entity with named queries that look messages up by message id, sedex id,
 * recipient, folder and received date. Its place on disk is kept as a folder plus a file name, its
 * progress as a numeric state code and text from the nested MessageState enum, and its history as
 * a lazily loaded list of Audit rows that are removed with it. Transient fields live only in
 * memory or in serialized form, such as the parsed XML document that getVersion and
 * getVersionSuffix read, the envelope file and the ids of invalid internal messages. A persist and
 * update callback stamps lastChange on every write.
 */
package ch.admin.smclient.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Container of a message's metadata. The message content is NOT
 * part of this object.
 */
@NamedQueries( {@NamedQuery(name = "messages.readAll", query = "from Message message"),
        @NamedQuery(name = "messages.messageList", query = "from Message message WHERE message.folder like :mailbox"),
        @NamedQuery(name = "messages.findByUserNotDeleted", query = "from Message m where m.recipientId = :recipientId and m.currentState <> 103 order by m.receivedDate DESC"),
        @NamedQuery(name = "messages.idsFromNdays", query = "select messageId from Message where receivedDate > :messageDate and sedexId = :sedexId"),
        @NamedQuery(name = "messages.idsUntilNdays", query = "select messageId from Message where receivedDate <= :messageDate and sedexId = :sedexId"),
        @NamedQuery(name = "message.findByMessageId", query = "from Message where messageId = :messageId"),
        @NamedQuery(name = "message.findByMessageIdAndMandantAndReceipent", query = "from Message where messageId = :messageId and sedexId = :sedexId and recipientId = :recipientId"),
        @NamedQuery(name = "message.findByMessageIdAndMandantAndReceipentAndProcessName", query = "select m from Message m, ProcessMapping pm where m.messageId = :messageId and m.sedexId = :sedexId and m.recipientId = :recipientId"
                + " and pm.messageId = m.messageId and pm.sedexId = m.sedexId and pm.processName = :procName")
})
@Entity
public class Message implements Serializable
{

    // Only this value counts as high in isHighPriority; messagePriority starts at 0, which is not
    // high.
    public static final int HIGH_PRIORITY = 1;
    private static final long serialVersionUID = 3048814467424135981L;

    // Database key, generated on the first persist and null before it; the business identifier is
    // messageId.
    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    // Business message id; the message.* named queries match on it, and ProcessMapping refers to a
    // message by this value together with sedexId, not by id.
    private String messageId;

    private String subject;

    private String senderId;

    private String recipientId;

    // Mapped as a date only, so any time of day set here is gone after the row is read back.
    @Temporal(TemporalType.DATE)
    private java.util.Date messageDate;

    private String messageType;

    private String subMessageType;

    // Stored in the column messageAction rather than action.
    @Column(name = "messageAction")
    private String action;

    //high or other
    private int messagePriority;

    // Like envelope, parsedDocument and the other @Transient fields, this is never written to the
    // database, so an instance loaded again by a query has it null or at its initial value.
    @Transient
    private String referenceMessageId;

    // Holds a MessageState code set through setMessageState; findByUserNotDeleted skips rows whose
    // state is 103, the code of DELETE, so a message in that state drops out of the recipient's
    // list.
    private int currentState;

    private String currentStateMsg;

    private String fileName;

    // Absolute path of the directory that holds the message file; messageList compares it with
    // like, so a :mailbox value containing % matches several folders.
    private String folder;

    @Transient
    private File envelope;

    // The column is not nullable, hence the false default; keep it non-null when calling
    // setMessageRead, or the next write fails.
    @Column(nullable = false)
    private Boolean messageRead = false;

    // Nullable; a new message has null here, not false.
    private Boolean locked;

    // Date when the message has been picked up
    @Temporal(TemporalType.TIMESTAMP)
    private java.util.Date receivedDate = new java.util.Date();

    // Date of last modification to this message 
    @Temporal(TemporalType.TIMESTAMP)
    private java.util.Date lastChange = new java.util.Date();

    // Joined through the message_id column of the Audit table; only removal cascades, so an Audit
    // added through addAuditTrail is not saved by persisting the message alone.
    @OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @JoinColumn(name = "message_id", referencedColumnName = "id", updatable = true)
    private List<Audit> auditTrail;

    // Required owner, loaded eagerly; its key fills the sedexId join column, which the read-only
    // sedexId field mirrors once the row is loaded.
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    @JoinColumn(name = "sedexId")
    private Mandant mandant;

    // read-only copy of the join column, for the sedexId filters of the named queries
    @Column(insertable = false, updatable = false)
    private String sedexId;

    // The internal messages of a grouped message file; a set, since Hibernate fetches no two bags
    // (the audit trail is one) in one query.
    @OneToMany(mappedBy = "message", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    private Set<GroupedMessageAudit> internalMessages;

    // Ids of the invalid internal messages found by validation; not stored, but kept when the
    // message is serialized into a process variable.
    @Transient
    private List<String> invalidMessages = new ArrayList<String>();

    // Null until set; being a Boolean, it throws when unboxed while still null.
    @Transient
    private Boolean groupedMessage;

    /**
     * Parsed representation of the message.
     * MUST NEVER BE PERSISTED
     */
    @Transient
    private Document parsedDocument;
    
    /**
     * Received unique identifier of the business transaction
     */
    @Transient
    private String ourBusinessReferenceID;
    
    @Transient
    private String testDeliveryFlag;
    
    // Runs before the first insert and before each update, so a value given to setLastChange does
    // not survive a write; lastChange then holds the write time.
    @PrePersist
    @PreUpdate
    protected void onUpdate()
    {
        lastChange = new java.util.Date();
    }

    public String getTestDeliveryFlag() {
		return testDeliveryFlag;
	}

	public void setTestDeliveryFlag(String testDeliveryFlag) {
		this.testDeliveryFlag = testDeliveryFlag;
	}    
    
    // Splits the path into folder and file name as setMessageLocation does; the file needs a
    // parent directory, since getParentFile returns null for a bare name and the call then throws
    // NullPointerException.
    public Message(File newLocation)
    {
        this.folder = newLocation.getParentFile().getAbsolutePath();
        this.fileName = newLocation.getName();
    }
    // No-argument constructor for JPA; folder and file name stay null.
    public Message()
    {
    }

    
    //getters & setters

    public List<Audit> getAuditTrail()
    {
        return this.auditTrail;
    }

    public void setAuditTrail(List<Audit> audit)
    {
        this.auditTrail = audit;
    }

    /**
     * Convenience method to add audit trail to the audit list.
     * 
     * If no audit list exists for this message, a new one is created.
     * 
     * @param audit audit item to add
     */
    public void addAuditTrail(Audit audit) {
        if (this.auditTrail == null) {
            this.auditTrail = new ArrayList<Audit>();
        }
        this.auditTrail.add(audit);
    }

    public int getCurrentState()
    {
        return currentState;
    }

    public void setCurrentState(int currentState)
    {
        this.currentState = currentState;
    }

    public String getCurrentStateMsg()
    {
        return currentStateMsg;
    }

    public void setCurrentStateMsg(String currentStateMsg)
    {
        this.currentStateMsg = currentStateMsg;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFolder()
    {
        return folder;
    }

    public void setFolder(String folder)
    {
        this.folder = folder;
    }

    public File getEnvelope()
    {
        return envelope;
    }

    public void setEnvelope(File envelope)
    {
        this.envelope = envelope;
    }

    // Rebuilds the File from folder and fileName on each call; with a null folder the result is
    // just the file name, resolved against the working directory.
    public File getMessageLocation()
    {
        return new File(folder, fileName);
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Boolean getLocked()
    {
        return locked;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public void setLocked(Boolean locked)
    {
        this.locked = locked;
    }

    public java.util.Date getMessageDate()
    {
        return messageDate;
    }

    public void setMessageDate(java.util.Date messageDate)
    {
        this.messageDate = messageDate;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public Boolean getMessageRead()
    {
        return messageRead;
    }

    public void setMessageRead(Boolean isMessageRead)
    {
        this.messageRead = isMessageRead;
    }

    public int getMessagePriority()
    {
        return messagePriority;
    }

    public void setMessagePriority(int messagePriority)
    {
        this.messagePriority = messagePriority;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public String getRecipientId()
    {
        return recipientId;
    }

    public void setRecipientId(String receiverId)
    {
        this.recipientId = receiverId;
    }

    public String getReferenceMessageId()
    {
        return referenceMessageId;
    }

    public void setReferenceMessageId(String referenceMessageId)
    {
        this.referenceMessageId = referenceMessageId;
    }

    public String getSubMessageType()
    {
        return subMessageType;
    }

    public void setSubMessageType(String subMessageType)
    {
        this.subMessageType = subMessageType;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public void setMessageType(String messageType)
    {
        this.messageType = messageType;
    }

    // Sets code and text together so currentState and currentStateMsg stay paired; setCurrentState
    // alone leaves the old text in place.
    public void setMessageState(MessageState state) {
        this.currentState = state.getCode();
        this.currentStateMsg = state.getMessage();
    }

    // True only when messagePriority equals 1; for example 0 or 2 give false.
    public boolean isHighPriority()
    {
        if (messagePriority == HIGH_PRIORITY)
            return true;

        return false;
    }

    // Processing and mailbox steps, each with the code stored in currentState and the text stored
    // in currentStateMsg. Codes are not in declaration order and rows keep them, so a code must
    // not be changed or reused, and the ordinal carries no meaning.
    public enum MessageState
    {
        PICKUP(0,"message-handler-pickup"),
        VALIDATE(1,"message-handler-validate message"),
        PACK_INTO_SEDEX_FORMAT(2,"message-handler-pack into sedex format"),
        SENT_TO_ADAPTER(3,"message-handler-sent to adapter"),
        WAIT_SEDEX_RECEIPT(4,"message-handler-wait for sedex receipt"),
        WAIT_PROTOCOL_RECEIPT(5,"message-handler-wait for protocolreceipt"),
        MADE_POSITIVE_RECEIPT(8,"message-handler-made positive protocolreceipt"),
        MADE_NEGATIVE_RECEIPT(9,"message-handler-made negative protocolreceipt"),
        MOVED_TO_ADAPTOR(10,"message-handler-moved to adapter"),
        MOVED_TO_FAILED_SENT(11,"message-handler-moved to failed to sent"),
        MOVED_TO_FAILED_TRANSMIT(12,"message-handler-moved to failed to transmit"),
        MOVED_TO_SENT(13,"message-handler-moved to sent"),
        PROCESS_END(14,"message-handler-process ended"),
        CREATE_PROTOCOL_RECEIPT(15,"message-handler-create protocol receipt"),
        MADE_DECISION(16,"message-handler-decision made"),
        VALIDATE_RECEIPT(17,"message-handler-validate receipt"),
        CHECK_SEXEX_RECEIPT(18,"message-handler-check sedex receipt"),
        MOVE_TO_INBOX(19,"message-handler-move to inbox"),
        MOVED_TO_FAILED(20,"message-handler-move to failed"),
        MOVE_ACTION(21,"message-handler-moved message"),
        /**
         * Mailbox user actions use the codes 101 to 108.
         */
        PRINT(102,"mailbox-print"),
        EXPORT(101,"mailbox-export"),
        DELETE(103,"mailbox-delete"),
        FORWARD(104,"mailbox-forward"),
        ANSWER(105,"mailbox-answered"),
        RESEND(108,"mailbox-resend"),
        RESTORE(106,"mailbox-restore"),
        COMPLETE_DELETED(107,"mailbox-permanently deleted"),
        TRIAGE(22, "managed by triage"),
        UNKNOWN_ACTION(6,"action not definded"),
   
        WAIT(25,"message-handler-wait for other recipients subprocess"),
        POSITIVE_PROTOCOL_RECEIPT(26,"message-handler-check protocol receipt"),
        POSITIVE_RECEIPT(27,"message-handler-check sedex receipt"),
        FORK(28,"message-handler-for each recipient"),
        CAN_SEND(29,"message-handler-can send message to all recipients"),
        START_SEND(30,"message-handler-start send process"),
        START_RECEIVE(31,"message-handler-start receive process"),
        CHECK_RECEIPT_TYPE(32,"message-handler-check type of receipt"),
        PROTOCOL_RECEIPT_DECISION(33,"protocol-receipt-needed decision"),
        SCRIPT_POSTPROCESSING(34,"message-handler-should execute script"),
        SCRIPT_START(35,"message-handler-start script"),
        SCRIPT_END(36,"message-handler-script finished"),
        AWAIT_VALIDATION(37,"message-handler await validation"),
        AWAIT_PDF_GENERATION(38,"await pdf generation"),
        PDF_GENERATED(39,"pdf generated"),
        JMS_SENT(40,"message-handler-jms sent"),
        JMS_DONE(41,"message-handler-jms done"),
        MOVED_TO_FAILED_AFTER_MAX_RETRIES(42,"message-handler-moved to failed after max retries");
        
        
        private final String message;
        private final int code;

        MessageState(int code, String message)
        {
            this.code = code;
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }

        /**
         * Boxes the int code; setMessageState unboxes it again into currentState.
         */
        public Integer getCode()
        {
            return code;
        }

        // Colour of the state in the audit view: green when the message is done, red when it
        // failed, default while it is on its way.
        public String getStateColor()
        {
            switch (this) {
            case MOVED_TO_SENT: case MOVE_TO_INBOX: case PROCESS_END: case TRIAGE: case SCRIPT_END:
            case PRINT: case EXPORT: case DELETE: case FORWARD: case ANSWER: case RESEND: case RESTORE: case COMPLETE_DELETED:
                return "green";
            case MOVED_TO_FAILED_SENT: case MOVED_TO_FAILED_TRANSMIT: case MOVED_TO_FAILED: case MOVED_TO_FAILED_AFTER_MAX_RETRIES:
            case MADE_NEGATIVE_RECEIPT: case UNKNOWN_ACTION:
                return "red";
            // Every other state, e.g. WAIT or VALIDATE, counts as still in progress.
            default:
                return "default";
            }
        }
    }

    /**
     * Retrieves the namespace URI of the root element
     * of the parsed document.
     * 
     * @return  Version string, or <code>null</code> if no document is set
     */
    public String getVersion() {
        if (parsedDocument != null) {
            return parsedDocument.getRootElement().getNamespaceURI();
        } else {
            return null;
        }
    }
    
    // Needs a parsed document: with none set, getRootElement is called on null and throws
    // NullPointerException, while getVersion returns null in that case.
    public String getVersionSuffix() {
    	return getVersionSuffix(parsedDocument.getRootElement());
    }
    public String getVersionSuffix(Element element) {
        String uri = element.getNamespaceURI();
        if (uri != null) {
            // last two path segments of the namespace URI, joined by '-'
            int index = uri.lastIndexOf("/");
            int index2 = uri.lastIndexOf("/", index -1);
            String base = uri.substring(index2+1, uri.length());
            return base.replace('/', '-');
        } else {
            return null;
        }
    }

    /**
     * Sets folder and file name from the given message location.
     * 
     * @param messageLocation
     */
	public void setMessageLocation(File messageLocation) {
		// Same split as the File constructor, with the same need for a parent directory.
		this.folder = messageLocation.getParentFile().getAbsolutePath();
		this.fileName = messageLocation.getName();
	}
  
    // Kept only in memory; getVersion and getVersionSuffix read its root element.
    public void setParsedDocument(Document parsedDocument) {
		this.parsedDocument = parsedDocument;
	}

    /**
     * Getter for the parsed document.
     * 
     * @return  a <code>Document</code> instance holding the parsed content
     * of this message.
     */
    public Document getParsedDocument() {
        return parsedDocument;
    }

    /**
     * Getter of the received unique identifier of the business transaction.
     * 
     * @return  a <code>String</code> instance holding the identifier
     * of this message.
     */
	public String getOurBusinessReferenceID() {
		return ourBusinessReferenceID;
	}

	/**
	 * Setter of the received unique identifier of the business transaction.
	 * 
	 * @param ourBusinessReferenceID - Id of the business transaction
	 */
	public void setOurBusinessReferenceID(String ourBusinessReferenceID) {
		this.ourBusinessReferenceID = ourBusinessReferenceID;
	}

	public java.util.Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(java.util.Date lastChange) {
		this.lastChange = lastChange;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}

	public Mandant getMandant() {
		return mandant;
	}

	// idsFromNdays takes receivedDate strictly after :messageDate and idsUntilNdays on or before
	// it, so for one sedexId and date the two id lists never overlap and together cover every
	// message with a received date.
	public java.util.Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(java.util.Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	// Filled from the message field of GroupedMessageAudit, which owns the link, and loaded
	// lazily; there is no setter.
	public Set<GroupedMessageAudit> getInternalMessages() {
		return internalMessages;
	}

	// Returns the live list, so callers add invalid ids to it directly; on a new instance it
	// starts empty, not null.
	public List<String> getInvalidMessages() {
		return invalidMessages;
	}

	public Boolean getGroupedMessage() {
		return groupedMessage;
	}

	public void setGroupedMessage(Boolean groupedMessage) {
		this.groupedMessage = groupedMessage;
	}
}
