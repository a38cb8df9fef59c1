package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.PropertyPK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * Database-access-object for Property. Groups all keys by sedexId.
 * 
 */
@Name("propertyRepository")
@Scope(ScopeType.EVENT)
@Synchronized
@AutoCreate
public class PropertyRepository {
    @Logger
    Log log;

    @In
    EntityManager entityManager;

    @In
    DomainRepository domainRepository;

    private Map<String, Properties> properties = new HashMap<String, Properties>();

    /**
     * Finds all properties for a given mandant for the default domain
     * 
     * @param sedexId
     *            of the mandant to find properties for.
     * @return Properties found.
     */
    public Properties findByMandant(String sedexId) {
        // The cache is keyed by sedexId alone and always holds default-domain values. An empty
        // result from an unknown domain is cached too.
        Properties props = properties.get(sedexId);
        if (props == null) {
            Domain defaultDomain = domainRepository.getDefaultDomain();

            props = findByMandantAndDomain(sedexId, defaultDomain);
            properties.put(sedexId, props);
        }
        return props;
    }

    /**
     * Finds all properties for a given mandant and domain
     * 
     * @param sedexId
     *            of the mandant
     * @param domain
     * @return Properties found.
     */
    public Properties findByMandantAndDomain(String sedexId, Domain domain) {
        // The domain must exist by id or already be managed. Otherwise an empty Properties is
        // returned, never null.
        if (domainRepository.findById(domain.getId()) == null && !entityManager.contains(domain)) {
            log.error("## no domain with id {0}##", domain.getId());
            return new Properties();
        }

        Query query = entityManager.createNamedQuery("properties.findByMandantAndDomain");
        query.setParameter("sedexId", sedexId);
        query.setParameter("domain", domain);
        @SuppressWarnings("unchecked")
        Properties props = convert(query.getResultList());

        return props;
    }

    /**
     * Finds a Property for a given mandant and key. Always search in the
     * default-domain.
     * 
     * @param sedexId
     *            of the mandant which is part of the primary key.
     * @param key
     *            of the Property which is part of the primary key.
     * @return Property, which has a globally unique id.
     */
    public Property findByName(String sedexId, String key) {
        Domain defaultDomain = domainRepository.getDefaultDomain();
        return findByNameAndDomain(sedexId, key, defaultDomain);
    }

    /**
     * Finds a Property for a given mandant, key and domain.
     * 
     * @param sedexId
     *            of the mandant, which is part of the primary key.
     * @param key
     *            of the Property, which is part of the primary key.
     * @param domain
     *            of the property, which is part of the primary key.
     * @return Property, which is defined by globally unique id.
     */
    public Property findByNameAndDomain(String sedexId, String key, Domain domain) {
        // The lookup uses the composite key of key, mandant and domain. EntityManager.find returns
        // null when no row matches.
        return entityManager.find(Property.class, new PropertyPK(key, new Mandant(sedexId), domain));
    }

    /**
     * All rows with the given key, whatever their mandant and domain.
     */
    @SuppressWarnings("unchecked")
    public List<Property> findForAllMandantsAndDomainsByKey(String key) {
        Query query = entityManager.createNamedQuery("properties.findForAllMandantsAndDomainsByKey");
        query.setParameter("keycol", key);
        return query.getResultList();
    }

    private Properties convert(List<Property> propertyList) {
        Properties props = new Properties();
        for (Property property : propertyList) {
            // A later property with the same key overwrites an earlier one. Properties rejects a
            // null key or value with a NullPointerException.
            props.put(property.getKey(), property.getValue());
        }
        return props;
    }

    /**
     * persists a property. If the property has no domain, the default domain
     * will be applied.
     * 
     * @param property
     */
    public void persist(Property property) {
        // The default domain is filled in before persisting, because the domain is part of the
        // primary key.
        if (property.getDomain() == null) {
            property.setDomain(domainRepository.getDefaultDomain());
        }
        entityManager.persist(property);
    }

    /**
     * The stored row is found by sedexId and key in the property's domain (the default domain when
     * none is set), and only its value is replaced.
     */
    public void update(String sedexId, Property property) {
        if (property.getDomain() == null) {
            property.setDomain(domainRepository.getDefaultDomain());
        }
        Property dbProperty = findByNameAndDomain(sedexId, property.getKey(), property.getDomain());
        dbProperty.setValue(property.getValue());
        entityManager.persist(dbProperty);
    }

    public void persist(String sedexId, Property property) {
        Mandant m = entityManager.find(Mandant.class, sedexId);
        property.setMandant(m);
        persist(property);
    }
}
