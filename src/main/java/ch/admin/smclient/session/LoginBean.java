/*
 * Supplies the login page with its mandant choices. The drop-down is shown only when more than one
 * mandant exists, and its map pairs display names with sedex ids.
 */
package ch.admin.smclient.session;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.service.MandantRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("loginBean")
public class LoginBean {

  @In
  MandantRepository mandantRepository;

  /**
   * Loaded once per bean instance by getAllMandanten, while isMandantenDropDownNeeded queries the
   * repository on every call.
   */
  private List<Mandant> mandanten;

  public boolean isMandantenDropDownNeeded() {
    return mandantRepository.findAll().size() > 1;
  }

  public Map<String, String> getMandanten() {
    // LinkedHashMap keeps the empty super-user entry first. Mandants with equal names overwrite
    // each other, so the last one wins.
    Map<String, String> result = new LinkedHashMap<String, String>();
    // kein selektiertes Item
    result.put("", Authenticator.SUPER_USER_MANDANT);
    for (Mandant m : getAllMandanten()) {
      result.put(m.getName(), m.getSedexId());
    }
    return result;
  }

  public List<Mandant> getAllMandanten() {
    if (mandanten == null) {
      mandanten = mandantRepository.findAll();
    }
    return mandanten;
  }

}
