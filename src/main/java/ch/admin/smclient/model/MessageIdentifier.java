/*
 * Immutable value holding a message id, a sedex id and an optional process name. Equality and
 * hashing cover all three fields, and a null field counts as equal only to another null.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

/**
 * Identifies a message in a process: its messageId, the mandant's sedexId and, where known, the
 * name of the process. Used as a map key, so it compares by all three.
 */
public class MessageIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String messageId;

    private final String sedexId;

    private final String processName;

    /**
     * Leaves the process name null, so ("m1", "s1") is not equal to ("m1", "s1", "p").
     */
    public MessageIdentifier(String messageId, String sedexId)
    {
        this(messageId, sedexId, null);
    }

    public MessageIdentifier(String messageId, String sedexId, String processName)
    {
        this.messageId = messageId;
        this.sedexId = sedexId;
        this.processName = processName;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getSedexId()
    {
        return sedexId;
    }

    @Override
    public int hashCode()
    {
        // A null field adds 0. The fields are mixed with the factor 31 in the same order that
        // equals compares them, so equal identifiers get equal hashes.
        int result = messageId == null ? 0 : messageId.hashCode();
        result = 31 * result + (sedexId == null ? 0 : sedexId.hashCode());
        return 31 * result + (processName == null ? 0 : processName.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof MessageIdentifier))
            return false;
        MessageIdentifier other = (MessageIdentifier) obj;
        return eq(messageId, other.messageId) && eq(sedexId, other.sedexId) && eq(processName, other.processName);
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

}
