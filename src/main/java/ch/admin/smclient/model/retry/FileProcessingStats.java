/*
 * JPA entity counting how often one file was retried in one direction. The unique constraint on
 * file name and process type allows at most one row per pair, and the named query fetches that
 * row. The caller reads the count, changes it with setRetries and stamps lastChange.
 */
package ch.admin.smclient.model.retry;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * How often a message file got stuck and was processed again, per file and direction. The stuck
 * message detector retries a file until the configured maximum is reached.
 */
@NamedQueries({
    // Returns at most one row because of the unique constraint on the same two columns.
    @NamedQuery(name = "fileProcessingStats.findByFileNameAndProcessType",
        query = "from FileProcessingStats s where s.fileName = :fileName and s.processType = :processType")
})
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"fileName", "processType"}))
public class FileProcessingStats implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ProcessType
    {
        SEND, RECEIVE
    }

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    private String fileName;

    // Stored by constant name, so renaming SEND or RECEIVE would leave existing rows unreadable.
    @Enumerated(EnumType.STRING)
    private ProcessType processType;

    // Starts at 0 on a new instance. setRetries replaces the value, so incrementing is left to the
    // caller.
    private int retries;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChange;

    public FileProcessingStats()
    {
    }

    // Leaves retries at 0 and lastChange null until the setters are called.
    public FileProcessingStats(String fileName, ProcessType processType)
    {
        this.fileName = fileName;
        this.processType = processType;
    }

    public String getFileName()
    {
        return fileName;
    }

    public ProcessType getProcessType()
    {
        return processType;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public Date getLastChange()
    {
        return lastChange;
    }

    public void setLastChange(Date lastChange)
    {
        this.lastChange = lastChange;
    }
}
