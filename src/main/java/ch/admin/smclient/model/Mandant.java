/*
 * Persists a tenant keyed by its sedexId, with a display name and an active flag. The named
 * queries list tenants, look them up and switch the flag, all by sedexId.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A mandant (tenant) of the client, identified by its sedexId. Messages, users and properties
 * belong to one mandant; only active mandants are worked on.
 */
@NamedQueries({
    // findAll and findAllActive sort by sedexId. findById expects a collection for its in clause.
    // changeState is a bulk update, so a Mandant already loaded keeps its old active value until
    // it is refreshed.
    @NamedQuery(name = "findAllActive", query = "from Mandant mandant where mandant.active = true order by mandant.sedexId"),
    @NamedQuery(name = "findAll", query = "from Mandant mandant order by mandant.sedexId"),
    @NamedQuery(name = "findById", query = "from Mandant mandant where mandant.sedexId in (:ids)"),
    @NamedQuery(name = "changeState", query = "update Mandant mandant set mandant.active = :state where mandant.sedexId = :id")
})
@Entity
@Table(name = "smMandant")
public class Mandant implements Serializable
{
    private static final long serialVersionUID = 1L;

    // The key has no generator, so it must be set through the constructor or setSedexId before
    // persisting.
    @Id
    private String sedexId;

    private String name;

    // A primitive boolean defaults to false, so a new Mandant is inactive until setActive(true).
    private boolean active;

    public Mandant()
    {
    }

    public Mandant(String sedexId)
    {
        this.sedexId = sedexId;
    }

    public String getSedexId()
    {
        return sedexId;
    }

    public void setSedexId(String sedexId)
    {
        this.sedexId = sedexId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
