/*
 * Persists one internal message of a grouped message file. Each entry is tied to the Message that
 * contains it and carries the internal messageId plus an optional error text.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * An internal message of a grouped (eCH-0058 v4) message file: its own messageId and, if it was
 * invalid, the error text.
 */
@NamedQueries({
    // A JPQL bulk delete removes all entries of one message in one statement. It skips cascades
    // and leaves entries already loaded in the persistence context unchanged.
    @NamedQuery(name = "GroupedMessageAudit.deleteByMessageId", query = "delete from GroupedMessageAudit gm where gm.message = :message")
})
@Entity
public class GroupedMessageAudit implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    // An entry cannot be saved without its message; Message.internalMessages is mapped by this
    // field.
    @ManyToOne(optional = false)
    private Message message;

    private String messageId;

    // Stays null unless setErrorText is called; the column holds up to 4000 characters.
    @Column(length = 4000)
    private String errorText;

    public GroupedMessageAudit()
    {
    }

    public GroupedMessageAudit(Message message, String internalMessageId)
    {
        this.message = message;
        this.messageId = internalMessageId;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getErrorText()
    {
        return errorText;
    }

    public void setErrorText(String errorText)
    {
        this.errorText = errorText;
    }
}
