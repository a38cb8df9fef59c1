/*
 * Reads Organization entities through the injected JPA EntityManager, either by primary key, as a
 * full list, or by name using named queries defined on the entity.
 */
package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.monitoring.model.Organization;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class OrganizationRepository {

    private static final Logger log = LoggerFactory.getLogger(OrganizationRepository.class);
    @PersistenceContext
    EntityManager entityManager;

    public Organization findById(Long id) {
        // Returns null when no row has this id.
        return entityManager.find(Organization.class, id);
    }

    public List<Organization> findAll() {
        TypedQuery<Organization> query = entityManager.createNamedQuery("organization.findAll", Organization.class);
        return query.getResultList();
    }

    public Organization findByName(String name) {
        TypedQuery<Organization> query = entityManager.createNamedQuery("organization.findByName", Organization.class);
        query.setParameter("name", name);
        // getSingleResult throws NoResultException when no organization has the name and
        // NonUniqueResultException when several do.
        return query.getSingleResult();
    }
}
