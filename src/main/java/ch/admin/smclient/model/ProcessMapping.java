/*
 * Links a workflow process, by its numeric id, to a message known by message id and sedex id, with
 * the process name stored alongside. The three ids form the composite primary key declared through
 * the nested Key class, and equals and hashCode use those same three fields, so the process name
 * never affects identity. A MessageIdentifier is cached in a transient field, built on demand from
 * the stored columns and dropped when the ids are replaced. The named queries find mappings by
 * process, by a set of message ids, by message within a named process, or for messages of one
 * sedex id received up to a date.
 */
package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * <p>
 * The {@code ProcessMapping} is an internal object,
 * which is only used to map a process to an {@link MessageIdentifier}.
 * </p>
 */
@NamedQueries({
    // findByMessageUntilDate joins Message on messageId only and filters sedexId on the mapping
    // side, returning mappings whose message was received on or before :messageDate.
    @NamedQuery(
        name    = "processMapping.findAll",
        query   = "from ProcessMapping"
    ),
    @NamedQuery(
        name    = "processMapping.findByMessageIds",
         query  = "from ProcessMapping where messageId in (:ids)"
    ),
    @NamedQuery(
        name    = "processMapping.findByProcessId",
        query   = "from ProcessMapping where processId = :processId"
    ),
    @NamedQuery(
        name    = "processMapping.findByMessageUntilDate",
        query   = "select pm from ProcessMapping pm, Message m where pm.messageId = m.messageId and pm.sedexId = :sedexId and m.receivedDate <= :messageDate"
    ),
    @NamedQuery(
        name    = "processMapping.findMessageInProcess",
        query   = "from ProcessMapping where messageId = :messageId and sedexId = :sedexId and processName = :processName"
    )
})
@Entity @Embeddable()
@IdClass(ProcessMapping.Key.class)
public class ProcessMapping implements Serializable
{
    @Id
    private Long processId;

    @Id
    private String messageId;

    @Id
    private String sedexId;

    private String processName;

    // Transient cache, neither stored nor serialized; after a load or deserialization it is null
    // and getMessageIdentifier rebuilds it.
    private transient MessageIdentifier mi;

    public ProcessMapping()
    {
    }

    // Copies the ids out of the identifier and keeps the identifier itself as the cache;
    // processName stays null here.
    public ProcessMapping(MessageIdentifier messageIdentifier, Long processId)
    {
        this.messageId  = messageIdentifier.getMessageId();
        this.sedexId    = messageIdentifier.getSedexId();
        this.mi         = messageIdentifier;

        this.processId  = processId;
    }

    public ProcessMapping(MessageIdentifier messageIdentifier, Long processId, String processName)
    {
        this(messageIdentifier, processId);
        this.processName = processName;
    }

    public MessageIdentifier getMessageIdentifier()
    {
        // Built on demand from the stored messageId, sedexId and processName, so it equals the
        // identifier the process was registered with.
        if (this.mi == null) {
            this.mi = new MessageIdentifier(this.messageId, this.sedexId, this.processName);
        }

        return this.mi;
    }

    // Replaces the key ids and clears the cache, so the next getMessageIdentifier builds a fresh
    // identifier from the new ids and the current processName.
    public void setMessageIdentifier(MessageIdentifier messageIdentifier)
    {
        this.messageId  = messageIdentifier.getMessageId();
        this.sedexId    = messageIdentifier.getSedexId();
        this.mi         = null;
    }

    public String getProcessName()
    {
        return processName;
    }

    public Long getProcessId()
    {
        return processId;
    }

    public void setProcessId(Long processId)
    {
        this.processId = processId;
    }

    /**
     * The primary key: processId, messageId and sedexId (the process name is not part of it).
     */
    public static class Key implements Serializable
    {
        private Long processId;

        private String messageId;

        private String sedexId;

        /**
         * Hashes the same three values that equals compares, so equal keys hash alike; null fields
         * are allowed.
         */
        @Override
        public int hashCode()
        {
            return Objects.hash(processId, messageId, sedexId);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Key))
                return false;
            Key other = (Key) obj;
            return Objects.equals(processId, other.processId) && Objects.equals(messageId, other.messageId)
                    && Objects.equals(sedexId, other.sedexId);
        }
    }

    // Covers only the key fields, so two mappings that differ only in processName are equal and
    // hash alike; a null field contributes 0.
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + ((processId == null) ? 0 : processId.hashCode());
        result = prime * result + ((sedexId == null) ? 0 : sedexId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: an instance of a subclass is never equal to a plain ProcessMapping.
        if (getClass() != obj.getClass())
            return false;
        ProcessMapping other = (ProcessMapping) obj;
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        } else if (!messageId.equals(other.messageId))
            return false;
        if (processId == null) {
            if (other.processId != null)
                return false;
        } else if (!processId.equals(other.processId))
            return false;
        if (sedexId == null) {
            if (other.sedexId != null)
                return false;
        } else if (!sedexId.equals(other.sedexId))
            return false;
        return true;
    }


}
