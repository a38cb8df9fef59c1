/*
 * Looks up Domain entities through JPA named queries by id, by name, for all domains, and for the
 * domains of one mandant. Two in-memory fallbacks cover a missing database row: a monitoring
 * domain built on class load, and a default domain that is cached once looked up.
 * domainIsConfigured combines a per-instance name cache with the mandant query to decide whether a
 * domain is enabled for a sedexId.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("domainRepository")
@AutoCreate
public class DomainRepository {
    private static final Logger log = LoggerFactory.getLogger(DomainRepository.class);
    /**
     * Static, so the default domain is shared across all repository instances once it is first
     * resolved.
     */
    private static Domain defaultDomain;

    @In
    EntityManager entityManager;

    /**
     * Only domains that were found are cached; a name whose lookup fails is queried again on each
     * call.
     */
    private Map<String, Domain> configuredDomains = new HashMap<String, Domain>();

    private static final Domain monitoringDomain = initMonitoringDomain();

    /**
     * During static initialization monitoringDomain is still null, so this builds a new Domain
     * that has only the MONITORING name set.
     */
    private static Domain initMonitoringDomain() {
        if (monitoringDomain == null) {
            Domain domain = new Domain();
            domain.setName(DomainParameters.MONITORING.getName());
            return domain;
        }
        return monitoringDomain;
    }

    public static DomainRepository instance() {
        return (DomainRepository) Component.getInstance("domainRepository");
    }

    /**
     * Any exception from the entity manager is turned into a null return, the same result as a
     * missing id.
     */
    public Domain findById(Long id) {
        try {
            return entityManager.find(Domain.class, id);
        } catch (Exception e) {
            log.debug("No domain with id {} found", id);
            return null;
        }
    }

    public Domain findByName(String name) {
        TypedQuery<Domain> query = entityManager.createNamedQuery("domain.findByName", Domain.class);
        query.setParameter("name", name);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            // Only the monitoring name gets the in-memory fallback; a missing row for any other
            // name rethrows NoResultException to the caller.
            if (DomainParameters.MONITORING.getName().equals(name)) {
                return monitoringDomain != null ? monitoringDomain : initMonitoringDomain();
            }
            throw e;
        }
    }

    /**
     * True only when the named domain exists and appears among the domains returned for the
     * sedexId. A lookup failure on either side yields false instead of an exception.
     */
    public boolean domainIsConfigured(String domainName, String sedexId) {
        Domain domain = configuredDomains.get(domainName);
        if (domain == null) {
            try {
                domain = findByName(domainName);
                configuredDomains.put(domainName, domain);
            } catch (NoResultException e) {
                log.debug("{} while looking for {}", e.getMessage(), domainName);
            }
        }

        List<Domain> domainsForMandant = null;
        try {
            domainsForMandant = findAll(sedexId);
        } catch (NoResultException e) {
            log.debug("{} while looking for {} and {}", e.getMessage(), domainName, sedexId);
        }
        return domain != null && domainsForMandant != null && domainsForMandant.contains(domain);
    }

    public Domain getDefaultDomain() {
        if (defaultDomain == null) {
            try {
                defaultDomain = findByName(DomainParameters.STANDARD.getName());
            } catch (Exception e) {
                log.error("## default domain {} not found ##", DomainParameters.STANDARD.getName());
                return createDefaultDomain();
            }
        }
        // The cached domain belongs to the persistence context that first read it; callers get it in
        // their own one.
        return defaultDomain.getId() == null ? defaultDomain : entityManager.getReference(Domain.class, defaultDomain.getId());
    }

    public List<Domain> findAll() {
        TypedQuery<Domain> query = entityManager.createNamedQuery("domain.findAll", Domain.class);
        return query.getResultList();
    }

    private static Domain createDefaultDomain() {
        return new Domain();
    }

    public List<Domain> findAll(String sedexId) {
        TypedQuery<Domain> query = entityManager.createNamedQuery("domain.findAllByMandant", Domain.class);
        query.setParameter("sedexId", sedexId);
        return query.getResultList();
    }
}
