/*
 * Reads and writes mandant properties, stored through JPA as Property entities keyed by name,
 * mandant and domain. findByMandant serves the default domain's properties and keeps the converted
 * Properties per sedexId in an in-memory map for the life of the bean. Domain-specific and
 * single-key lookups query the database on every call. Writes fill in the default domain when a
 * property has none.
 */
package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.PropertyPK;
import ch.admin.smclient.service.DomainRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class PropertyRepository {

	private static final Logger log = LoggerFactory.getLogger(PropertyRepository.class);
	
	@PersistenceContext
	private EntityManager entityManager;
	
	private final DomainRepository domainRepository;
	
	/**
	 * Filled only by findByMandant. persist and update leave it unchanged.
	 */
	private final Map<String, Properties> properties = new HashMap<>();
	
	public PropertyRepository(final DomainRepository domainRepository) {
		this.domainRepository = domainRepository;
	}
	
	public Properties findByMandant(String sedexId) {
		Properties props = properties.get(sedexId);
		if (props == null) {
			Domain defaultDomain = this.domainRepository.getDefaultDomain();
			props = findByMandantAndDomain(sedexId, defaultDomain);
			properties.put(sedexId, props);
		}
		return props;
	}
	
	public Properties findByMandantAndDomain(String sedexId, Domain domain) {
		// A domain that is neither found by id nor managed by the persistence context yields an
		// empty Properties without running the query. DirectoryRepository treats an empty result
		// as "use defaults" or as an error.
		if (this.domainRepository.findById(domain.getId()) == null && !entityManager.contains(domain)) {
			log.error("## no domain with id {}##", domain.getId());
			return new Properties();
		}
		Query query = entityManager.createNamedQuery("properties.findByMandantAndDomain");
		query.setParameter("sedexId", sedexId);
		query.setParameter("domain", domain);
		Properties props = convert(query.getResultList());
		return props;
	}
	
	public Property findByName(String sedexId, String key) {
		Domain defaultDomain = this.domainRepository.getDefaultDomain();
		return findByNameAndDomain(sedexId, key, defaultDomain);
	}
	
	public Property findByNameAndDomain(String sedexId, String key, Domain domain) {
		return entityManager.find(Property.class, new PropertyPK(key, new Mandant(sedexId),domain));
	}

	public List<Property> findForAllMandantsAndDomainsByKey(String key) {
		Query query = entityManager.createNamedQuery("properties.findForAllMandantsAndDomainsByKey");
		query.setParameter("keycol", key);
		List<Property> props = query.getResultList();
		return props;
	}
	
	/**
	 * When two rows share a key, the later row's value replaces the earlier one.
	 */
	private Properties convert(List<Property> propertyList) {
		Properties props = new Properties();
		for (Property property : propertyList) {
			props.put(property.getKey(), property.getValue());
		}
		return props;
	}

	public void persist(Property property) {
		if (property.getDomain() == null) {
			property.setDomain(this.domainRepository.getDefaultDomain());
		}
		entityManager.persist(property);
	}

	/**
	 * Looks up the Mandant for sedexId and attaches it before persisting.
	 */
	public void persist(String sedexId, Property property) {
		Mandant m = entityManager.find(Mandant.class, sedexId);
		property.setMandant(m);
		persist(property);
	}

	/**
	 * The stored row is found by sedexId and key in the property's domain (the default domain when
	 * none is set), through findByNameAndDomain, and only its value is replaced.
	 */
	public void update(String sedexId, Property property) {
		if (property.getDomain() == null) {
			property.setDomain(this.domainRepository.getDefaultDomain());
		}
		Property dbProperty = findByNameAndDomain(sedexId, property.getKey(), property.getDomain());
		dbProperty.setValue(property.getValue());
		entityManager.persist(dbProperty);
	}
}
