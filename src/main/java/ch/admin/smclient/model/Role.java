package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A role a user holds (Admin, ActiveUser, PassiveUser, SuperUser); its name is the Seam role name.
 */
@Entity
public class Role implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    private String name;

    private String description;

    public Role()
    {
    }

    public Role(String name)
    {
        this.name = name;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Roles are the same when their ids are (the role select of the user form compares the user's
     * roles with the listed ones).
     */
    @Override
    public boolean equals(Object other)
    {
        return this == other || other instanceof Role && id != null && id.equals(((Role) other).getId());
    }

    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }
}
