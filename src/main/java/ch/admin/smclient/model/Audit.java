package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One entry of a message's audit trail: the state a message was brought to, when, and where its
 * file was before and after. Created from the message before the change and completed with
 * updateAudit after it.
 */
@Entity
public class Audit implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    // the same column Message.auditTrail joins on
    @ManyToOne
    @JoinColumn(name = "message_id")
    private Message message;

    @ManyToOne
    private Mandant mandant;

    @Temporal(TemporalType.TIMESTAMP)
    private Date smTimeStamp;

    private int state;

    private String stateMsg;

    private String folder;

    private String fileName;

    private String oldFolder;

    private String oldFileName;

    @Column(length = 4000)
    private String error;

    public Audit()
    {
    }

    /**
     * Starts an entry for the message, taking its current location as the old one.
     */
    public Audit(Message message)
    {
        this.message = message;
        this.mandant = message.getMandant();
        this.oldFolder = message.getFolder();
        this.oldFileName = message.getFileName();
        this.smTimeStamp = new Date();
    }

    /**
     * Records the message's state and location after the change.
     */
    public void updateAudit(Message message)
    {
        this.mandant = message.getMandant();
        this.state = message.getCurrentState();
        this.stateMsg = message.getCurrentStateMsg();
        this.folder = message.getFolder();
        this.fileName = message.getFileName();
        this.smTimeStamp = new Date();
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setMessage(Message message)
    {
        this.message = message;
    }

    public Date getSmTimeStamp()
    {
        return smTimeStamp;
    }

    public int getState()
    {
        return state;
    }

    public String getStateMsg()
    {
        return stateMsg;
    }

    public String getFolder()
    {
        return folder;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getOldFolder()
    {
        return oldFolder;
    }

    public void setOldFolder(String oldFolder)
    {
        this.oldFolder = oldFolder;
    }

    public String getOldFileName()
    {
        return oldFileName;
    }

    public void setOldFileName(String oldFileName)
    {
        this.oldFileName = oldFileName;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
