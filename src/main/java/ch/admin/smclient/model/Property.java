/*
 * JPA entity for one stored configuration value whose identity is made of its key, mandant and
 * domain through the id class. Its named queries load the properties of a mandant, of a mandant in
 * one domain, or those with one key across all mandants and domains.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * One configuration value of a mandant in a domain, such as "config.location". Key, mandant and
 * domain together identify it (see PropertyPK).
 */
@NamedQueries({
    // Matches the mandant through its sedexId rather than its id, so callers bind the sedexId
    // string and a Domain object.
    @NamedQuery(name = "properties.findByMandantAndDomain", query = "from Property p where p.mandant.sedexId = :sedexId and p.domain = :domain"),
    @NamedQuery(name = "properties.findByMandant", query = "from Property p where p.mandant.sedexId = :sedexId"),
    @NamedQuery(name = "properties.findForAllMandantsAndDomainsByKey", query = "from Property p where p.key = :keycol")
})
@Entity
@IdClass(PropertyPK.class)
public class Property implements Serializable
{
    private static final long serialVersionUID = 1L;

    // Stored in column keycol, which is also the parameter name the by-key query binds.
    @Id
    @Column(name = "keycol")
    private String key;

    @Id
    @ManyToOne
    private Mandant mandant;

    @Id
    @ManyToOne
    private Domain domain;

    // The value column holds up to 2000 characters.
    @Column(name = "valuecol", length = 2000)
    private String value;

    public Property()
    {
    }

    // Sets neither mandant nor domain, though both are part of the identity, so callers set them
    // with the setters before the entity is stored.
    public Property(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public Mandant getMandant()
    {
        return mandant;
    }

    public void setMandant(Mandant mandant)
    {
        this.mandant = mandant;
    }

    public Domain getDomain()
    {
        return domain;
    }

    public void setDomain(Domain domain)
    {
        this.domain = domain;
    }
}
