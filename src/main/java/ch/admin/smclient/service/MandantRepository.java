/*
 * Reads and updates Mandant entities through named JPA queries on the injected EntityManager.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import java.util.List;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("mandantRepository")
@AutoCreate
public class MandantRepository {
  @In EntityManager entityManager;

  /**
   * The mandants the program works for: the active ones (as MandantService.findAll); the
   * administration lists all with findAllAdmin.
   */
  public List<Mandant> findAll() {
    return findAllActive();
  }

  public List<Mandant> findAllActive() {
    return entityManager.createNamedQuery("findAllActive", Mandant.class).getResultList();
  }

  public List<Mandant> findAllAdmin() {
    return entityManager.createNamedQuery("findAll", Mandant.class).getResultList();
  }

  /**
   * The raw Query returns an untyped list; the whole id list is bound to the parameter ids.
   */
  public List<Mandant> findById(List<String> ids) {
    Query query = entityManager.createNamedQuery("findById");
    query.setParameter("ids", ids);
    return query.getResultList();
  }

  public Mandant findById(String sedexId) {
    return entityManager.find(Mandant.class, sedexId);
  }

  /**
   * The new state is the negation of the in-memory flag, written by a bulk update that bypasses
   * the persistence context, so refresh reloads the entity to match the database.
   */
  public void changeActiveState(Mandant mandant) {
    Query query = entityManager.createNamedQuery("changeState");
    query.setParameter("state", !mandant.isActive());
    query.setParameter("id", mandant.getSedexId());
    query.executeUpdate();
    entityManager.refresh(mandant);
  }

  public void persist(Mandant mandant) {
    // merge copies the state onto a managed instance; the passed object itself does not become
    // managed.
    entityManager.merge(mandant);
  }
}
