/*
 * Transactional facade over MandantRepository that lists mandants and toggles their active flag,
 * refusing to activate a mandant that has no configuration properties.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.util.InvalidMandantStateException;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;

@Name("mandantService")
@AutoCreate
@Transactional
public class MandantService {

  private static final Logger log = LoggerFactory.getLogger(MandantService.class);

  @In MandantRepository mandantRepository;

  @In PropertyRepository propertyRepository;

  public MandantService() {
    log.info("Create new instance of MandantService");
  }

  /**
   * Returns all active {@link Mandant}s.
   *
   * @return all active mandants
   */
  public List<Mandant> findAll() {
    return mandantRepository.findAllActive();
  }

  public List<Mandant> findAllAdmin() {
    return mandantRepository.findAllAdmin();
  }

  public void persist(Mandant mandant) {
    mandantRepository.persist(mandant);
  }

  public void toggleActiveStateMandanten(List<String> ids) throws InvalidMandantStateException {
    // A null or empty list returns without touching the database.
    if (ids == null || ids.isEmpty()) {
      return;
    }

    List<Mandant> mandants = mandantRepository.findById(ids);
    for (Mandant mandant : mandants) {
      // keine Konfiguration führt zu Fehler
      if (!mandant.isActive()) {
        // Only activation needs configuration; deactivating always proceeds.
        Properties configuration = propertyRepository.findByMandant(mandant.getSedexId());
        if (configuration == null || configuration.isEmpty()) {
          // The loop stops at the first unconfigured inactive mandant, after mandants earlier in
          // the result have already been toggled within this transaction.
          throw new InvalidMandantStateException("no configuration found for mandant", mandant.getName());
        }
      }
      // Each mandant is flipped from its loaded state, so active ones become inactive and inactive
      // ones active.
      mandantRepository.changeActiveState(mandant);
    }
  }
}
