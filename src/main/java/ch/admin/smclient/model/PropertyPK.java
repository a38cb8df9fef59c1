package ch.admin.smclient.model;

import java.io.Serializable;

/**
 * Primary key of a Property: its key within a mandant and a domain.
 */
public class PropertyPK implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String key;

    private Mandant mandant;

    private Domain domain;

    public PropertyPK()
    {
    }

    public PropertyPK(String key, Mandant mandant, Domain domain)
    {
        this.key = key;
        this.mandant = mandant;
        this.domain = domain;
    }

    private String sedexId()
    {
        return mandant == null ? null : mandant.getSedexId();
    }

    private Long domainId()
    {
        return domain == null ? null : domain.getId();
    }

    // Compares the mandant by sedexId and the domain by id, the columns the key is stored in.
    @Override
    public int hashCode()
    {
        int result = key == null ? 0 : key.hashCode();
        result = 31 * result + (sedexId() == null ? 0 : sedexId().hashCode());
        return 31 * result + (domainId() == null ? 0 : domainId().hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PropertyPK))
            return false;
        PropertyPK other = (PropertyPK) obj;
        return eq(key, other.key) && eq(sedexId(), other.sedexId()) && eq(domainId(), other.domainId());
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
