package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A message domain (standard, ELM, eCH-0058 v4, ...). Its name is one of the DomainParameters
 * names. A mandant works with the domains its properties are stored for.
 */
@NamedQueries({
    @NamedQuery(name = "domain.findByName", query = "from Domain domain where domain.name = :name"),
    @NamedQuery(name = "domain.findAll", query = "from Domain domain order by domain.name"),
    @NamedQuery(name = "domain.findAllByMandant", query = "select distinct p.domain from Property p where p.mandant.sedexId = :sedexId")
})
@Entity
public class Domain implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    private String name;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    // Domains are the same when their names are, so a domain looked up once can be found again in
    // another lookup's result.
    @Override
    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Domain))
            return false;
        Domain other = (Domain) obj;
        return name == null ? other.getName() == null : name.equals(other.getName());
    }
}
